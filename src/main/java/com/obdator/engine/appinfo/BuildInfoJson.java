/*
 * Gathers build-description columns into this JSON object through storeColumn, the same way the
 * account and OS collectors do. Ten column names (board, bootloader, brand, device, display,
 * hardware, id, manufacturer, model, product) map one-to-one onto JSON keys with identical names,
 * and each stores the string the caller passed. Unrecognised columns leave the object unchanged.
 * Failures from put are caught and logged rather than thrown, so a caller feeding many columns
 * keeps every value that did store.
 */
package com.obdator.engine.appinfo;

import org.json.JSONException;
import org.json.JSONObject;

final class BuildInfoJson extends JSONObject implements ColumnSink {


    @Override
    public void storeColumn(String column, String data) {
        try {
            // Matching is exact and case-sensitive, so a column named "Model" is ignored. A
            // repeated column overwrites the earlier value because put replaces an existing key.
            switch (column) {
                case "board":
                    setBoard(data);
                    break;
                case "bootloader":
                    setBootloader(data);
                    break;
                case "brand":
                    setBrand(data);
                    break;
                case "device":
                    setDevice(data);
                    break;
                case "display":
                    setDisplay(data);
                    break;
                case "hardware":
                    setHardware(data);
                    break;
                case "id":
                    setId(data);
                    break;
                case "manufacturer":
                    setManufacturer(data);
                    break;
                case "model":
                    setModel(data);
                    break;
                case "product":
                    setProduct(data);
                    break;
            }
        } catch (JSONException e) {
            // The message includes the raw column value, so the debug log shows which input
            // failed.
            String errorMessage = String.format("JSONException occurred while storing device build info. " +
                    "Column name: %s, Column data: %s, Exception: %s", column, data, e.getMessage());
            EngineLog.logDebug(errorMessage);
        }
    }

    private void setBoard(String board) throws JSONException {
        put("board", board);
    }

    private void setBootloader(String bootloader) throws JSONException {
        put("bootloader", bootloader);
    }

    private void setBrand(String brand) throws JSONException {
        put("brand", brand);
    }

    private void setDevice(String device) throws JSONException {
        put("device", device);
    }

    private void setDisplay(String display) throws JSONException {
        put("display", display);
    }

    private void setHardware(String hardware) throws JSONException {
        put("hardware", hardware);
    }

    private void setId(String id) throws JSONException {
        put("id", id);
    }

    private void setManufacturer(String manufacturer) throws JSONException {
        put("manufacturer", manufacturer);
    }

    private void setModel(String model) throws JSONException {
        put("model", model);
    }

    private void setProduct(String product) throws JSONException {
        put("product", product);
    }
}
