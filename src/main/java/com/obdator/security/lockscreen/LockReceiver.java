package com.obdator.security.lockscreen;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.util.List;

/**
 * When the keyguard is dismissed under an active lock, this either unlocks, if the policy says the
 * unlock is ready, or enforces the lock again. A shutdown broadcast closes the lock screen.
 */
public class LockReceiver extends BroadcastReceiver {
	private LockSession lockHandler;
	private LockPolicy lockPolicy;
	
	public LockReceiver(final LockSession handler, final LockPolicy policy) {
		lockHandler = handler;
		lockPolicy = policy;
	}
	
	@Override
	public void onReceive(final Context context, final Intent intent) {
		if (intent.getAction().equals(Intent.ACTION_USER_PRESENT)) {
			if (lockHandler.isLockActive(context)) {
				if (lockPolicy.isUnlockReady(context)) {
					LockDownActivity.unlockDevice(context);
				}
				else if (isNotExempt(getForegroundPackage(context))) {
					lockPolicy.enforceLock(context);
				}
			}
		}
		else if (intent.getAction().equals(Intent.ACTION_SHUTDOWN)) {
			LockDownActivity.handleLoginFailure();
		}
	}

	/**
	 * Before KitKat Watch this reads the top task. Later versions read the first package of the
	 * first running process. Returns null for this app's own package.
	 */
	private static String getForegroundPackage(final Context ctx) {
		String topPackageName = null;

		ActivityManager am = (ActivityManager) ctx.getSystemService(Activity.ACTIVITY_SERVICE);
		
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH) {
			List<ActivityManager.RunningTaskInfo> taskList = am.getRunningTasks(1);

			if (!taskList.isEmpty()) {
				ComponentName topActivity = taskList.get(0).topActivity;
				topPackageName = topActivity.getPackageName();
			}
		} else {
			List<ActivityManager.RunningAppProcessInfo> tasks = am.getRunningAppProcesses();

			if (tasks != null && !tasks.isEmpty() && tasks.get(0).pkgList.length > 0) {
				topPackageName = tasks.get(0).pkgList[0];
			}
		}
		
		if (topPackageName != null && topPackageName.equals(ctx.getPackageName())) {
			topPackageName = null;
		}
		
		return topPackageName;
	}
	
	private static boolean isNotExempt(final String pkg) {
		return pkg != null && !pkg.equals("com.android.phone") && !pkg.equals("com.amazon.uhura");
	}
}
