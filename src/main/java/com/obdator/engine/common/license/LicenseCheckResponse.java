/*
 * Turns a server license result into local values, then either writes them into LicenseStore or
 * maps the failure to a license exception. The constructor records "OK" for status 0 and otherwise
 * keeps the server message and code. It also copies any replacement key, converts days left into
 * an absolute expiry time, and rebuilds the module list as JSON objects with a name and a type.
 * applyToStore then chooses between storing and throwing, based on isOk and the code.
 */
package com.obdator.engine.common.license;

import com.obdator.engine.common.LmExceptions;
import com.obdator.engine.common.Log2;

import java.util.Arrays;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class LicenseCheckResponse {
	public LicenseCheckResponse(StradaModels.LicenseResult licenseResult) {
		if (licenseResult.result.status == 0) {
			status = "OK";
			code = 0;
		}
		else {
			status = licenseResult.result.message;
			code = licenseResult.result.status;
		}

		if (licenseResult.license != null) {
			keycode = orEmpty(licenseResult.license.replaceKey);
			expiration = computeExpiration(licenseResult.license.daysLeft);

			// A module that raises a JSONException is dropped, so this list can be shorter than
			// the server's.
			modules = new JSONArray();
			if (licenseResult.license.modules != null) {
				for (StradaModels.ModuleInfo moduleInfo : Arrays.asList(licenseResult.license.modules)) {
					try {
						JSONObject jsonModuleInfo = new JSONObject();
						jsonModuleInfo.put("name", moduleInfo.name);
						jsonModuleInfo.put("type", moduleInfo.type);
						modules.put(jsonModuleInfo);
					} catch (JSONException ex) {
					}
				}
			}
		}
	}

	/**
	 * These defaults stay when the result has no license object: no replacement key, null modules
	 * and an expiration of 0.
	 */
	private String keycode = "";
	private String status = "";
	private int code = 0;
	private JSONArray modules = null;
	private long expiration = 0L;

	private String getStatus() {
		return status;
	}

	/**
	 * Besides the "OK" set for status 0, a server message of exactly "1" also counts as success.
	 */
	private boolean isOk() {
		return status.equalsIgnoreCase("ok") || status.equals("1");
	}

	private String getKeycode() {
		return keycode;
	}

	private int getCode() {
		return code;
	}

	private JSONArray getModules() {
		return modules;
	}

	/**
	 * An expiration that has already passed, including 0, is replaced by one 365 days from now
	 * whenever a replacement key exists. For example, with expiration 0 and keycode "ABC", the
	 * value becomes now plus 31,536,000,000 ms.
	 */
	private long getExpiration() {
		final long now = (new Date()).getTime();
		if (now >= expiration && keycode.length() > 0) {
			Log2.logDebug("A case of 'replacekey' -- adjusting expiration value...");
			expiration = computeExpiration(365);
		}
		return expiration;
	}

	/**
	 * Days are multiplied by 86,400,000 ms per day. Zero or negative days give 0, which
	 * storeLicense counts as zero days left.
	 */
	private long computeExpiration(long expirationDays) {
		final long now = (new Date()).getTime();
		long expires = 0;
		if (expirationDays > 0)
			expires = now + expirationDays * (1000 * 24 * 60 * 60);
		return expires;
	}

	private String orEmpty(String sValue) {
		final String result;
		if (sValue == null) {
			result = "";
		}
		else {
			result = sValue;
		}
		return result;
	}

	/**
	 * On success, a replacement key is stored as the keycode, with the requested key kept as its
	 * OEM parent; without one, the requested key itself is stored. Codes 1 and 40 to 42 mean an
	 * invalid keycode. Code 3 stores the license marked disabled before throwing. Any other code
	 * becomes a result failure tagged by FailureType.fromCode.
	 */
	public void applyToStore(String sourceKeycode, LicenseStore store) throws LmExceptions.WRLicenseManagerDisabledKeycode, LmExceptions.WRLicenseManagerInvalidKeycode, LmExceptions.WRLicenseManagerLicenseCheckResultFailure, LmExceptions.WRLicenseManagerUnexpectedError {
		if (isOk()) {
			String keyCode = null, keycodeParent = null;
			if (getKeycode().equals("")) {
				keyCode = sourceKeycode;
			} else {
				keyCode = getKeycode();
				keycodeParent = sourceKeycode;
			}
			try {
				store.storeLicense(keyCode, keycodeParent, getModules(), getExpiration(), (new Date()).getTime(), false);
			}
			catch (JSONException e) {
				Log2.logWarning("Exception processing license check response", e);
				throw new LmExceptions.WRLicenseManagerUnexpectedError(e.getLocalizedMessage());
			}
		}
		else {
			String errMsg = "Response code: " + getCode() + " [" + getStatus() + "]";

			Log2.logVerbose("License check returned error: " + errMsg);

			switch (getCode()) {
				case 1:
				case 40:
				case 41:
				case 42: {
					throw new LmExceptions.WRLicenseManagerInvalidKeycode("License check failed due to invalid keycode.  " + errMsg);
				}
				case 3: {
					try {
						store.storeLicense(sourceKeycode, null, getModules(), getExpiration(), (new Date()).getTime(), true);
					}
					catch (JSONException e) {
						Log2.logWarning("Exception processing license check response", e);
						throw new LmExceptions.WRLicenseManagerUnexpectedError(e.getLocalizedMessage());
					}
					throw new LmExceptions.WRLicenseManagerDisabledKeycode("License check failed due to disabled keycode.  " + errMsg);
				}
				default: {
					throw new LmExceptions.WRLicenseManagerLicenseCheckResultFailure("License check returned error.  " + errMsg, LmExceptions.WRLicenseManagerException.FailureType.fromCode(getCode()));
				}
			}
		}
	}
}
