/*
 * Provides static entry points for cloud hash and app lookups, URL lookups and reports, device
 * info and header maps, each routed through one lazily built LicenseCloudManager. The first call
 * to getInstance creates that manager and initializes it with the device id from RootDetector and
 * the cached license key. Later calls reuse it until reset or storeKey clears it. The static
 * wrappers only fetch the instance and delegate, while the abstract methods define what the
 * concrete manager must supply.
 */
package com.obdator.engine.common;

import android.content.Context;

import com.obdator.engine.common.license.LicenseCloudManager;
import com.obdator.engine.device.RootDetector;

import java.util.Map;

public abstract class CloudManager {
	/**
	 * Shared by all static wrappers; null means the next getInstance builds and initializes a
	 * fresh manager.
	 */
	private static CloudManager instance = null;

	/**
	 * Any exception thrown while constructing or initializing the manager is logged and rethrown
	 * as a RuntimeException with the same message. Callers of the wrappers therefore get an
	 * unchecked failure rather than a null instance.
	 */
	protected static CloudManager getInstance(Context context) {
		if (instance == null) {
			try {
				instance = new LicenseCloudManager();
				instance.initialize(context, getStoredKey(context), EngineSdkLicense.getCachedKey());
			}
			catch (Exception e) {
				String errorMsg = "Could not bind cloud communication module. " + e.getLocalizedMessage();
				Log2.logError(errorMsg);
				throw new RuntimeException(errorMsg);
			}
		}
		return instance;
	}

	protected static void reset() {
		instance = null;
	}

	protected static String getStoredKey(Context context) {
		return RootDetector.deviceId(context);
	}

	/**
	 * Clearing the instance after storing makes the next wrapper call initialize a new manager,
	 * which reads the updated device id through getStoredKey.
	 */
	protected static void storeKey(Context context, String key2) {
		RootDetector.storeDeviceId(context, key2);
		CloudManager.reset();
	}

	/**
	 * Like every wrapper below, this builds the manager on first use, so it can throw the
	 * RuntimeException from getInstance.
	 */
	public static CloudObjects.LookupResponse lookupHashes(final Context context, final String[] hashes, final boolean filesOnly, String magic) {
		return getInstance(context).lookupHashesRemote(hashes, filesOnly, magic);
	}

	public static CloudObjects.LookupResponse lookupApps(final Context context, final CloudObjects.ScannableApp[] apps, final boolean filesOnly) {
		return getInstance(context).lookupAppsRemote(apps, filesOnly);
	}

	public static CloudObjects.UrlLookupResponse lookupUrl(final Context context, final String url) {
		return getInstance(context).lookupUrlRemote(url);
	}

	public static boolean reportUrl(final Context context, final String url, final String status, final boolean domainOnly) {
		return getInstance(context).reportUrlRemote(url, status, domainOnly);
	}

	public static boolean sendDeviceInfoFor(final Context context, final String umid) {
		return getInstance(context).sendDeviceInfo(umid);
	}

	public static Map<String, String> getInfoMap(Context context) {
		return getInstance(context).fetchInfoMap();
	}

	protected abstract void initialize(Context context, String sdkKey, String licenseCachedKey);
	protected abstract void checkLicense(String keyCode, String accountUserName, String accountPasswordHash, long lastLicenseCheck) throws LmExceptions.WRLicenseManagerInvalidKeycode, LmExceptions.WRLicenseManagerLicenseCheckAuthFailure, LmExceptions.WRLicenseManagerNetworkError, LmExceptions.WRLicenseManagerUnexpectedError;
	protected abstract CloudObjects.LookupResponse lookupHashesRemote(String[] hashes, boolean filesOnly, String magic);
	protected abstract CloudObjects.LookupResponse lookupAppsRemote(CloudObjects.ScannableApp[] apps, boolean filesOnly);
	protected abstract CloudObjects.UrlLookupResponse lookupUrlRemote(String url);
	protected abstract boolean reportUrlRemote(String url, String status, boolean domainOnly);
	protected abstract boolean sendDeviceInfo(String umid);
	protected abstract LicenseInfo getLicenseInfo();
	protected abstract Map<String, String> fetchInfoMap();
	protected abstract String getKeycode();
	protected abstract void setServerUrl(String url);
}
