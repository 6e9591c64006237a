package com.obdator.engine.urlcheck;

import android.content.Context;

/**
 * Stands in for the cloud's URL report submission (a user reporting a URL's verdict), which has
 * no endpoint in the cloud client here: the report is written to the engine log.
 */
public final class UrlReporter {

	public static void reportUrl(Context context, String url, UrlStatus status, boolean domainOnly) {
		Logger.logInfo("URL report: " + url + " status=" + status + " domainOnly=" + domainOnly);
	}
}
