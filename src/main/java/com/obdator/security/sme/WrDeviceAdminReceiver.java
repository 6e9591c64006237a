/*
 * A device administration receiver that keeps stored preferences in step with admin and
 * lock-screen events and passes failed-unlock photos to the portal. Enable and disable events both
 * record the admin state and broadcast DEVICE_ADMIN_ENABLED. Password events decide whether to
 * take a photo, lift a lockdown, or recompute the lost-phone and SIM watch switches. As the
 * PhotoSink given to CameraActivity.takeMugshot, its save method sends the photo metadata to
 * MobilePortal.
 */
package com.obdator.security.sme;

import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.obdator.engine.device.PathUtil;
import com.obdator.security.camera.CameraActivity;
import com.obdator.security.camera.PhotoMetadata;
import com.obdator.security.camera.PhotoSink;
import com.obdator.security.lockscreen.LockDownActivity;
import com.obdator.security.logging.Logger;

public class WrDeviceAdminReceiver extends DeviceAdminReceiver implements PhotoSink {
	
    /**
     * The same action is sent on both enable and disable, so listeners must read
     * PREF_DEVICE_ADMINISTRATION_ENABLED to learn the new state.
     */
    public static String deviceAdminEnabledAction = "DEVICE_ADMIN_ENABLED";
    
    /**
     * A static flag, held per process, that limits the configurator screen to one launch until
     * onEnabled resets it or the process restarts.
     */
    private static boolean configuratorShown = false;
    
    @Override
    public void onEnabled(Context context, Intent intent) {
        Logger.debug("WebrootSecurity", "Device admin enabled");
        AppPreferences.putBoolean(context, "PREF_DEVICE_ADMINISTRATION_ENABLED", true);
        configuratorShown = false;
        // Restores both switches from their policy settings, the same values onPasswordChanged
        // uses.
        AppPreferences.putBoolean(context, "PREF_SHIELDS_LOST_PHONE", AppPreferences.getBooleanOrDefault(context, "PREF_LOST_DEVICE_POLICY_SETTING"));
        AppPreferences.putBoolean(context, "PREF_LOST_DEVICE_WATCH_SIMCARD", AppPreferences.getBooleanOrDefault(context, "PREF_SIMCARD_POLICY_SETTING"));

        Intent broadcastIntent = new Intent(deviceAdminEnabledAction);
    	context.sendBroadcast(broadcastIntent);
    }
    
    @Override
    public void onDisabled(Context context, Intent intent) {
        Logger.debug("WebrootSecurity", "Device admin disabled");
        AppPreferences.putBoolean(context, "PREF_DEVICE_ADMINISTRATION_ENABLED", false);

        Intent broadcastIntent = new Intent(deviceAdminEnabledAction);
    	context.sendBroadcast(broadcastIntent);
    	
    	// On API levels above 22, both protections are turned off when admin is lost, matching the
    	// startup check in WrApplication.
    	if (Build.VERSION.SDK_INT > 22) {
    	    AppPreferences.putBoolean(context, "PREF_SHIELDS_LOST_PHONE", false);
    	    AppPreferences.putBoolean(context, "PREF_LOST_DEVICE_WATCH_SIMCARD", false);
        }
    	
    	// Opens the configurator at most once, and only when the cached license check is false and
    	// the initial-scan flag is unset. NEW_TASK is needed to start an activity from a receiver.
    	if (!configuratorShown && !LicenseManager.isLicensedCached(context) && !AppPreferences.getBooleanOrDefault(context, "PREF_START_INITIAL_SCAN")){
        	Intent configuratorIntent = new Intent(context, ConfiguratorDAScreen.class);
        	configuratorIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        	context.startActivity(configuratorIntent);
        	configuratorShown = true;
        }
    }
    
    @Override
    public CharSequence onDisableRequested(Context context, Intent intent) {
        // The system shows this text to the user as a warning before admin is removed.
        return context.getResources().getString(R.string.disable_device_admin_disallowed);
    }
    
    @Override
    public void onPasswordFailed(Context context, Intent intent){
        if (AppPreferences.getBooleanOrDefault(context, "PREF_MUGSHOT_ON_FAILED_DEVICE_UNLOCK")) {
            DevicePolicyManager devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);

            // The threshold comes from a string preference. Example: with a threshold of 3,
            // failures 1 and 2 do nothing, and failure 3 and each later failure take a photo, with
            // the running count passed on.
            final int takeMugshotAfter = AppPreferences.getIntFromString(context, "PREF_MUGSHOT_AFTER_NUM_FAILED_ATTEMPTS");
            int failedPasswordAttempts = devicePolicyManager.getCurrentFailedPasswordAttempts();

            if (failedPasswordAttempts >= takeMugshotAfter) {
                Logger.debug("Device unlock password failed " + failedPasswordAttempts + " times.");
                CameraActivity.takeMugshot(context, this, failedPasswordAttempts);
            }
        }
    }
    
    @Override
    public void onPasswordSucceeded(Context context, Intent intent) {
        // Unlocks only when a SIM or lost-device lockdown flag is set, the lock screen is secured
        // and the keyguard is restricted.
        if ((AppPreferences.getBooleanOrDefault(context, "PREF_LOST_DEVICE_IN_SIM_LOCKDOWN")
                || AppPreferences.getBooleanOrDefault(context, "ild"))
                && DeviceAdminHelper.isLockscreenSecured(context, null)) {
            if (DeviceAdminHelper.isKeyguardRestricted(context)) {
                LockDownActivity.unlockDevice(context);
            }
        }
    }
    
	@Override
	public void onPasswordChanged(Context context, Intent intent) {
		boolean lostDeviceEnabled = AppPreferences.getBooleanOrDefault(context, "PREF_LOST_DEVICE_POLICY_SETTING");
		boolean simcardEnabled = AppPreferences.getBooleanOrDefault(context, "PREF_SIMCARD_POLICY_SETTING");

		boolean passwordSecurityEnabled = DeviceAdminHelper.ensurePasswordSecured(context);

        // Without the newer API, the switches copy their policy settings directly. With it, each
        // switch is on only when its policy is on and ensurePasswordSecured returned true.
        if (!PathUtil.supportsNewApi(context)) {
            AppPreferences.putBooleanIfChanged(context, "PREF_SHIELDS_LOST_PHONE", lostDeviceEnabled);
            AppPreferences.putBooleanIfChanged(context, "PREF_LOST_DEVICE_WATCH_SIMCARD", simcardEnabled);
        } else {

            if (passwordSecurityEnabled && lostDeviceEnabled
                ) {
                AppPreferences.putBooleanIfChanged(context, "PREF_SHIELDS_LOST_PHONE", lostDeviceEnabled);
            } else {
                AppPreferences.putBooleanIfChanged(context, "PREF_SHIELDS_LOST_PHONE", false);
            }

            if (passwordSecurityEnabled && simcardEnabled
                ) {
                AppPreferences.putBooleanIfChanged(context, "PREF_LOST_DEVICE_WATCH_SIMCARD", simcardEnabled);
            } else {
                AppPreferences.putBooleanIfChanged(context, "PREF_LOST_DEVICE_WATCH_SIMCARD", false);
            }
        }

        // Alerts are reset after every password change, whichever branch ran.
        StatusNotifications.resetAlerts(context);
	}

    @Override
    public void save(Context context, PhotoMetadata metadata, int mugshotsTaken) {
        MobilePortal.sendMugshot(context, metadata, mugshotsTaken);
    }
}
