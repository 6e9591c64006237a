package com.obdator.engine.urlcheck;

/**
 * One entry of the URL ignore list: the URL and the verdict it was ignored with.
 */
public class ScanCounter {
	private final String url;
	private final UrlStatus threatType;

	ScanCounter(String url, UrlStatus threatType) {
		this.url = url;
		this.threatType = threatType;
	}

	public String getUrl() {
		return url;
	}

	public UrlStatus getThreatType() {
		return threatType;
	}
}
