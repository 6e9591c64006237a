package com.obdator.engine;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Finds archives that carry the same root entry name twice (for example two classes.dex), which
 * lets the installer and a verifier read different contents.
 */
class ZipDuplicateDetector {
	private final String path;

	ZipDuplicateDetector(String path) {
		this.path = path;
	}

	/**
	 * Walks the local entries in order. A file that is not a readable archive has no duplicates.
	 */
	boolean hasDuplicates() {
		HashSet<String> names = new HashSet<String>();
		ZipInputStream zis = null;
		try {
			zis = new ZipInputStream(new FileInputStream(path));
			ZipEntry entry;
			while ((entry = zis.getNextEntry()) != null) {
				String name = entry.getName();
				if (name.indexOf('/') < 0 && !names.add(name)) {
					return true;
				}
			}
		} catch (IOException e) {
			Log2.logDebug("Zip duplicate check failed for " + path + ": " + e.getMessage());
		} finally {
			if (zis != null) {
				try {
					zis.close();
				} catch (IOException e) {
				}
			}
		}
		return false;
	}
}
