package com.obdator.security.sme;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.obdator.engine.ScanController;
import com.obdator.security.logging.Logger;

import java.util.Locale;

/**
 * Phone-number and device-capability helpers. Numbers are parsed with the platform's
 * PhoneNumberUtils for the device region. The methods without a Context use the one given to
 * initialize.
 */
public final class PhoneNumbers {

    private static Context appContext = null;

    private PhoneNumbers() {
    }

    public static void initialize(Context context) {
        appContext = context.getApplicationContext();
    }

    /**
     * Valid for the device region, e.g. "(555) 201-1234" in the US, or a full "+" number.
     */
    public static boolean isValidPhoneNumber(Context context, String number) {
        return !TextUtils.isEmpty(number)
                && PhoneNumberUtils.formatNumberToE164(number, getRegion(context)) != null;
    }

    /**
     * True when the number already carries separators, e.g. "+1 555-201-1234".
     */
    public static boolean isPreformatted(String number) {
        return number != null && !number.equals(PhoneNumberUtils.stripSeparators(number));
    }

    /**
     * Carrier short code: 3 to 8 digits and nothing else.
     */
    public static boolean isShortCode(String number) {
        return number != null && number.matches("\\d{3,8}");
    }

    /**
     * Formats for region (ISO code); a number that cannot be parsed comes back unchanged.
     */
    public static String formatNumber(String number, String region) {
        String formatted = PhoneNumberUtils.formatNumber(number, region);
        return (formatted != null) ? formatted : number;
    }

    public static String formatNumber(Context context, String number) {
        return formatNumber(number, getRegion(context));
    }

    /**
     * The SIM's country, else the network's, else the locale's; upper case, e.g. "US".
     */
    public static String getRegion(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String region = (tm != null) ? tm.getSimCountryIso() : null;
        if (TextUtils.isEmpty(region) && tm != null) {
            region = tm.getNetworkCountryIso();
        }
        if (TextUtils.isEmpty(region)) {
            region = Locale.getDefault().getCountry();
        }
        return region.toUpperCase(Locale.US);
    }

    public static boolean numbersMatch(String a, String b) {
        return PhoneNumberUtils.compare(a, b);
    }

    /**
     * Masks all digits but the last four of the formatted number, e.g. "(***) ***-1234".
     */
    public static String obfuscatePhoneNumber(Context context, String number) {
        StringBuilder masked = new StringBuilder(formatNumber(context, number));
        int kept = 0;
        for (int i = masked.length() - 1; i >= 0; i--) {
            if (Character.isDigit(masked.charAt(i)) && kept++ >= 4) {
                masked.setCharAt(i, '*');
            }
        }
        return masked.toString();
    }

    /**
     * The device's own line number, or "" when it is unknown or may not be read.
     */
    public static String getPhoneNumber(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String number = (tm != null) ? tm.getLine1Number() : null;
            return (number != null) ? number : "";
        } catch (SecurityException e) {
            Logger.warn("WebrootSecurity", "Line number not readable", e);
            return "";
        }
    }

    /**
     * The SIM serial, or "none" without a SIM or when the serial may not be read.
     */
    public static String getSimSerial(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null || tm.getSimState() == TelephonyManager.SIM_STATE_ABSENT) {
            return "none";
        }
        try {
            String serial = tm.getSimSerialNumber();
            return TextUtils.isEmpty(serial) ? "none" : serial;
        } catch (SecurityException e) {
            Logger.warn("WebrootSecurity", "SIM serial not readable", e);
            return "none";
        }
    }

    /**
     * The device can place voice calls.
     */
    public static boolean isPhoneCapable(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return tm != null && tm.isVoiceCapable();
    }

    /**
     * A SIM card can be watched where the device has telephony.
     */
    public static boolean supportsSimLock(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
    }

    /**
     * Incoming SMS can be stopped, not only detected: before KitKat any receiver could abort the
     * SMS_RECEIVED broadcast; since then only the default SMS app receives it first.
     */
    public static boolean isSmsBlockingSupported() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT;
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = (cm != null) ? cm.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    /**
     * A scan needs the network for its cloud lookups, and only one runs at a time.
     */
    public static boolean canStartScan(Context context) {
        return !ScanController.isScanning() && isNetworkAvailable(context);
    }

    /**
     * The battery statistics may be read where this app holds BATTERY_STATS (granted at install
     * up to KitKat; since then only to system apps). Whether the hidden service can then be
     * reached is BatteryStats' own concern.
     */
    public static boolean canReadBatteryStats() {
        return appContext != null && appContext.checkCallingOrSelfPermission(
                "android.permission.BATTERY_STATS") == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * 2: Kindle Fire ("otter") settings; 3: settings that have a DEVICE_SETTINGS screen; 1: stock.
     */
    public static int getSettingsVariant() {
        if (isKindleFire()) {
            return 2;
        }
        if (appContext != null && new Intent("com.android.settings.DEVICE_SETTINGS")
                .resolveActivity(appContext.getPackageManager()) != null) {
            return 3;
        }
        return 1;
    }

    /**
     * The development settings action exists from Honeycomb on.
     */
    public static boolean isDevelopmentSettingsAvailable() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }

    /**
     * The Kindle Fire keeps its own lock screen, so the app's lock screen is not offered there.
     */
    public static boolean isUnsupportedDevice() {
        return isKindleFire();
    }

    private static boolean isKindleFire() {
        return Build.MANUFACTURER.equalsIgnoreCase("Amazon")
                && (Build.MODEL.equalsIgnoreCase("Kindle Fire") || Build.MODEL.equalsIgnoreCase("KFTT"));
    }
}
