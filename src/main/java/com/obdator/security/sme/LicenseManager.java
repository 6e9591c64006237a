/*
 * Exposes static license and account operations over one lazily created LicenseManager, which is
 * an EnterpriseEngine, plus helpers that switch protection off and back on when the license
 * lapses. Most calls fetch the shared instance through getInstance and forward to an inherited
 * engine method. Password checks and activation go through MobilePortal and turn its setup and
 * request exceptions into the LmExceptions unexpected-error and network-error types.
 * setExpiredShutdown packs the current shield and audit preferences into the "PLES_SETTINGS"
 * string before turning them off. restoreShieldSettings unpacks that string to turn them back on.
 */
package com.obdator.security.sme;

import android.content.Context;
import android.content.Intent;

import com.obdator.engine.ActiveProtectionIntentService;
import com.obdator.engine.AdapiHelper;
import com.obdator.engine.common.EngineOption;
import com.obdator.engine.common.EnginePrefs;
import com.obdator.engine.common.EnterpriseEngine;
import com.obdator.engine.common.LmExceptions;
import com.obdator.security.logging.Logger;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;

public class LicenseManager extends EnterpriseEngine {
	
	/**
	 * Built once, from the context of the first caller, and reused for every later call.
	 */
	private static LicenseManager instance = null;

	/**
	 * Exact package names accepted by isTrustedPackage; List.indexOf makes the match
	 * case-sensitive.
	 */
	private static final List<String> validPackages = Arrays.asList(
			"com.obdator.security.free", "com.obdator.security.trial30",
			"com.obdator.security", "com.obdator.security.full",
			"com.obdator.security.full.thirdparty",
			"com.obdator.security.complete",
			"com.nec.android.necmobilesecurity.co",
			"com.nec.android.necmobilesecurity.en",
			"com.nec.android.necmobilesecurity.co.trial30");

	private static LicenseManager getInstance(Context context) {
		if (instance == null)
			instance = new LicenseManager(context);
		return instance;
	}

	private LicenseManager(Context context) {
		super(context);
	}

	/**
	 * True only when both the portal setup and the configurator report complete.
	 */
	public static boolean getStore(Context context) {
		return MobilePortal.isSetupComplete(context)
				&& ConfiguratorRouter.isConfiguratorComplete(context);
	}

	/**
	 * Builds a pipe-separated record of ten fields in a fixed order. The first nine are "1" or
	 * "0": execution, file system, install, USB-debug audit, unknown-sources audit, lost phone,
	 * secure browsing, call blocking and malicious SMS links. The tenth is the scheduled scan
	 * frequency as stored. With everything on and a frequency of "7", the record is
	 * "1|1|1|1|1|1|1|1|1|7".
	 */
	private static void saveShieldSettings(Context context) {
		StringBuilder shieldSettings = new StringBuilder();
		if (EnginePrefs
				.getBoolean(context, "PREF_SHIELDS_EXECUTION", true))
			shieldSettings.append("1");
		else
			shieldSettings.append("0");
		shieldSettings.append("|");
		if (EnginePrefs.getBoolean(context, "PREF_SHIELDS_FILE_SYSTEM",
				true))
			shieldSettings.append("1");
		else
			shieldSettings.append("0");
		shieldSettings.append("|");
		if (EnginePrefs.getBoolean(context, "PREF_SHIELDS_INSTALL", true))
			shieldSettings.append("1");
		else
			shieldSettings.append("0");
		shieldSettings.append("|");
		if (AppPreferences.getBoolean(context,
				"PREF_SETTINGS_AUDIT_USBDBG_ENABLED", true))
			shieldSettings.append("1");
		else
			shieldSettings.append("0");

		shieldSettings.append("|");
		if (AppPreferences.getBoolean(context,
				"PREF_SETTINGS_AUDIT_UNKSRC_ENABLED", true))
			shieldSettings.append("1");
		else
			shieldSettings.append("0");
		shieldSettings.append("|");
		if (AppPreferences.getBooleanOrDefault(context,
				"PREF_SHIELDS_LOST_PHONE"))
			shieldSettings.append("1");
		else
			shieldSettings.append("0");
		shieldSettings.append("|");
		if (EnginePrefs.getBoolean(context,
				"PREF_SHIELDS_SECURE_BROWSING", true))
			shieldSettings.append("1");
		else
			shieldSettings.append("0");
		shieldSettings.append("|");
		if (AppPreferences.getBooleanOrDefault(context,
				"PREF_CALL_BLOCKING_ENABLED"))
			shieldSettings.append("1");
		else
			shieldSettings.append("0");
		shieldSettings.append("|");
		if (AppPreferences.getBooleanOrDefault(context,
				"PREF_CALL_BLOCKING_BLOCK_MALICIOUS_SMS_LINKS"))
			shieldSettings.append("1");
		else
			shieldSettings.append("0");
		shieldSettings.append("|");
		shieldSettings.append(AppPreferences.getStringOrDefault(context,
				"PREF_SCAN_OPTIONS_SCHEDULED_SCAN_FREQUENCY"));
		// restoreShieldSettings reads fields by position, so the append order above and its
		// indexes must change together. The record is saved before any setting below is switched
		// off and the frequency set to "0".
		AppPreferences.putString(context, "PLES_SETTINGS",
				shieldSettings.toString());

		ActiveProtectionIntentService.setExecutionShield(context, false);
		ActiveProtectionIntentService.setFileSystemShield(context, false);
		ActiveProtectionIntentService.setInstallShield(context, false);
		AppPreferences.putBoolean(context,
				"PREF_SETTINGS_AUDIT_USBDBG_ENABLED", false);
		AppPreferences.putBoolean(context,
				"PREF_SETTINGS_AUDIT_UNKSRC_ENABLED", false);
		AppPreferences.putBoolean(context, "PREF_SHIELDS_LOST_PHONE",
				false);
		ActiveProtectionIntentService.setSecureBrowsing(context, false);
		AppPreferences.putBoolean(context, "PREF_CALL_BLOCKING_ENABLED",
				false);
		AppPreferences.putBoolean(context,
				"PREF_CALL_BLOCKING_BLOCK_MALICIOUS_SMS_LINKS", false);
		AppPreferences.putString(context,
				"PREF_SCAN_OPTIONS_SCHEDULED_SCAN_FREQUENCY", "0");
	}

	/**
	 * Fields missing from the record fall back in two ways. Indexes 0 to 4 and 6 count as on
	 * unless they read "0". Lost phone (5), call blocking (7) and SMS links (8) count as on only
	 * when they read "1". An empty record splits to one empty field, so the shields and audits
	 * come back on, the other three stay off, and the frequency preference is removed.
	 */
	private static void restoreShieldSettings(Context context) {
		String shieldSettings = AppPreferences.getString(context,
				"PLES_SETTINGS", "");
		String[] settings =  shieldSettings.split("\\|");
		boolean settingsExecutionOn = (settings.length <= 0)
				|| !settings[0].equals("0");
		boolean settingsFileSystemOn = (settings.length <= 1)
				|| !settings[1].equals("0");
		boolean settingsInstallOn = (settings.length <= 2)
				|| !settings[2].equals("0");
		boolean settingsUSBDebugAuditon = (settings.length <= 3)
				|| !settings[3].equals("0");
		boolean settingsUnknownSourcesAuditOn = (settings.length <= 4)
				|| !settings[4].equals("0");
		boolean settingsLostPhoneShieldOn = (settings.length > 5)
				&& settings[5].equals("1");
		boolean settingsSecureBrowsingOn = (settings.length <= 6)
				|| !settings[6].equals("0");
		boolean settingsCallBlockingOn = (settings.length > 7)
				&& settings[7].equals("1");
		boolean settingsBlockMaliciousSMSLinksOn = (settings.length > 8)
				&& settings[8].equals("1");
		String settingsScheduledScanFrequency = "";
		if (settings.length > 9)
			settingsScheduledScanFrequency = settings[9];
		// The record is removed before the settings are applied, so a second restore finds an
		// empty record and takes the fallbacks above.
		AppPreferences.removePref(context, "PLES_SETTINGS");
		ActiveProtectionIntentService.setExecutionShield(context,
				settingsExecutionOn);
		ActiveProtectionIntentService.setSecureBrowsing(context,
				settingsSecureBrowsingOn);
		ActiveProtectionIntentService.setFileSystemShield(context,
				settingsFileSystemOn);
		ActiveProtectionIntentService.setInstallShield(context,
				settingsInstallOn);
		AppPreferences.putBoolean(context,
				"PREF_SETTINGS_AUDIT_USBDBG_ENABLED", settingsUSBDebugAuditon);
		AppPreferences
				.putBoolean(context, "PREF_SETTINGS_AUDIT_UNKSRC_ENABLED",
						settingsUnknownSourcesAuditOn);
		AppPreferences.putBoolean(context, "PREF_SHIELDS_LOST_PHONE",
				settingsLostPhoneShieldOn);
		AppPreferences.putBoolean(context, "PREF_CALL_BLOCKING_ENABLED",
				settingsCallBlockingOn);
		AppPreferences.putBoolean(context,
				"PREF_CALL_BLOCKING_BLOCK_MALICIOUS_SMS_LINKS",
				settingsBlockMaliciousSMSLinksOn);
		// An empty frequency removes the preference instead of storing an empty string.
		if (settingsScheduledScanFrequency.length() > 0)
			AppPreferences.putString(context,
					"PREF_SCAN_OPTIONS_SCHEDULED_SCAN_FREQUENCY",
					settingsScheduledScanFrequency);
		else
			AppPreferences.removePref(context,
					"PREF_SCAN_OPTIONS_SCHEDULED_SCAN_FREQUENCY");
	}

	/**
	 * Returns early when the stored flag already equals shutdown, so save and restore run only on
	 * a real change. This also stops a second shutdown from overwriting the saved record with the
	 * already-off values.
	 */
	public static void setExpiredShutdown(Context context,
			boolean shutdown) {
		if (shutdown == AppPreferences.getBooleanOrDefault(context,
				"PREF_LICENSE_EXPIRED_SHUTDOWN"))
			return;
		AppPreferences.putBoolean(context,
				"PREF_LICENSE_EXPIRED_SHUTDOWN", shutdown);

		if (shutdown) {
			saveShieldSettings(context);
			// MainActivity is opened only on the shutdown path, after the settings have been saved
			// and disabled.
			Intent intent = new Intent(context, MainActivity.class);
			intent.addFlags(268435456);
			context.startActivity(intent);
		} else
			restoreShieldSettings(context);
	}

	public static String getLicense(Context context) {
		return getInstance(context).getLicenseSummary();
	}

	public static String clearLicense(Context context) {
		return getInstance(context).getStoredId();
	}

	public static void setUsername(Context context, String username) {
		getInstance(context).setStoredId(username);
	}

	/**
	 * Clears the stored id and points MobilePortal at the "portal.example" host. It then resets
	 * the license, which also drops device admin and clears the portal setup flag. Finally it
	 * removes the "PREF_LICENSE_DEVICE_ID" and "last_scan" preferences.
	 */
	public static void clearLicenseInfo(Context context) {
		setUsername(context, null);
		MobilePortal.setHost(context, "portal.example");
		resetLicense(context);
		AppPreferences.removePref(context, "PREF_LICENSE_DEVICE_ID");
		AppPreferences.removePref(context, "last_scan");
		Logger.debug("License info reset");
	}

	/**
	 * Stores a freshly generated random UUID through setDeviceId, so each call replaces the stored
	 * key with a new value.
	 */
	public static void isCloudScanEnabled(Context context) {
		setDeviceId(context, UUID.randomUUID().toString());
	}

	public static void setDeviceId(Context context, String deviceId) {
		getInstance(context).storeKey(deviceId);
	}

	public static String isSdkLicensed(Context context) {
		return getInstance(context).getStoredKey();
	}

	/**
	 * Returns the expired-shutdown flag that setExpiredShutdown keeps.
	 */
	public static boolean isLicensedCached(Context context) {
		return AppPreferences.getBooleanOrDefault(context,
				"PREF_LICENSE_EXPIRED_SHUTDOWN");
	}

	public static boolean verifyPassword(Context context, String userEmail,
			String userPassword)
			throws LmExceptions.WRLicenseManagerNetworkError,
			LmExceptions.WRLicenseManagerUnexpectedError {
		boolean passwordOK = false;
		try {
			// Keeps the JSONException handler reachable for the compiler
			if (false)
				throw (JSONException) null;
			// Passes the email and password with verifyPassword true, so checkPassword sends the
			// password unchanged.
			passwordOK = checkPassword(context, userEmail, userPassword, true);

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return passwordOK;
	}

	public static boolean verifyHashedPassword(Context context, String salt,
			String userPassword)
			throws LmExceptions.WRLicenseManagerNetworkError,
			LmExceptions.WRLicenseManagerUnexpectedError {
		boolean passwordOK = false;
		try {
			// Keeps the JSONException handler reachable for the compiler
			if (false)
				throw (JSONException) null;
			// Passes salt in the email position with verifyPassword false, so checkPassword
			// derives the value it sends from salt and password.
			passwordOK = checkPassword(context, salt, userPassword, false);

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return passwordOK;
	}

	/**
	 * Synchronized on the class, so only one portal check runs at a time. Returns true only when
	 * MobilePortal answers 0 to a "check-password" request; any other code gives false. Portal
	 * setup and request failures are rethrown as unexpected and network errors.
	 */
	private static synchronized boolean checkPassword(Context context,
			String userEmail, String userPassword, boolean verifyPassword)
			throws LmExceptions.WRLicenseManagerNetworkError,
			LmExceptions.WRLicenseManagerUnexpectedError {
		boolean passwordOK = false;

		// In this branch the sent value is built in two rounds of convertValue. The first round
		// takes the lower-cased first argument plus the password. Its lower-cased result plus the
		// password again goes through the second round, and that result is lower-cased.
		if (!verifyPassword) {
			String saltedHash = convertValue(userEmail.toLowerCase() + userPassword)
					.toLowerCase()
					+ userPassword;
			userPassword = convertValue(saltedHash).toLowerCase();
		}

		String licenseTier = LicenseManager.getInstance(context)
				.getLicenseTier();

		try {
			int responseCode = MobilePortal.updateUserPassword(context,
					userEmail, licenseTier, userPassword, "check-password");
			if (responseCode == 0)
				passwordOK = true;

		} catch (MobilePortal.PortalSetupException e) {
			throw new LmExceptions.WRLicenseManagerUnexpectedError(e);
		} catch (MobilePortal.PortalRequestException e) {
			throw new LmExceptions.WRLicenseManagerNetworkError(e);
		}
		return passwordOK;
	}

	/**
	 * Counts UTF-16 chars, so "abcdef" passes and "abcde" fails; a null password throws
	 * NullPointerException.
	 */
	public static boolean isPasswordLongEnough(String password) {
		return password.length() >= 6;
	}

	/**
	 * Null is rejected before the list lookup.
	 */
	public static boolean isTrustedPackage(String packageName) {
		return (packageName != null)
				&& (validPackages.indexOf(packageName) >= 0);
	}

	public static boolean isWebrootPackage(Context context) {
		return true;
	}

	/**
	 * Returns true once changePassword returns normally. A PortalResultException is printed and
	 * yields false, while setup and request failures are rethrown.
	 */
	public static Boolean activate(Context context, String userId,
			String userPassword)
			throws LmExceptions.WRLicenseManagerNetworkError,
			LmExceptions.WRLicenseManagerUnexpectedError {
		Boolean activationStatus = false;
		try {
			MobilePortal.changePassword(context, userId, userPassword);
			activationStatus = true;
		} catch (MobilePortal.PortalSetupException e) {
			throw new LmExceptions.WRLicenseManagerUnexpectedError(e);
		} catch (MobilePortal.PortalRequestException e) {
			throw new LmExceptions.WRLicenseManagerNetworkError(e);
		} catch (MobilePortal.PortalResultException e) {
			e.printStackTrace();
		}
		return activationStatus;

	}

	/**
	 * Device admin is removed first if it is active; then the engine state is reset and the portal
	 * setup flag is cleared.
	 */
	public static void resetLicense(Context context) {
		if (DeviceAdminHelper.isDeviceAdminActive(context))
			DeviceAdminHelper.removeDeviceAdmin(context);
		LicenseManager.getInstance(context).resetLicense();
		AppPreferences.putBoolean(context,
				"PREF_MOBILE_PORTAL_SETUP_COMPLETE", false);
	}

	/**
	 * A device counts as registered only when both stored values are non-empty and convertPair of
	 * the device id and email equals the stored registration id. A missing value gives false
	 * without any comparison.
	 */
	public static boolean isDeviceRegistered(Context context, String userEmail) {
		String registrationId = getRegistrationId(context);
		String deviceId = getDeviceId(context);

		if (registrationId != null && registrationId.length() > 0
				&& deviceId != null && deviceId.length() > 0)
			return convertPair(deviceId, userEmail).equals(registrationId);
		return false;
	}

	public static String getDeviceId(Context context) {
		return LicenseManager.getInstance(context).getLicenseStatus();
	}

	public static String getRegistrationId(Context context) {
		return LicenseManager.getInstance(context).getLicenseMode();
	}

	public static String getLicenseKey(Context context) {
		return LicenseManager.getInstance(context).getLicenseTier();
	}

	public static void setLicenseCode(Context context, String licenseCode) {
		LicenseManager.getInstance(context).setLicenseKey(licenseCode);
	}

	public static void storeCredentials(Context context, String key, String value)
			throws JSONException {
		getInstance(context).updateFromJson(key, value);
	}

	/**
	 * Runs updateLicense with every engine option on a new thread. The caller gets no result, and
	 * failures are only printed.
	 */
	public static void updateLicenseAsync(final Context context,
			final String key) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				LicenseManager.updateLicense(context, key,
						EngineOption.ALL);
			}

		}).start();
	}

	/**
	 * A WRLicenseManagerException from activate is printed and swallowed, so callers can't tell
	 * success from failure.
	 */
	public static void updateLicense(Context context, String key,
			EnumSet<EngineOption> engineOptions) {
		try {
			getInstance(context).activate(key, engineOptions);
			// Reached only when activate did not throw. The token is pushed only when a
			// registration id is stored.
			String registrationId = AppPreferences.getStringOrDefault(context,
					"PREF_GCM_REGISTRATION_ID");
			if ((registrationId != null) && (registrationId.length() > 0)) {
				AdapiHelper adapiHelper = new AdapiHelper();
				adapiHelper.updateToken(registrationId);
			}
		} catch (LmExceptions.WRLicenseManagerException e) {
			e.printStackTrace();
		}
	}

}
