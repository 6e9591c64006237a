package com.obdator.engine.browser;

/**
 * Static front for the library logger; info is logged at debug level.
 */
public final class Logger
{
    private static final SecureWebLibrary logger = SecureWebLibrary.getInstance();

    public static void info(String message)
    {
        logger.debug(message);
    }

    public static void error(String message)
    {
        logger.error(message);
    }
}
