/*
 * Static info and debug logging that forwards each message to the shared InfoLibrary instance.
 */
package com.obdator.engine.appinfo;

public class EngineLog {

    private static final InfoLibrary logger = InfoLibrary.getInstance();

    public static void logInfo(final String msg) {
        logger.info(msg);
    }

    public static void logDebug(final String msg) {
        logger.debug(msg);
    }

}
