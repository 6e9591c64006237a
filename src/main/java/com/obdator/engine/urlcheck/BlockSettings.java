package com.obdator.engine.urlcheck;

/**
 * Holds the strict flag of the checker that last decided to block a URL.
 */
public final class BlockSettings {
	private static volatile boolean strict = false;

	public static void setStrict(boolean strict) {
		BlockSettings.strict = strict;
	}
}
