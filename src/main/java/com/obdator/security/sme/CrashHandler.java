package com.obdator.security.sme;

import android.content.Context;

import com.obdator.security.logging.Logger;

/**
 * Default uncaught-exception handler set by every screen (BaseActivity.onCreate). It logs the
 * crash, reports it to analytics, then hands it on to the handler that was in place before the
 * first CrashHandler, so the exception is never swallowed.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
	private final Context context;
	private final Thread.UncaughtExceptionHandler previousHandler;

	public CrashHandler(Context context) {
		this.context = context;
		Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
		// Each screen creation installs a new one; chaining to an earlier CrashHandler would log
		// the same crash once per screen.
		previousHandler = (current instanceof CrashHandler) ? ((CrashHandler) current).previousHandler : current;
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		Logger.error("WebrootSecurity", "Uncaught exception in thread " + thread.getName()
				+ " of " + context.getPackageName(), ex);
		AnalyticsReporter.logError("UncaughtException", String.valueOf(ex.getMessage()), ex.getClass().getName());
		if (previousHandler != null) {
			previousHandler.uncaughtException(thread, ex);
		} else {
			// No earlier handler (a plain JVM): print it as the JVM's own default would.
			System.err.print("Exception in thread \"" + thread.getName() + "\" ");
			ex.printStackTrace();
		}
	}
}
