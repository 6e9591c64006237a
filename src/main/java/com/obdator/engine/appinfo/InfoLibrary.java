/*
 * Exposes a single eagerly created InfoLibrary, a logger tagged "InfoLib", through getInstance;
 * the private constructor blocks other instances.
 */
package com.obdator.engine.appinfo;

import com.obdator.engine.logging.SafeTaggedLogger;

/**
 * A library for fetching info
 */
public class InfoLibrary extends SafeTaggedLogger {
	private static final InfoLibrary instance = new InfoLibrary();
	
	private InfoLibrary() {
		super("InfoLib");
	}

    public static InfoLibrary getInstance(){
        return instance;
    }



}
