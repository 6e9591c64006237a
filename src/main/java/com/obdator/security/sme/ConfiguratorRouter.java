package com.obdator.security.sme;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.obdator.engine.ActiveProtectionIntentService;
import com.obdator.security.sme.admin.DevicePolicy;

public class ConfiguratorRouter {
	/**
	 * Sends the user to the next unfinished configurator screen, or finishes
	 * setup when configuration is complete.
	 * 
	 * @param activity
	 *            The activity of the caller.
	 */
	public static void routeToNextScreen(Activity activity) {

		// Steps are checked in a fixed order and the first unmet one wins. Launches use NEW_TASK
		// because they start from the application context, and the caller is then finished.
		Context ctx = activity.getApplicationContext();

		// check configurator state
		boolean isConfiguratorComplete = AppPreferences
			.getBooleanOrDefault(ctx, "PREF_CONFIGURATOR_COMPLETE");
		// Setup counts as done only when both the preference and the getStore result are true.
		// Otherwise the flow resumes below.
		boolean isPaidLicenseValid = LicenseManager.getStore(activity);

		if (isConfiguratorComplete && isPaidLicenseValid) {

			// everything is fine
			// we're not doing any other fancy configuration with
			// configuratoractivity done, intent not sent.
			ActiveProtectionIntentService.setMasterSwitch(ctx, true);
			PortalAlertManager.refreshAlerts(ctx);

		} else if (!AppPreferences.getBooleanOrDefault(ctx, "PREF_CONFIGURATOR_WELCOMED")) {

			Intent i = new Intent(ctx, ConfiguratorWelcomeScreen.class);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			ctx.startActivity(i);
			activity.finish();

		} else if (!AppPreferences.getBooleanOrDefault(ctx, "PREF_CONFIGURATOR_ACCOUNT_CREATION")) {

			Intent i = new Intent(ctx, AccountCreationActivity.class);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			ctx.startActivity(i);
			activity.finish();

		} else if (DeviceAdminHelper.isAlwaysSupported()) {

			// we're always supported
			if (DeviceAdminHelper.isDeviceAdminActive(ctx) && AppPreferences.getBooleanOrDefault(ctx, "PREF_DEVICE_ADMINISTRATION_ENABLED")) {

				// dev admin is active, and dev admin is enabled for the user

				if (!AppPreferences.getBooleanOrDefault(ctx, "PREF_MOBILE_PORTAL_POLICY_APPLIED")) {

					Intent i = new Intent(ctx, ConfiguratorDAScreen.class);
					i.putExtra(ConfiguratorDAScreen.flowExtraKey, "GetPolicy");
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					ctx.startActivity(i);
					activity.finish();

				} else if (AppPreferences.getBooleanOrDefault(ctx, "PREF_AUTHORIZATION_REQUIRED")) {

					// credentials are requied
					if (!DevicePolicy.isDevicePasswordStrongEnough(ctx)) {

						// password complexity is not high enough
						Intent i = new Intent(ctx, ConfiguratorPolicyScreen.class);
						// Password strength is checked before lock timeout, so at most one fix is
						// asked for per pass. When both comply, nothing is launched and the caller
						// stays open.
						i.putExtra(ConfiguratorPolicyScreen.policyTypeExtraKey, "SetPassword");
						i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						ctx.startActivity(i);
						activity.finish();

					} else if (!DevicePolicy.isLockTimeoutCompliant(ctx)) {

						// screen timeout is not compliant
						Intent i = new Intent(ctx, ConfiguratorPolicyScreen.class);
						i.putExtra(ConfiguratorPolicyScreen.policyTypeExtraKey, "SetScreenTimeout");
						i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						ctx.startActivity(i);
						activity.finish();

					}
				} else if (!DeviceAdminHelper.isDeviceSecured(ctx)) {

					// Set your credentials
					if (DeviceAdminHelper.isDeviceAdminSupported()) {

						// device admin is supported on this device, and device
						// admin is enabled for the user.
						Intent i = new Intent(ctx, ConfiguratorCredScreen.class);
						i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						ctx.startActivity(i);
						activity.finish();

					} else {

						// This device cannot be password protected by the app
						activity.finish();
					}
				}

			} else {

				// device admin is inactive
				Intent i = new Intent(ctx, ConfiguratorDAScreen.class);
				// Reached when admin is inactive, or when it is active but disabled in
				// preferences. Neither case adds the GetPolicy extra.
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				ctx.startActivity(i);
				activity.finish();
			}

		} else {
			// Device administration is not supported.

			if (!AppPreferences.getBooleanOrDefault(ctx, "PREF_MOBILE_PORTAL_POLICY_APPLIED")) {

				Intent i = new Intent(ctx, ConfiguratorDAScreen.class);
				i.putExtra(ConfiguratorDAScreen.flowExtraKey, "GetPolicy");
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				ctx.startActivity(i);
				activity.finish();

			} else if (!AppPreferences.getBooleanOrDefault(ctx, "PREF_CONFIGURATOR_CRED_SET")) {

				// Set your credentials
				if (DeviceAdminHelper.isDeviceAdminSupported()) {

					// An already secured device launches nothing here, and the caller stays open.
					if (!DeviceAdminHelper.isDeviceSecured(ctx)) {
						Intent i = new Intent(ctx, ConfiguratorCredScreen.class);
						i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						ctx.startActivity(i);
						activity.finish();
					}

				}
			}
		}
	}

	public static boolean isConfiguratorComplete(Context ctx) {
		return AppPreferences
			.getBooleanOrDefault(ctx, "PREF_CONFIGURATOR_COMPLETE");
	}
}
