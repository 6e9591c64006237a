package com.obdator.engine.urlcheck;

/**
 * Static front for the engine logger, and logWarning writes at error level.
 */
public final class Logger {
    private static final com.obdator.engine.logging.Logger LOGGER = com.obdator.engine.common.WebrootSdkEngine.getInstance();
	
	public static void logDebug(String text) {
		LOGGER.debug(text);
	}
	
	public static void logInfo(String text) {
		LOGGER.info(text);
	}
	
	public static void logWarning(String text) {
		LOGGER.error(text);
	}
	
	public static void logError(String text, Throwable t) {
		LOGGER.error(text, t);
	}
}
