package com.obdator.security.sme;

/**
 * Which device settings the security audit can check on this platform level (not
 * android.os.Build, which it reads).
 */
public final class Build {

    private Build() {
    }

    /**
     * The global "unknown sources" switch (INSTALL_NON_MARKET_APPS) exists below Android 8.0; from
     * then on the permission is per app, as PreferencesActivity also assumes.
     */
    public static boolean supportsUnknownSources() {
        return android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O;
    }

    /**
     * The "adb_enabled" setting is present on every level, so USB debugging can always be checked.
     */
    public static boolean supportsUsbDebug() {
        return true;
    }
}
