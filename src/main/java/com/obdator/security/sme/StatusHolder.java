/*
 * Holds one ignored file item passed at construction and returns it unchanged through its getter.
 */
package com.obdator.security.sme;

import com.obdator.engine.IgnoredFileItem;

public class StatusHolder {
	
	private IgnoredFileItem node;
	 
	private boolean pausedFlag = false;
		
	public StatusHolder(IgnoredFileItem node) {
		this.node = node;		
	}

	public IgnoredFileItem getNode() {
		return node;
	}
	
}
