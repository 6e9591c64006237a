/*
 * License manager for enterprise mode, where the base constructor turns on every option. The
 * protected accessors forward key, id and license fields to CloudManager or its LicenseInfo, and
 * two static helpers hash values through DigestUtil.
 */
package com.obdator.engine.common;

import android.content.Context;

import com.obdator.engine.device.DigestUtil;

import org.json.JSONException;

public class EnterpriseEngine extends LicenseManagerBase {

    private final Context appContext;

    protected EnterpriseEngine(Context appContext) {
        super(appContext, Mode.Enterprise);

        // Keeps the application context so that accessors do not hold on to the caller's context.
        this.appContext = appContext.getApplicationContext();
    }

    private CloudManager getStore() {
        // Looked up on every call, so each accessor sees the current CloudManager singleton and
        // license.
        return CloudManager.getInstance(appContext);
    }

    private LicenseInfo getLicense() {
        return getStore().getLicenseInfo();
    }

    protected String getStoredKey() {
        return CloudManager.getStoredKey(appContext);
    }

    protected void storeKey(String hash) {
        CloudManager.storeKey(appContext, hash);
    }

    protected String getStoredId() {
        // Returns the CloudManager keycode, while setStoredId writes through setServerUrl, so the
        // two do not touch the same field.
        return getStore().getKeycode();
    }

    protected void setStoredId(String hash) {
        getStore().setServerUrl(hash);
    }

    protected String getLicenseSummary() {
        return getLicense().getKeycode();
    }

    protected String getLicenseStatus() {
        return getLicense().getAccountUserName();
    }

    protected String getLicenseTier() {
        return getLicense().getInviteCodeHash();
    }

    protected String getLicenseMode() {
        return getLicense().getPasswordHash();
    }

    protected void resetLicense() {
        getLicense().reset();
    }

    protected void setLicenseKey(String hash) {
        getLicense().setPasswordHash(hash);
    }

    protected void updateFromJson(String key, String value) throws JSONException {
        // Any JSONException from setAccount propagates to the caller unchanged.
        getLicense().setAccount(key, value);
    }

    public static String convertPair(String key, String value) {
        // The pair is combined by DigestUtil.doubleSaltedHash, while convertValue applies
        // DigestUtil.sha256Hex to a single string.
        return DigestUtil.doubleSaltedHash(key, value);
    }

    public static String convertValue(String hash) {
        return DigestUtil.sha256Hex(hash);
    }
}
