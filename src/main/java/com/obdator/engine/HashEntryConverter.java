package com.obdator.engine;

import com.obdator.model.Determination;

import java.util.ArrayList;

class HashEntryConverter 
{
	private AdapiHelper engine;

	HashEntryConverter(AdapiHelper engine) 
	{
		this.engine = engine;
	}
	/**
	 * Looks up determinations for a list of files, which the engine hashes.
	 * 
	 * @param sha1s
	 *            The paths of the files to look up.
	 * @return The determinations, or null if the list is null or empty.
	 */
	ArrayList<Determination> toHashEntries(ArrayList<String> sha1s) {
		// Null or empty input returns null, not an empty list, and the engine is never called.
		if (sha1s == null || sha1s.size() == 0) {
			return null;
		}

		return engine.determineFiles(sha1s);
	}
}
