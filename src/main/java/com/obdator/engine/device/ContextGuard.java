package com.obdator.engine.device;

import android.app.ActivityManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.os.Process;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * What the app can see of other apps' processes and foreground use.
 */
public final class ContextGuard {

	/**
	 * A package counts as recent when it came to the foreground within this time.
	 */
	private static final long RECENT_MS = 60 * 1000;

	/**
	 * True when the app can still see which app is in the foreground (other apps' processes are
	 * visible), so it does not depend on the newer device-password path.
	 */
	public static boolean check(Context context) {
		return hasProcessAccess(context);
	}

	/**
	 * Packages moved to the foreground within RECENT_MS, from usage stats. Empty, never null, when
	 * usage access is not granted.
	 */
	public static Set<String> getRecentPackages(Context context) {
		Set<String> packages = new HashSet<>();
		UsageStatsManager usm = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
		if (usm != null) {
			long now = System.currentTimeMillis();
			UsageEvents events = usm.queryEvents(now - RECENT_MS, now);
			UsageEvents.Event event = new UsageEvents.Event();
			while (events != null && events.getNextEvent(event)) {
				if (event.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND) {
					packages.add(event.getPackageName());
				}
			}
		}
		return packages;
	}

	/**
	 * True when the running process list shows processes of other uids.
	 */
	public static boolean hasProcessAccess(Context context) {
		for (ActivityManager.RunningAppProcessInfo process : getRunningAppProcesses(context)) {
			if (process.uid != Process.myUid()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The running app processes; an empty list when none are visible.
	 */
	public static List<ActivityManager.RunningAppProcessInfo> getRunningAppProcesses(Context context) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> processes = am != null ? am.getRunningAppProcesses() : null;
		return processes != null ? processes : new ArrayList<ActivityManager.RunningAppProcessInfo>();
	}

	public static List<ProcessInfo> listProcesses(Context context) {
		List<ProcessInfo> list = new ArrayList<>();
		for (ActivityManager.RunningAppProcessInfo process : getRunningAppProcesses(context)) {
			list.add(new ProcessInfo(process));
		}
		return list;
	}

	public static final class ProcessInfo {
		private final ActivityManager.RunningAppProcessInfo process;

		ProcessInfo(ActivityManager.RunningAppProcessInfo process) {
			this.process = process;
		}

		public int getPid() {
			return process.pid;
		}

		public int getUid() {
			return process.uid;
		}

		public String getName() {
			return process.processName;
		}

		public String[] getPackageNames() {
			return process.pkgList != null ? process.pkgList : new String[0];
		}
	}
}
