/*
 * Handles engine scan events one intent at a time, choosing an action from the event type. Scan
 * starts show a processing notification. Detections launch the matching shield alert activity and
 * send an analytics event. Scan completions reset the status alerts and reschedule the alarms.
 * Every non-null intent is then passed to logEvent. runInstallCheck is a static entry point that
 * starts or stops the protection service depending on the ongoing-notification setting.
 */
package com.obdator.security.sme;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.obdator.engine.ActiveProtectionIntentService;
import com.obdator.engine.DefinitionCategoryEnum;
import com.obdator.engine.DefinitionMetadata;
import com.obdator.engine.InstalledAppItem;
import com.obdator.engine.MalwareAppStore;
import com.obdator.engine.MalwareFoundItemFile;
import com.obdator.engine.ProtectionNotification;
import com.obdator.engine.ScanIntentHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

public class SdkControllerService extends ActiveProtectionIntentService {

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if(intent != null)
		{
			// Event types without a case do nothing here apart from the logEvent call after the
			// switch.
			switch (getEventType(intent)) 
			{
				case FSS_SCAN_START:
					notifyMemoryCardScan(intent);
					break;

				case FSS_DETECTION:
					showFileSystemDetections(intent);
					break;

				case FSS_SCAN_COMPLETE:
					finishFileSystemScan();
					break;

				case IS_SCAN_START:
					notifyScanningPackage(intent);
					break;
					
				case ES_DETECTION:
					showExecutionDetections(intent);
					break;

				case IS_DETECTION:
					showInstallShieldAlert(intent);
					break;
					
				case IS_SCAN_COMPLETE:
					// reset status and reschedule alarms
					finishInstallScan();
					break;
				
				// Unknown-sources and USB-debugging detections only refresh the status alerts and
				// open no alert activity.
				case UNKSRC_DETECTION: 
					StatusNotifications.resetAlerts(this);
					break;

				case USBDBG_DETECTION:
					StatusNotifications.resetAlerts(this);
					break;
			}
			
			logEvent(intent, "EVENT");
		}
	}
	
	private void notifyScanningPackage(Intent intent) {
		StatusNotifications.showNotification(this,
				R.drawable.icon_processing,
				"Scanning new software",
				"Package: " + ScanIntentHelper.getDisplayName(intent));
	}
	    
    private void showInstallShieldAlert(Intent intent) {
    	String packageId = ScanIntentHelper.getPackageName(intent);
    	String packageDisplayName = ScanIntentHelper.getDisplayName(intent);
    	DefinitionMetadata metadata = ScanIntentHelper.getDefinitionMetadata(intent);
    	// If the intent carries no definition metadata, it is looked up from the stored app match.
    	// When both are missing, the portal report uses the Unclassified category.
    	if (metadata == null) {
    		InstalledAppItem item = MalwareAppStore.getAppMatchByPackage(this, packageId);
    		if (item != null) {
    			metadata = item.getDefMetadata(this);
    		}
    	}
    	
    	PortalActivityReporter.addPuaAppActivity(this, packageDisplayName, packageId, metadata == null ? DefinitionCategoryEnum.Unclassified : metadata.getCategory());
    	
    	Intent alert = new Intent(this, InstallShieldAlertActivity.class);
		// Launch the alert in a new task, kept out of recents and history.
		alert.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK |
				Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_NO_HISTORY);
		alert.putExtra("packageName", packageId);
		alert.putExtra("packageDisplayName", packageDisplayName);
		startActivity(alert);
		
		HashMap<String, String> details = new HashMap<String, String>();
		details.put("packageName", packageId);
		details.put("displayName", packageDisplayName);
		AnalyticsReceiver.sendEvent(this, "Antivirus: Install Shield Detection", details);
	}
    
    /**
     * Performs the same reset and reschedule steps as finishFileSystemScan.
     */
    private void finishInstallScan() {
		// Reset general statuses/alerts
		StatusNotifications.resetAndUpdateAlerts(this, false);
		
		// reschedule the alarms
		AlarmScheduler.rescheduleAlarms(this);	
	}
   
    private void notifyMemoryCardScan (Intent intent) {
    	String path = ScanIntentHelper.getFilePath(intent);
    	StatusNotifications.showNotification(this,
    			R.drawable.icon_processing,
    			getString(R.string.scanning_memory_card_notification),
    			"Path: " + path);
    }
    
    
	private void finishFileSystemScan() {
		// Reset general statuses/alerts
		StatusNotifications.resetAndUpdateAlerts(this, false);
		
		// reschedule the alarms
		AlarmScheduler.rescheduleAlarms(this);
	}
			
	/**
	 * Above 100 detections, all files go to the portal in one batch call; at 100 or fewer, each
	 * file is reported with its own category. For example, 101 files give one batch call and 100
	 * files give 100 calls.
	 */
	private void showFileSystemDetections(final Intent intent) {
		MalwareFoundItemFile[] mArray = ScanIntentHelper.getFoundFiles(intent);
		ArrayList<String> matches = new ArrayList<String>();
		if (mArray.length > 100) {
			PortalActivityReporter.addFileActivities(getApplicationContext(), mArray);
			for (int i=0; i < mArray.length; i++) {
				matches.add(mArray[i].getFilePath());
			}
		}
		else {
			for (int i=0; i < mArray.length; i++) {
				matches.add(mArray[i].getFilePath());
				// matches is filled in the same order as mArray, so matches.get(i) is the path of
				// mArray[i].
				PortalActivityReporter.addPuaFileActivity(this, matches.get(i), mArray[i].getDefMetadata(this).getCategory());
			}
		}
		
		// With no detections, no alert opens and no event is sent. Otherwise the first path is
		// passed as "path" and the full list as "matches".
		if (matches.size() > 0) {
			Intent i = new Intent(SdkControllerService.this, FileSystemShieldAlertActivity.class);
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			i.putExtra("path", matches.get(0));
			i.putExtra("matches", matches);
			startActivity(i);
			
			HashMap<String, String> details = new HashMap<String, String>();
			details.put("detectionCount", String.valueOf(matches.size()));
			details.put("firstFile", matches.get(0));
			AnalyticsReceiver.sendEvent(this, "Antivirus: File System Shield Detection", details);
		}
	}
	
	private void showExecutionDetections(final Intent intent) {
		String packageName = ScanIntentHelper.getPackageName(intent);
    	String packageDisplayName = ScanIntentHelper.getDisplayName(intent);
    	
    	Intent i = new Intent(SdkControllerService.this, ExecutionShieldAlertActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i.putExtra("packageName", packageName);
		i.putExtra("packageDisplayName", packageDisplayName);
		startActivity(i);
		
		HashMap<String, String> details = new HashMap<String, String>();
		details.put("packageName", packageName);
		details.put("displayName", packageDisplayName);
		AnalyticsReceiver.sendEvent(this, "Antivirus: Execution Shield Detection", details);
		
		// The package is restarted only after its alert has been started and the event sent.
		ActivityManager am = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
		am.restartPackage(packageName);
	}

	/**
	 * Returns true only when the ongoing notification is enabled and a last alert exists, and
	 * protection is started with that alert. If the notification is disabled the service is
	 * stopped; if it is enabled but there is no alert, nothing is started or stopped.
	 */
	public static boolean runInstallCheck(Context context) {
		StatusNotifications.resetAndUpdateAlerts(context, false);
		if (StatusNotifications.isOngoingNotificationEnabled(context)) {
			ProtectionNotification note = StatusNotifications.getLastAlert(context);
			if (note != null) {
				startProtection(context, SdkControllerService.class, note);
				return true;
			}
		}
		else {
			stopProtectionService(context);
		}
		return false;
	}
	
	/**
	 * Builds text such as prefix "EVENT" with action "A" and extra k=1 giving "EVENT: action=A
	 * k=1;". A null intent gives "EVENTintent is null" with no separator.
	 */
	protected static void logEvent(Intent i, String prefix) {
		StringBuilder buffer = new StringBuilder();
		if (i == null) {
			buffer.append("intent is null");
		}
		else {
			buffer.append(": ");
			buffer.append("action=").append(i.getAction()).append(" ");
			Bundle extras = i.getExtras();
			if (extras != null) {
				Set<String> keys = extras.keySet();
				for (String k : keys) {
					buffer.append(k).append("=").append(extras.get(k)).append(";");
				}
			}
		}
		logMessage(prefix + buffer);
	}
	
	// Logging is disabled.
	private static void logMessage(String message) {
	}
}
