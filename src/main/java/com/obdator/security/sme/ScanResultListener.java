/*
 * Turns scan results into portal activities when a progress callback arrives, reading detections
 * from the app and file match stores rather than from the callback arguments. With more than 100
 * files scanned, all matches go out in batches of malware-found activities; otherwise each app and
 * file match is reported as its own activity. Either way a version activity with the last_scan
 * time and the counts follows, detections are logged to analytics, and portal alerts and status
 * notifications are refreshed. The other callbacks do nothing.
 */
package com.obdator.security.sme;

import android.content.Context;

import com.obdator.engine.InstalledAppItem;
import com.obdator.engine.MalwareAppStore;
import com.obdator.engine.MalwareFileStore;
import com.obdator.engine.MalwareFoundItem;
import com.obdator.engine.MalwareFoundItemFile;
import com.obdator.engine.ScanListener;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class ScanResultListener implements ScanListener {
	
	/**
	 * Largest number of items sent in one addMalwareFoundActivities call.
	 */
	private final int batchSize = 100;

	private Context context = null;

	ScanResultListener(Context context) {
		super();
		this.context = context;
	}

	@Override
	public void onItemDetected(String itemPath, boolean isApp, String details) {
	}

	@Override
	public void onItemScanned(String itemPath, boolean isApp, String details) {
	}

	@Override
	public void onScanFinished() {
	}

	@Override
	public void onScanProgress(int numFiles, int numAppsScanned, int numThreats) {
		// Only numFiles picks the path: 101 files take the batched path, while 100 or fewer take
		// the per-item path.
		boolean scanCompleted = numFiles > 100;

		if(scanCompleted) {
			reportAllDetections();
		} else {
			//Pull each match item out of the app and file stores and report an activity for each
			for (int i=0; i < MalwareAppStore.getAppMatchCount(context); ++i) {
				InstalledAppItem appMatch = MalwareAppStore.getAppMatchAt(context, i);
				PortalActivityReporter.addActivityType16(context, appMatch.getDisplayName(), appMatch.getPackageName());
			}
	
			for (int i=0; i < MalwareFileStore.getFileMatchCount(context); ++i) {
				MalwareFoundItemFile fileMatch = MalwareFileStore.getFileMatchAt(context, i);
				PortalActivityReporter.addActivityType16Simple(context, fileMatch.getFilePath());
			}
		}

		PortalActivityReporter.addVersionActivity(context, new Date(AppPreferences.getLongOrDefault(context, "last_scan")), numFiles, numAppsScanned, numThreats);
		
		// Counts are read again from the stores, so the event reflects the store contents at this
		// point.
		if (MalwareAppStore.getAppMatchCount(context) > 0 || MalwareFileStore.getFileMatchCount(context) > 0) {
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("appDetectionCount", String.valueOf(MalwareAppStore.getAppMatchCount(context)));
			map.put("fileDetectionCount", String.valueOf(MalwareFileStore.getFileMatchCount(context)));
			AnalyticsReporter.logEventWithParams("Antivirus: Scan Had Detections", map);
		}

		PortalAlertManager.refreshAlerts(context);
		
		StatusNotifications.resetAndUpdateAlerts(context, false);

	}

	@Override
	public void onScanStatus(ScanPhase phase, int num, String status) {
	}
	
	/**
	 * Apps and files share one list, which is flushed each time it reaches 100, and the last call
	 * sends the rest: 230 matches give calls of 100, 100 and 30, while 200 give 100, 100 and an
	 * empty list.
	 */
	private void reportAllDetections() {
		ArrayList<MalwareFoundItem> items = new ArrayList<MalwareFoundItem>();
		
		for (int i=0; i < MalwareAppStore.getAppMatchCount(context); ++i) {
			items.add(MalwareAppStore.getAppMatchAt(context, i));
			
			if(items.size() >= batchSize) {
				PortalActivityReporter.addMalwareFoundActivities(context, items);
				items.clear();
			}
		}
		
		for (int i=0; i < MalwareFileStore.getFileMatchCount(context); ++i) {
			items.add(MalwareFileStore.getFileMatchAt(context, i));
			
			if(items.size() >= batchSize) {
				PortalActivityReporter.addMalwareFoundActivities(context, items);
				items.clear();
			}	
		}
		
		PortalActivityReporter.addMalwareFoundActivities(context, items);
	}

}
