/*
 * Keeps the process-wide file system watcher and app monitor as static singletons, starting or
 * stopping each to match the current shield settings. It also keeps the protection service alive
 * under a persistent license, building its foreground notification from values stored earlier by
 * savePersistentNotification. The fields are unsynchronized statics, so concurrent callers can
 * race on creating or closing them.
 */
package com.obdator.engine;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;

import com.obdator.engine.common.EngineOption;
import com.obdator.engine.common.EnginePrefs;
import com.obdator.engine.common.EngineSdkLicense;

class ProtectionService {
	private static MonitorController monitor = null;
	private static FileSystemWatcher scheduler = null;

	private static void startScheduler(Context context) {
		// A watcher left over from an earlier call is reused; a watcher whose start() fails is
		// discarded, so the next refresh builds a fresh one.
		if (scheduler == null)
			scheduler = new FileSystemWatcher(context);
		if (!scheduler.start())
			scheduler = null;
	}

	protected static void stopScheduler() {
		if (scheduler != null) {
			scheduler.stop();
			scheduler = null;
		}
	}

	/**
	 * Call after a shield setting changes: an enabled setting starts the watcher and a disabled
	 * one stops and releases it.
	 */
	protected static void refreshScheduler(Context context) {
		if (ActiveProtectionIntentService.isFileSystemShieldEnabled(context))
			startScheduler(context);
		else
			stopScheduler();
	}

	private static void startMonitor(Context context) {
		if (monitor == null)
			monitor = new MonitorController(context.getApplicationContext());
		monitor.resume();
	}

	protected static void stopMonitor() {
		if (monitor != null) {
			monitor.close();
			monitor = null;
		}
	}

	protected static void startMonitorIfNeeded(Context context) {
		// The monitor runs if either the execution shield is on or the "ild" preference is true;
		// only when both are off is it closed.
		boolean inLinkDowload = EnginePrefs.getBoolean(context, "ild");
		if (!ActiveProtectionIntentService.isExecutionShieldEnabled(context) && !inLinkDowload)
			stopMonitor();
		else
			startMonitor(context);
	}

	protected static void pauseMonitor(Context context) {
		if (monitor != null)
			monitor.pause();
	}

	protected static void resumeMonitor(Context context) {
		// Lazily creates the monitor when none exists, but only if the settings call for one, so
		// the second check can still find it null.
		if (monitor == null)
			startMonitorIfNeeded(context);
		if (monitor != null)
			monitor.resume();
	}

	/**
	 * Basic check to see if protection is active
	 * @param context Application context
	 * @return true if protection is active
	 */
	@SuppressWarnings("unused")
	protected static boolean isProtectionActive(Context context) {
		return isProtectionRunning(context, false);
	}
	
	protected static boolean isProtectionRunning(final Context context, boolean showNotification) {
		// With a persistent license the stopped service is restarted and true is returned at once,
		// without checking that the restart worked; without one the answer is simply false.
		if (!ActiveProtectionService.isRunning()) {
			if (EngineSdkLicense.isOptionEnabled(context, EngineOption.OPTION_PERSISTENT)) {
				showProtectionNotification(context, showNotification);
			} else {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Show the protection notification for persistent license.
	 * @param context Application context
	 * @param showNotification true if the user should see the notification and respond to it, or false if this is done silently, in the background.
	 */
	private static void showProtectionNotification(final Context context, boolean showNotification) {
		Notification notification = null;
		int id = 0;
		// When false, no preferences are read and the service is started with a null notification
		// and id 0.
		if (showNotification) {
			id = EnginePrefs.getInt(context, "PREF_SAVEDON_ID", -1);
			int icon = EnginePrefs.getInt(context, "PREF_SAVEDON_ICON");
			String title = EnginePrefs.getString(context, "PREF_SAVEDON_TITLE");
			String message = EnginePrefs.getString(context, "PREF_SAVEDON_TEXT");
			String ticker = EnginePrefs.getString(context, "PREF_SAVEDON_TICKER");
			String activityName = EnginePrefs.getString(context, "PREF_SAVEDON_TARGET");
	
			ApplicationInfo info = context.getApplicationInfo();
			if (info != null) {
				// A stored icon below 1 or an empty stored title falls back to the app's own icon
				// and label.
				if (icon < 1) icon = info.icon;
				if (title.length() < 1) title = context.getString(info.labelRes);
			}

			PendingIntent pending = null;
			try {
				// If the stored activity name cannot be loaded the exception is swallowed and the
				// notification is built with no tap action.
				Intent intent = new Intent(context, Class.forName(activityName));
				pending = PendingIntent.getActivity(context, 0, intent, 0);
			} catch (Exception e) { ; }
			
			notification = NotificationHelper.buildNotification(context, icon, ticker, System.currentTimeMillis(), title, message, pending);
		}
		ActiveProtectionService.startProtectionService(context, null, notification, id);
	}
	
	protected static void clearNotificationId(final Context context) {
		EnginePrefs.remove2(context, "PREF_SAVEDON_ID");
	}
	
	protected static void savePersistentNotification(Context context, int id, int icon, String title, String message, String ticker, Class<?> targetActivity) {
		// An id of 0 becomes 23546, and only ids above 1 are saved, so 1 or a negative id leaves
		// the old stored id in place. Icons must likewise be above 1, and null strings or target
		// keep their earlier values.
		if (id == 0) id = 23546;
		if (id > 1)	EnginePrefs.putInt2(context, "PREF_SAVEDON_ID", id);
		if (icon > 1) EnginePrefs.putInt2(context, "PREF_SAVEDON_ICON", icon);
		if (title != null) EnginePrefs.putString2(context, "PREF_SAVEDON_TITLE", title);
		if (message != null) EnginePrefs.putString2(context, "PREF_SAVEDON_TEXT", message);
		if (ticker != null) EnginePrefs.putString2(context, "PREF_SAVEDON_TICKER", ticker);
		if (targetActivity != null) EnginePrefs.putString2(context, "PREF_SAVEDON_TARGET", targetActivity.getName());
	}
}
