/*
 * Keeps the license state as one JSON object in memory, loaded from encrypted engine preferences.
 * getInstance returns a single shared store, whose constructor decrypts the saved JSON with
 * AesCrypto or starts empty when nothing readable is saved. storeLicense builds a new record from
 * a license check and merges it over the current one, so keys it doesn't set, such as the account
 * fields, survive. Access to licenseInfo is synchronized on lock. storeLicense, reset and the
 * account setters persist while holding that lock.
 */
package com.obdator.engine.common.license;

import android.content.Context;

import com.obdator.engine.common.EngineOption;
import com.obdator.engine.common.EnginePrefs;
import com.obdator.engine.common.LicenseInfo;
import com.obdator.engine.common.Log2;

import java.util.Date;
import java.util.EnumSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class LicenseStore extends LicenseInfo {
	private static LicenseStore instance = null;

	public static LicenseStore getInstance(Context context) {
		if (instance == null) {
			instance = new LicenseStore(context);
		}
		return instance;
	}

	/**
	 * Guards licenseInfo, whose reference reset replaces, so code must synchronize on this lock
	 * rather than on the JSON object.
	 */
	private final Object lock = new Object();
	private final Context appContext;
	private JSONObject licenseInfo = null;

	private LicenseStore(Context context) {
		appContext = context.getApplicationContext();
		licenseInfo = loadLicenseInfo();
		if (licenseInfo == null) {
			Log2.logVerbose("Could not load license info. Resetting license info...");
			licenseInfo = new JSONObject();
		}
	}

	/**
	 * Any failure while encrypting or saving is only logged, so the in-memory state keeps the
	 * change either way.
	 */
	private void saveToPrefs(String key) {
		try {
			String encLicense = AesCrypto.encryptString("LICENSE_INFO_ENCRYPTION_KEY", licenseInfo.toString());
			EnginePrefs.putString2(appContext, key, encLicense);
		} catch (Exception e) {
            Log2.logWarning("saveTo() failed due to Exception ", e);
        }
	}

	private void persist() {
		saveToPrefs("PREF_LICENSE_INFO");
	}
		
	private JSONObject loadLicenseInfo() {
		return readFromPrefs("PREF_LICENSE_INFO", false);
	}
	
	/**
	 * An empty stored value, or one that fails to decrypt or parse, gives null. removeAfter
	 * deletes the preference right after reading it, before any decoding.
	 */
	private JSONObject readFromPrefs(String key, boolean removeAfter) {
		JSONObject result = null;
		
		final String encVal = EnginePrefs.getString(appContext, key, "");
		if (removeAfter) {
			EnginePrefs.remove2(appContext, key);
		}
		if (encVal.length() > 0) {
			try {
				String jsonStr = AesCrypto.decryptString("LICENSE_INFO_ENCRYPTION_KEY", encVal);
				result = new JSONObject(jsonStr);
			} catch (Exception err) {
				Log2.logWarning("Error reading license info", err);
			}		
		} else {
			Log2.logDebug("License info not set");
		}
		
		return result;
	}	
	
	@Override protected boolean isDisabled() {
		return getLicenseType() == LicenseType.Disabled;
	}	
	
	/**
	 * The disabled flag wins over any stored type. A missing origType, or a name that isn't a
	 * LicenseType value, yields Free.
	 */
	@Override protected LicenseType getLicenseType() {
		synchronized (lock) {
			LicenseType result;
			if (licenseInfo.optBoolean("disabled", false)) {
				result = LicenseType.Disabled;
			}
			else {
				try {
					String type = licenseInfo.getString("origType");
					result = LicenseInfo.LicenseType.valueOf(type);
				} catch (Exception e) {
					result = LicenseType.Free;
				}
			}
			return result;
		}
	}		
	
	@Override protected boolean hasFeatures(EnumSet<EngineOption> requestedFeatures) { return true; }	
	
	/**
	 * Returns true when any module is named "sdk", or is named "mobile" with type "sdk". A missing
	 * list or a JSON error gives false.
	 */
	@Override protected boolean hasModules() {
		try {
			synchronized (lock) {
				JSONArray moduleList = licenseInfo.optJSONArray("modules");
				if (moduleList != null) {
					for (int i = 0; i < moduleList.length(); ++i) {
						final String moduleName = moduleList.getJSONObject(i).optString("name");
						if ("sdk".equals(moduleName)) {
							return true;
						} else if ("mobile".equals(moduleName) && "sdk".equals(moduleList.getJSONObject(i).optString("type"))) {
							return true;
						}
					}
				}
			}
		} catch (Exception e) {
			
		}
		return false;
	}	
	
	/**
	 * Dashes are removed from both keycodes so they match the dash-free comparisons in
	 * checkLicense. lastupdated is set to now, and isRecentlyUpdated reads only that field.
	 * oem_parent_keycode is only ever written here, so an earlier parent remains unless
	 * clearOemParentKeycode removed it.
	 */
	void storeLicense(String keycode, String keycodeParent, JSONArray modules, long expiration, long lastLicenseCheck, boolean disabled) throws JSONException {
		final JSONObject info = new JSONObject();
		
		if (keycodeParent != null && !keycodeParent.equals("")) {
			info.put("oem_parent_keycode", keycodeParent.replace("-", ""));
		}
		
        info.put("keycode", keycode.replace("-", ""));

		if (modules != null) {
			info.put("modules", modules);
		}
		info.put("expiration", expiration);
		info.put("lastLicenseCheck", lastLicenseCheck);
		if (disabled) Log2.logError("License is in 'Disabled' state");
		info.put("disabled", disabled);
		info.put("origType", determineLicenseType(modules));
		
		//Calculate the days left until expiration
		int expDaysLeft = 0;
		// Days left round up. For an expiration 3 days and 2 hours away, integer division by
		// 86,400,000 gives 3, and adding one for the partial day makes 4.
		if (expiration > 0) {
			final long current = (new Date()).getTime();
			if (current > expiration) expDaysLeft = 0;
			else {
				long dleft = (expiration - current) / (24 * 60 * 60 * 1000);
				dleft++; // count the remaining partial day as a full day
				expDaysLeft = (int)(expDaysLeft + dleft);
			}
		}

		Log2.logDebug(String.format("Expiration is set to: %1$tD %1$tr", new Date(expiration)) + " days left: " + expDaysLeft);

		//Affirmatively set the last updated timestamp
		info.put("lastupdated", (new Date()).getTime());
		
		mergeLicenseInfo(info);
	}	
	
	/**
	 * A "mobile" module sets the tier: "paid" gives Paid and keeps scanning, while "free" or
	 * "trial" stops the scan at once. Paid becomes Complete only if "sync" and "pwmgmt" modules
	 * were also seen, as in [mobile/paid, sync, pwmgmt]. A module without a name, or a mobile
	 * module without a type, throws and falls back to Free.
	 */
	private LicenseType determineLicenseType(JSONArray modules) {
		LicenseType result = LicenseType.Free;

		if (modules == null) {
			Log2.logWarning("NOTE: modules is set to null -- missing or old style license?");
		}
		else {
			try {
				boolean hasSync = false;
				boolean hasPwdMgmt = false;
				for (int i = 0; i < modules.length(); ++i) {
					if (modules.getJSONObject(i).getString("name").equalsIgnoreCase("sync")) {
						hasSync = true;
					}
					else if (modules.getJSONObject(i).getString("name").equalsIgnoreCase("pwmgmt")) {
						hasPwdMgmt = true;
					}
					else if (modules.getJSONObject(i).getString("name").equalsIgnoreCase("mobile")) {
						if (modules.getJSONObject(i).getString("type").equalsIgnoreCase("paid")) {
							result = LicenseType.Paid;
						}
						else if (modules.getJSONObject(i).getString("type").equalsIgnoreCase("free")) {
							result = LicenseType.Free;
							break;
						}
						else if (modules.getJSONObject(i).getString("type").equalsIgnoreCase("trial")) {
							result = LicenseType.Trial;
							break;
						}
					}
				}
				if (result == LicenseType.Paid && hasSync && hasPwdMgmt) {
					result = LicenseType.Complete;
				}
			}
			catch (JSONException e) {
				Log2.logWarning("JSONException processing license check response: " + modules.toString(), e);
				result = LicenseType.Free;
			}
			Log2.logInfo("License type based on modules: " + result.toString());
		}
		return result;
	}

	/**
	 * lastLicenseCheck is a maximum age in ms. For example, 3,600,000 with lastupdated ten minutes
	 * ago gives true, and a store with no lastupdated gives false.
	 */
	boolean isRecentlyUpdated(long lastLicenseCheck) {
		boolean result;
		try {
			synchronized (lock) {
				long lastUpdated = licenseInfo.getLong("lastupdated");
				final long now = (new Date()).getTime();
				result = (lastLicenseCheck > now - lastUpdated);
			}
		}
		catch (JSONException e) {
			result = false;
		}
		return result;
	}

	String getOemParentKeycode() {
		String parentKeycode;
		try {
			synchronized (lock) {
				parentKeycode = licenseInfo.getString("oem_parent_keycode");
			}
		}
		catch (JSONException e) {
			parentKeycode = null;
		}
		return parentKeycode;
	}

	void clearOemParentKeycode() {
		synchronized (lock) {
			licenseInfo.remove("oem_parent_keycode");
		}
	}

	protected void reset() {
		synchronized (lock) {
			licenseInfo = new JSONObject();
			persist();
		}
	}	
	
	/**
	 * Each key in info overwrites the matching key in licenseInfo, and keys absent from info are
	 * kept. The merged object is persisted while the lock is still held.
	 */
	private void mergeLicenseInfo(JSONObject info) throws JSONException {
		if (info == null) return;
		
		synchronized (lock) {
			JSONArray keys = info.names();
			if (keys != null) {
				for (int i = 0; i < keys.length(); ++i) {
					String key = keys.getString(i);
					if(info.opt(key) == null){
						licenseInfo.remove(key);
					}else{
						licenseInfo.put(key, info.get(key));
					}
				}
			}
			// save it
			persist();
		}
	}
	
	/**
	 * True when a non-empty keycode is stored that differs from its OEM parent, or has no parent,
	 * and the license isn't disabled.
	 */
	@Override protected boolean needsRefresh() {
		final String storedKey = getKeycode();
		final boolean keyChanged = (
		   storedKey != null && storedKey.length() > 0 && !storedKey.equalsIgnoreCase(getOemParentKeycode()));
		if (keyChanged && getLicenseType() != LicenseType.Disabled) {
			return true;
		}

		return false;		
	}
	
	/**
	 * A missing user name gives null, while the invite code and password hash getters return an
	 * empty string when missing.
	 */
	@Override protected String getAccountUserName() {
		try {
			synchronized (lock) {
				return licenseInfo.getString("accountUserName");
			}
		} catch (JSONException ex) {
			return null;
		}
	}

	@Override protected String getInviteCodeHash() {
		try {
			synchronized (lock) {
				return licenseInfo.getString("inviteCodeHash");
			}
		} catch (JSONException ex) {
			return "";
		}
	}

	@Override protected String getPasswordHash() {
		try {
			synchronized (lock) {
				return licenseInfo.getString("accountPasswordHash");
			}
		} catch (JSONException ex) {
			return "";
		}
	}

	@Override protected void setPasswordHash(String passwordHash) {		
		try {
			synchronized (lock) {
				licenseInfo.put("accountPasswordHash", passwordHash);		
				persist();
			}
		} catch (JSONException ex) {
			Log2.logWarning("Unable to update password hash value", ex);	
		}
	}
	
	@Override protected String getKeycode() {
		try {
			synchronized (lock) {
				return licenseInfo.getString("keycode");
			}
		} catch (JSONException ex) {
			return null;
		}
	}
	
	/**
	 * The second argument is saved under inviteCodeHash, which getInviteCodeHash returns.
	 */
	@Override protected void setAccount(String accountName, String password) throws JSONException {
		synchronized (lock) {
			licenseInfo.put("accountUserName", accountName);
			licenseInfo.put("inviteCodeHash", password);		
			
			persist();
		}
	}
}
