package com.obdator.security.lockscreen;

import android.content.Context;

/**
 * Decides when a lock may end, how it is enforced, and what follows exhaustion.
 */
public interface LockPolicy {
	public boolean isUnlockReady(Context ctx);
	public boolean isRecoveryAvailable();
	public void enforceLock(Context ctx);
	public void onAttemptsExhausted(Context ctx);
	public boolean isEmergencyMode(Context ctx);
}
