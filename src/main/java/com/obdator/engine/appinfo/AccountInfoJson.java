/*
 * Collects account columns passed to storeColumn into this JSON object. The email, name and type
 * columns are stored under keys of the same name, and any other column is skipped. A JSONException
 * from put is logged at debug level with the column and value instead of propagating.
 */
package com.obdator.engine.appinfo;

import org.json.JSONException;
import org.json.JSONObject;

final class AccountInfoJson extends JSONObject implements ColumnSink {

    @Override
    public void storeColumn(String column, String data) {
        try {
            // A null column name makes the switch throw NullPointerException, which the handler
            // below does not catch.
            switch (column) {
                case "email":
                    setEmail(data);
                    break;
                case "name":
                    setName(data);
                    break;
                case "type":
                    setType(data);
                    break;
            }
        } catch (JSONException e) {
            String errorMessage = String.format("JSONException occurred while storing device account info. " +
                    "Column name: %s, Column data: %s, Exception: %s", column, data, e.getMessage());
            EngineLog.logDebug(errorMessage);
        }
    }

    private void setEmail(String email) throws JSONException {
        put("email", email);
    }

    private void setName(String name) throws JSONException {
        put("name", name);
    }

    private void setType(String type) throws JSONException {
        put("type", type);
    }
}
