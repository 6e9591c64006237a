package com.obdator.engine.urlcheck;

import android.content.Context;

import com.obdator.engine.browser.BlockedUrlStore;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The URLs the user chose to keep visiting despite their verdict, kept in the app's private file
 * "UrlIgnoreList" as a JSON array of {url, type}.
 */
public final class UrlIgnoreList {
	private static ArrayList<ScanCounter> entries;

	private static void load(Context context) {
		if (entries != null) {
			return;
		}
		entries = new ArrayList<ScanCounter>();
		try {
			byte[] data;
			try (FileInputStream fis = context.getApplicationContext().openFileInput("UrlIgnoreList")) {
				data = new byte[fis.available()];
				fis.read(data);
			}

			JSONArray array = new JSONArray(new String(data, "UTF-8"));
			for (int i = 0; i < array.length(); i++) {
				JSONObject item = array.getJSONObject(i);
				entries.add(new ScanCounter(item.getString("url"), UrlStatus.valueOf(item.getString("type"))));
			}
		} catch (FileNotFoundException e) {
			// nothing ignored yet
		} catch (IOException | JSONException | IllegalArgumentException e) {
			Logger.logError("Error loading URL ignore list", e);
		}
	}

	private static void save(Context context) {
		JSONArray array = new JSONArray();
		try {
			for (ScanCounter entry : entries) {
				array.put(new JSONObject().put("url", entry.getUrl()).put("type", entry.getThreatType().name()));
			}
			try (FileOutputStream fos = context.getApplicationContext().openFileOutput("UrlIgnoreList", Context.MODE_PRIVATE)) {
				fos.write(array.toString().getBytes("UTF-8"));
			}
		} catch (IOException | JSONException e) {
			Logger.logError("Error saving URL ignore list", e);
		}
	}

	public static synchronized int getCount(Context context) {
		load(context);
		return entries.size();
	}

	public static synchronized ScanCounter getAt(Context context, int index) {
		load(context);
		return entries.get(index);
	}

	public static synchronized void add(Context context, String url, UrlStatus threatType) {
		load(context);
		if (indexOf(context, url) < 0) {
			entries.add(new ScanCounter(url, threatType));
			save(context);
		}
	}

	public static synchronized void removeEntry(Context context, String url) {
		load(context);
		for (int i = entries.size() - 1; i >= 0; i--) {
			if (entries.get(i).getUrl().equalsIgnoreCase(url)) {
				entries.remove(i);
			}
		}
		save(context);
	}

	public static synchronized void clearAll(Context context) {
		load(context);
		entries.clear();
		save(context);
	}

	/**
	 * Index of the entry covering url: the same page, or a domain entry the url lies under.
	 * Scheme and query are left out of the comparison. -1 when none.
	 */
	public static synchronized int indexOf(Context context, String url) {
		load(context);
		for (int i = 0; i < entries.size(); i++) {
			if (covers(entries.get(i).getUrl(), url)) {
				return i;
			}
		}
		return -1;
	}

	static boolean covers(String entry, String url) {
		String target = BlockedUrlStore.stripQuery(url).toLowerCase();
		entry = BlockedUrlStore.stripQuery(entry).toLowerCase();
		return target.equals(entry) || target.startsWith(entry + "/");
	}
}
