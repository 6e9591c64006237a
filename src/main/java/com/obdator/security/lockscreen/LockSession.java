package com.obdator.security.lockscreen;

import android.content.Context;

/**
 * Holds the lock state and its texts; the lock screen and receiver query it.
 */
public interface LockSession {
	public void applyLock(Context ctx);
	public boolean isLockActive(Context ctx);
	public String getLockMessage(Context ctx, String key);
	public String getLockBanner(Context ctx);
	public boolean isUnlockEnabled(Context ctx);
	public void startUnlockFlow(Context ctx);
	public void clearLock(Context ctx);
}
