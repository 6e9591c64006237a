package com.obdator.security.lockscreen;

import android.content.Context;
import android.view.ViewGroup;

/**
 * Empty view group used as the full-screen overlay; it places no children.
 */
public class LockLayout extends ViewGroup {
	public LockLayout(Context context) {
		super(context);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
	}
}
