/*
 * Runs one scan pass over a set of targets keyed by MD5. scan() works in a fixed order: prune the
 * static recency map, flag archives with duplicate root entries, get local determinations for
 * app-package paths while other targets go to pendingTargets, look up still-unmatched pending
 * hashes in the cloud (with a second app-info pass for MD5s the cloud did not know), then report
 * each target and flush AppInfoCache. A target counts as matched once its metadata is non-null,
 * and later stages can overwrite metadata set by earlier ones. The static recentSignatures map is
 * shared by all instances and threads, guarded by synchronizing on itself, and keeps recently
 * unmatched keys out of repeat cloud lookups for 30 minutes.
 */
package com.obdator.engine;

import android.content.Context;
import android.text.TextUtils;

import com.obdator.api.model.MobileDefinition;
import com.obdator.engine.appinfo.AppInfoStore.AppInfoCache;
import com.obdator.engine.appinfo.AppInfoStore.AppInfoCache.CacheEntry;
import com.obdator.engine.appinfo.DeviceInfoJson;
import com.obdator.engine.appinfo.PackageData;
import com.obdator.engine.common.CloudManager;
import com.obdator.engine.common.CloudObjects;
import com.obdator.engine.common.EngineSdkLicense;
import com.obdator.engine.device.DigestUtil;
import com.obdator.engine.ScanManager.ScanCallback;
import com.obdator.engine.ScanManager.ScanType;
import com.obdator.model.Determination;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

/**
 * Orchestrates a single scan: fingerprinting each target, checking archives
 * locally, escalating unknowns to the cloud, normalising the cloud/determination
 * results, persisting app-info, and finally reporting detections.
 */
class CloudScanner {

	/**
	 * All targets of this scan, keyed by MD5; a repeated MD5 gets a ":n" suffix from addTarget, so
	 * several files with equal content can coexist.
	 */
	private final HashMap<String, ScanTarget> targets = new HashMap<String, ScanTarget>();
	private final AdapiHelper adapiHelper = new AdapiHelper();
	private final ScanType scanType;
	private final boolean singleMode;
	/**
	 * Targets that need a cloud lookup, filled by collectPaths and applyDeterminations with the
	 * same key scheme as targets.
	 */
	private HashMap<String, ScanTarget> pendingTargets = new HashMap<String, ScanTarget>();

	// Recency cache so we don't cloud-query the same signature twice in quick succession.
	private static final HashMap<String, Long> recentSignatures = new HashMap<String, Long>();

	/**
	 * Returns null when AppInfoCache has no entry for the path; the callers in ScanManager treat
	 * that as a target that cannot be scanned.
	 */
	static ScanTarget createTarget(Context context, String path, boolean isAppPackage, ScanCallback callback) {
		AppInfoCache.CacheEntry cacheEntry = AppInfoCache.lookup(context, path);
		if (cacheEntry != null) {
			return new ScanTarget(path, cacheEntry, isAppPackage, callback);
		}
		return null;
	}

	/**
	 * Single mode: scan() reports just this target and returns its metadata to the synchronous
	 * caller.
	 */
	public CloudScanner(ScanTarget target, ScanType type) {
		singleMode = true;
		scanType = type;
		addTarget(target, targets);
	}

	/**
	 * Batch mode always uses ASYNC_SCAN; the passed list is emptied, since items are removed from
	 * its end until it is empty.
	 */
	public CloudScanner(ArrayList<ScanTarget> targetList) {
		singleMode = false;
		scanType = ScanType.ASYNC_SCAN;
		if (targetList != null) {
			ScanTarget target;
			while (targetList.size() > 0) {
						target = targetList.remove(targetList.size() - 1);
				addTarget(target, targets);
			}
		}
	}

	/** Performs scan. Returns metadata of result for single sync scan */
	public DefinitionMetadata scan(Context context) {
		// Pruning first means entries made stale by a recent SDK init cannot suppress lookups in
		// this pass.
		pruneCache(context);
		long start = System.currentTimeMillis();
		Log2.logDebug("Executing ZIP scan...");
		matchZipEntries();
		Log2.logDebug("ZIP scan done: " + (System.currentTimeMillis() - start) + "ms");

		// A failure in the local or cloud stage is only logged, so reporting below still runs and
		// every callback still gets its final result.
		try {
			scanArchives();
			runCloudScan(context, pendingTargets);
		} catch (Exception e) {
			Log2.logDebug("Scan failed:" + e.getMessage());
		}

		DefinitionMetadata metadata = null;
		if (singleMode) {
			metadata = reportDetection(context, firstTarget());
		} else {
			for (ScanTarget target : targets.values()) {
				reportDetection(context, target);
			}
		}
		// Flushed after reporting because reportDetection updates the cache entries' malware type.
		AppInfoCache.flushAll(context);
		return metadata;
	}

	// Collect paths of app packages to determine; other targets go straight to the cloud set
	private ArrayList<String> collectPaths() {
		ArrayList<String> paths = new ArrayList<String>();
		ScanTarget target;
		for (Entry<String, ScanTarget> entry : targets.entrySet()) {
			target = entry.getValue();
			// Skips a path already collected, so the same file held under a suffixed key is
			// determined once.
			if (!paths.contains(target.getPath())) {
				if (target.isAppPackage) {
					Log2.logDebug("Item to determine: " + target.getPath());
					paths.add(target.getPath());
				} else {
					Log2.logDebug("getFilePaths: addItem to stradaItems: " + target.getPath());
					addTarget(target, pendingTargets);
				}
			}
		}
		return paths;
	}

	private void scanArchives() {
		ArrayList<String> paths = collectPaths();
		// normalizeHashes must run before applyDeterminations, because targetsByDigest matches
		// determination SHA-1s against the value it stores in each entry.
		ArrayList<Determination> determinations = new HashEntryConverter(adapiHelper).toHashEntries(paths);
		normalizeHashes();
		applyDeterminations(determinations);
	}

	private void runCloudScan(Context context, HashMap<String, ScanTarget> stradaItems) {
		// For the example package the recency cache is ignored, so every unmatched hash is sent.
		boolean isExamplePackage = "com.obdator.engine.example".equals(context.getPackageName());

		HashSet<String> hashes = new HashSet<String>();
		ScanTarget item;
		for (Entry<String, ScanTarget> entry : stradaItems.entrySet()) {
			item = entry.getValue();
			/* Notify the listener for every item. */
			notifyListener(item);

			// Only unmatched items go to the cloud
			if (item.isUnmatched()) {
				String key = entry.getKey();
				// Stripping the suffix turns "abc:0" back into "abc", so duplicate files add one
				// hash to the set.
				key = stripHashSuffix(key);

				if (isExamplePackage || !isRecentlyCached(key)) {
					hashes.add(key);
				}
			}
		}
		try {
			// Look up the collected hashes in the cloud
			if (! lookupCloud(context, hashes)) {
				Log2.logDebug("Cloud scan failed.");
			}
		} catch (Exception e) {
			Log2.logInfo("runStradaScan", e);
		}
	}

	private ScanTarget firstTarget() {
		ScanTarget target = null;
		try {
			// iterator().next() throws NoSuchElementException on an empty map; that case yields
			// null, which reportDetection treats as nothing to report.
			target = targets.values().iterator().next();
		} catch (RuntimeException e) {
			// no targets
		}
		return target;
	}

	private static DefinitionMetadata reportDetection(Context context, ScanTarget target) {
		DefinitionMetadata metadata = null;
		String packageName = null;
		int category = 0;
		if (target != null) {
			String path = target.getPath();
			// Unmatched targets skip the store entirely but still reach the scan log and the
			// result callback.
			if (!target.isUnmatched()) {
				boolean ignoreApp = false;
				if (IgnoreListManager.indexOfAppEntry(context, target.getPackageName()) >= 0) {
					ignoreApp = true;
				}
				// For an app package only the app ignore list counts; a file is ignored if either
				// its package or its path is listed.
				if (target.isAppPackage) {
					if (!ignoreApp) {
						metadata = target.metadata;
						InstalledAppItem appItem = new InstalledAppItem(context, target.getPackageName(), target.metadata);
						MalwareAppStore.addAppMatch(context, appItem);
					}
					Log2.logWarning("Malware app found: " + target.getPackageName() + "/" + path + (metadata == null ? " -- IGNORED" : ""));
				} else {
					boolean ignoreFile = IgnoreListManager.indexOfFileEntry(context, path) < 0 ? false : true;
					if (!ignoreApp && !ignoreFile) {
						metadata = target.metadata;
						MalwareFoundItemFile fileItem = new MalwareFoundItemFile(context, path, target.getPackageName(), target.metadata);
						MalwareFileStore.addFileMatch(context, fileItem);
					}
					Log2.logWarning("Malware file found: " + path + (metadata == null ? " -- IGNORED" : ""));
				}
				// The category is taken even for an ignored detection, so the cache entry still
				// records the malware type while the returned metadata is null.
				category = target.metadata.getCategory().getValue();
			}
			// An unmatched target writes category 0, resetting any malware type left from an
			// earlier scan.
			target.entry.setMalwareType(category);

			// An empty package name is passed as null, which makes ScanLog write the path-only
			// format.
			ScanLog.logDetection(path, !target.getPackageName().equals("") ? target.getPackageName() : packageName, metadata);
			/* Notify the listener with the final result. */
			notifyResult(target);
		}
		return metadata;
	}

	private static void notifyListener(ScanTarget item) {
		try {
			// Called for each pending item before the cloud lookup; a throwing callback cannot
			// abort the scan.
			if (item != null && item.callback != null) {
				item.callback.onResult(item.isAppPackage, item.getPackageName(), item.getPath());
		}
		} catch (final Exception e) {
			// listener failures are ignored
		}
	}

	private static void notifyResult(ScanTarget item) {
		try {
			if (item != null && item.callback != null) {
				// Delivers the final metadata, null when unmatched, after all stages have run.
				item.callback.onResultWithMetadata(item.isAppPackage, item.getPackageName(), item.getPath(), item.metadata);
			}
		} catch (Exception e) {
			// listener failures are ignored
		}
	}

	/**
	 * Checks the archives of all targets not yet marked as ZIP-ok for duplicate root entries.
	 * @return true if one or more items were matched
	 */
	private boolean matchZipEntries() {
		boolean matched = false;
		String path;
		for (Entry<String, ScanTarget> entry : targets.entrySet()) {
			ScanTarget item = entry.getValue();
			// Only clean archives are marked ZIP-ok, so a matched archive is checked again on
			// every later scan while a clean one is skipped from then on.
			if (!item.entry.isZipOk()) {
				path = item.getPath();
				if (path != null && path.length() > 0) {
					DefinitionMetadata metadata = checkDuplicateRoot(path);
					if (metadata != null) {
						matched = true;
						item.metadata = metadata;
						logDebug("Zip match!!!");
			} else {
						item.entry.markZipOk();
					}
				}
			}
		}
		return matched;
	}

	private DefinitionMetadata checkDuplicateRoot(String path) {
		DefinitionMetadata metadata = null;
		if (path != null) {
			ZipDuplicateDetector detector = new ZipDuplicateDetector(path);
			if (detector.hasDuplicates()) {
				Log2.logError("Detected duplicate root entry");
				// Any archive with a duplicated root entry gets this fixed Trojan definition,
				// without a cloud or local lookup.
				metadata = new DefinitionMetadata("Multiple.Dex.Entries", DefinitionCategoryEnum.Trojan, 9991);
			}
		}
		return metadata;
	}

	private boolean lookupCloud(Context context, HashSet<String> hashes) {
		if (hashes.size() > 0) {
			// One request carries the whole hash set; a null response aborts the lookup with false
			// before any recency marking.
			CloudObjects.LookupResponse response = CloudManager.lookupHashes(context, hashes.toArray(new String[hashes.size()]), true, scanType.toString());
			if (response == null) {
				return false;
			}
			applyAppDetails(response.appDetails);

			// Lookup checksums via app info
			String[] unknownMd5s = response.unknownMd5s;
			if (unknownMd5s != null && unknownMd5s.length > 0) {
				int bs = unknownMd5s.length;
				// Unknown MD5s go out in chunks of 20: with 45 of them, i takes 0, 20 and 40,
				// giving counts 20, 20 and 5.
				for (int i = 0; i < bs; i += 20) {
					int count;
					if (i + 20 > bs) {
						count = bs - i;
					} else {
						count = 20;
					}
					CloudObjects.ScannableApp[] apps = new CloudObjects.ScannableApp[count];
					for (int j = 0; j < count; j++) {
						// Candidates include suffixed duplicates; each one is built into slot j in
						// turn.
						List<ScanTarget> candidates = targetsByHash(unknownMd5s[j + i]);
						for (ScanTarget candidate : candidates) {
							apps[j] = buildScannableApp(context, candidate);
						}
					}
					response = CloudManager.lookupApps(context, apps, true);
					if (response == null) {
						return false;
					}
					applyAppDetails(response.appDetails);
				}
			}
			// Remember the keys of items that are still unmatched
			Entry<String, ScanTarget> entry;
			ScanTarget item;
			String key;
			// Checks all targets, not only pending ones, and records the keys still unmatched
			// after both lookup passes.
			for (Iterator<Entry<String, ScanTarget>> it = targets.entrySet().iterator(); it.hasNext();) {
				entry = it.next();
				item = entry.getValue();
				key = entry.getKey();
				if (item.isUnmatched()) {
					markCached(key);
				}
			}

			// Runs only after a non-empty lookup; an empty hash set returns true without
			// contacting the cloud.
			sendDeviceInfo(context);
		}
		return true;
	}

	private void sendDeviceInfo(final Context context) {
		Map<String, String> messages = CloudManager.getInfoMap(context);
		if (messages != null) {
			for (String key : messages.keySet()) {
				// Each REQUEST_DEVICE_INFO key starts its own thread, so the scan does not wait
				// for the upload.
				switch (key) {
					case "REQUEST_DEVICE_INFO":
						final Thread t = new Thread(new DeviceInfo(context));
						t.start();
						break;
				}
			}
		}
	}

	/**
	 * Builds the device-info JSON and sends it off the scanning thread; the context comes from the
	 * scan that triggered it.
	 */
	private final class DeviceInfo implements Runnable {
		private final Context context;

		public DeviceInfo(Context c) {
			context = c;
		}

		@Override
		public void run() {
			/* Create a JSON device info request */
			DeviceInfoJson dij = new DeviceInfoJson(context);
			CloudManager.sendDeviceInfoFor(context, dij.toString());
		}
	}

	// Create a scannable app for app info scan
	private CloudObjects.ScannableApp buildScannableApp(Context context, ScanTarget target) {
		String path = target.getPath();
		// PackageData comes from the cached entry for this path, and the file size is read from
		// disk at build time.
		PackageData data = AppInfoCache.buildPackageData(context, target.entry, path);
		CloudObjects.ScannableApp app = new CloudObjects.ScannableApp();
		app.applicationName = data.packageName;
		app.base64certs = data.activities;
		app.certChecksums = data.permissions;
		app.filePath = path;
		app.fileSize = "" + (new File(path)).length();
		app.installerPackage = data.versionName;
		app.manifest = data.signature;
		app.md5 = target.entry.getMd5();
		app.packageName = target.getPackageName();
		app.sha256 = data.installer;
		return app;
	}

	/**
	 * Null targets and targets whose MD5 cannot be resolved are dropped, and only the latter are
	 * logged.
	 */
	private void addTarget(ScanTarget target, HashMap<String, ScanTarget> list) {
		if (target != null) {
			String hash = target.getHash();
			if (hash != null && hash.length() > 0) {
				// suffix duplicate hashes with a counter
				int cnt = 0;
				// For hash "abc" the first target is stored as "abc", the next as "abc:0", the
				// third as "abc:1".
				String key = hash;
				while (list.containsKey(key)) {
					key = hash + ":" + cnt;
					cnt++;
				}
				list.put(key, target);
			} else {
				Log2.logError("Failed to calculate hash for: " + target.getPath());
			}
		}
	}

	private String stripHashSuffix(String key) {
		if (key != null && key.contains(":")) {
			key = key.substring(0, key.indexOf(":"));
		}
		return key;
	}

	/**
	 * Mirrors the key scheme of addTarget: it takes the plain key, then "md5:0", "md5:1" and so on
	 * until the first missing suffix, and only in targets.
	 */
	private List<ScanTarget> targetsByHash(String md5) {
		List<ScanTarget> targetList = new ArrayList<ScanTarget>();
		ScanTarget target;
		target = targets.get(md5);
		if (target != null) {
			targetList.add(target);
			int i = 0;
			String key = md5 + ":" + i;
			while (targets.containsKey(key)) {
				targetList.add(targets.get(key));
				key = md5 + ":" + (++i);
			}
		}
		return targetList;
	}

	/**
	 * Finds the matching determination in the returned list.
	 * @return the matching determination or null if not found
	 */
	private MobileDefinition findDetermination(int fileId, List<MobileDefinition> determinations) {
		MobileDefinition match = null;
		MobileDefinition determination;
		// Linear scan; when several definitions share an id, the first one wins.
		for (Iterator<MobileDefinition> iter = determinations.iterator(); iter.hasNext();) {
			determination = iter.next();
			if (determination.getId() == fileId) {
				match = determination;
				break;
			}
		}
		return match;
	}

	private void normalizeHashes() {
		for (ScanTarget target : targets.values()) {
			// Stores the lowercased DigestUtil.sha1 result for the path in each entry's SHA-256
			// field, which targetsByDigest then compares against.
			target.entry.setSha256(DigestUtil.sha1(target.getPath()).toLowerCase());
		}
	}

	// Apply determinations from the engine
	private void applyDeterminations(ArrayList<Determination> determinations) {
		// With no local determinations at all, every target falls back to the cloud.
		if (determinations == null || determinations.size() == 0) {
			pendingTargets.putAll(targets);
			return;
		}

		HashMap<String, Integer> sha1Set = new HashMap<String, Integer>();
		for (Determination files : determinations) {
			// B and P verdicts are collected as SHA-1 to spy id; a repeated SHA-1 keeps the last
			// spy id seen.
			if (files.getDetermination().equals(Determination.Verdict.B) || files.getDetermination().equals(Determination.Verdict.P)) {
				// Potential B or P
				Log2.logDebug("AR20 Determination: " + files.getDetermination());
				sha1Set.put(files.getSha1(), files.getSpyId());
			}
			// Unknown verdicts send every target with that digest to the cloud set.
			if (files.getDetermination().equals(Determination.Verdict.U)) {
				String sha1 = files.getSha1();
				if (sha1 != null) {
					List<ScanTarget> targets = targetsByDigest(sha1);
					for (ScanTarget item : targets) {
						com.obdator.engine.Log2.logDebug("Unknown Ar20Determination: addItem to StradaItems: " + item.path + "Sha1: " + sha1);
						addTarget(item, pendingTargets);
					}
				}
			}
		}

		List<Integer> spyIds = new ArrayList<Integer>(sha1Set.values());
		if (spyIds.isEmpty()) return;

		// Definitions for all collected spy ids are fetched in one call.
		List<MobileDefinition> definitions = adapiHelper.fetchScanResults(spyIds);
		String sha1;
		DefinitionCategoryEnum category;
		String name;
		for (Iterator<String> iter = sha1Set.keySet().iterator(); iter.hasNext();) {
			sha1 = iter.next();
			if (sha1 != null) {
				name = "";
				// When no definition matches the spy id, the target is still marked matched, with
				// an empty name and Unclassified.
				category = DefinitionCategoryEnum.Unclassified;
				int spyId = sha1Set.get(sha1);
				MobileDefinition determination = findDetermination(spyId, definitions);
				if (determination != null) {
					name = determination.getName();
					category = DefinitionCategoryEnum.fromValue(determination.getCategoryId());
				}
				for (ScanTarget target : targetsByDigest(sha1)) {
					target.metadata = new DefinitionMetadata(name, category, 9999, "", sha1);
				}
			}
		}
	}

	// Apply determinations from the cloud
	private void applyAppDetails(CloudObjects.AppDetails[] appDetails) {
		if (appDetails != null) {
			String md5, malwareName, customType;
			DefinitionCategoryEnum category;
			for (CloudObjects.AppDetails details : appDetails) {
				// A malwareType of 0 or less means clean, so those details never set metadata.
				if (details.malwareType > 0) {
					md5 = details.md5;
					malwareName = details.malwareName;
					// The custom type is used only when a partner id is present.
					customType = TextUtils.isEmpty(details.partnerId) ? "" : details.customType;
					category = DefinitionCategoryEnum.fromValue(details.malwareType);
					if (md5 != null) {
						List<ScanTarget> targets = targetsByHash(md5);
						for (ScanTarget target : targets) {
							// The entry's stored digest is preferred; the MD5 is used when the
							// entry has none.
							String sha = (target.entry == null || target.entry.getSha256() == null || target.entry.getSha256().isEmpty()) ? md5 : target.entry.getSha256();
							target.metadata = new DefinitionMetadata(malwareName, category, 9999, customType, sha);
						}
					}
				}
			}
		}
	}

	private List<ScanTarget> targetsByDigest(String sha1) {
		List<ScanTarget> result = new ArrayList<ScanTarget>();
		for (ScanTarget target : targets.values()) {
			// Case-insensitive, so upper- or lower-case SHA-1s from the determinations still match
			// the lowercased stored digest.
			if (target.entry.getSha256().equalsIgnoreCase(sha1)) {
				result.add(target);
			}
		}
		return result;
	}

	/**
	 * 30 minutes: 30 * 60 * 1000 = 1,800,000 ms.
	 */
	private static final long RECENT_SCAN_WINDOW_MS = 30 * 60 * 1000L;

	private static void markCached(String key) {
		synchronized (recentSignatures) {
			recentSignatures.put(key, new Date().getTime());
		}
	}

	private static boolean isRecentlyCached(String key) {
		synchronized (recentSignatures) {
			boolean cached = false;
			Long timestamp = recentSignatures.get(key);
			// A key marked at time T suppresses lookups while now < T + 30 min and is treated as
			// not cached after that.
			if (timestamp != null && new Date().getTime() < timestamp.longValue() + RECENT_SCAN_WINDOW_MS) {
				cached = true;
				logDebug("Signature is in the rolling window cache: " + key);
			}
			return cached;
		}
	}

	/**
	 * Worker method called whenever a set of items is scanned,
	 * in order to clean the runtime cache. (Not the cloud side.)
	 * @param context activity context
	 */
	private static void pruneCache(Context context) {
		synchronized (recentSignatures) {
			// Entries are removed only when the SDK init time falls inside the last 30 minutes;
			// then any entry stamped before that time, or with no stamp, goes.
			long cutoff = new Date().getTime() - RECENT_SCAN_WINDOW_MS;
			long syncTime = EngineSdkLicense.getInitTime(context);
			/* After a recent SDK sync, drop entries older than the sync time */
			if (syncTime > cutoff) {
				for (Iterator<Entry<String, Long>> iter = recentSignatures.entrySet().iterator(); iter.hasNext();) {
					Entry<String, Long> entry = iter.next();
					Long timestamp = entry.getValue();
					if (timestamp == null || syncTime > timestamp.longValue()) {
						iter.remove();
					}
				}
			}
		}
	}

	// debug output is disabled
	private static void logDebug(String message) {
	}

	/**
	 * One file or package in a scan. isAppPackage selects which ignore list and store
	 * reportDetection uses, and metadata stays null until some stage matches it.
	 */
	static final class ScanTarget {
		private final String path;
		private final boolean isAppPackage;
		private final CacheEntry entry;
		private DefinitionMetadata metadata = null;
		private final 	com.obdator.engine.ScanManager.ScanCallback callback;

		private ScanTarget(String filePath, CacheEntry cacheEntry, boolean isPackage, 	com.obdator.engine.ScanManager.ScanCallback scanCallback) {
			path = filePath;
			entry = cacheEntry;
			isAppPackage = isPackage;
			callback = scanCallback;
		}

		private String getPath() {
			return path;
		}

		private String getPackageName() {
			return entry.getPackageName();
		}

		private boolean isUnmatched() {
			return metadata == null;
		}

		private String getHash() {
			// The MD5 comes from the cache entry; a null or empty result keeps the target out of
			// every map.
			return entry.resolveMd5(path);
		}

	}

};
