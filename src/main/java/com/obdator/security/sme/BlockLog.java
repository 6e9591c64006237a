package com.obdator.security.sme;

import android.content.Context;

import com.obdator.security.logging.Logger;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Block log held in memory as a JSON array and mirrored to the private file "BlockLog". Every
 * change rewrites the whole file.
 */
public class BlockLog {
	private static JSONArray entries;
	private static Context appContext;

	/**
	 * Initialize the entries array and read from file if necessary
	 * @param context application context
	 */
	private static void initialize(Context context) {
		// The context is replaced on every call, but the file is read only the first time.
		appContext = context;
		if(entries == null) {
			loadFromFile();
		}
	}
	
	/**
	 * Append an entry to the block log and save it
	 * @param type Log entry type (Blocked Call, Blocked SMS, etc)
	 * @param time Time of call or message
	 * @param phone Phone number of sender
	 * @param name Name of sender
	 * @param body SMS body (if applicable)
	 */
	protected static synchronized void appendEntry(Context context, int type, long time, String phone, String name, String body) {
		initialize(context);
		String logPhone;
		// A null phone is stored as "" and skips all normalisation.
		if(phone == null)
		{
			logPhone = "";
		}
		else
		{
			logPhone = phone;
		}
		if(phone != null)
		{
			boolean b = PhoneNumbers.isValidPhoneNumber(context, logPhone);
			boolean valid = PhoneNumbers.isPreformatted(logPhone);

			// Retries recognition with a leading "+". If it is still not recognised, the "+" form
			// is what gets stored.
			if(!b && !valid)
			{
				logPhone = "+" + logPhone;
				b = PhoneNumbers.isValidPhoneNumber(context, logPhone);
			}
			if(b && !valid)
			{
				// Formats the recognised form, which may be the "+"-prefixed one.
				logPhone = PhoneNumbers.formatNumber(context, logPhone);
			}
		}
		
		JSONObject logEntry = new JSONObject();
		try {
			logEntry.put("type", type);
			logEntry.put("time", time);
			logEntry.put("phone", logPhone);
			// org.json drops a key whose value is null, so a null name or body is not stored. The
			// matching getter then logs an error and returns null.
			logEntry.put("name", name);
			logEntry.put("smsBody", body);
			entries.put(logEntry);
		} catch (JSONException e) {
			Logger.error("WebrootSecurity", "Exception adding block log entry", e);
		}
		// Saves even if building the entry failed, rewriting the unchanged array.
		saveToFile();
	}

	/**
	 * Deletes the blocklog
	 */
	public static synchronized void clearEntries(Context context) {
		initialize(context);
		// Persists an empty array rather than deleting the file.
		entries = new JSONArray();
		saveToFile();
	}

	/**
	 * Get number of blocks logged
	 * @return count of log entries
	 */
	public static synchronized int getEntryCount(Context context) {
		initialize(context);
		return entries.length();
	}
	
	/**
	 * Get the type of this blocklog entry
	 * @param index index of blocklog entry
	 * @return type of blocklog entry
	 */
	public static synchronized int getEntryType(Context context, int index) {
		// -1 is returned for an out-of-range index or a missing or non-numeric type.
		int result = -1;
		initialize(context);
		try {
			JSONObject entry = entries.getJSONObject(index);
			result = entry.getInt("type");
		} catch (JSONException e) {
			Logger.error("WebrootSecurity", "Could not get type for block log entry", e);
		}
		return result;
	}

	/**
	 * Get the log time of a blocklog entry
	 * @param index index of blocklog entry
	 * @return time for blocklog entry
	 */
	public static synchronized long getEntryTime(Context context, int index) {
		long result = -1;
		initialize(context);
		try {
			JSONObject entry = entries.getJSONObject(index);
			result = entry.getLong("time");
		} catch (JSONException e) {
			Logger.error("WebrootSecurity", "Could not get time for block log entry", e);
		}
		return result;
	}
	
	/**
	 * Get the display name for this blocklog entry
	 * @param index index of blocklog entry
	 * @return display name of blocklog entry
	 */
	public static synchronized String getEntryName(Context context, int index) {
		String result = null;
		initialize(context);
		try {
			JSONObject entry = entries.getJSONObject(index);
			result = entry.getString("name");
		} catch (JSONException e) {
			Logger.error("WebrootSecurity", "Could not get name for block log entry", e);
		}
		return result;
	}

	/**
	 * Get the phone number for this blocklog entry
	 * @param index index of blocklog entry
	 * @return phone number of blocklog entry
	 */
	public static synchronized String getEntryPhone(Context context, int index) {
		String result = null;
		initialize(context);
		try {
			JSONObject entry = entries.getJSONObject(index);
			result = entry.getString("phone");
		} catch (JSONException e) {
			Logger.error("WebrootSecurity", "Could not get phone number for block log entry", e);
		}
		return result;
	}

	/**
	 * Get the SMS body for this blocklog entry
	 * @param index index of blocklog entry
	 * @return SMS body, or null if none
	 */
	public static synchronized String getEntrySmsBody(Context context, int index) {
		String result = null;
		initialize(context);
		try {
			JSONObject entry = entries.getJSONObject(index);
			result = entry.getString("smsBody");
		} catch (JSONException e) {
			Logger.error("WebrootSecurity", "Could not get SMS body for block log entry", e);
		}
		return result;
	}
	
	/**
	 * Load block log from file
	 */
	private static synchronized void loadFromFile() {
		byte[] fileData;
		FileInputStream inStream;
		
		// Starts empty, so a missing, unreadable or corrupt file leaves an empty log.
		entries = new JSONArray();
		try {
			inStream = appContext.openFileInput("BlockLog");
			// Reads the whole file in one call sized by available().
			try {
				fileData = new byte[inStream.available()];
				inStream.read(fileData);
			} finally {
				inStream.close();
			}
			
			String fileString = new String(fileData);
			try {
				entries = new JSONArray(fileString);
			}
			catch(JSONException ex) {
				Logger.error("WebrootSecurity", "Corrupt block log found", ex);
			}
		} catch(FileNotFoundException e) { // No log file; leave blank
		} catch(IOException e) {
			Logger.error("WebrootSecurity", "IOException loading block log", e);
		}
	}

	
	/**
	 * Save block log to file
	 */
	private static synchronized boolean saveToFile() {
		boolean saveStatus = false;
		// Written with the platform default charset, the same one loadFromFile decodes with.
		String entriesString = entries.toString();
		try {
			FileOutputStream outStream = appContext.openFileOutput("BlockLog", Context.MODE_PRIVATE);
			try {
				outStream.write(entriesString.getBytes());
			} finally {
				outStream.close();
			}
			saveStatus = true;
		}
		catch(FileNotFoundException ex) {
			Logger.error("WebrootSecurity", "FileNotFoundException writing block log", ex);
		}
		catch(IOException ex) {
			Logger.error("WebrootSecurity", "IOException writing block log", ex);
		}
		return saveStatus;
	}
}
