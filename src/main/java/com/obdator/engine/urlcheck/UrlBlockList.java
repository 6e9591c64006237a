package com.obdator.engine.urlcheck;

import android.content.Context;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * URLs that are always blocked, kept in the app's private file "UrlBlockList" as a JSON array of
 * URL strings.
 */
final class UrlBlockList {

	/**
	 * Index of the entry covering url, as in UrlIgnoreList.indexOf; -1 when none.
	 */
	static synchronized int indexOf(Context context, String url) {
		try {
			byte[] data;
			try (FileInputStream fis = context.getApplicationContext().openFileInput("UrlBlockList")) {
				data = new byte[fis.available()];
				fis.read(data);
			}

			JSONArray array = new JSONArray(new String(data, "UTF-8"));
			for (int i = 0; i < array.length(); i++) {
				if (UrlIgnoreList.covers(array.getString(i), url)) {
					return i;
				}
			}
		} catch (FileNotFoundException e) {
			// nothing blocked
		} catch (IOException | JSONException e) {
			Logger.logError("Error reading URL block list", e);
		}
		return -1;
	}
}
