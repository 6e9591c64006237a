/*
 * Implements the cloud manager on top of StradaClient and LicenseStore. initialize must run first,
 * since it captures the application context, the device key, the API key and the store that the
 * other methods read. checkLicense uses the stored keycode, the OEM parent keycode and the last
 * update time to decide whether a server check is needed, and activateLicense performs that check
 * and writes the outcome to the store. The lookup, report, device info and header methods use the
 * stored license keycode and treat any exception as a null or false result.
 */
package com.obdator.engine.common.license;

import android.content.Context;

import com.obdator.engine.common.CloudManager;
import com.obdator.engine.common.CloudObjects;
import com.obdator.engine.common.LicenseInfo;
import com.obdator.engine.common.LmExceptions;
import com.obdator.engine.common.Log2;

import java.util.Map;

public class LicenseCloudManager extends CloudManager {
	private Context appContext;
	private String keycode;
	private String apiKey;
	private LicenseStore store;

	/**
	 * This keycode is the device key that CloudManager passes in; createClient hands it to every
	 * client alongside the per-request license keycode.
	 */
	@Override protected void initialize(Context context, String keycode, String apiKey) {
		this.appContext = context.getApplicationContext();
		this.keycode = keycode;
		this.apiKey = apiKey;
		this.store = LicenseStore.getInstance(context);
	}

	/**
	 * Dashes are stripped and a null keycode becomes empty, so comparisons match the dash-free
	 * form that storeLicense saves. lastCheck acts as a maximum age in ms for the stored license.
	 * Long.MAX_VALUE with a matching keycode returns at once.
	 */
	@Override protected void checkLicense(String keyCode_, String accountUserName, String accountPasswordHash, long lastCheck) throws LmExceptions.WRLicenseManagerInvalidKeycode, LmExceptions.WRLicenseManagerLicenseCheckAuthFailure, LmExceptions.WRLicenseManagerNetworkError, LmExceptions.WRLicenseManagerUnexpectedError {
		String keyCode = "";
		if (keyCode_ != null) keyCode = keyCode_.replace("-", "");

		String stored = store.getKeycode();
		if (keyCode.equalsIgnoreCase(stored)) {
			if (lastCheck != Long.MAX_VALUE && !store.isRecentlyUpdated(lastCheck)) {
				//The stored license was not updated recently enough, so continue the license check
			}
			else {
				//The stored keycode matches and the license is still current
				return;
			}
		}
		else if (keyCode.equalsIgnoreCase(store.getOemParentKeycode())) {
			//The passed in keycode is an OEM parent keycode which was used to get the stored license
			if (stored != null) {
				//There is a stored keycode
				if (!store.isRecentlyUpdated(lastCheck)) {
					//The stored license was not updated recently enough, so check it again using the stored keycode
					keyCode = stored;
				}
				else {
					//The stored license is still current
					return;
				}
			}
			else {
				//There is no stored keycode, but we need to re-verify the license check against the cloud anyway
			}
		}
		else {
			// The requested keycode matches neither the stored keycode nor its parent, so the
			// parent link is dropped in memory. The change reaches preferences when the next
			// license is merged and persisted.
			store.clearOemParentKeycode();
		}

		//Continue with the license check
		activateLicense(keyCode, accountUserName, accountPasswordHash);
		// This recursive call returns once the store holds the new license. A plain key now
		// matches the stored keycode. A key that received a replacement now matches the OEM parent
		// and, with Long.MAX_VALUE, counts as recently updated.
		checkLicense(keyCode, null, null, Long.MAX_VALUE);
	}

	private StradaClient createClient(final String keycode, boolean useReplacementKeyPulse, boolean requireFresh) throws StradaClient.MissingKeyException, StradaClient.NoConnectionException {
		return StradaClient.getInstance(appContext, keycode, this.keycode, apiKey, useReplacementKeyPulse, requireFresh);
	}

	/**
	 * Client exceptions map to license exceptions by kind: a missing key becomes an invalid
	 * keycode, no connection becomes network-not-connected, congestion becomes a network error,
	 * and an auth failure stays an auth failure. Anything not matched by those clauses is
	 * rewrapped as an unexpected error, with the original as its cause.
	 */
	private void activateLicense(String keyCode, String accountUserName, String accountPasswordHash) throws LmExceptions.WRLicenseManagerInvalidKeycode, LmExceptions.WRLicenseManagerLicenseCheckAuthFailure, LmExceptions.WRLicenseManagerNetworkError, LmExceptions.WRLicenseManagerUnexpectedError {
		try {
			StradaClient client = createClient(keyCode,false, false);
			StradaModels.LicenseResult result = client.checkLicense(accountUserName, accountPasswordHash);
			new LicenseCheckResponse(result).applyToStore(keyCode, store);
		}
		catch (StradaClient.MissingKeyException e) {
			throw new LmExceptions.WRLicenseManagerInvalidKeycode(e);
		}
		catch (StradaClient.NoConnectionException e) {
			throw new LmExceptions.WRLicenseManagerNetworkNotConnected(e);
		}
		catch (StradaClient.CongestionException e) {
			throw new LmExceptions.WRLicenseManagerNetworkError(e);
		}
		catch (StradaClient.AuthException e) {
			throw new LmExceptions.WRLicenseManagerLicenseCheckAuthFailure(e);
		}
		catch (Exception e) {
			throw new LmExceptions.WRLicenseManagerUnexpectedError(e);
		}
	}

	/**
	 * When no keycode is stored, this returns null without creating a client, and any exception
	 * also gives null.
	 */
	@Override protected CloudObjects.LookupResponse lookupHashesRemote(final String[] hashes, final boolean filesOnly, String magic) {
		try {
			String key = store.getKeycode();
			if (key != null && key.length() > 0) {
				return createClient(key, true, false).lookupApps(hashes, filesOnly, magic);
			}
		} catch (Exception e) {
		}
		return null;
	}

	@Override protected CloudObjects.LookupResponse lookupAppsRemote(final CloudObjects.ScannableApp[] apps, final boolean filesOnly) {
		try {
			String key = store.getKeycode();
			if (key != null && key.length() > 0 ) {
				return createClient(key, true, false).scanApps(apps, filesOnly);
			}
		} catch (Exception e) {
		}
		return null;
	}

	@Override public CloudObjects.UrlLookupResponse lookupUrlRemote(final String url) {
		CloudObjects.UrlLookupResponse response = null;
		try {
			String key = store.getKeycode();
			// When no license keycode is stored, one specific application package still gets a
			// fixed keycode, so its URL lookups go ahead without a stored license.
			if (key == null && appContext.getPackageName().equals("com.obdator.secureweb")) {
				key = "INTERNAL_KEYCODE_PLACEHOLDER";
			}
			if (key != null && key.length() > 0) {
				response = createClient(key, true, false).lookupUrl(url);
			}
		} catch (Exception e) {
		}
		return response;
	}

	@Override protected boolean reportUrlRemote(final String url, final String status, final boolean domainOnly) {
		try {
			String key = store.getKeycode();
			if (key != null && key.length() > 0) {
				// Only a reply status of 0 counts as a successful report; a missing key or any
				// exception gives false.
				return createClient(key, true, false).reportUrl(url, status, domainOnly).status == 0;
			}
		} catch (Exception e) {
		}
		return false;
	}

	@Override protected boolean sendDeviceInfo(String umid) {
		try {
			String key = store.getKeycode();
			if (key != null && key.length() > 0) {
				StradaModels.ResultStatus status = createClient(key, true, false).sendDeviceInfo(umid);
				if (status.status == 0)
					return true;
				else {
					Log2.logDebug("Error from strada sending device info: " + status.message);
					return false;
				}
			}
		} catch (Exception e) {
		}
		return false;
	}

	@Override protected Map<String, String> fetchInfoMap() {
		try {
			String key = store.getKeycode();
			if (key != null && key.length() > 0) {
				return createClient(key, true, false).drainResponseHeaders();
			}
		} catch (Exception e) {
		}
		return null;
	}

	/**
	 * Returns the client's base URL, not a license keycode.
	 */
	@Override protected String getKeycode() {
		return StradaClient.getBaseUrl();
	}

	@Override protected void setServerUrl(String secondaryServerUrl) {
		StradaClient.setHost(secondaryServerUrl);
	}

	@Override protected LicenseInfo getLicenseInfo() {
		return store;
	}
}
