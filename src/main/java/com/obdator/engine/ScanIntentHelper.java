package com.obdator.engine;

import android.content.Intent;

/**
 * Public reader for the monitor event intents that MonitorIntents sends to the handler service.
 */
public class ScanIntentHelper {

	public enum ScanEventType {
		UNCLASSIFIED,
		FSS_FILE_DOWNLOADED,
		FSS_SCAN_START,
		FSS_DETECTION,
		FSS_SCAN_COMPLETE,
		PACKAGE_ADDED,
		PACKAGE_REPLACED,
		PACKAGE_UNINSTALLED,
		IS_SCAN_START,
		IS_DETECTION,
		IS_SCAN_COMPLETE,
		ES_APP_STARTED,
		ES_SCAN_START,
		ES_DETECTION,
		ES_SCAN_COMPLETE,
		USBDBG_DETECTION,
		UNKSRC_DETECTION,
		ASYNC_SYSSCAN_STARTED,
		ASYNC_SYSSCAN_CANCELED,
		ASYNC_SYSSCAN_COMPLETE
	}

	public static String getPackageName(Intent intent) {
		return MonitorIntents.getPackageName(intent);
	}

	/**
	 * The display name (app label) that came with the event.
	 */
	public static String getDisplayName(Intent intent) {
		return MonitorIntents.getDisplayName(intent);
	}

	public static DefinitionMetadata getDefinitionMetadata(Intent intent) {
		return MonitorIntents.getMatchedDef(intent);
	}

	public static String getFilePath(Intent intent) {
		return MonitorIntents.getFilePath(intent);
	}

	public static MalwareFoundItemFile[] getFoundFiles(Intent intent) {
		return MonitorIntents.getFileDetections(intent);
	}
}
