package com.obdator.engine;

import android.content.Context;

/**
 * Looks up quarantine entries by the path the file had before it was quarantined.
 */
class FileQuarantine {

	/**
	 * Returns the entry whose original path matches, ignoring case, or null.
	 */
	static QuarantineFile getQuarantined(Context context, String path) {
		for (int i = 0; i < Quarantine.getQuarantineCount(); i++) {
			QuarantineFile qrt = Quarantine.getQuarantineItem(i);
			if (qrt.getOriginalPath().equalsIgnoreCase(path)) {
				return qrt;
			}
		}
		return null;
	}
}
