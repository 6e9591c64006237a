/*
 * Wraps one Logger behind static methods for each level; the Logger is taken from the engine's
 * getInstance once, when the class loads. The short names such as verbose, info and error call the
 * same logger methods as their log-prefixed twins. logException logs at error level, exactly like
 * logError with a Throwable.
 */
package com.obdator.engine.common;

import com.obdator.engine.logging.Logger;

public class Log2 {
	private static final Logger logger = WebrootSdkEngine.getInstance();

	public static void logVerbose(String message) {logger.verbose(message);}

	public static void logDebug(String message) {logger.debug(message);}

	public static void logDebug(String s, Throwable t) {logger.debug(s, t);}

	public static void logInfo(String message) {logger.info(message);}

	public static void logInfo(String s, Throwable t) {logger.info(s, t);}

	public static void logWarning(String message) {logger.warn(message);}

	public static void logWarning(String s, Throwable t) {logger.warn(s, t);}

	public static void logError(String message) {logger.error(message);}

	public static void logError(String s, Throwable t) {logger.error(s, t);}

	public static void logException(String s, Throwable t) {logger.error(s, t);}

	public static void verbose(String message) {logger.verbose(message);}

	public static void debug(String message) {logger.debug(message);}

	public static void info(String message) {logger.info(message);}

	public static void info(String s, Throwable t) {logger.info(s, t);}

	public static void error(String message) {logger.error(message);}
}
