/*
 * Receives scan results, with one overload for quarantine files and one for other objects.
 */
package com.obdator.security.sme;

import com.obdator.engine.QuarantineFile;

public interface ScanListener {

	public void onItem(QuarantineFile wrItem);
	public void onItem(Object o);
}
