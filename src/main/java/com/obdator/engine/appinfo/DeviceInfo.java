/*
 * Gathers device facts for callers: keyboard and trackball presence, Wi-Fi details, storage sizes,
 * IP addresses, OS and kernel version strings, last known location, package counts and memory
 * figures. Each is returned as a plain string, number, boolean or small JSON string. The shown
 * methods keep no cached results and query the platform again on every call. Callers share one
 * lazily created instance from getInstance. Root, emulator, debuggable, device id and serial
 * checks are thin public wrappers over methods inherited from RootDetector. ProviderDb's OsTable
 * calls these methods to fill its single row.
 */
package com.obdator.engine.appinfo;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import com.obdator.engine.device.ContextGuard;
import com.obdator.engine.device.CpuInfo;
import com.obdator.engine.device.RootDetector;
import com.obdator.engine.urlcheck.Logger;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class DeviceInfo extends RootDetector {

    /**
     * Created on the first getInstance call and handed to every later caller.
     */
    private static DeviceInfo m_instance = null;

    public static DeviceInfo getInstance() {
        if (null == m_instance)
            m_instance = new DeviceInfo();

        return m_instance;
    }

    public boolean hasKeyboard(Context context) {
        // Any keyboard value other than KEYBOARD_NOKEYS counts as present, so KEYBOARD_UNDEFINED
        // also gives true.
        return (Configuration.KEYBOARD_NOKEYS != context.getResources().getConfiguration().keyboard);
    }

    public boolean hasTrackball(Context context) {
        // Only a trackball counts; a d-pad, a wheel or no navigation gives false.
        return (Configuration.NAVIGATION_TRACKBALL == context.getResources().getConfiguration().navigation);
    }

    public String getMacAddress(Context context) {

        String addr = null;
        // The WifiManager is looked up on the application context, not on the caller's context,
        // which may be an activity.
        final Context appContext = context.getApplicationContext();

        final WifiManager wifi = (WifiManager) appContext.getSystemService(Context.WIFI_SERVICE);
        // Unlike the other Wi-Fi getters, this does not check whether Wi-Fi is enabled. It only
        // needs a manager and connection info.
        final WifiInfo wifiinfo = (null != wifi) ? wifi.getConnectionInfo() : null;

        if (null != wifiinfo) {
            addr = wifiinfo.getMacAddress();
        }

        // Null when there is no WifiManager or no connection info.
        return addr;
    }

    public String getWifiSsid(Context context) {
        String ssid = null;
        final Context appContext = context.getApplicationContext();

        final WifiManager wifi = (WifiManager) appContext.getSystemService(Context.WIFI_SERVICE);
        // Short-circuiting keeps isWifiEnabled off a null manager. When Wi-Fi is off, the SSID
        // stays null.
        final boolean enabled = (null != wifi) && wifi.isWifiEnabled();

        if (enabled) {
            final WifiInfo wifiInfo = wifi.getConnectionInfo();
            // getSSID wraps a UTF-8 name in double quotes, so "\"home\"" becomes home. A name
            // without surrounding quotes is returned unchanged.
            ssid = stripQuotes(wifiInfo.getSSID());
        }

        return ssid;
    }

    /*
     * Removes the surrounding double quotes from an SSID, but only if it is
     * enclosed in them.
     */
    private String stripQuotes(String s) {

        // Both ends must be quotes. A value like "\"abc" is left alone.
        if ((null != s) && s.startsWith("\"") && s.endsWith("\"")) {
            s = s.substring(1, s.length() - 1);
        }

        return s;
    }

    public String getWifiSecurity(Context context) {

        String security = null;
        final Context appContext = context.getApplicationContext();

        final WifiManager wifi = (WifiManager) appContext.getSystemService(Context.WIFI_SERVICE);
        final boolean enabled = (null != wifi) && wifi.isWifiEnabled();

        if (enabled) {

            // get current network ID
            final WifiInfo wifiInfo = wifi.getConnectionInfo();
            // The current network id is matched against the saved configurations to find which one
            // is in use. With no current network, the id matches none and the result stays null.
            final int netId = wifiInfo.getNetworkId();

            // get network configurations
            List<WifiConfiguration> configs = wifi.getConfiguredNetworks();
            // A null configuration list leaves the result null.
            if (null != configs) {
                // retrieve list of all configured network configurations
                for (WifiConfiguration config : configs) {
                    // if current config is the one we're currently connected to...
                    if (config.networkId == netId) {
                        // get network security type
                        security = getSecurityType(config);
                        // Stops at the first configuration with the same id.
                        break;
                    }
                }
            }
        }

        return security;
    }

    private String getSecurityType(WifiConfiguration config) {

        String secType;

        // Checks run in order: PSK, then EAP or 802.1X, then a WEP key in slot 0. A configuration
        // allowing both PSK and EAP is therefore reported as SECURITY_PSK. With none of these, the
        // result is SECURITY_NONE.
        if (config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK))
            secType = "SECURITY_PSK";
        else if (config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_EAP)
                || config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.IEEE8021X))
            secType = "SECURITY_EAP";
        else if (null != config.wepKeys[0])
            secType = "SECURITY_WEP"; // assumes 0th key index
        else
            secType = "SECURITY_NONE"; // no encryption / security

        return secType;
    }

    public String getWifiBssid(Context context) {
        String bssid = null;
        final Context appContext = context.getApplicationContext();

        final WifiManager wifi = (WifiManager) appContext.getSystemService(Context.WIFI_SERVICE);
        final boolean enabled = (null != wifi) && wifi.isWifiEnabled();

        if (enabled) {
            final WifiInfo wifiInfo = wifi.getConnectionInfo();
            bssid = wifiInfo.getBSSID();
        }

        return bssid;
    }

    public int getWifiRssi(Context context) {
        // Stays 0 when Wi-Fi is missing or disabled. Real readings are in dBm, for example -55.
        int rssi = 0;
        final Context appContext = context.getApplicationContext();

        final WifiManager wifi = (WifiManager) appContext.getSystemService(Context.WIFI_SERVICE);
        final boolean enabled = (null != wifi) && wifi.isWifiEnabled();

        if (enabled) {
            final WifiInfo wifiInfo = wifi.getConnectionInfo();
            rssi = wifiInfo.getRssi();
        }

        return rssi;
    }

    public long getExternalTotalBytes() {

        final StatFs stats = new StatFs(Environment.getExternalStorageDirectory().getPath());
        final long blockSize = stats.getBlockSizeLong();

        // Total bytes are the block count times the block size. For example, 1,000,000 blocks of
        // 4096 bytes give 4,096,000,000. The long variants avoid int overflow on large volumes.
        return stats.getBlockCountLong() * blockSize;
    }

    public long getExternalAvailableBytes() {

        final StatFs stats = new StatFs(Environment.getExternalStorageDirectory().getPath());
        final long blockSize = stats.getBlockSizeLong();

        // Uses available blocks, the ones usable by apps, rather than free blocks, which also
        // count reserved space.
        return stats.getAvailableBlocksLong() * blockSize;
    }

    public long getDataTotalBytes() {

        // Same calculation as the external pair, but on the internal data directory.
        final StatFs stats = new StatFs(Environment.getDataDirectory().getPath());
        final long blockSize = stats.getBlockSizeLong();

        return stats.getBlockCountLong() * blockSize;
    }

    public long getDataAvailableBytes() {

        final StatFs stats = new StatFs(Environment.getDataDirectory().getPath());
        final long blockSize = stats.getBlockSizeLong();

        // Available bytes are available blocks times block size.
        return stats.getAvailableBlocksLong() * blockSize;
    }

    public String getIpAddresses() {

        JSONArray ipv4v6 = new JSONArray();

        try {
            final Enumeration<NetworkInterface> interfaces
                    = NetworkInterface.getNetworkInterfaces();

            while (interfaces.hasMoreElements()) {
                NetworkInterface interf = interfaces.nextElement();
                Enumeration<InetAddress> addresses = interf.getInetAddresses();

                while (addresses.hasMoreElements()) {
                    InetAddress addr = addresses.nextElement();

                    if (addr.isLoopbackAddress()) continue;
                    if (addr.isLinkLocalAddress()) continue;

                    if ((addr instanceof Inet4Address)
                            || (addr instanceof Inet6Address)) {
                        ipv4v6.put(addr.getHostAddress());
                    }
                }
            }
        } catch (Exception ex) {
            // Any failure is printed, and the addresses gathered so far are still returned. With
            // none gathered, the result is "[]".
            ex.printStackTrace();
        }

        return ipv4v6.toString();
    }

    public String getModel() {

        String model = Build.MODEL;

        // Emulator images report models starting with sdk or Android SDK. Both are reported under
        // one fixed name.
        if (model.startsWith("sdk") || model.startsWith("Android SDK")) {
            model = "Android SDK Emulator";
        }

        return model;
    }

    public String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public String getAndroidCodename() {

        // Stays empty for API levels not listed below, such as 24 or later, so the result then
        // carries only the level number.
        String codename = "";
        final int apiLevel = Build.VERSION.SDK_INT;

        switch (apiLevel) {
            case Build.VERSION_CODES.BASE:
                codename = "Base";
                break;
            case Build.VERSION_CODES.BASE_1_1:
                codename = "Base";
                break;
            case Build.VERSION_CODES.CUPCAKE:
                codename = "Cupcake";
                break;
            case Build.VERSION_CODES.DONUT:
                codename = "Donut";
                break;
            case Build.VERSION_CODES.ECLAIR:
                codename = "Eclair";
                break;
            case Build.VERSION_CODES.ECLAIR_0_1:
                codename = "Eclair";
                break;
            case Build.VERSION_CODES.ECLAIR_MR1:
                codename = "Eclair";
                break;
            case Build.VERSION_CODES.FROYO:
                codename = "Froyo";
                break;
            case Build.VERSION_CODES.GINGERBREAD:
                codename = "Gingerbread";
                break;
            case Build.VERSION_CODES.GINGERBREAD_MR1:
                codename = "Gingerbread";
                break;
            case Build.VERSION_CODES.HONEYCOMB:
                codename = "Honeycomb";
                break;
            case Build.VERSION_CODES.HONEYCOMB_MR1:
                codename = "Honeycomb";
                break;
            case Build.VERSION_CODES.HONEYCOMB_MR2:
                codename = "Honeycomb";
                break;
            case Build.VERSION_CODES.ICE_CREAM_SANDWICH:
                codename = "Ice Cream Sandwich";
                break;
            case Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1:
                codename = "Ice Cream Sandwich";
                break;
            case Build.VERSION_CODES.JELLY_BEAN:
                codename = "Jelly Bean";
                break;
            case Build.VERSION_CODES.JELLY_BEAN_MR1:
                codename = "Jelly Bean";
                break;
            case Build.VERSION_CODES.JELLY_BEAN_MR2:
                codename = "Jelly Bean";
                break;
            case Build.VERSION_CODES.KITKAT:
                codename = "KitKat";
                break;
            case Build.VERSION_CODES.KITKAT_WATCH:
                // The watch release gets its own label, KitKatW, rather than sharing KitKat.
                codename = "KitKatW";
                break;
            case Build.VERSION_CODES.LOLLIPOP:
                codename = "Lollipop";
                break;
            case Build.VERSION_CODES.LOLLIPOP_MR1:
                codename = "Lollipop";
                break;
            case Build.VERSION_CODES.M:
                codename = "Android M";
                break;
            default:
                break;
        }

        // Example: API 22, release 5.1 and brand google give "Android 5.1
        // [SDK22-Lollipop-google]". An unlisted API 30 gives "Android 11 [SDK30-google]".
        String sdk = codename.length() > 0
                ? "SDK" + apiLevel + "-" + codename : "SDK" + apiLevel;
        // An empty brand drops the leading dash as well.
        String brand = Build.BRAND.length() > 0 ? "-" + Build.BRAND : "";

        return "Android " + Build.VERSION.RELEASE + " [" + sdk + brand + "]";
    }

    public String getLocation(Context context) {

        final JSONObject obj = new JSONObject();

        try {
            final LocationManager locmgr =
                    (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            final String provider = (null != locmgr)
                    ? locmgr.getBestProvider(new Criteria(), true) : null;

            if (null != provider) {
                // If the last location is null, or location permission is missing, the resulting
                // exception is caught below and the JSON holds only the fields put before the
                // failure.
                final Location loc = locmgr.getLastKnownLocation(provider);
                obj.put("accuracy", loc.getAccuracy());
                obj.put("altitude", loc.getAltitude());
                obj.put("latitude", loc.getLatitude());
                obj.put("longitude", loc.getLongitude());
                obj.put("provider", loc.getProvider());
                obj.put("time", loc.getTime());
            }
        }
        catch (Exception ex) {
            // ignore
        }

        // Returns "{}" when nothing was put. Otherwise it holds accuracy, altitude, latitude,
        // longitude, provider and fix time in milliseconds.
        return obj.toString();
    }

    public int getInstalledPackageCount(Context context) {

        final PackageManager pm = context.getPackageManager();
        // Flag 0 asks for no extra metadata. The count covers every application this app is
        // allowed to see.
        final List<ApplicationInfo> appList = pm.getInstalledApplications(0);

        return appList.size();
    }

    public int getRunningPackageCount(android.content.Context context) {

        // The process list comes from ContextGuard rather than from ActivityManager directly.
        final List<ActivityManager.RunningAppProcessInfo> appList =
                ContextGuard.getRunningAppProcesses(context);

        return appList.size();
    }

    public boolean isNetworkConnected(Context context) {

        final ConnectivityManager connmgr =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        // Only the Wi-Fi network is checked, so a device on mobile data alone returns false.
        final NetworkInfo wifiNetInfo = (null != connmgr)
                ? connmgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI) : null;
        return (null != wifiNetInfo) && wifiNetInfo.isConnected();
    }

    /**
     * Holds kilobyte figures read from CpuInfo's memory JSON. All fields stay 0 if parsing fails.
     */
    static class MemoryInfo {

        private int totalKb = 0;
        private int freeKb = 0;
        private int cachedKb = 0;

        public int getAvailableKb() {
            // Available counts free plus cached memory, since cached pages can be reclaimed. For
            // example, 200000 free and 300000 cached give 500000.
            return freeKb + cachedKb;
        }

        public int getTotalKb() {
            return totalKb;
        }
    }

    public MemoryInfo getMemoryInfo() {

        MemoryInfo info = new MemoryInfo();

        try {
            JSONObject obj =
                    new JSONObject(CpuInfo.getMemInfo());
            // optInt gives 0 for a missing or non-numeric key, so one bad field does not stop the
            // others.
            info.cachedKb = obj.optInt("cachedKb");
            info.freeKb = obj.optInt("freeKb");
            info.totalKb = obj.optInt("totalKb");
        } catch (JSONException ex) {
            // Invalid JSON is logged, and a MemoryInfo of zeros is returned.
            Logger.logError("Error thrown: ", ex);
        }

        return info;
    }

    public int getApiLevel() {
        return Build.VERSION.SDK_INT;
    }

    public String getKernelVersion() {
        // On Android, the os.version property holds the Linux kernel version string.
        return System.getProperty("os.version");
    }

    /**
     * This and the next four methods expose RootDetector's checks under public names for
     * ProviderDb.
     */
    public boolean isDeviceRooted() {
        return isRooted();
    }

    public boolean isRunningOnEmulator() {
        return isEmulator();
    }

    public boolean isAppDebuggable(Context context) {
        return isDebuggable(context);
    }

    public String getDeviceId(Context context) {
        return deviceId(context);
    }

    public String getSerialNumber() {
        return serialNumber();
    }
}
