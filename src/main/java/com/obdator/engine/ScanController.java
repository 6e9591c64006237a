package com.obdator.engine;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.obdator.engine.common.EngineSdkLicense;

/**
 * Manages starting and stopping scans
 */
public final class ScanController {

	/**
	 * Check if a package is installed on the device
	 */
	public static boolean isPackageInstalled(Context context, String packageName) {
		boolean installed = false;
		try {
			// getPackageInfo throws NameNotFoundException for an unknown package, so absence ends
			// as false.
			if (context.getPackageManager().getPackageInfo(packageName, 0) != null) {
				installed = true;
			}
		} catch (PackageManager.NameNotFoundException e) {}
		return installed;	
	}
	
	/**
	 * This adds a listener to {@link ScanListenerRegistry}
	 */
	public static void addScanListener(ScanListener listener) {
		ScanListenerRegistry.addListener(listener);
	}

	/**
	 * This removes a listener from {@link ScanListenerRegistry}.
	 */
	public static void removeScanListener(ScanListener listener) {
		ScanListenerRegistry.removeListener(listener);
	}
	
	/**
	 * This returns true if there is currently an on-demand scan running,
	 * false otherwise.
	 */
	public static boolean isScanning() {
		return FullScanTask.isScanRunning();
	}

	/**
	 * Starts an On-Demand or Full Scan.
	 *
	 * @param context the context for initiating the scan; this is used to notify other
	 * components within the SDK application of the ongoing scan.
	 * @param listener It configures the {@link ScanListener} that will be used for the duration of the scan to call back with updates.
	 * @return It returns true if a scan was successfully started, false otherwise.
	 */
	public static boolean startScan(Context context, ScanListener listener) {
		// The license is checked before any scan work begins.
		EngineSdkLicense.checkLicense(context);
		// A null task means no scan was started, and the listener is then not registered.
		FullScanTask task = FullScanTask.tryStart(context, new FullScanTask.ScanStateListener() {
			@Override
			public void onStateChanged(Context context, boolean done) {
				// broadcast that the state changed
				context.sendBroadcast(new Intent("com.obdator.security.action.SCAN_STATE_CHANGED"));
				// Clear out any listeners upon completion
				if (done) {
					// Listeners are dropped after every scan, so callers must add theirs again for
					// each new scan.
					ScanListenerRegistry.clearListeners();
				}
			}
		});
		if (null != task) {
			// Registered before the thread starts so the listener receives the first callbacks.
			ScanController.addScanListener(listener);
			// The scan runs on its own thread, and startScan returns at once.
			new Thread(task).start();
			return true;
		}
		return false;
	}

	/**
	 * Stops a currently running scan.
	 *
	 * @see #isScanning()
	 * @see #startScan(Context, ScanListener)
	 */
	public static void stopScan() {
		FullScanTask.cancelCurrentScan();
	}
}
