/*
 * Collects telephony values into a JSON object, one column at a time, through storeColumn. Each
 * recognized column name goes to a setter that puts the value under a fixed JSON key, so a later
 * call with the same name replaces the earlier value. Flag columns are parsed as integers, with 1
 * meaning true. Unrecognized names are ignored.
 */
package com.obdator.engine.appinfo;

import org.json.JSONException;
import org.json.JSONObject;

final class TelephonyRecord extends JSONObject implements ColumnSink {

    /**
     * JSON errors are logged at debug level and dropped, but a non-numeric flag value makes
     * Integer.parseInt throw NumberFormatException, which is not caught here and reaches the
     * caller.
     */
    @Override
    public void storeColumn(final String name, final String data) {
        try {
            switch (name) {
                case "enabled":
                    // Only text that parses to 1, such as "1", "+1" or "01", stores true; "0", "2"
                    // and "-1" all store false.
                    setEnabled(Integer.parseInt(data) == 1);
                    break;
                case "simpresent":
                    setSimPresent(Integer.parseInt(data) == 1);
                    break;
                case "phonenumber":
                    // Null data removes the key instead of storing it, because JSONObject.put with
                    // a null value deletes the mapping.
                    setPhoneNumber(data);
                    break;
                case "countrycode":
                    setCountryCode(data);
                    break;
                case "gsmenabled":
                    setGsmEnabled(Integer.parseInt(data) == 1);
                    break;
                case "phonetype":
                    setPhoneType(data);
                    break;
                case "simserialno":
                    setSimSerialNumber(data);
                    break;
                case "deviceid":
                    setDeviceId(data);
                    break;
                case "deviceswversion":
                    setDeviceSoftwareVersion(data);
                    break;
                case "nwoperatorname":
                    setNetworkOperatorName(data);
                    break;
                case "nwtype":
                    setNetworkType(data);
                    break;
            }
        } catch (final JSONException e) {
            EngineLog.logDebug(String.format("JSONException occurred while storing telephony info. Column name: %s, " +
                    "Column data: %s, Exception: %s", name, data, e.getMessage()));
        }
    }

    /**
     * Stores whether the device is enabled for telephony service
     */
    private void setEnabled(final boolean enabled) throws JSONException { put("is_enabled", enabled); }

    /**
     * Stores whether a SIM card is present
     */
    private void setSimPresent(final boolean simPresent) throws JSONException { put("is_sim_present", simPresent); }

    /**
     * Stores the device telephone number
     */
    private void setPhoneNumber(final String phoneNumber) throws JSONException { put("phone_number", phoneNumber); }

    /**
     * Stores the device country code
     */
    private void setCountryCode(final String countryCode) throws JSONException { put("country_code", countryCode); }

    /**
     * Stores whether the device is a GSM phone
     */
    private void setGsmEnabled(final boolean gsmEnabled) throws JSONException { put("is_gsm_enabled", gsmEnabled); }

    /**
     * Stores the phone type name
     */
    private void setPhoneType(final String phoneType) throws JSONException { put("phone_type", phoneType); }

    /**
     * Stores the SIM serial number
     */
    private void setSimSerialNumber(final String simSerialNumber) throws JSONException { put("sim_serial_number", simSerialNumber); }

    /**
     * Stores the device id
     */
    private void setDeviceId(final String deviceId) throws JSONException { put("device_id", deviceId); }

    /**
     * Stores the device software version
     */
    private void setDeviceSoftwareVersion(final String deviceSoftwareVersion) throws JSONException { put("device_software_version", deviceSoftwareVersion); }

    /**
     * Stores the network operator name
     */
    private void setNetworkOperatorName(final String networkOperatorName) throws JSONException { put("network_operator_name", networkOperatorName); }

    /**
     * Stores the network type name, e.g. UNKNOWN, LTE
     */
    private void setNetworkType(final String networkType) throws JSONException { put("network_type", networkType); }

}
