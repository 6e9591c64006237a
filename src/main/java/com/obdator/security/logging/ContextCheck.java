package com.obdator.security.logging;

import android.content.Context;

/**
 * Master password check used by the lock screen. Without support the lock screen unlocks
 * directly; with it, the password the user enters is verified here.
 */
public interface ContextCheck {
	public boolean isSupported(Context context);
	public boolean isSupported(Context context, String password);
}
