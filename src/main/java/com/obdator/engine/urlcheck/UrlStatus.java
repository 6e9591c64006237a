package com.obdator.engine.urlcheck;

/**
 * The verdict of a URL check. Also passed as a Serializable intent extra.
 */
public enum UrlStatus {
	Unknown,
	Clean,
	KnownBadPage,
	KnownBadDomain,
	Suspicious,
	Phishing,
	InIgnoreList,
	InBlockList
}
