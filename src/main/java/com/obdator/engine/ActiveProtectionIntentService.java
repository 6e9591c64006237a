package com.obdator.engine;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.obdator.engine.common.EnginePrefs;

/**
 * Base of the app's handler for monitor events, plus the shield switches. A shield is on while the
 * master switch and its own preference are on; both default to on.
 */
public abstract class ActiveProtectionIntentService extends IntentService {

	public ActiveProtectionIntentService() {
		super("ActiveProtectionIntentService");
	}

	protected static ScanIntentHelper.ScanEventType getEventType(Intent intent) {
		return MonitorIntents.getEventType(intent);
	}

	/**
	 * Makes handlerClass the receiver of monitor events and starts the protection service in the
	 * foreground with the given notification.
	 */
	public static void startProtection(Context context, Class<? extends ActiveProtectionIntentService> handlerClass, ProtectionNotification notification) {
		ActiveProtectionService.startProtectionService(context, handlerClass, notification.getNotification(), notification.getNotificationId());
	}

	public static void stopProtectionService(Context context) {
		context.stopService(new Intent(context, ActiveProtectionService.class));
	}

	private static boolean isEnabled(Context context, String key) {
		return EnginePrefs.getBoolean(context, "PREF_ACTIVE_PROTECTION_MASTER_SWITCH") && EnginePrefs.getBoolean(context, key, true);
	}

	public static boolean isInstallShieldEnabled(Context context) {
		return isEnabled(context, "PREF_SHIELDS_INSTALL");
	}

	public static boolean isFileSystemShieldEnabled(Context context) {
		return isEnabled(context, "PREF_SHIELDS_FILE_SYSTEM");
	}

	public static boolean isExecutionShieldEnabled(Context context) {
		return isEnabled(context, "PREF_SHIELDS_EXECUTION");
	}

	public static boolean isSecureBrowsingEnabled(Context context) {
		return isEnabled(context, "PREF_SHIELDS_SECURE_BROWSING");
	}

	public static boolean isUnknownSourcesAuditEnabled(Context context) {
		return isEnabled(context, "PREF_SETTINGS_AUDIT_UNKSRC_ENABLED");
	}

	public static boolean isUsbDebugAuditEnabled(Context context) {
		return isEnabled(context, "PREF_SETTINGS_AUDIT_USBDBG_ENABLED");
	}

	public static void setInstallShield(Context context, boolean enabled) {
		EnginePrefs.putBoolean2(context, "PREF_SHIELDS_INSTALL", enabled);
	}

	public static void setFileSystemShield(Context context, boolean enabled) {
		EnginePrefs.putBoolean2(context, "PREF_SHIELDS_FILE_SYSTEM", enabled);
	}

	public static void setExecutionShield(Context context, boolean enabled) {
		EnginePrefs.putBoolean2(context, "PREF_SHIELDS_EXECUTION", enabled);
	}

	public static void setSecureBrowsing(Context context, boolean enabled) {
		EnginePrefs.putBoolean2(context, "PREF_SHIELDS_SECURE_BROWSING", enabled);
	}

	public static void setUnknownSourcesAudit(Context context, boolean enabled) {
		EnginePrefs.putBoolean2(context, "PREF_SETTINGS_AUDIT_UNKSRC_ENABLED", enabled);
	}

	public static void setUsbDebugAudit(Context context, boolean enabled) {
		EnginePrefs.putBoolean2(context, "PREF_SETTINGS_AUDIT_USBDBG_ENABLED", enabled);
	}

	public static void setMasterSwitch(Context context, boolean enabled) {
		EnginePrefs.putBoolean2(context, "PREF_ACTIVE_PROTECTION_MASTER_SWITCH", enabled);
	}
}
