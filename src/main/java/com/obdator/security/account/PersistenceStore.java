package com.obdator.security.account;

/**
 * Represents persisted state for the login manager
 */
public interface PersistenceStore
{
    /**
     * LoginManager writes its failed-attempt count through setFailedLoginCount and reads it back
     * through getFailedLoginCount. Protection types arrive as
     * LoginManager.ProtectionType names, and a stored name that no longer parses is read back as
     * None.
     */
    int getVersion();

    /**
     * Sets the count of currently failed login attempts.
     *
     * @param count The number of failed attempts since the last successful login.
     */
    void setFailedLoginCount(int count);

    /**
     * Records the time of the last failed login attempt.
     *
     * @param time A millisecond time value from System.currentTimeMillis()
     */
    void setLastFailureTime(long time);

    /**
     * Sets the type of protection method the user chooses for app protection.
     *
     * @param protectionType  One of the supported protection method names
     */
    void setProtectionType(String protectionType);

    int getSessionFlags();

    void setMasterPasswordFailedAttempts(int attempts);

    /**
     * Records when the credentials and protection type were last stored.
     *
     * @param timestamp  A millisecond time value from System.currentTimeMillis()
     */
    void setCredentialsSavedTime(long timestamp);

    /**
     * Stores the result of the credentials the user set up.
     *
     * @param result  The value produced from the credentials the user supplied.
     */
    void setAuthResult(String result);

    int getMasterPasswordFailedAttempts();

    /**
     * Records the time of a successful login
     *
     * @param time   The milliseconds since Jan 1970 when the user logged on successfully
     */
    void setLastSuccessTime(long time);

    int getMaxAttempts();

    void setLockoutTime(long time);

    int getRequiredQuality();

    int getChecksum();

    int getSaltLength();

    int getPinLength();

    /**
     * Gets the number of failed login attempts since the last success.
     *
     * @return The total failed attempts since the last success.
     */
    int getFailedLoginCount();

    /**
     * Gets the time of the last failed login attempt.
     *
     * @return The time in milliseconds of the last failure, or 0 if none is recorded.
     */
    long getLastFailureTime();

    /**
     * Indicates whether the pattern or password is entered in stealth mode, without visual feedback.
     *
     * @return  True if stealth entry is on, otherwise false.
     */
    boolean isStealthPasswordEntry();

    String getCredentialHash();

    /**
     * Retrieves the type of protection the user chose.
     *
     * @return The name of the protection method.
     */
    String getProtectionType();

    /**
     * Returns the stored result of the user's credentials, or null if none have been set up.
     *
     * @return  The stored result or null.
     */
    String getAuthResult();

    int getStoredLength();

    long getLockoutTime();

    boolean isMasterPasswordPrimary();

    int getAttemptWindow();

    /**
     * The maximum number of failed app login attempts.
     */
    int getRetryLimit();
}
