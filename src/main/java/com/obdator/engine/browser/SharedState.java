package com.obdator.engine.browser;

/**
 * A single static field shared by every caller; it starts as null.
 */
public class SharedState
{
    public static String currentUrl = null;
}
