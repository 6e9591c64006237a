/*
 * Keeps the app's security status in the notification shade. When the ongoing-notification
 * preference is on, it shows one persistent status notification under a fixed id; otherwise it
 * posts dismissible one-off notifications. updateStatusNotification is the main entry: it checks
 * scan state, infected and PUA counts, then a ranked list of SecurityStatusChecker conditions, and
 * shows the first match. The cached Notification, the cached ProtectionNotification and the id
 * counter are static and shared. Most methods touching them are static synchronized, so they
 * serialize on the class lock.
 */
package com.obdator.security.sme;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.obdator.engine.ScanController;
import com.obdator.engine.ProtectionNotification;
import com.obdator.security.logging.Logger;

public class StatusNotifications {
    /**
     * Fixed id for standalone alerts posted by showAlertOrNotify when the ongoing notification is
     * off, so each new alert replaces the previous one.
     */
    private static int extraNotificationId = 2;
    /**
     * Incremented before use by postNotification when it is asked for id 0, so the first id handed
     * out is 5, then 6.
     */
    private static int lastNotificationId = 4;
    /**
     * Null means no status notification is posted or it was cancelled, which
     * getOngoingNotification takes as a cue to rebuild.
     */
    private static Notification ongoingNotification = null;
 	private static ProtectionNotification lastAlert = null;
 	private static int ongoingNotificationId = 1;
 	
	public static boolean isOngoingNotificationEnabled(Context context) {
		return AppPreferences.getBooleanOrDefault(context, AppPreferences.PREF_ONGOING_NOTIFICATION);
	}

	/**
	 * Rebuilds by running a full updateStatusNotification; it can still return null when the
	 * preference is off.
	 */
	public synchronized static Notification getOngoingNotification(Context context) {
		if (ongoingNotification == null && isOngoingNotificationEnabled(context)) {
			updateStatusNotification(context, false);
		}
		return ongoingNotification;
	}

	public synchronized static ProtectionNotification getLastAlert(final Context context) {
		getOngoingNotification(context); // ensure alert is created
		return lastAlert;
	}
	
	public synchronized static int getOngoingNotificationId() {
		return ongoingNotificationId;
	}
	
	/**
	 * Cancels through the manager only when a notification is cached, but always clears both
	 * caches so the next getter call rebuilds.
	 */
	public synchronized static void cancelOngoingNotification(Context context) {
		if (ongoingNotification != null) {
			cancelNotification(context, ongoingNotificationId);
		}
		ongoingNotification = null;
		lastAlert = null;
	}
	
	public synchronized static void cancelNotification(Context context, int notificationId) {
		NotificationManager notifManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		if (notifManager != null) {
			notifManager.cancel(notificationId);
		}
	}
	
	/**
	 * Passes id 0, so each call draws a fresh id and returns it, letting the caller cancel that
	 * notification later.
	 */
	public synchronized static int showNotificationWithIntent(Context context, int drawable, String title, String message, Intent intent) {
	    return postNotification(context, drawable, title, message, intent, 0);
	}

	/**
	 * Does nothing when the ongoing notification is off; otherwise it replaces the status
	 * notification, which opens MainActivity when tapped.
	 */
	public synchronized static void showNotification(Context context, int drawable, String title, String message) {
	    showAlert(context, drawable, title, message, null);
	}
	
	/**
	 * The order of steps matters. The old status notification is cancelled and the caches cleared
	 * first. The ProtectionNotification is then shown with the ongoing id. Last, a Notification is
	 * built and posted under that same id. FLAG_ONGOING_EVENT keeps the user from swiping it away.
	 */
	private synchronized static void showAlert(Context context, int drawable, String title, String message, Class<?> targetClass) {
		if (isOngoingNotificationEnabled(context)) {
			Class<?> target = targetClass == null ? MainActivity.class : targetClass;
			// FLAG_ACTIVITY_CLEAR_TOP brings an existing instance of the target to the front and
			// finishes the activities above it, instead of stacking a new copy.
			Intent intent = new Intent(context, target).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

			cancelOngoingNotification(context);
			
			lastAlert = new ProtectionNotification(context, toNotificationIcon(drawable), title, message, title, target)
					.setNotificationId(ongoingNotificationId).show(context);
			
			ongoingNotification = buildNotification(context, drawable, title, System.currentTimeMillis());
			ongoingNotification.setLatestEventInfo(context, title, message, PendingIntent.getActivity(context, 0, intent, 0));
			ongoingNotification.flags |= Notification.FLAG_ONGOING_EVENT;
			
			postToManager(context, ongoingNotificationId, ongoingNotification);
		}
	}

	/**
	 * Only on API 21 and later are the five app icons swapped for status-bar variants, e.g.
	 * icon_good becomes ic_stat_notify_ok. Any other id, and every id on older releases, is
	 * returned unchanged.
	 */
	private static int toNotificationIcon(int iconResId) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			switch (iconResId) {
			case R.drawable.icon_bad:
				return R.drawable.ic_stat_notify_crit;
			case R.drawable.icon_good:
				return R.drawable.ic_stat_notify_ok;
			case R.drawable.icon_info:
				return R.drawable.ic_stat_notify_info;
			case R.drawable.icon_processing:
				return R.drawable.ic_stat_notify_busy;
			case R.drawable.icon_warning:
				return R.drawable.ic_stat_notify_warn;
			}
		}
		return iconResId;
	}

	/**
	 * The converted id serves both as the small icon and as the key for the tint. Before API 21
	 * the plain constructor is used, and it takes no color.
	 */
	private static Notification buildNotification(Context context, int iconResId, CharSequence tickerText, long when) {
		int notificationIconId = toNotificationIcon(iconResId);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			return new Notification.Builder(context).setColor(getNotificationColor(notificationIconId)).setSmallIcon(notificationIconId).setTicker(tickerText).setWhen(when).build();
		}
		else {
			return new Notification(notificationIconId, tickerText, when);
		}
	}

	/**
	 * Keyed by the converted status icon, so these cases match only on API 21 and later. The ok
	 * and busy icons, like any unlisted id, get the default color.
	 */
	private static int getNotificationColor(int iconResId) {
		switch (iconResId) {
		case R.drawable.ic_stat_notify_crit:
			return 0xe51313;
		case R.drawable.ic_stat_notify_info:
			return 0x0042df;
		case R.drawable.ic_stat_notify_warn:
			return 0xffb81d;
		default:
			return 0x408740;
		}
	}

	/**
	 * Adds FLAG_ACTIVITY_CLEAR_TOP to the caller's Intent, and FLAG_AUTO_CANCEL removes the
	 * notification once tapped. An id of 0 draws the next counter value; any other id is used as
	 * given and replaces a notification already posted under it.
	 */
	private synchronized static int postNotification(Context context, int drawable, String title, String message, Intent intent, int notificationId) {
		if (intent == null) {
			intent = new Intent(context, MainActivity.class);
		}
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    	Notification alert = buildNotification(context, drawable, title, System.currentTimeMillis());
    	alert.flags |= Notification.FLAG_AUTO_CANCEL;
    	alert.setLatestEventInfo(context, title, message, PendingIntent.getActivity(context, 0, intent, 0));
    	if (notificationId == 0) {
    		lastNotificationId++;
    		notificationId = lastNotificationId;
    	}
    	postToManager(context, notificationId, alert);
		return notificationId;
	}
	
	/**
	 * Failures, including a null manager, are logged and dropped, so callers have already updated
	 * their cached state even when nothing appears.
	 */
	private static void postToManager(Context context, int notificationId, Notification alert) {
        try {
            NotificationManager notifManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notifManager.notify(notificationId, alert);
        } catch (Exception e) {
            Logger.error("Notification failed with an exception", e);
        }
	}
	
	/**
	 * Not synchronized itself; its caller in this class holds the class lock. With the preference
	 * off, the alert goes to extraNotificationId, so a later alert overwrites it.
	 */
	private static void showAlertOrNotify(Context context, int drawable, String title, String message, Class<?> targetClass) {
		if (isOngoingNotificationEnabled(context)) {
			showAlert(context, drawable, title, message, targetClass);
		}
		else {
			postNotification(context, drawable, title, message, new Intent(context, targetClass), extraNotificationId);
		}
	}
	
	/**
	 * Rebuilds only when LicenseManager.getStore returns true; otherwise the status stays
	 * cancelled until another update runs.
	 */
	public static void resetAlerts(Context context) {
		cancelOngoingNotification(context);
		refreshIfNeeded(context);
	}

	public static void resetAndUpdateAlerts(Context context, boolean includingInfections) {
		cancelOngoingNotification(context);
        updateStatusNotification(context, includingInfections);
	}

	public synchronized static void refreshIfNeeded(Context context) {
    	if (LicenseManager.getStore(context)) {
            updateStatusNotification(context, false);
    	}
	}

    public synchronized static void updateStatusNotification(Context context, boolean includingInfections) {
        final boolean ongoingNotificationEnabled = isOngoingNotificationEnabled(context);
        // While a scan runs, a missing status notification is replaced with the busy one and the
        // method returns early. The threat checks and the portal refresh are therefore skipped
        // until a call after the scan.
        if (ScanController.isScanning()) {
            if (ongoingNotification == null && ongoingNotificationEnabled) {
                showNotification(context, R.drawable.icon_processing,
                        context.getString(R.string.scanner_scan_notification_title),
                        context.getString(R.string.scanner_scan_notification_body));
            }
            return;
        } else if (!ongoingNotificationEnabled) {
            // A leftover status notification is removed before count-based alerts go out as
            // standalone notifications.
            StatusNotifications.cancelOngoingNotification(context);
        }
        
        // critical or warning infections - either with or without ongoing notification
        int countInfectedApps = SecurityStatusChecker.countNonPuaApps(context);
    	int countPuaApps = SecurityStatusChecker.countPuaApps(context);
        // Infections outrank every other state. E.g. 2 infected and 1 PUA show the critical icon
        // with a total of 3, while 0 infected and 2 PUA show the warning icon with 2 and open
        // NewAvProtectionActivity.
        if (countInfectedApps > 0) {
        	final int total = countInfectedApps + countPuaApps;
            showAlertOrNotify(context, R.drawable.icon_bad,
                    context.getString(R.string.status_text_critical),
                    String.format(context.getString(R.string.status_text_critical_threats), total),
                    MainActivity.class);
        } else if (countPuaApps > 0) {
        	final int total = countPuaApps;
            showAlertOrNotify(context, R.drawable.icon_warning,
                    context.getString(R.string.status_text_warning),
                    String.format(context.getString(R.string.status_text_critical_threats), total),
                    com.obdator.security.sme.NewAvProtectionActivity.class);
        } else if (ongoingNotificationEnabled) {
            // The conditions are tried in this order and only the first true one is shown; when
            // none applies, the chain ends in the ok status. Each reuses the ongoing slot through
            // showNotification.
            if (LicenseManager.isLicensedCached(context)) {
                showNotification(context, R.drawable.icon_bad,
                        context.getString(R.string.status_text_critical),
                        context.getString(R.string.main_status_protection_disabled));
            } else if (!SecurityStatusChecker.isRegistered(context)) {
                // critical issue like account permanently disabled or otherwise not registered
                showNotification(context, R.drawable.icon_bad,
                        context.getString(R.string.status_text_critical),
                        context.getString(R.string.remediation_account_setup_not_complete));
            } else if (SecurityStatusChecker.hasAnyIssue(context) ||
                    SecurityStatusChecker.isExecutionShieldPolicyChanged(context)) {
                showNotification(context, R.drawable.icon_warning,
                        context.getString(R.string.status_text_warning), 
                        context.getString(R.string.status_text_warning_active_protection_off));
            } else if (SecurityStatusChecker.isSecureBrowsingRisk(context)) {
                showNotification(context, R.drawable.icon_warning,
                        context.getString(R.string.status_text_warning), 
                        context.getString(R.string.status_text_warning_secure_browsing));
            } else if (SecurityStatusChecker.isScanOverdue(context)) {
                showNotification(context, R.drawable.icon_warning,
                        context.getString(R.string.status_text_warning), 
                        context.getString(R.string.status_text_warning_out_of_date));
            } else if (SecurityStatusChecker.isScanScheduleDisabled(context)) {
                showNotification(context, R.drawable.icon_warning,
                        context.getString(R.string.status_text_warning),
                        context.getString(R.string.status_text_warning_scheduled_scans_disabled));
            } else if (SecurityStatusChecker.isUnknownSourcesEnabledOnDevice(context)) {
                showNotification(context, R.drawable.icon_warning,
                        context.getString(R.string.status_text_warning),
                        context.getString(R.string.status_text_warning_unksrc_on));
            } else if (SecurityStatusChecker.isUsbDebugEnabledOnDevice(context)) {
                showNotification(context, R.drawable.icon_warning,
                        context.getString(R.string.status_text_warning),
                        context.getString(R.string.status_text_warning_usbdbg_on));
            } else if (SecurityStatusChecker.isLostDeviceRisk(context)) {
                showNotification(context, R.drawable.icon_warning,
                        context.getString(R.string.status_text_warning),
                        context.getString(R.string.status_text_warning_lost_device));
            } else if (SecurityStatusChecker.isDeviceAdminMissing(context)) {
                showNotification(context, R.drawable.icon_warning,
                        context.getString(R.string.status_text_warning),
                        context.getString(R.string.device_admin_inappropriately_disabled));
            } else if (!SecurityStatusChecker.isAdminAuthorized(context)) {
            	// alert user that their Android device password quality is not adequate
                showNotification(context, R.drawable.icon_warning,
                        context.getString(R.string.status_text_warning),
                        context.getString(R.string.remediation_device_password_quality_insufficient_desc, AppPreferences.getIntOrDefault(context, "PREF_MINIMUM_PASSWORD_LENGTH")));
            } else if (!SecurityStatusChecker.isSimWatchAllowed(context)) {
                showNotification(context, R.drawable.icon_warning,
                        context.getString(R.string.status_text_warning),
                        context.getString(R.string.status_text_warning_lock_screen));
            } else if (!SecurityStatusChecker.isUninstallAllowed(context)) {
                showNotification(context, R.drawable.icon_warning,
                        context.getString(R.string.status_text_warning),
                        context.getString(R.string.remediation_device_screen_lock_timeout_too_short_desc));
            } else {
            	showNotification(context, R.drawable.icon_good,
                        context.getString(R.string.status_text_ok),
                        context.getString(R.string.status_text_ok_description));
            }
        } else if (countInfectedApps == 0) {
        	// With the preference off and no threats counted, the standalone alert left under
        	// extraNotificationId is cleared.
        	StatusNotifications.cancelNotification(context, StatusNotifications.extraNotificationId);
        }
        
    	// The portal refresh needs both a recorded scan and the policy flag. That flag defaults to
    	// false because it is not among AppPreferences' boolean defaults.
    	if (SecurityStatusChecker.hasLastScan(context) &&
    			AppPreferences.getBooleanOrDefault(context, AppPreferences.PREF_MOBILE_PORTAL_POLICY_APPLIED)) {
			Logger.debug("Updating alerts on portal");
    		PortalAlertManager.refreshAlerts(context);
    	}
    }
}
