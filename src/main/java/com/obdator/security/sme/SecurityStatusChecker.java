/*
 * Derives the device's security status from stored preferences, scan match stores, shield states
 * and system settings, using stateless static methods that each take a Context. getOverallLevel
 * sits on top: Red when a non-PUA match exists or LicenseManager.getStore is false, Yellow when
 * getTotalRiskCount is above zero, and Green otherwise. That total sums smaller counters, each
 * adding one per failed check. isHostMatched gates many checks: some stop counting while the
 * stored host equals the portal host, and the authorization policies apply only then.
 */
package com.obdator.security.sme;

import android.content.Context;
import android.provider.Settings;

import com.obdator.engine.ActiveProtectionIntentService;
import com.obdator.engine.LostDeviceSettings;
import com.obdator.engine.MalwareAppStore;
import com.obdator.engine.MalwareFileStore;
import com.obdator.engine.device.PathUtil;
import com.obdator.security.sme.admin.DevicePolicy;

import java.util.Date;

public class SecurityStatusChecker {

    /**
     * Ordered from best to worst; getOverallLevel returns the worst level that applies.
     */
    public enum StatusLevel {
        Green,
        Yellow,
        Red
    }

    public static StatusLevel getOverallLevel(Context context) {
        // Red wins over everything: a single malicious match or a false store check is enough,
        // whatever the other counts are.
        if (countNonPuaApps(context) > 0 || !LicenseManager.getStore(context))
            return StatusLevel.Red;

        if (getTotalRiskCount(context) > 0)
            return StatusLevel.Yellow;

        return StatusLevel.Green;
    }

    /**
     * The sum of three groups; for example, two threat risks, no browsing or lost-device risk and
     * one device risk give 3.
     */
    public static int getTotalRiskCount(Context ctx) {
        return getPrimaryRiskCount(ctx) + getSecondaryRiskCount(ctx) + getDeviceRiskCount(ctx);
    }

    public static int getPrimaryRiskCount(Context ctx) {
        return getThreatRiskCount(ctx) + getSecureBrowsingRiskCount(ctx);
    }

    public static int getSecondaryRiskCount(Context ctx) {
        return getLostDeviceRiskCount(ctx) + getUnusedRiskCount(ctx);
    }

    /**
     * Adds up to three: one for a weak device password, one for a disallowed SIM watch, and one
     * for either a missing device admin or a disallowed uninstall.
     */
    public static int getDeviceRiskCount(Context ctx) {
        int total = 0;

        if (!DevicePolicy.isDevicePasswordStrongEnough(ctx))
            total += 1;

        // SIM watch is checked only while device admin is active.
        if (DeviceAdminHelper.isDeviceAdminActive(ctx)) {
            if (!isSimWatchAllowed(ctx))
                total += 1;
        }

        // The two branches exclude each other, so with no device admin the uninstall policy is
        // never checked. On a device where admin is always supported, a weak password plus a
        // missing admin gives 2.
        if (isDeviceAdminMissing(ctx)) {
            total += 1;
        } else {
            if (!isUninstallAllowed(ctx))
                total += 1;
        }

        return total;
    }

    /**
     * Counts matches from both the app store and the file store whose isPUA is false; countPuaApps
     * counts the complement.
     */
    public static int countNonPuaApps(Context ctx) {
        int count = 0;

        // The match count is read again on each loop test.
        for (int m = 0; m < MalwareAppStore.getAppMatchCount(ctx); m++) {
            if (!MalwareAppStore.getAppMatchAt(ctx, m).isPUA(ctx))
                count++;
        }

        for (int n = 0; n < MalwareFileStore.getFileMatchCount(ctx); n++) {
            if (!MalwareFileStore.getFileMatchAt(ctx, n).isPUA(ctx))
                count++;
        }

        return count;
    }

    public static int countPuaApps(Context ctx) {
        int count = 0;

        for (int m = 0; m < MalwareAppStore.getAppMatchCount(ctx); m++) {
            if (MalwareAppStore.getAppMatchAt(ctx, m).isPUA(ctx))
                count++;
        }

        for (int n = 0; n < MalwareFileStore.getFileMatchCount(ctx); n++) {
            if (MalwareFileStore.getFileMatchAt(ctx, n).isPUA(ctx))
                count++;
        }

        return count;
    }

    /**
     * Each check adds at most one, except getProtectionRiskCount, which can add up to five.
     */
    public static int getThreatRiskCount(Context ctx) {
        int count = 0;

        if (countNonPuaApps(ctx) > 0)
            count++;

        if (countPuaApps(ctx) > 0)
            count++;

        if (isScanOverdue(ctx))
            count++;

        if (isScanScheduleDisabled(ctx))
            count++;

        count += getProtectionRiskCount(ctx);

        // isUnknownSourcesRisky and hasUnknownSourcesRisk never both hold, because the second
        // returns false whenever the first is true. The unknown-sources state therefore counts at
        // most once here, and USB debugging works the same way.
        if (hasUnknownSourcesRisk(ctx))
            count++;

        if (hasUsbDebugRisk(ctx))
            count++;

        return count;
    }

    public static int getProtectionRiskCount(Context ctx) {
        int count = 0;

        // When the host matches, none of these five checks count and the result is 0.
        if (!isHostMatched(ctx)) {
            if (!ActiveProtectionIntentService.isInstallShieldEnabled(ctx))
                count++;

            if (!ActiveProtectionIntentService.isExecutionShieldEnabled(ctx))
                count++;

            if (!ActiveProtectionIntentService.isFileSystemShieldEnabled(ctx))
                count++;


            if (isUnknownSourcesRisky(ctx))
                count++;

            if (isUsbDebugRisky(ctx))
                count++;
        }

        return count;
    }

    public static int getSecureBrowsingRiskCount(Context ctx) {
        return isSecureBrowsingRisk(ctx) ? 1 : 0;
    }

    public static int getLostDeviceRiskCount(Context ctx) {
        return isLostDeviceRisk(ctx) ? 1 : 0;
    }

    public static int getUnusedRiskCount(Context ctx) {
        return 0;
    }

    /**
     * True exactly when getProtectionRiskCount would be above zero. It checks the same five
     * conditions in the same order but stops at the first hit.
     */
    public static boolean hasAnyIssue(Context ctx) {
        if (!isHostMatched(ctx)) {
            if (!ActiveProtectionIntentService.isInstallShieldEnabled(ctx))
                return true;

            if (!ActiveProtectionIntentService.isExecutionShieldEnabled(ctx))
                return true;

            if (!ActiveProtectionIntentService.isFileSystemShieldEnabled(ctx))
                return true;

            if (isUnknownSourcesRisky(ctx))
                return true;

            if (isUsbDebugRisky(ctx))
                return true;
        }

        return false;
    }

    public static boolean hasNonPuaApps(Context ctx) {
        return countNonPuaApps(ctx) > 0;
    }

    public static boolean isScanOverdue(Context ctx) {
        // a scan counts as overdue after twice the scheduled frequency
        int freq = Integer.parseInt(AppPreferences.getStringOrDefault(ctx, "PREF_SCAN_OPTIONS_SCHEDULED_SCAN_FREQUENCY")) * 2;

        // A frequency of 0 (scheduled scans off) and a missing last_scan both mean the scan is not
        // overdue.
        if (freq != 0) {
            if (AppPreferences.hasPref(ctx, "last_scan")) {
                long last = AppPreferences.getLongOrDefault(ctx, "last_scan");
                // freq is taken as hours, so with freq 48 a scan is overdue once last_scan is more
                // than 172,800,000 ms old. The 60L keeps the product in long arithmetic.
                return last < (new Date()).getTime() - freq * 60L * 60 * 1000;
            }
        }

        return false;
    }

    public static boolean hasLastScan(Context ctx) {
        return AppPreferences.hasPref(ctx, "last_scan");
    }

    /**
     * A mismatch in either direction counts, so browsing enabled against a disabled policy is a
     * risk too.
     */
    public static boolean isSecureBrowsingMisconfigured(Context ctx) {
        return ActiveProtectionIntentService.isSecureBrowsingEnabled(ctx)
          != AppPreferences.getBooleanOrDefault(ctx, "PREF_SECURE_BROWSING_POLICY");
    }

    /**
     * Active only when no build option hides the feature, the lost-device policy is set and the
     * lost-phone shield is off.
     */
    public static boolean isLostDevicePolicyActive(Context ctx) {
        if (BuildOptions.getBooleanOption(ctx, "hideFeatureLDP"))
            return false;

        if (!AppPreferences.getBooleanOrDefault(ctx, "PREF_LOST_DEVICE_POLICY_SETTING"))
            return false;

        if (AppPreferences.getBooleanOrDefault(ctx, "PREF_SHIELDS_LOST_PHONE"))
            return false;

        return true;
    }

    /**
     * Risky here means the platform supports the setting, the user has not ignored it and its
     * audit preference is off.
     */
    public static boolean isUnknownSourcesRisky(Context ctx) {
        if (!Build.supportsUnknownSources())
            return false;

        if (!isUnknownSourcesNotIgnored(ctx))
            return false;

        return !AppPreferences.getBooleanOrDefault(ctx, "PREF_SETTINGS_AUDIT_UNKSRC_ENABLED");
    }

    public static boolean isUsbDebugRisky(Context ctx) {
        if (!Build.supportsUsbDebug())
            return false;

        if (!isUsbDebugNotIgnored(ctx))
            return false;

        return !AppPreferences.getBooleanOrDefault(ctx, "PREF_SETTINGS_AUDIT_USBDBG_ENABLED");
    }

    /**
     * Can be true only when the audit is on, because it returns false whenever
     * isUnknownSourcesRisky is true; it then reflects the device setting.
     */
    public static boolean hasUnknownSourcesRisk(Context ctx) {
        if (isUnknownSourcesRisky(ctx))
            return false;

        return isUnknownSourcesEnabledOnDevice(ctx);
    }

    public static boolean hasUsbDebugRisk(Context ctx) {
        if (isUsbDebugRisky(ctx))
            return false;

        return isUsbDebugEnabledOnDevice(ctx);
    }

    /**
     * Alerting means not ignored and with the audit on; the device setting itself is not read.
     */
    public static boolean isUnknownSourcesAlerting(Context ctx) {
        if (!isUnknownSourcesNotIgnored(ctx))
            return false;

        return AppPreferences.getBooleanOrDefault(ctx, "PREF_SETTINGS_AUDIT_UNKSRC_ENABLED");
    }

    public static boolean isUsbDebugAlerting(Context ctx) {
        if (!isUsbDebugNotIgnored(ctx))
            return false;

        return AppPreferences.getBooleanOrDefault(ctx, "PREF_SETTINGS_AUDIT_USBDBG_ENABLED");
    }

    public static void ignoreUnknownSources(Context ctx) {
        setUnknownSourcesIgnored(ctx, true);
    }

    public static void clearUnknownSourcesIgnored(Context ctx) {
        setUnknownSourcesIgnored(ctx, false);
    }

    public static void ignoreUsbDebug(Context ctx) {
        setUsbDebugIgnored(ctx, true);
    }

    public static void clearUsbDebugIgnored(Context ctx) {
        setUsbDebugIgnored(ctx, false);
    }



    /**
     * True only when the setting is supported and not ignored, the audit preference is on, and the
     * system INSTALL_NON_MARKET_APPS value is nonzero.
     */
    public static boolean isUnknownSourcesEnabledOnDevice(Context ctx) {
        boolean allowed = false;

        if (!Build.supportsUnknownSources())
            return false;

        if (!isPrefDisabled(ctx, "PREF_SETTINGS_AUDIT_UNKSRC_IGNORED"))
            return false;

        try {
            boolean authorized = AppPreferences.getBooleanOrDefault(ctx, "PREF_SETTINGS_AUDIT_UNKSRC_ENABLED");
            // A missing system setting throws SettingNotFoundException, which leaves the result
            // false.
            allowed = authorized && Settings.Secure.getInt(ctx.getContentResolver(), Settings.Secure.INSTALL_NON_MARKET_APPS) != 0;
        } catch (Settings.SettingNotFoundException ignore) {}

        return allowed;
    }

    public static boolean isUsbDebugEnabledOnDevice(Context ctx) {
        boolean enabled = false;

        if (!Build.supportsUsbDebug())
            return false;

        if (!isPrefDisabled(ctx, "PREF_SETTINGS_AUDIT_USBDBG_IGNORED"))
            return false;

        try {
            boolean authorized = AppPreferences.getBooleanOrDefault(ctx, "PREF_SETTINGS_AUDIT_USBDBG_ENABLED");
            // adb_enabled is the system USB debugging setting; a nonzero value means it is on.
            enabled = authorized && Settings.Secure.getInt(ctx.getContentResolver(), "adb_enabled") != 0;
        } catch (Settings.SettingNotFoundException ignore) {}

        return enabled;
    }



    /**
     * A null or empty stored host never matches; otherwise it must equal the host MobilePortal
     * reports exactly, case included.
     */
    public static boolean isHostMatched(Context ctx) {
        String slot = MobilePortal.getHost(ctx);
        String host = AppPreferences.getStringOrDefault(ctx, "PREF_SETTINGS_HOST");
        return host != null && host.length() > 0 && slot.equals(host);
    }

    public static boolean isFileShieldUnavailable(Context ctx) {
        return !ActiveProtectionIntentService.isInstallShieldEnabled(ctx) && !isHostMatched(ctx);
    }

    public static boolean isExecutionShieldPolicyChanged(Context ctx) {
        return ActiveProtectionIntentService.isExecutionShieldEnabled(ctx)
          != AppPreferences.getBooleanOrDefault(ctx, "PREF_ANTIVIRUS_SHIELDS_EXECUTION_POLICY");
    }

    public static boolean isSmsShieldUnavailable(Context ctx) {
        return !ActiveProtectionIntentService.isFileSystemShieldEnabled(ctx) && !isHostMatched(ctx);
    }

    public static boolean isUnknownSourcesRiskUnmanaged(Context ctx) {
        return isUnknownSourcesRisky(ctx) && !isHostMatched(ctx);
    }

    public static boolean isUsbDebugRiskUnmanaged(Context ctx) {
        return isUsbDebugRisky(ctx) && !isHostMatched(ctx);
    }

    public static boolean isScanScheduleDisabled(Context ctx) {
        // Only the exact string "0" counts as disabled, and not while the host matches.
        boolean dis = AppPreferences.getStringOrDefault(ctx, "PREF_SCAN_OPTIONS_SCHEDULED_SCAN_FREQUENCY").equals("0");
        return dis && !isHostMatched(ctx);
    }

    public static boolean isLostDeviceRisk(Context ctx) {
        return isLostDevicePolicyActive(ctx);
    }

    public static boolean isSecureBrowsingRisk(Context ctx) {
        return isSecureBrowsingMisconfigured(ctx);
    }

    public static boolean isAlwaysSafe(Context ctx) {
        return false;
    }

    public static boolean isDisabledCheck(Context ctx) {
        return !AppPreferences.getBooleanOrDefault(ctx, "PREF_CALL_BLOCKING_BLOCK_UNKNOWN_NUMBERS") && !isHostMatched(ctx);
    }

    /**
     * The secure-browsing setting is the administrator's while the host matches.
     */
    public static boolean canChangeSecureBrowsing(Context ctx) {
        return !isHostMatched(ctx);
    }

    /**
     * Password strength decides only when authorization is required and the host matches; in every
     * other case the result is true.
     */
    public static boolean isAdminAuthorized(Context ctx) {
        if (AppPreferences.getBoolean(ctx, "PREF_AUTHORIZATION_REQUIRED", false) && isHostMatched(ctx))
            return DevicePolicy.isDevicePasswordStrongEnough(ctx);
        return true;
    }

    /**
     * ensurePasswordSecured decides only when authorization is not required, lost-phone or SIM
     * watch is on, and PathUtil.supportsNewApi holds; every other case returns true.
     */
    public static boolean isSimWatchAllowed(Context ctx) {
        boolean bAuthReq = AppPreferences.getBoolean(ctx, "PREF_AUTHORIZATION_REQUIRED", false);
        boolean bLDPEnabled = AppPreferences.getBoolean(ctx, "PREF_SHIELDS_LOST_PHONE", false);
        boolean bSIMEnabled = AppPreferences.getBoolean(ctx, "PREF_LOST_DEVICE_WATCH_SIMCARD", false);

        if (!bAuthReq && (bLDPEnabled || bSIMEnabled) && PathUtil.supportsNewApi(ctx))
            return DeviceAdminHelper.ensurePasswordSecured(ctx);

        return true;
    }

    /**
     * Uses the same gate as isAdminAuthorized, but the lock-timeout policy decides.
     */
    public static boolean isUninstallAllowed(Context ctx) {
        if (AppPreferences.getBoolean(ctx, "PREF_AUTHORIZATION_REQUIRED", false) && isHostMatched(ctx))
            return DevicePolicy.isLockTimeoutCompliant(ctx);
        return true;
    }

    /**
     * Counts as missing only on devices where DeviceAdminHelper reports admin as always supported.
     */
    public static boolean isDeviceAdminMissing(Context ctx) {
        return DeviceAdminHelper.isAlwaysSupported() && !DeviceAdminHelper.isDeviceAdminActive(ctx);
    }

    public static boolean isManagedHostMissing(Context ctx) {
        return !LostDeviceSettings.isSimCardWatchEnabled(ctx) && !isHostMatched(ctx);
    }

    public static boolean hasAdditionalRisk(Context ctx) {
        return false;
    }

    public static boolean isRegistered(Context ctx) {
        return LicenseManager.getStore(ctx);
    }

    private static boolean isUnknownSourcesNotIgnored(Context ctx) {
        return isPrefDisabled(ctx, "PREF_SETTINGS_AUDIT_UNKSRC_IGNORED");
    }

    private static boolean isUsbDebugNotIgnored(Context ctx) {
        return isPrefDisabled(ctx, "PREF_SETTINGS_AUDIT_USBDBG_IGNORED");
    }



    /**
     * True when the stored boolean, or its default, is false.
     */
    private static boolean isPrefDisabled(Context ctx, String pref) {
        return !AppPreferences.getBooleanOrDefault(ctx, pref);
    }

    /**
     * Ignoring also turns the audit off; clearing the ignore flag leaves the audit preference as
     * it was.
     */
    private static void setUnknownSourcesIgnored(Context ctx, boolean ignore) {
        AppPreferences.putBoolean(ctx, "PREF_SETTINGS_AUDIT_UNKSRC_IGNORED", ignore);
        if (ignore)
            AppPreferences.putBoolean(ctx, "PREF_SETTINGS_AUDIT_UNKSRC_ENABLED", false);
    }

    /**
     * Mirrors setUnknownSourcesIgnored for the USB debugging preferences.
     */
    private static void setUsbDebugIgnored(Context ctx, boolean ignore) {
        AppPreferences.putBoolean(ctx, "PREF_SETTINGS_AUDIT_USBDBG_IGNORED", ignore);
        if (ignore)
            AppPreferences.putBoolean(ctx, "PREF_SETTINGS_AUDIT_USBDBG_ENABLED", false);
    }

}
