/*
 * Holds one ignored app item, given at construction, and returns it unchanged through its getter.
 */
package com.obdator.security.sme;

import com.obdator.engine.IgnoredAppItem;

public class ResultHolder {
	
	private IgnoredAppItem item;
	 
	private boolean pausedFlag = false;
		
	public ResultHolder(IgnoredAppItem item) {
		this.item = item;		
	}

	public IgnoredAppItem getItem() {
		return item;
	}
	
}
