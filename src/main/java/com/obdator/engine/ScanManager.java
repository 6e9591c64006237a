/*
 * Entry point for package, file and directory scans. Each item becomes a CloudScanner.ScanTarget
 * that is either scanned at once on the caller's thread for synchronous types or added to a static
 * batch that a ScanWorker thread scans later. The pending batch and the activeWorkers list are
 * shared static state, both guarded by the activeWorkers monitor. finishScan flushes the last
 * batch, polls until workers finish or time runs out, resets the state and returns the stored
 * match counts.
 */
package com.obdator.engine;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;

class ScanManager {

	enum ScanType {
		ASYNC_SCAN,
		APPINFO_SCAN,
		SYNC_SCAN,
		SYNC_FSS,
		SYNC_IS,
		SYNC_ES
	}

	private static final ArrayList<ScanWorker> activeWorkers = new ArrayList<ScanWorker>();
	private static ArrayList<CloudScanner.ScanTarget> pendingBatch = null;
	private static String versionName = null;
	
	private static final FileFilter apkFilter = new FileFilter() {
		@Override public boolean accept(File file) {
			return file.isDirectory() || file.getName().endsWith(".apk");
		}
	};

	/**
	 * Null throws; ASYNC_SCAN and APPINFO_SCAN run in the background, and every other type runs
	 * synchronously.
	 */
	private static boolean isSyncScan(ScanType scanType) {
		boolean result = false;
		if (scanType == null) {
			Log2.logError("Unsupported scan type!!!");
			throw new RuntimeException("Unsupported scan type!!!");
		} else if (scanType == ScanType.ASYNC_SCAN || scanType == ScanType.APPINFO_SCAN) {
			result = false;
		} else {
			result = true;
		}
		return result;
	}

	private static void addPending(Context context, CloudScanner.ScanTarget item) {
		synchronized (activeWorkers) {
			if (pendingBatch == null) {
				pendingBatch = new ArrayList<CloudScanner.ScanTarget>();
			} else {
				// The size is checked before adding, so each flushed batch holds 141 targets: the
				// 142nd add starts a worker and a new list.
				if (pendingBatch.size() > 140) {
					flushBatch(context);
					pendingBatch = new ArrayList<CloudScanner.ScanTarget>();
				}
			}
			pendingBatch.add(item);
		}
	}

	/** Clears the pending batch and the list of active workers */
	public static void reset() {
		synchronized (activeWorkers) {
			pendingBatch = null;
			activeWorkers.clear();
		}
	}

	/**
	 * Waits till scans are complete
	 * @param c
	 * @return number of malware apps and files found
	 */
	public static int finishScan(Context c) {
		// 1800 polls of 500 ms cap the wait at 900 seconds; after that, reset drops any workers
		// still listed.
		int maxwait = 1800;
		flushBatch(c);
		try {
			// wait for outstanding batch threads to finish
			while (hasActiveWorkers() && maxwait > 0) {
				// wait half a second
				Thread.sleep(500);
				maxwait--;
			}
		} catch (InterruptedException e) {
			// don't care, but it won't sleep and there may be scans left
		}
		// reset for the next scan
		reset();

		// Counts come from the stores, so they include matches left from earlier scans that the
		// stores still hold.
		return MalwareAppStore.getAppMatchCount(c) + MalwareFileStore.getFileMatchCount(c);
	}

	private static void flushBatch(Context context) {
		synchronized (activeWorkers) {
			if (pendingBatch != null && pendingBatch.size() > 0) {
				ScanWorker worker = new ScanWorker(context, pendingBatch);
				worker.start();
			}
			// Cleared even when empty, so the next addPending starts a fresh list.
			pendingBatch = null;
		}
	}

	// true if at least one worker is still active
	private static boolean hasActiveWorkers() {
		synchronized (activeWorkers) {
			return (activeWorkers.size() > 0);
		}
	}

	/**
	 * Scan an installed package
	 */
	protected static DefinitionMetadata scanPackage(Context context, ScanType scanType, String packageName, ScanCallback cb) {
		DefinitionMetadata determination = null;
		try {
			// getPackageInfo throws NameNotFoundException for an uninstalled package, which ends
			// in a null result.
			ApplicationInfo ai = context.getPackageManager().getPackageInfo(packageName, 0).applicationInfo;
			String path = null;
			if (ai == null) {
				Log2.logVerbose("ApplicationInfo is null for " + packageName + " in scanPackage");
			} else {
				path = ai.sourceDir;
			}
			CloudScanner.ScanTarget item = CloudScanner.createTarget(context, path, true, cb);
			if (item != null) {
				determination = scanTarget(context, scanType, path, item);
			}
		} catch (PackageManager.NameNotFoundException e) {
			Log2.logVerbose("NameNotFoundException trying to get package path for " + packageName + " in scanPackage");
		}
		return determination;
	}

	/**
	 * Scans the specified target synchronously or asynchronously based on type
	 *
	 * @param context activity context
	 * @param scanType type of scan
	 * @param path path of file being scanned
	 * @param target target to be scanned
	 * @return result metadata of a synchronous scan, otherwise null
	 */
	private static DefinitionMetadata scanTarget(Context context, ScanType scanType, String path, CloudScanner.ScanTarget target) {
		DefinitionMetadata metadata = null;
		Log2.logInfo("Scanning app: [" + appVersion(context) + "] " + path);
		// Only the synchronous branch returns metadata; queued targets report through their
		// callback once their batch is scanned.
		if (isSyncScan(scanType)) {
			metadata = new CloudScanner(target, scanType).scan(context);
		} else {
			addPending(context, target);
		}
		return metadata;
	}

	private static String appVersion(Context context) {
		if (versionName == null) {
			try {
				PackageManager pm = context.getPackageManager();
				final PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
				versionName = packageInfo.versionName;
			} catch (Exception e) {
				// "X" is cached as well, so a failed lookup is not retried.
				versionName = "X";
			}
		}
		return versionName;
	}

	/**
	 * Scan a single file
	 */
	protected static DefinitionMetadata scanPath(Context context, ScanType scanType, String path, ScanCallback cb) {
		DefinitionMetadata ret = null;
		CloudScanner.ScanTarget target = CloudScanner.createTarget(context, path, false, cb);
		if (target == null) {
			// A path with no cache entry still gets both callbacks, with null package and
			// metadata, so the caller learns the file was handled.
			if (cb != null) {
				try {
					cb.onResult(false, null, path);
				} catch (final Exception ex) {
				}
				try {
					cb.onResultWithMetadata(false, null, path, null);
				} catch (final Exception ex) {
				}
			}
		} else {
			ret = scanTarget(context, scanType, path, target);
		}
		return ret;
	}

	static void scanDirectory(final Context context, String path) {
		FileVisitor cb = new FileVisitor() {
			@Override public void visit(File f) {
				Log2.logInfo("Scanning file: " + f.getPath());
				scanPath(context, ScanType.ASYNC_SCAN, f.getPath(), null);
			}
		};
		// The walk only queues targets; finishScan then flushes the last batch and waits for the
		// workers.
		walkFiles(context, path, cb, null);
		finishScan(context);
	}

	static void walkFiles(Context c, String path, FileVisitor cb, ScanCanceller canceller) {
		// Null and network paths are not walked.
		if (path != null && !StorageUtils.isNetworkPath(path)) {
			walkRecursive(c, path, 1, cb, canceller);
		}
	}

	/**
	 * Cancellation callback, checked while walking through directories
	 */
	interface ScanCanceller {
		boolean isCancelled();
	}

	interface FileVisitor {
		void visit(File f);
	}

	private static boolean isCancelled(ScanCanceller canceller) {
		if (canceller != null && canceller.isCancelled()) {
			return true;
		}
		return false;
	}

	private static void walkRecursive(Context c, String path, int level, FileVisitor cb, ScanCanceller canceller) {
		try {
			if (isCancelled(canceller)) {
				return;
			}
			// Directories deeper than 99 levels below the start are skipped.
			if (level > 99) {
				return;
			}
			if (cb == null) {
				return;
			}
			// Enumerate and scan files in this dir
			File dirFile = new File(path);
			// Don't scan symlinks and their children
			try {
				// A symbolic link is neither listed nor followed, which keeps link cycles out of
				// the recursion.
				if (StorageUtils.isSymbolicLink(dirFile)) {
					return;
				}
			} catch (IOException e) {
				Log2.logWarning("Exception scanning " + path, e);
				return;
			}
			File[] files = null;
			try {
				// apkFilter keeps directories and names ending in ".apk", so only those files
				// reach the visitor.
				files = dirFile.listFiles(apkFilter);
			} catch (SecurityException e2) {
				Log2.logDebug("No rights to scan " + path);
				return;
			} catch (OutOfMemoryError e) {
				return;
			}
			if (files != null) {
				for (File file : files) {
					if (isCancelled(canceller)) {
						return;
					}
					if (file.isDirectory()) {
						walkRecursive(c, file.getPath(), level + 1, cb, canceller);
					} else if (file.isFile()) {
						cb.visit(file);
					}
				}
			} else {
				Log2.logDebug("No rights to scan " + path);
			}
		} catch (StackOverflowError e) {
			Log2.logError("StackOverflowError exception while scanning: " + path);
			// Rethrown unchecked so the overflow ends the whole walk instead of continuing at a
			// shallower level.
			throw new RuntimeException("StackOverflowError exception while scanning: " + path);
		}
	}

	/**
	 * Background thread that scans a batch of targets.
	 */
	private static class ScanWorker extends Thread {
		private final Context appContext;
		private final ArrayList<CloudScanner.ScanTarget> batch;

		public ScanWorker(Context context, ArrayList<CloudScanner.ScanTarget> items) {
			// The application context is kept so the worker does not hold the caller's context.
			appContext = context.getApplicationContext();
			batch = items;
			// Registered in the constructor, before start(), so finishScan cannot see an empty
			// list between flush and thread start.
			synchronized (activeWorkers) {
				activeWorkers.add(this);
			}
		}

		@Override
		public void run() {
			try {
				CloudScanner processor = new CloudScanner(batch);
				processor.scan(appContext);
			} finally {
				// Removal in finally means a failing scan still lets finishScan stop waiting.
				synchronized (activeWorkers) {
					activeWorkers.remove(this);
				}
			}
		}
	}

	/**
	 * Callback interface for scan results.
	 */
	interface ScanCallback {
		void onResult(boolean isPackage, String packageName, String path);

		void onResultWithMetadata(boolean isPackage, String packageName, String path, DefinitionMetadata metadata);
	}

}
