/*
 * Runs one whole-device malware scan at a time: tryStart hands out the single instance under LOCK,
 * the caller runs it, and run goes through the installed apps. When the file-scan option is
 * licensed, it then also goes through the data directory and the storage roots, submitting each
 * item to ScanManager as an asynchronous scan. Progress is kept as four shares (initialProgress,
 * appsProgress, installedAppsProgress, filesProgress) that the submit loops and the ScanManager
 * result callbacks update and add up for each notifyProgress percentage. Cancellation is a flag
 * checked between items and through a ScanCanceller handed to the file walker. The finally chain
 * in run resumes the stores, frees the instance, reports totals to listeners and releases the wake
 * lock.
 */
package com.obdator.engine;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.PowerManager;

import com.obdator.engine.common.EngineOption;
import com.obdator.engine.common.EnginePrefs;
import com.obdator.engine.common.LicenseManagerBase;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Package-private class to handle the whole-device scan.
 */
final class FullScanTask implements Runnable {
	/**
	 * Told with isFinished false once the scan has begun and with true from reportFinished; any
	 * exception it throws is swallowed by notifyListener.
	 */
	interface ScanStateListener {
		void onStateChanged(Context appContext, boolean isFinished);
	}

	/**
	 * Guards instance and cancelRequested, so start, cancel and the running check agree across
	 * threads.
	 */
	private static final Object LOCK = new Object();
	/**
	 * Non-null from a successful tryStart until the finally block of run clears it, so
	 * isScanRunning is true even before the caller starts the task.
	 */
	private static FullScanTask instance = null;

	/**
	 * Used to filter list of files during storage scans
	 */
	private static final FileFilter apkFilter = new FileFilter() {
		@Override
		public boolean accept(File path) {
			// Directories pass so countFilesUnder can descend into them; among plain files only
			// names ending in .apk are counted.
			return path.isDirectory() || path.getName().endsWith(".apk");
		}
	};

	private final Context appContext;
	private final ScanStateListener listener;
	private boolean cancelRequested;
    private int threatsFound;
    private int appsScanned;
	private int filesScanned;
	private long storageFileTotal;
	private long storageFilesCounted;
	private static boolean storageScanDone = false;
	private static boolean installScanDone = false;
	private int initialProgress;
	private int appsProgress;
	private int installedAppsProgress;
	private int filesProgress;
	private int appsReported;
	private int appCount;
	
	/**
	 * Returns null while a scan already holds the slot; the returned task does nothing until the
	 * caller runs it, for example on a thread.
	 */
	public static FullScanTask tryStart(Context context, ScanStateListener listener) {
		synchronized (LOCK) {
			if (instance == null) {
				instance = new FullScanTask(context, listener);
				return instance;
			} else {
				return null;
			}
		}
	}

	private FullScanTask(Context context, ScanStateListener listener) {
		appContext = context;
		this.listener = listener;
		cancelRequested = false;

        threatsFound = 0;
        appsScanned = 0;
        filesScanned = 0;
	}

	/**
	 * Does nothing when no scan holds the slot; a cancelled scan stops at its next
	 * isCancelRequested check, not at once.
	 */
	public static void cancelCurrentScan() {
		synchronized (LOCK) {
			if (instance != null) {
				instance.requestCancel();
			}
		}
	}
	
	public static boolean isScanRunning() {
		synchronized (LOCK) {
			return (instance != null);
		}
	}

	/** Asks this scan task to stop at the earliest opportunity. */
	private void requestCancel() {
		synchronized (LOCK) {
			cancelRequested = true;
		}
	}

	private boolean isCancelRequested() {
		synchronized (LOCK) {
			return cancelRequested;
		}
	}

	@Override
	public void run() {
		PowerManager pm = (PowerManager) appContext.getSystemService(Context.POWER_SERVICE);
		PowerManager.WakeLock wl = null;
		if(pm != null) {
		   wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "DeviceScanner");
		}
		
		if(wl != null) {
			// The ten-minute timeout lets the lock lapse on its own if the scan runs longer; the
			// finally block releases it only if it is still held.
			wl.acquire(10 * 60 * 1000L);
		}
		
		
		long startTime = 0;

		// Saving is suspended before the try so that the resumeSaving calls in the finally block
		// always pair with it, including on an early return.
		MalwareFileStore.suspendSaving(appContext);
		MalwareAppStore.suspendSaving(appContext);
		try {
			// Returning here still runs the finally chain, so listeners are told the scan finished
			// and the wake lock is released.
			if (isCancelRequested()) { return; }

			// Earlier matches are cleared so the stores end up holding only this scan's findings.
			MalwareFileStore.clearFileMatches(appContext);
			MalwareAppStore.clearAppMatches(appContext);

			MonitorIntents.sendAsyncSysScanStarted(appContext);
			notifyListener(false);
			
			startTime = System.currentTimeMillis();

            ScanLog.open(appContext);

            // Start reporting progress
            initialProgress = 4;
            appsProgress = 0;
            installedAppsProgress = 0;
            filesProgress = 0;

            ScanListenerRegistry.notifyProgress(ScanListener.ScanPhase.ScanningInstalledApps, initialProgress, "");
            
			if (LicenseManagerBase.isOptionEnabled(appContext, EngineOption.OPTION_FILE_SCAN)) {
				scanInstalledApps(46);
				
			     scanStorage(50);
				
			} else {
				scanInstalledApps(96);
			}

			// On cancel, ScanManager is reset before finishScan and the threats it still reports
			// are counted; last_scan is written only after a complete scan.
			if (isCancelRequested()) {
				ScanManager.reset();
                addThreats(ScanManager.finishScan(appContext));

                // Finish with a message sent out to any listeners
                ScanListenerRegistry.notifyCanceled();
                MonitorIntents.sendAsyncSysScanCanceled(appContext);
			} else {
				Log2.info("Waiting for background scans to finish...");

                // Wait for all the async scans to finish
                int detections = ScanManager.finishScan(appContext);
                Log2.info("Finished background scans");

                // Count any async detections as found
                addThreats(detections);

				// Update last time scanned
				EnginePrefs.putLong2(appContext, "last_scan", new Date().getTime());
			}
		} finally {
			try {
				MalwareFileStore.resumeSaving(appContext);
				MalwareAppStore.resumeSaving(appContext);
				
				Log2.info(String.format("TIMER: scan: %d", (System.currentTimeMillis() - startTime) / 1000));

				ScanLog.close();
			} finally {
				// instance is cleared before reportFinished, so isScanRunning already returns
				// false when listeners hear that the scan ended.
				synchronized (LOCK) {
					instance = null;
				}
				try {
					reportFinished();
				} finally {
					if (wl != null && wl.isHeld()) {
						wl.release();
					}
				}
			}
		}
	}

	/**
	 * Scans all the installed apps.
	 *
	 * @param allocatedPercentage
	 *            The percentage of the overall progress bar that is allocated to this task.
	 */
	private void scanInstalledApps(final int allocatedPercentage) {
		if (isCancelRequested()) {
			return;
		}
		
		ScanLog.logLine("Scanning Installed Apps");

		try {
			final PackageManager pm = appContext.getPackageManager();

			final HashMap<String, String> packagesToScan = new HashMap<String, String>();
			for (ApplicationInfo applicationInfo : pm.getInstalledApplications(0)) {
				packagesToScan.put(applicationInfo.packageName, pm.getApplicationLabel(applicationInfo).toString());
			}

			Log2.debug("PackageManager reports that there are " + packagesToScan.size() + " installed applications");

			appsReported = 0;
			appCount = packagesToScan.size();
			
			// onResult only moves progress; detections are counted from the value finishScan
			// returns in run, not here.
			ScanManager.ScanCallback infectionCallback = new ScanManager.ScanCallback() {
				@Override
				public void onResult(boolean isThreatFound, String objectName, String infectionName) {

					// Integer arithmetic: with 46 allocated, 10 results reported and 40 apps,
					// 46*10/40 = 11, halved to 5.
					installedAppsProgress = Math.round((allocatedPercentage * appsReported / appCount) / 2);
					ScanListenerRegistry.notifyProgress(ScanListener.ScanPhase.ScanningInstalledApps, initialProgress
							+ appsProgress + installedAppsProgress + filesProgress, packagesToScan.get(objectName));

					appsReported++;
				}

				@Override
				public void onResultWithMetadata(boolean isThreatFound, String objectName, String infectionName,
						DefinitionMetadata metadata) {
					String category = null;
					// Category stays null when no metadata came with the result, and hasMetadata
					// is passed as false.
					if (metadata != null) {
						category = metadata.getCategory().name();
					}
					if (isThreatFound) {
						ScanListenerRegistry.notifyDetected(objectName, metadata != null, category);
					} else {
						ScanListenerRegistry.notifyNotDetected(infectionName, metadata != null, category);
					}
				}
			};

			// iterator is read before it is incremented, so the last app yields
			// allocatedPercentage*(n-1)/n/2 rather than the full half.
			int iterator = 0;
			for (Map.Entry<String, String> entry : packagesToScan.entrySet()) {
				if (isCancelRequested()) {
					return;
				}

				ScanManager.scanPackage(appContext, ScanManager.ScanType.ASYNC_SCAN, entry.getKey(), infectionCallback);

				countAppScanned();
				appsProgress = Math.round((allocatedPercentage * iterator / appCount) / 2);
				ScanListenerRegistry.notifyProgress(ScanListener.ScanPhase.ScanningInstalledApps, initialProgress + appsProgress
						+ installedAppsProgress + filesProgress, entry.getValue());

				iterator++;
			}
		} catch (final NullPointerException e) {
			if (appContext == null) {
				throw new NullPointerException("!!! m_context is NULL " + e.getMessage());
			} else if (appContext.getPackageManager() == null) {
				throw new NullPointerException("!!! m_context.getPackageManager() is NULL " + e.getMessage());
			} else {
				throw e;
			}
		}
		
		ScanLog.logLine("Finished Scanning Installed Apps");
	}

	/**
	 * Scans the data directory and the external storage roots.
	 *
	 * @param allocatedPercentage
	 *            The percentage of the overall progress bar that is allocated this task.
	 */
	private void scanStorage(final int allocatedPercentage) {
		ScanLog.logLine("Scanning Storage");
		
		ScanManager.ScanCallback infectionCallback = new ScanManager.ScanCallback() {
			@Override
			public void onResult(boolean isThreatFound, String objectName, String infectionName) {
				// While storageFileTotal is zero, results do not move progress, which also keeps
				// the division below from dividing by zero.
				if (storageFileTotal > 0) {
					// With 50 allocated, 30 counted and 120 in total: 50*30/120 = 12.
					filesProgress = Math.round(allocatedPercentage * (storageFilesCounted) / storageFileTotal);

					ScanListenerRegistry.notifyProgress(ScanListener.ScanPhase.ScanningFiles, initialProgress
							+ appsProgress + installedAppsProgress + filesProgress, StorageUtils.fileNameOf(infectionName));

					storageFilesCounted++;
				}
			}

			@Override
			public void onResultWithMetadata(boolean isThreatFound, String objectName, String infectionName,
					DefinitionMetadata metadata) {
				String category = null;
				if (metadata != null) {
					category = metadata.getCategory().name();
				}
				if (isThreatFound) {
					ScanListenerRegistry.notifyDetected(objectName, metadata != null, category);
				} else {
					ScanListenerRegistry.notifyNotDetected(infectionName, metadata != null, category);
				}
			}
		};

		ScanManager.FileVisitor visitor = new ScanManager.FileVisitor() {
            @Override
            public void visit(File path) {
				// Each visited path is submitted asynchronously and counted in filesScanned at
				// submission, before its result arrives.
				ScanManager.scanPath(appContext, ScanManager.ScanType.ASYNC_SCAN, path.getPath(), infectionCallback);
				countFileScanned(path.getPath());
			}
		};

		// Lets walkFiles stop once a cancel is requested.
		ScanManager.ScanCanceller canceller = new ScanManager.ScanCanceller() {
			@Override
            public boolean isCancelled() {
				return isCancelRequested();
			}
		};

		// Count and scan the data directory, then the storage roots
		storageFileTotal = 0;
		storageFilesCounted = 0;

		String dataRoot = Environment.getDataDirectory().getPath();
		// The data directory is counted and walked before the storage roots are counted, so
		// storageFileTotal grows by their counts while results from the data directory may still
		// be arriving.
		storageFileTotal += countFilesUnder(dataRoot, 1);

		ScanManager.walkFiles(appContext, dataRoot, visitor, canceller);

        List<File> roots = StorageUtils.findReadableStorageRoots();
		for (File root : roots) {
			storageFileTotal += countFilesUnder(root.getAbsolutePath(), 1);
		}
		for (File root : roots) {
			ScanManager.walkFiles(appContext, root.getAbsolutePath(), visitor, canceller);
		}
		
		ScanLog.logLine("Finished Scanning Storage");
	}

	/**
	 * Runs once per run call, from the finally chain, whether the scan completed, was cancelled or
	 * returned early.
	 */
	private void reportFinished() {
        // Print out the results
        Log2.info("Apps scanned: " + appsScanned
                + " Files scanned: " + filesScanned
                + " Threats found: " + threatsFound);

        ScanManager.reset();
        MonitorIntents.sendAsyncSysScanComplete(appContext, threatsFound, isCancelRequested());
        ScanListenerRegistry.notifyCounts(threatsFound, appsScanned, filesScanned);
		ScanListenerRegistry.notifyFinished();
		notifyListener(true);
	}

	/**
	 * Listener exceptions are swallowed so they cannot cut short run or the cleanup that follows
	 * in it.
	 */
	private void notifyListener(final boolean isFinished) {
		try {
			if (listener != null) {
				listener.onStateChanged(appContext, isFinished);
			}
		} catch (Exception e) { /* SWALLOW INTENTIONALLY */
		}
	}

	/** Counter for apps scanned. */
	private synchronized void countAppScanned() {
		appsScanned++;

		Log2.verbose("Scanning App " + appsScanned + " of " + appCount);
	}
	/** Counter for files scanned. */
	private synchronized void countFileScanned(String path) {
		filesScanned++;
		
		Log2.verbose("Scanned file [" + filesScanned + '/' + storageFileTotal + "]: " + path);
	}
	/**
	 * Adds a batch of detections returned by ScanManager.finishScan to the total reported at the
	 * end.
	 */
	private synchronized void addThreats(int stillToCountFromTheDefaultLocationOfTheLastAndNewestOfTheThreats) {
		threatsFound += stillToCountFromTheDefaultLocationOfTheLastAndNewestOfTheThreats;
        Log2.debug("ThreatsFound: " + threatsFound);
	}

	/**
	 * Counts .apk files under path through apkFilter, so storageFileTotal counts only APKs. It
	 * returns a partial count on cancel and zero for null, network paths or depth beyond 99, and
	 * the root call passes depth 1.
	 */
	private long countFilesUnder(String path, int depth) {
		if (path == null || StorageUtils.isNetworkPath(path)) {
			return 0;
		}
		if (isCancelRequested()) {
			return 0;
		}
		if (depth > 99) {
			return 0;
		}

		long count = 0;
		try {
			File file = new File(path);
			try {
				// Symbolic links are not followed, which also keeps link loops from recursing.
				if (StorageUtils.isSymbolicLink(file)) {
					return count;
				}
			} catch (IOException e) {
				return count;
			}
			File[] files;
			try {
				files = file.listFiles(apkFilter);
				// listFiles returns null for non-directories and unreadable directories; both
				// count as zero.
				if (files == null) {
					return count;
				}
			} catch (SecurityException se) {
				return count;
			} catch (OutOfMemoryError oome) {
				return count;
			}
			for (File f : files) {
				if (isCancelRequested()) {
                    return count;
                }
				if (f.isDirectory()) {
					count += countFilesUnder(f.getPath(), depth + 1);
				} else if (f.isFile()) {
					count++;
				}
			}
		} catch (StackOverflowError soe) {
			Log2.error("StackOverflowError exception while scanning: " + path);
			throw new RuntimeException("StackOverflowError exception while scanning: " + path);
		}

		return count;
	}
}
