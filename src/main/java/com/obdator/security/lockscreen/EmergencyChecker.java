package com.obdator.security.lockscreen;

import android.content.Context;

/**
 * Tells the lock screen whether to show the emergency call button.
 */
public interface EmergencyChecker {
	public boolean isEmergencyAvailable(Context ctx);
}
