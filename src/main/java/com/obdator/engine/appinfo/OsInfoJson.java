/*
 * Turns the columns of the OS table into a JSON object with longer snake_case keys: for example,
 * deviceid becomes device_id and memavailkb becomes memory_available_kilobytes. Most columns are
 * copied as strings. The two package counts are parsed into ints, and six flag columns are parsed
 * and compared with 1 to become booleans. Parsing and put failures are both caught in storeColumn
 * and logged at debug level, so a malformed value drops only its own key while later columns still
 * store.
 */
package com.obdator.engine.appinfo;

import org.json.JSONException;
import org.json.JSONObject;

final class OsInfoJson extends JSONObject implements ColumnSink {


    @Override
    public void storeColumn(String column, String data) {
        try {
            // Column names are matched exactly. Any name not listed here is ignored, and a
            // repeated column overwrites its earlier key.
            switch (column) {
                case "deviceid":
                    setDeviceId(data);
                    break;
                case "devicename":
                    setDeviceName(data);
                    break;
                case "locale":
                    setLocale(data);
                    break;
                // apilevel is stored as a string even though it reads as a number, so a consumer
                // sees "30" rather than 30.
                case "apilevel":
                    setApiLevel(data);
                    break;
                case "androidversion":
                    setAndroidVersion(data);
                    break;
                case "osversion":
                    setOsVersion(data);
                    break;
                case "sdcardstate":
                    setSdCardState(data);
                    break;
                case "serialno":
                    setSerialNumber(data);
                    break;
                case "versionstr":
                    setVersion(data);
                    break;
                case "macaddr":
                    setMacAddress(data);
                    break;
                case "inetaddr":
                    setInetAddress(data);
                    break;
                case "wifissid":
                    setWifiSsid(data);
                    break;
                case "wifibssid":
                    setWifiBssid(data);
                    break;
                case "wifisecurity":
                    setWifiSecurity(data);
                    break;
                case "connstatus":
                    setConnectionStatus(data);
                    break;
                case "geolocation":
                    setGeolocation(data);
                    break;
                case "cpuinfo":
                    setCpuInfo(data);
                    break;
                case "installedpkgcount":
                    // Integer.parseInt accepts only an optional sign and decimal digits within int
                    // range. "42" stores 42, while "", " 42", "4.2", a null value or "3000000000"
                    // raise NumberFormatException, and the key is not written.
                    setInstalledPackageCount(Integer.parseInt(data));
                    break;
                case "runningpkgcount":
                    setRunningPackageCount(Integer.parseInt(data));
                    break;
                case "memavailkb":
                    // Memory and storage sizes, unlike the package counts, pass through unparsed,
                    // so whatever text the provider returns, including non-numeric text, is stored
                    // as is.
                    setMemoryAvailableKb(data);
                    break;
                case "memtotalkb":
                    setMemoryTotalKb(data);
                    break;
                case "datadiravail":
                    setDataDirAvailable(data);
                    break;
                case "datadirtotal":
                    setDataDirTotal(data);
                    break;
                case "extstorageavail":
                    setExtStorageAvailable(data);
                    break;
                case "extstoragetotal":
                    setExtStorageTotal(data);
                    break;
                case "wificonnected":
                    // Flags are true only for the integer 1. "1" gives true, "0" or "2" gives
                    // false, and "01" parses to 1 and gives true. "true" throws
                    // NumberFormatException, so the flag is left out.
                    setWifiConnected(Integer.parseInt(data) == 1);
                    break;
                case "wifirssi":
                    setWifiRssi(data);
                    break;
                case "hwkbdpresent":
                    setHwKeyboardPresent(Integer.parseInt(data) == 1);
                    break;
                case "tballpresent":
                    setTrackballPresent(Integer.parseInt(data) == 1);
                    break;
                case "emulator":
                    setEmulator(Integer.parseInt(data) == 1);
                    break;
                case "debuggable":
                    setDebuggable(Integer.parseInt(data) == 1);
                    break;
                case "rooted":
                    setRooted(Integer.parseInt(data) == 1);
                    break;
            }
        } catch (JSONException | NumberFormatException e) {
            String errorMessage = String.format("JSONException occurred while storing OS info. " +
                    "Column name: %s, Column data: %s, Exception: %s", column, data, e.getMessage());
            EngineLog.logDebug(errorMessage);
        }
    }

    /**
     * Like every string setter below, passing a null value to org.json put removes the key, so a
     * null cell leaves device_id absent rather than storing null.
     */
    private void setDeviceId(String deviceId) throws JSONException {
        put("device_id", deviceId);
    }

    private void setDeviceName(String deviceName) throws JSONException {
        put("device_name", deviceName);
    }

    private void setLocale(String locale) throws JSONException {
        put("locale", locale);
    }

    private void setApiLevel(String apiLevel) throws JSONException {
        put("api_level", apiLevel);
    }

    private void setAndroidVersion(String androidVersion) throws JSONException {
        put("android_version", androidVersion);
    }

    private void setOsVersion(String osVersion) throws JSONException {
        put("os_version", osVersion);
    }

    private void setSdCardState(String sdCardState) throws JSONException {
        put("sd_card_state", sdCardState);
    }

    private void setSerialNumber(String serialNumber) throws JSONException {
        put("serial_number", serialNumber);
    }

    private void setVersion(String version) throws JSONException {
        put("version", version);
    }

    /**
     * Network identity fields (MAC, address, SSID, BSSID, security) are stored exactly as the
     * provider reports them, with no formatting or validation.
     */
    private void setMacAddress(String macAddress) throws JSONException {
        put("mac_address", macAddress);
    }

    private void setInetAddress(String inetAddress) throws JSONException {
        put("inet_address", inetAddress);
    }

    private void setWifiSsid(String wifiSsid) throws JSONException {
        put("wifi_ssid", wifiSsid);
    }

    private void setWifiBssid(String wifiBssid) throws JSONException {
        put("wifi_bssid", wifiBssid);
    }

    private void setWifiSecurity(String wifiSecurity) throws JSONException {
        put("wifi_security", wifiSecurity);
    }

    private void setConnectionStatus(String connectionStatus) throws JSONException {
        put("connection_status", connectionStatus);
    }

    private void setGeolocation(String geolocation) throws JSONException {
        put("geolocation", geolocation);
    }

    private void setCpuInfo(String cpuInfo) throws JSONException {
        put("cpu_info", cpuInfo);
    }

    /**
     * put with an int stores a JSON number, so installed_package_count serialises without quotes,
     * unlike the string-valued sizes.
     */
    private void setInstalledPackageCount(int count) throws JSONException {
        put("installed_package_count", count);
    }

    private void setRunningPackageCount(int count) throws JSONException {
        put("running_package_count", count);
    }

    private void setMemoryAvailableKb(String memoryAvailableKb) throws JSONException {
        put("memory_available_kilobytes", memoryAvailableKb);
    }

    private void setMemoryTotalKb(String memoryTotalKb) throws JSONException {
        put("memory_total_kilobytes", memoryTotalKb);
    }

    /**
     * The key names carry the unit, kilobytes or bytes, but the value itself is not converted or
     * checked.
     */
    private void setDataDirAvailable(String dataDirAvailable) throws JSONException {
        put("data_directory_available_bytes", dataDirAvailable);
    }

    private void setDataDirTotal(String dataDirTotal) throws JSONException {
        put("data_directory_total_bytes", dataDirTotal);
    }

    private void setExtStorageAvailable(String extStorageAvailable) throws JSONException {
        put("external_storage_available_bytes", extStorageAvailable);
    }

    private void setExtStorageTotal(String extStorageTotal) throws JSONException {
        put("external_storage_total_bytes", extStorageTotal);
    }

    /**
     * Boolean setters receive the already-compared flag, so the JSON holds true or false, never
     * the original digit.
     */
    private void setWifiConnected(boolean isWifiConnected) throws JSONException {
        put("is_wifi_connected", isWifiConnected);
    }

    private void setWifiRssi(String WifiRssi) throws JSONException {
        put("wifi_rssi", WifiRssi);
    }

    private void setHwKeyboardPresent(boolean isHwKeyboardPresent) throws JSONException {
        put("is_hardware_keyboard_present", isHwKeyboardPresent);
    }

    private void setTrackballPresent(boolean isTrackballPresent) throws JSONException {
        put("is_trackball_present", isTrackballPresent);
    }

    private void setEmulator(boolean isEmulator) throws JSONException {
        put("is_emulator", isEmulator);
    }

    private void setDebuggable(boolean isDebuggable) throws JSONException {
        put("is_debuggable", isDebuggable);
    }

    /**
     * is_rooted follows the same rule as the other flags: only a cell that parses to exactly 1
     * stores true.
     */
    private void setRooted(boolean isRooted) throws JSONException {
        put("is_rooted", isRooted);
    }
}
