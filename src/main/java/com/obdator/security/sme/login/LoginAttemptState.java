/*
 * Implements PersistenceStore for login attempt tracking on top of AppPreferences, using fixed
 * preference keys. Counters, timestamps, the lockout time and the encoded alternative credentials
 * are read from or written to preferences on every call. Several instances over the same context
 * therefore see the same values. The remaining getters return constants, except getChecksum, which
 * returns the stored failed-logins-before-wipe limit that DevicePolicy saves.
 */
package com.obdator.security.sme.login;

import android.content.Context;

import com.obdator.security.account.PersistenceStore;
import com.obdator.security.sme.AppPreferences;

/**
 * Wrappers around shared prefs operations that provide the interface required for login attempt
 * counting and timeouts. All values live in the shared prefs, so this class holds no state of its
 * own.
 */
public class LoginAttemptState implements PersistenceStore {

    /**
     * Passed to every AppPreferences call; the constructor does not check it for null.
     */
    Context context;
    
    public LoginAttemptState(Context context) {
        this.context = context;
    }
    
    // Fixed attributes that don't really have a corresponding wrapped value
    @Override public int getStoredLength() { return 4; }
    @Override public int getVersion() { return 0; };
    @Override public int getSaltLength() { return 0; }
    @Override public int getRequiredQuality() { return 0; }
    @Override public int getPinLength() { return 0; }
    @Override public int getAttemptWindow() { return 5; }
    @Override public int getSessionFlags() { return 0; }
    /**
     * getMaxAttempts returns 0, while getAttemptWindow and getRetryLimit both return 5.
     */
    @Override public int getMaxAttempts() { return 0; }
    @Override
    public int getChecksum() {
        // Not a computed checksum: it returns the stored
        // PREF_MAXIMUM_FAILED_LOGINS_BEFORE_DEVICE_WIPE value, so saving a new wipe limit through
        // DevicePolicy changes this result.
        return AppPreferences.getIntOrDefault(context, "PREF_MAXIMUM_FAILED_LOGINS_BEFORE_DEVICE_WIPE");
    }
    /**
     * Always the string "65536", the decimal text of 0x10000, with no stored counterpart.
     */
    @Override
    public String getCredentialHash() { return Integer.toString(0x10000); }
    
    @Override
    public boolean isStealthPasswordEntry() {
        return AppPreferences.getBooleanOrDefault(context, "PREF_STEALTH_PASSWORD_ENTRY");
    }
    @Override
    public boolean isMasterPasswordPrimary() {
        return AppPreferences.getBooleanOrDefault(context, "PREF_MASTER_PASSWORD_IS_PRIMARY");
    }
    /**
     * Read under PREF_NEXT_ALLOWED_LOGIN_TIME, the same key setLockoutTime overwrites without
     * comparing against the current value.
     */
    @Override
    public long getLockoutTime() {
        return AppPreferences.getLongOrDefault(context, "PREF_NEXT_ALLOWED_LOGIN_TIME");
    }
    @Override
    public long getLastFailureTime() {
        return AppPreferences.getLongOrDefault(context, "PREF_LAST_FAILED_AUTHENTICATION_ATTEMPT_TIME");
    }
    @Override
    public int getFailedLoginCount() {
        return AppPreferences.getIntOrDefault(context, "PREF_NUM_FAILED_LOGIN_ATTEMPTS");
    }
    @Override
    public String getAuthResult() {
        return AppPreferences.getStringOrDefault(context, "PREF_ENCODED_ALTERNATIVE_CREDENTIALS");
    }
    @Override
    public int getMasterPasswordFailedAttempts() {
        return AppPreferences.getIntOrDefault(context, "PREF_MASTER_PASSWORD_FAILED_ATTEMPTS");
    }

    /**
     * Setters write at once with no validation; timestamps are stored as given, so the caller
     * decides the clock and unit.
     */
    @Override
    public void setLastFailureTime(long timestamp) {
        AppPreferences.putLong(context, "PREF_LAST_FAILED_AUTHENTICATION_ATTEMPT_TIME", timestamp);
    }
    @Override
    public void setCredentialsSavedTime(long timestamp) {
        AppPreferences.putLong(context, "PREF_CREDENTIAL_CREATION_TIME", timestamp);
    }
    @Override
    public void setLastSuccessTime(long timestamp) {
        AppPreferences.putLong(context, "PREF_LAST_SUCCESSFUL_AUTHENTICATION_TIME", timestamp);
    }
    @Override
    public void setProtectionType(String protType) {
        AppPreferences.putString(context, "PREF_ALTERNATIVE_PROTECTION_METHOD", protType);
    }
    /**
     * Stores the count as given with no increment here, so a caller must read getFailedLoginCount,
     * add to it and write the result back.
     */
    @Override
    public void setFailedLoginCount(int count) {
        AppPreferences.putInt(context, "PREF_NUM_FAILED_LOGIN_ATTEMPTS", count);
    }
    /**
     * setAuthResult and getAuthResult share PREF_ENCODED_ALTERNATIVE_CREDENTIALS, just as the
     * protection-type pair shares PREF_ALTERNATIVE_PROTECTION_METHOD.
     */
    @Override
    public void setAuthResult(String result) {
        AppPreferences.putString(context, "PREF_ENCODED_ALTERNATIVE_CREDENTIALS", result);
    }
    @Override
    public void setMasterPasswordFailedAttempts(int attempts) {
        AppPreferences.putInt(context, "PREF_MASTER_PASSWORD_FAILED_ATTEMPTS", attempts);
    }
    @Override
    public void setLockoutTime(long timeout) {
        AppPreferences.putLong(context, "PREF_NEXT_ALLOWED_LOGIN_TIME", timeout);
    }
    @Override
    public String getProtectionType() {
        return AppPreferences.getStringOrDefault(context, "PREF_ALTERNATIVE_PROTECTION_METHOD");
    }

    /**
     * Fixed at 5, the same value as getAttemptWindow.
     */
    @Override
    public int getRetryLimit() {
        return 5;
    }
}
