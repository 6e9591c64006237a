package com.obdator.engine;

import android.content.Context;

import com.google.gson.Gson;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.Function;

/**
 * The matches of one kind that scans detected, kept in one of the app's private files (a JSON
 * array) so the results survive the process. One entry per key. MalwareAppStore and
 * MalwareFileStore lock around each call.
 */
class MatchStore<T> {
	private final String fileName;
	private final Class<T[]> arrayType;
	private final Function<T, String> key;
	private ArrayList<T> matches = null;
	private boolean savingSuspended = false;

	MatchStore(String fileName, Class<T[]> arrayType, Function<T, String> key) {
		this.fileName = fileName;
		this.arrayType = arrayType;
		this.key = key;
	}

	private ArrayList<T> load(Context context) {
		if (matches != null) {
			return matches;
		}
		matches = new ArrayList<T>();
		try {
			byte[] data;
			try (FileInputStream fis = context.getApplicationContext().openFileInput(fileName)) {
				data = new byte[fis.available()];
				fis.read(data);
			}
			T[] items = new Gson().fromJson(new String(data), arrayType);
			if (items != null) {
				matches.addAll(Arrays.asList(items));
			}
		} catch (FileNotFoundException e) {
			// nothing stored yet
		} catch (Exception e) {
			Log2.logError("Could not load the match store " + fileName, e);
		}
		return matches;
	}

	private void save(Context context) {
		if (savingSuspended) {
			return;
		}
		try {
			try (FileOutputStream fos = context.getApplicationContext().openFileOutput(fileName, Context.MODE_PRIVATE)) {
				fos.write(new Gson().toJson(matches.toArray(), arrayType).getBytes());
			}
		} catch (IOException e) {
			Log2.logError("Could not save the match store " + fileName, e);
		}
	}

	/**
	 * Replaces any earlier match with the same key.
	 */
	void add(Context context, T item) {
		String itemKey = key.apply(item);
		load(context).removeIf(match -> itemKey.equals(key.apply(match)));
		matches.add(item);
		save(context);
	}

	T get(Context context, String matchKey) {
		for (T item : load(context)) {
			if (matchKey.equals(key.apply(item))) {
				return item;
			}
		}
		return null;
	}

	T getAt(Context context, int idx) {
		return load(context).get(idx);
	}

	int count(Context context) {
		return load(context).size();
	}

	void remove(Context context, String matchKey) {
		removeWhere(context, key, matchKey);
	}

	/** Removes every match whose field, as the given function reads it, equals value. */
	void removeWhere(Context context, Function<T, String> field, String value) {
		if (load(context).removeIf(match -> value != null && value.equals(field.apply(match)))) {
			save(context);
		}
	}

	void clear(Context context) {
		load(context).clear();
		save(context);
	}

	/**
	 * Holds changes in memory until resumeSaving, which writes them once.
	 */
	void suspendSaving(Context context) {
		load(context);
		savingSuspended = true;
	}

	void resumeSaving(Context context) {
		savingSuspended = false;
		load(context);
		save(context);
	}
}
