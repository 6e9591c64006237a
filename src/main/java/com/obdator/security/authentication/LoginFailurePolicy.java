/*
 * Supplies, per Context, the failed-login settings LoginGuardActivity reads: a retry wait
 * interval, and whether to lock, use a master password or allow a wipe.
 */
package com.obdator.security.authentication;

import android.content.Context;

public interface LoginFailurePolicy {

    public enum RemediationAction {
        AllowRetryAfterTime,
        WipeDevice,
        LockDevice,
        UseMasterPassword
    };

    long getFailedLoginResetInterval(Context context);
    boolean shouldLockDevice(Context context);
    boolean shouldUseMasterPassword(Context context);
    boolean canWipeDevice(Context context);
}
