/*
 * Static helpers around the app's device admin receiver, WrDeviceAdminReceiver, and the
 * DevicePolicyManager. They answer whether admin is active, declared with the required policies,
 * and whether the lock screen meets a password requirement. They also request, remove or use admin
 * to lock the device. `isDeviceSecured` chains three checks in order: lock-screen support, admin
 * declaration, then password state. `ensurePasswordSecured` probes the current password by briefly
 * raising the admin's required quality and then resetting it.
 */
package com.obdator.security.sme;

import android.app.KeyguardManager;
import android.app.admin.DeviceAdminInfo;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.provider.Settings;

import com.obdator.security.logging.Logger;
import com.obdator.security.lockscreen.LockDownActivity;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;

public class DeviceAdminHelper {

	public static boolean isDeviceAdminActive(Context ctx) {

		// The same component is used in every method here, so the admin being checked is always
		// this app's receiver.
		ComponentName mDeviceAdminSample = new ComponentName(ctx, WrDeviceAdminReceiver.class);
		DevicePolicyManager mDPM = (DevicePolicyManager) ctx
			.getSystemService(Context.DEVICE_POLICY_SERVICE);

		boolean active = mDPM
			.isAdminActive(mDeviceAdminSample);

		return active;
	}

	/**
	 * Builds DeviceAdminInfo from the receiver's meta-data. Any lookup or parse failure, or a
	 * SecurityException, yields false.
	 */
	private static boolean isDeviceAdminConfigured(Context ctx) {
		try {
			final ResolveInfo ri = new ResolveInfo();
			final PackageManager pm = ctx.getPackageManager();
			final ComponentName cn = new ComponentName(ctx, WrDeviceAdminReceiver.class);
			try {
				ri.activityInfo = pm
					.getReceiverInfo(cn, PackageManager.GET_META_DATA);
			} catch (PackageManager.NameNotFoundException e) {
				Logger.info("Unable to obtain package meta-data", e);
				return false; // unable to obtain metadata....
			}
			DeviceAdminInfo deviceInfo = null;
			try {
				deviceInfo = new DeviceAdminInfo(ctx, ri);
			} catch (final XmlPullParserException e) {
				Logger.info("Unable to obtain package meta-data", e);
				return false; // unable to obtain metadata...
			} catch (final IOException e) {
				Logger.info("Unable to obtain package meta-data", e);
				return false; // unable to obtain metadata...
			}

			// Verify that the device admin declares all required policies
			return deviceInfo.usesPolicy(DeviceAdminInfo.USES_POLICY_FORCE_LOCK)
				&& deviceInfo.usesPolicy(DeviceAdminInfo.USES_POLICY_WATCH_LOGIN)
				&& deviceInfo.usesPolicy(DeviceAdminInfo.USES_POLICY_LIMIT_PASSWORD)
				&& deviceInfo.usesPolicy(DeviceAdminInfo.USES_POLICY_RESET_PASSWORD)
				&& deviceInfo.usesPolicy(DeviceAdminInfo.USES_POLICY_WIPE_DATA);
		} catch (final SecurityException e) {
			Logger.info("Device Administration not provided", e);
			return false;
		}
	}

	public static boolean isLockscreenSupported() {

		// Requires API 14 or later, and excludes two manufacturers by name and any device
		// PhoneNumbers flags.
		if (!(Build.VERSION.SDK_INT >= 14)) {
			return false;
		}

		if (Build.MANUFACTURER
			.equalsIgnoreCase("nec")) {
			return false;
		}

		if (Build.MANUFACTURER
			.equalsIgnoreCase("casio")) {
			return false;
		}

		if (PhoneNumbers
			.isUnsupportedDevice()) {
			return false;
		}

		return true;
	}

	public static boolean isDeviceAdminSupported() {
		return !Build.MANUFACTURER
			.equalsIgnoreCase("casio");
	}

	public static boolean isAlwaysSupported() {
		return true;
	}

	/**
	 * The lockdown preference is written before `lockNow`, so it stays set even if locking throws
	 * SecurityException. LockDownActivity is started either way; NEW_TASK lets a non-Activity
	 * context start it.
	 */
	public static void lockDownDevice(Context ctx) {
		try {
			DevicePolicyManager mDPM = (DevicePolicyManager) ctx
				.getSystemService(Context.DEVICE_POLICY_SERVICE);
			AppPreferences
				.putBoolean(ctx, "PREF_DEV_ADMIN_IN_LOCKDOWN", true);
			mDPM.lockNow();
		} catch (SecurityException e) {
			// doesn't really matter why.
		}

		Intent i = new Intent(ctx, LockDownActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		ctx.startActivity(i);
	}

	/**
	 * Opens the system screen that asks the user to activate this admin, showing the explanation
	 * string; the result arrives through the admin receiver, not a return value.
	 */
	public static void requestDeviceAdmin(Context ctx) {
		ComponentName mDeviceAdminSample = new ComponentName(ctx, WrDeviceAdminReceiver.class);
		Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
		intent
			.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		intent
			.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, mDeviceAdminSample);
		intent
			.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, ctx.getString(R.string.ldp_device_admin_additional_info));
		ctx.startActivity(intent);
	}

	public static void removeDeviceAdmin(Context ctx) {
		// Removal is attempted only while active, so calling this when admin is already off does
		// nothing.
		if (isDeviceAdminActive(ctx)) {
			try {
				DevicePolicyManager mDPM = (DevicePolicyManager) ctx
					.getSystemService(Context.DEVICE_POLICY_SERVICE);
				mDPM
					.removeActiveAdmin(new ComponentName(ctx
						.getApplicationContext(), WrDeviceAdminReceiver.class));
			} catch (SecurityException e) {
				Logger.info("Error disabling Device Administrator", e);
			}
		}
	}

	public static boolean isDeviceSecured(Context ctx) {
		// Short-circuits in order, so admin meta-data and password state are only read on
		// supported devices.
		if (isLockscreenSupported() && isDeviceAdminConfigured(ctx) && isLockscreenSecured(ctx, new ComponentName(ctx, WrDeviceAdminReceiver.class))) {
			return true;
		}
		return false;
	}

	public static boolean isLockscreenSecured(Context ctx, ComponentName comp) {
		boolean isSecured = false;

		if (isLockscreenSupported()) {
			try {
				DevicePolicyManager dpm = (DevicePolicyManager) ctx
					.getSystemService(Context.DEVICE_POLICY_SERVICE);

				// Both must hold: the quality this admin requires is at least BIOMETRIC_WEAK, and
				// the current password satisfies all active requirements. A SecurityException
				// leaves the result false.
				if (dpm
					.getPasswordQuality(comp) >= DevicePolicyManager.PASSWORD_QUALITY_BIOMETRIC_WEAK && dpm
					.isActivePasswordSufficient()) {
					isSecured = true;
				}

			} catch (SecurityException se) {
				Logger.debug("canDeviceBeSecuredByLockscreen returning false due to security exception: " + se.getMessage());
			}
		}
		return isSecured;
	}

	public static boolean isKeyguardRestricted(Context ctx) {
		KeyguardManager km = (KeyguardManager) ctx
			.getSystemService(Context.KEYGUARD_SERVICE);
		return km
			.inKeyguardRestrictedInputMode();
	}

	public static boolean ensurePasswordSecured(Context ctx) {
		try {

			// Without a configured and active admin, none of the policy calls below are allowed,
			// so this returns false at once.
			if (!isDeviceAdminConfigured(ctx)) {
				return false;
			}
			if (!isDeviceAdminActive(ctx)) {
				return false;
			}

			boolean secured = false;

			DevicePolicyManager dpm = null;

			int lockPatternEnable = 0;

			try {
				dpm = (DevicePolicyManager) ctx
					.getSystemService(Context.DEVICE_POLICY_SERVICE);

				lockPatternEnable = android.provider.Settings.Secure
					.getInt(ctx.getContentResolver(), Settings.Secure.LOCK_PATTERN_ENABLED);

				// A pattern lock reported as enabled (value 1) counts as secured, and the probe
				// below is skipped.
				secured = (lockPatternEnable == 1);
			} catch (Exception e) {
				Logger.error(e.getMessage());
			}

			if (secured) {
				return true;
			}

			ComponentName comp = new ComponentName(ctx
				.getApplicationContext(), WrDeviceAdminReceiver.class);

			// On API 14+ the required quality is raised to BIOMETRIC_WEAK just long enough to ask
			// whether the current password meets it, then reset to UNSPECIFIED. If that throws,
			// the probe is retried with SOMETHING.
			if (Build.VERSION.SDK_INT > 13) {

				try {
					dpm
						.setPasswordQuality(comp, DevicePolicyManager.PASSWORD_QUALITY_BIOMETRIC_WEAK);
					secured = dpm
						.isActivePasswordSufficient();

					dpm
						.setPasswordQuality(comp, DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED);
				} catch (Exception e) {
					dpm
						.setPasswordQuality(comp, DevicePolicyManager.PASSWORD_QUALITY_SOMETHING);
					secured = dpm
						.isActivePasswordSufficient();

					dpm
						.setPasswordQuality(comp, DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED);
				}

			} else {
				// On older APIs a minimum length of 1 serves as the probe and is then reset to 0,
				// so no lasting requirement is left.
				dpm.setPasswordMinimumLength(comp, 1);
				secured = dpm
					.isActivePasswordSufficient();

				dpm.setPasswordMinimumLength(comp, 0);
			}

			return secured;
		} catch (SecurityException e) {
			Logger.info("SecurityException!", e);
		}
		return false;
	}
}
