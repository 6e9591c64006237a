package com.obdator.engine;

/**
 * Implement this and call {@link ScanController#addScanListener(ScanListener) addScanListener(this)} on it to
 * receive updates from a scan while it's in progress.
 */
public interface ScanListener {
	/**
	 * Called for any known threat items found by an on-demand scan.
	 */
	void onItemDetected(String callerID, boolean quarantined, String errorMessage);
	/**
	 * This notifies the application with scan progress details.
	 * 
	 * @param currentProgress: This is the amount of items completed
	 * @param total: It is the amount of total items
	 * @param numberDetected: This is the amount of items detected
	 */
	void onScanProgress(int currentProgress, int total, int numberDetected);
	/**
	 * onScanFinished is called when a scan completed. Listeners are reset at the end
	 * of a scan.
	 */
	void onScanFinished();
	/**
	 * Called for each item that gets scanned.
	 *
	 * @param callerID This is the package name or filepath
	 * @param isMalware It is potential malware
	 * @param errorMessage This is probably a code or message with the item
	 */
	void onItemScanned(String callerID, boolean isMalware, String errorMessage);
	/**
	 * onScanStatus is called when there is a discrete change to the state of the scan, so
	 * applications can update UI or other state representation.
	 */
	public void onScanStatus(ScanPhase phase, int curProgress, String name);

	/**
	 * Phases passed to onScanStatus. Implementers may switch on these constants, so renaming or
	 * removing one affects every listener.
	 */
	public enum ScanPhase {
		UpdatingDefs,
		ScanningInstalledApps,
		ScanningFiles,
		ScanCanceled
	}
}
