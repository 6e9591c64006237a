package com.obdator.engine.urlcheck;

/**
 * Receives the URL check events sent through ListenerRegistry.
 */
public interface UrlCheckListener {
	/**
	 * @return false to abandon blocking the URL.
	 */
	boolean shouldBlock(String url, UrlStatus status);

	void onBlocked(String url, UrlStatus status);

	/**
	 * @return false to block the URL although its rating allows it.
	 */
	boolean onClassified(String url, UrlStatus status, UrlCategory[] categories, int reputation);
}
