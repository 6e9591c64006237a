package com.obdator.security.sme;

import android.app.admin.DevicePolicyManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDevicePolicyManager;

/**
 * The device's count of failed unlocks of its own lock screen, which the system keeps and
 * Robolectric's device policy shadow does not.
 */
@Implements(DevicePolicyManager.class)
public class ShadowFailedUnlocks extends ShadowDevicePolicyManager {
    static int failedUnlocks;

    @Implementation
    protected int getCurrentFailedPasswordAttempts() {
        return failedUnlocks;
    }
}
