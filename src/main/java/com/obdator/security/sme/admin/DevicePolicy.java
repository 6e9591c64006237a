/*
 * Holds a device password policy: an authorization flag, minimum password length, failed logins
 * before wipe, idle seconds before lock and password quality. The policy is loaded from and saved
 * to AppPreferences, and pushed to the platform DevicePolicyManager under the
 * WrDeviceAdminReceiver admin component. When authorization is not required, reset() zeroes the
 * limits, and the length, wipe and quality getters report neutral values whatever the fields hold.
 * apply() needs an active device admin and sets quality, length, wipe count and lock time in that
 * order, stopping at the first SecurityException. Two static helpers check the device's current
 * password and lock timeout without an instance.
 */
package com.obdator.security.sme.admin;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import com.obdator.security.logging.Logger;
import com.obdator.security.sme.AppPreferences;
import com.obdator.security.sme.DeviceAdminHelper;
import com.obdator.security.sme.WrDeviceAdminReceiver;

/**
 * Device password policy values. They can be read from and saved to the preferences store, and
 * applied to the device through the {@code DevicePolicyManager}.
 */
public class DevicePolicy {
    /**
     * Gates the other limits: when false, the length, wipe and quality getters return 0 or
     * PASSWORD_QUALITY_UNSPECIFIED whatever the fields hold.
     */
    private boolean authorizationRequired;

    private int minimumPasswordLength;
    /**
     * Passed unchanged to setMaximumFailedPasswordsForWipe in apply(), where the platform treats 0
     * as no wipe limit.
     */
    private int maximumFailedLoginsBeforeWipe;
    /**
     * Saved under the same preference key that isLockTimeoutCompliant reads directly.
     */
    private int maximumIdleTimeBeforeLock; // in seconds
    /**
     * Holds a DevicePolicyManager password quality value; apply() compares it numerically with
     * PASSWORD_QUALITY_ALPHANUMERIC.
     */
    private int passwordQuality;

    /**
     * Defaults with no device policy activation needed
     */
    public DevicePolicy() {
        reset();
    }

    /**
     * Always marks authorization as required, so the given limits take effect in the getters; maxX
     * is the failed-login count before wipe.
     */
    public DevicePolicy(int minimumPasswordLength, int maxX, int idleSecondsBeforeLock, int passwordQuality) {
        authorizationRequired = true;
        this.minimumPasswordLength = minimumPasswordLength;
        this.maximumFailedLoginsBeforeWipe = maxX;
        this.maximumIdleTimeBeforeLock = idleSecondsBeforeLock;
        this.passwordQuality = passwordQuality;
    }

    /**
     * Reads the previously saved values from the preferences store. Without a context, or when
     * authorization is not required, the defaults are used.
     */
    public DevicePolicy(Context ctx) {
        if( ctx == null ) {
            Logger.error("WrDevicePolicy constructor called with ctx==null");
            reset();
        }
        else {
            // The limit keys are read only when the flag is set; otherwise any stored limits are
            // ignored and reset() zeroes them.
            authorizationRequired = AppPreferences.getBooleanOrDefault(ctx, "PREF_AUTHORIZATION_REQUIRED");
            if( authorizationRequired ) {
                minimumPasswordLength = AppPreferences.getIntOrDefault(ctx, "PREF_MINIMUM_PASSWORD_LENGTH");
                maximumFailedLoginsBeforeWipe = AppPreferences.getIntOrDefault(ctx, "PREF_MAXIMUM_FAILED_LOGINS_BEFORE_DEVICE_WIPE");
                maximumIdleTimeBeforeLock = AppPreferences.getIntOrDefault(ctx, "PREF_MAXIMUM_IDLE_TIME_BEFORE_LOCK");
                passwordQuality = AppPreferences.getIntOrDefault(ctx, "PREF_PASSWORD_QUALITY");
            }
            else {
                reset();
            }
        }
    }

    /**
     * The neutral policy: no authorization, zero limits and unspecified quality, which is what
     * apply() sends when no policy is wanted.
     */
    private void reset() {
        authorizationRequired = false;
        minimumPasswordLength = 0;
        maximumFailedLoginsBeforeWipe = 0;
        maximumIdleTimeBeforeLock = 0;
        passwordQuality = DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED;
    }

    /**
     * Save an object into the shared preferences store.
     * @return  true if any stored value changed, false otherwise or without a context
     */
    public boolean save(Context ctx) {
        boolean rv = false;

        if( ctx == null ) {
            Logger.error("WrDevicePolicy save passed ctx==null");
        }
        else {
            // Non-short-circuit | makes every put run, so each changed key is written; with || the
            // first change would skip the remaining keys. All five fields are stored even when
            // authorization is off.
            rv = AppPreferences.putBooleanIfChanged(ctx, "PREF_AUTHORIZATION_REQUIRED", authorizationRequired) |
                AppPreferences.putIntIfChanged(ctx, "PREF_MINIMUM_PASSWORD_LENGTH", minimumPasswordLength) |
                AppPreferences.putIntIfChanged(ctx, "PREF_MAXIMUM_FAILED_LOGINS_BEFORE_DEVICE_WIPE", maximumFailedLoginsBeforeWipe) |
                AppPreferences.putIntIfChanged(ctx, "PREF_MAXIMUM_IDLE_TIME_BEFORE_LOCK", maximumIdleTimeBeforeLock) |
                AppPreferences.putIntIfChanged(ctx, "PREF_PASSWORD_QUALITY", passwordQuality);
        }

        return rv;
    }
    public boolean isAuthorizationRequired() { return authorizationRequired; }
    public int getMinimumPasswordLength()
    {
        return authorizationRequired ? minimumPasswordLength : 0;
    }
    public int getMaximumFailedLoginsBeforeWipe() {
        return authorizationRequired ? maximumFailedLoginsBeforeWipe : 0;
    }
    public int getPasswordQuality() {
        return authorizationRequired ? passwordQuality : DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED;
    }
    /**
     * Converts seconds to the milliseconds setMaximumTimeToLock expects: 0 gives 0, 10 gives
     * 15000, 300 gives 300000. It does not check authorizationRequired, but reset() leaves the
     * field at 0.
     */
    public long getMaximumTimeToLockMillis() {
        long ref = 0;

        // Zero means no limit; anything below 15 seconds is raised to 15 seconds.
        if( maximumIdleTimeBeforeLock == 0 ) {
            ref = 0; // same as 'never'
        }
        else if ( maximumIdleTimeBeforeLock < 15 ) {
            ref = 15000;
        }
        else {
            ref = maximumIdleTimeBeforeLock * 1000;
        }

        return ref;
    }

    @Override
    public String toString() {
        return "ServerActivityState [authorizationRequired=" + authorizationRequired + ", minimumPasswordLength=" + minimumPasswordLength + ", maximumFailedLoginsBeforeDeviceWipe="
                + maximumFailedLoginsBeforeWipe + ", maximumIdleTimeBeforeLock=" + maximumIdleTimeBeforeLock + ", passwordQuality=" + passwordQuality + "]";
    }

    /**
     * Returns true only when all four setters succeed. It returns false on a null context, when
     * device admin is unsupported or inactive, or when any setter throws. Limits set before a
     * failure stay in effect, since nothing is rolled back.
     */
    public boolean apply(Context ctx) {
        boolean rv = false;

        if( ctx == null ) {
            Logger.error("WrDevicePolicy apply called with ctx == null");
            return false;
        }
        else {
            // Both checks guard the platform calls, because DevicePolicyManager setters throw
            // SecurityException for an admin component that is not active.
            if( !DeviceAdminHelper.isAlwaysSupported() || !DeviceAdminHelper.isDeviceAdminActive(ctx) ) {
                Logger.debug("WrDevicePolicy.apply not done because device admin is not available");
            }
            else {
                DevicePolicyManager dpm = (DevicePolicyManager)ctx.getSystemService(Context.DEVICE_POLICY_SERVICE);
                // The admin component that every DevicePolicyManager call below is made for.
                ComponentName who = new ComponentName(ctx, WrDeviceAdminReceiver.class);

                // Below API 11, quality values above alphanumeric are capped at alphanumeric.
                int pwQ = getPasswordQuality();
                // Example: a quality above alphanumeric, such as PASSWORD_QUALITY_COMPLEX, is sent
                // as PASSWORD_QUALITY_ALPHANUMERIC on API 10.
                if( pwQ > DevicePolicyManager.PASSWORD_QUALITY_ALPHANUMERIC && Build.VERSION.SDK_INT < 11 ) {
                    pwQ = DevicePolicyManager.PASSWORD_QUALITY_ALPHANUMERIC;
                }
                
                try {
                    // Quality is set first; a failure here returns at once and leaves the other
                    // three limits untouched.
                    dpm.setPasswordQuality(who, pwQ);
                } catch (SecurityException e) {
                    Logger.error("WrDevicePolicy apply's attempt to change password quality failed (most likely because we're not a Device Administrator)", e);
                    return false;
                }
                try {
                    dpm.setPasswordMinimumLength(who, getMinimumPasswordLength());

                } catch (SecurityException e) {
                    Logger.error("WrDevicePolicy apply's attempt to change minimum password length failed.", e);
                    return false;
                }
                try {
                    dpm.setMaximumFailedPasswordsForWipe(who, getMaximumFailedLoginsBeforeWipe());
                } catch (SecurityException e) {
                    Logger.error("WrDevicePolicy apply's attempt to change number of failed login attempts before wipe failed.", e);
                    return false;
                }
                
                try {
                    dpm.setMaximumTimeToLock(who, getMaximumTimeToLockMillis());
                    // rv becomes true only here, after the last setter succeeds; a failure in this
                    // block logs and falls through to return false.
                    rv = true;
                } catch (SecurityException e) {
                    Logger.error("WrDevicePolicy apply's attempt to change maximum idle time before device lock failed.", e);
                }
            }
        }
        return rv;
    }

    /**
     * A convenience method for calling {@code DevicePolicyManager#isActivePasswordSufficient()} on
     * a {@code Context} object.
     *
     * @return the result of {@code isActivePasswordSufficient()}, or true if it could not be
     * determined.
     */
    public static boolean isDevicePasswordStrongEnough(Context ctx)
    {
        // Starts true, so a check that cannot run counts as sufficient.
        boolean rv = true;
        DevicePolicyManager dpm = (DevicePolicyManager)ctx.getSystemService(Context.DEVICE_POLICY_SERVICE);

        // If the check is not possible, everything is assumed to be OK.
        try {
            rv = dpm.isActivePasswordSufficient();
        }
        catch (SecurityException e)
        {
            // The failure is logged only while the device admin is active; otherwise it passes
            // silently and true is still returned.
            if( DeviceAdminHelper.isDeviceAdminActive(ctx) ) {
                Logger.error("WrDevicePolicy devicePasswordIsStrongEnough was not able to determine if the device password is sufficiently strong.", e);
            }

            rv = true;
        }

        return rv;
    }

    /**
     * Reads the stored idle limit directly from preferences. Returns true when that limit is 0 or
     * this app's device admin is active, because the comparison is then skipped; otherwise it
     * compares the device settings.
     */
    public static boolean isLockTimeoutCompliant(Context ctx)
    {
        boolean rv = true;
        int master_setting_secs = AppPreferences.getIntOrDefault(ctx, "PREF_MAXIMUM_IDLE_TIME_BEFORE_LOCK");

        if( master_setting_secs != 0 ) {
            boolean is_dpm_active = false;
            ContentResolver cr = ctx.getContentResolver();
            DevicePolicyManager dpm = (DevicePolicyManager)ctx.getSystemService(Context.DEVICE_POLICY_SERVICE);
            ComponentName cn = new ComponentName(ctx, WrDeviceAdminReceiver.class);
            
            // isAdminActive is called only above API 9; on older releases the admin counts as
            // inactive and the settings comparison always runs.
            if( Build.VERSION.SDK_INT > 9 ) {
                is_dpm_active = dpm.isAdminActive(cn);
            }
            if( !is_dpm_active ) {
                // The screen-off and lock-after timeouts are in milliseconds. The device is
                // compliant when the stored limit is at least both the summed device timeout and
                // the admin's maximum time to lock, compared in seconds.
                int sotMillis = Settings.System.getInt(cr, Settings.System.SCREEN_OFF_TIMEOUT, 0);
                int lotatMillis = Settings.Secure.getInt(cr, "lock_screen_lock_after_timeout", 0);
                long timeToLockMillis = (long) sotMillis + lotatMillis;
                // Integer division truncates: a screen-off timeout of 60000 ms plus a lock-after
                // delay of 5500 ms gives 65 s, so a stored limit of 60 fails and 65 passes unless
                // the admin maximum is larger.
                long timeToLockSecs = timeToLockMillis / 1000;

                // The platform returns 0 here when no admin limit is set, so it never raises the
                // maximum.
                long dpmMillis = dpm.getMaximumTimeToLock(cn);
                long dpmTimeSecs = dpmMillis / 1000;

                rv = master_setting_secs == 0 || (master_setting_secs >= Math.max(timeToLockSecs, dpmTimeSecs));
            }
        }

        return rv;
    }
}
