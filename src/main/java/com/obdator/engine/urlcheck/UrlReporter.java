package com.obdator.engine.urlcheck;

import android.content.Context;

import com.obdator.engine.common.CloudManager;

/**
 * Sends a user's report of a URL's verdict to the cloud, off the caller's (UI) thread.
 */
public final class UrlReporter {

	public static void reportUrl(final Context context, final String url, final UrlStatus status, final boolean domainOnly) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (!CloudManager.reportUrl(context, url, String.valueOf(status), domainOnly)) {
					Logger.logWarning("URL report failed: " + url);
				}
			}
		}).start();
	}
}
