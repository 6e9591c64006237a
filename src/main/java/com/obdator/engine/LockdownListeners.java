package com.obdator.engine;

import java.util.ArrayList;

/**
 * Told on every foreground app change while the lost-device lockdown ("ild") keeps the foreground
 * monitor running, so the lock screen can be shown again.
 */
public class LockdownListeners {
	private static final ArrayList<Runnable> listeners = new ArrayList<Runnable>();

	public static void addListener(Runnable listener) {
		synchronized (listeners) {
			if (!listeners.contains(listener)) {
				listeners.add(listener);
			}
		}
	}

	public static void removeListener(Runnable listener) {
		synchronized (listeners) {
			listeners.remove(listener);
		}
	}

	static void notifyLockdown() {
		synchronized (listeners) {
			for (Runnable listener : listeners) {
				listener.run();
			}
		}
	}
}
