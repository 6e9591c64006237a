/*
 * Writes a timestamped text log of scan results to a file on external storage. open() must run
 * first: it deletes any existing file, creates a new one and sets the shared static writer, and
 * every write method does nothing while that writer is null. logLine flushes after each line,
 * logDetection does not and relies on close().
 */
package com.obdator.engine;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

class ScanLog {

	private static final String logPath = Environment.getExternalStorageDirectory().getPath() + "/webroot/scanlog.txt";
	private static PrintWriter writer = null;
	
	public static void open(Context c) {
		try {
			File logFile = new File(logPath);
			if(logFile.exists()) {
				logFile.delete();
			}
			logFile.createNewFile();
			// If creating the file fails, writer stays unset and all later logging is silently
			// skipped.
			writer = new PrintWriter(logPath);
		} catch (IOException e) {
			Log2.logInfo("Error opening scanlog file");
		}
	}
	
	private static String timestamp() {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return sdf.format(new Date());
	}
	
	public static void logDetection(String path, String packageName, DefinitionMetadata metadata) {
		if(writer != null) {
			if (metadata != null) {
				int category = metadata.getCategory().getValue();
				
				final String detection = "DETECTION: " + metadata.getName();
				// A null path or package is left out of the line rather than printed as "null";
				// CloudScanner passes null for an empty package name, giving "time - DETECTION:
				// name - path - category".
				if (path == null) {				
					writer.println(String.format("%s - %s - %s - %d", timestamp(), detection, packageName, category));
				} else if (packageName == null) {
					writer.println(String.format("%s - %s - %s - %d", timestamp(), detection, path, category));
				} else {
					writer.println(String.format("%s - %s - %s - %s - %d", timestamp(), detection, path, packageName, category));
				}
			} else {
				// A clean result logs only the timestamp with path and/or package, with no
				// detection text.
				if (path == null) {
					writer.println(String.format("%s - %s", timestamp(), packageName));
				} else if (packageName == null) {
					writer.println(String.format("%s - %s", timestamp(), path));
				} else {
					writer.println(String.format("%s - %s - %s", timestamp(), path, packageName));
				}
			}
		}
	}
	
	public static void logLine(String s) {
		if(writer != null) {
			writer.println(String.format("%s  %s", timestamp(), s));
			writer.flush();
		}
	}
	
	public static void close() {
		if(writer != null) {
			writer.close();
		}
	}
}
