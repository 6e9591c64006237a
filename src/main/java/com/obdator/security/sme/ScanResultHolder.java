/*
 * Holds one scan counter passed at construction; the reference is never reassigned, and the getter
 * returns it.
 */
package com.obdator.security.sme;

import com.obdator.engine.urlcheck.ScanCounter;

public class ScanResultHolder {
	
	private ScanCounter scanItem;
	 
	private boolean pausedFlag = false;
		
	public ScanResultHolder(ScanCounter scanItem) {
		this.scanItem = scanItem;		
	}

	public ScanCounter getScanItem() {
		return scanItem;
	}
	
}
