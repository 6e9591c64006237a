/*
 * Builds activity records for scan findings, PUA detections, app events and version installs, and
 * passes them to MobilePortalMessages for delivery to the portal. Each single-activity method
 * fills a JSONArray of extra parameters and calls sendActivity, which stamps the current time, or
 * sendActivityAt with a given time. Both add the device id, license key and numeric activity type,
 * then send message 1. The batch methods instead build complete activity objects with
 * createActivityObject and send them together in an "activities" array as message 13. Categories
 * are sent as ordinal plus one, and most reporters first fold PUAAdSDK into PUA.
 */
package com.obdator.security.sme;

import android.content.Context;

import com.obdator.engine.DefinitionCategoryEnum;
import com.obdator.engine.InstalledAppItem;
import com.obdator.engine.MalwareFoundItem;
import com.obdator.engine.MalwareFoundItemFile;
import com.obdator.engine.QuarantineFile;
import com.obdator.security.logging.Logger;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class manages reporting activity information to the Portal.  
 * 
 */
public class PortalActivityReporter {
	
	/**
	 * Reports a threat found in an installed app as activity type 2. The first parameter joins
	 * package name and version, e.g. "com.example.app (1.2)", and the second is the category id.
	 */
	public static void addInstalledAppThreatActivity(Context context, String packageName, String version, DefinitionCategoryEnum category) {
		// PUAAdSDK should be reported as a PUA
		if (category == DefinitionCategoryEnum.PUAAdSDK) {
			category = DefinitionCategoryEnum.PUA;
		}
		JSONArray additionalParams = new JSONArray();
		additionalParams.put(String.format("%s (%s)", packageName, version));
		// Category ids are 1-based: the enum constant with ordinal 0 is sent as 1, so reordering
		// DefinitionCategoryEnum changes the ids the portal receives.
		additionalParams.put(category.ordinal()+1);
		sendActivity(context, 2, additionalParams);
	}

	/**
	 * Sends the same type-2 activity as addInstalledAppThreatActivity, but keyed by a bare threat
	 * name instead of package and version.
	 */
	public static void addThreatActivity(Context context, String threatName, DefinitionCategoryEnum category) {
		// PUAAdSDK should be reported as a PUA
		if (category == DefinitionCategoryEnum.PUAAdSDK) {
			category = DefinitionCategoryEnum.PUA;
		}
		JSONArray additionalParams = new JSONArray();
		additionalParams.put(threatName);
		additionalParams.put(category.ordinal()+1);
		sendActivity(context, 2, additionalParams);
	}

	/**
	 * Builds the fields shared by every batched activity. The device id goes in the "email" field,
	 * and the timestamp is taken when the object is built, not when the batch is sent. Callers add
	 * "activityAdditionalParameters" themselves.
	 */
	private static JSONObject createActivityObject(Context context, int idx) throws JSONException {
		String email = LicenseManager.getDeviceId(context);
		String code = LicenseManager.getLicenseKey(context);

		JSONObject activityObject = new JSONObject();
		activityObject.put("email", email);
		activityObject.put("code", code);
		activityObject.put("activityDate", new Date().getTime());
		activityObject.put("activityTypeId", idx);
		return activityObject;
	}

	/**
	 * Sends one type-2 activity per quarantine entry, grouped into batch messages. A JSONException
	 * on one entry is logged and only that entry is skipped. entry.category is used as given.
	 */
	public static void addAvProtectionActivities(Context context, ArrayList<NewAvProtectionActivity.QuarantineEntry> quarantineEntries) {
		JSONArray activities = new JSONArray();
		for (int i = 0; i < quarantineEntries.size(); i++) {
			NewAvProtectionActivity.QuarantineEntry entry = quarantineEntries.get(i);
			try {
				// add individual activity to activities array
				JSONObject activityObject = createActivityObject(context, 2);
				JSONArray additionalArray = new JSONArray();
				additionalArray.put(entry.name);
				additionalArray.put(entry.category.ordinal()+1);
				// The parameter array is stored as its JSON text, not as a nested array, which
				// matches what sendActivityAt does for single activities.
				activityObject.put("activityAdditionalParameters", additionalArray.toString());
				activities.put(activityObject);
				
				// The batch is flushed once it holds more than 100, so full batches carry 101
				// activities. With 250 entries, batches go out at 101 and 202, and the remaining
				// 48 are sent after the loop.
				if (activities.length() > 100) {
					sendActivities(context, activities);
					activities = new JSONArray();
				}
			} catch (JSONException e) {
				Logger.error("addActivity - JSONException: ", e);
			}
		}

		// send activities to the portal
		if (activities.length() > 0) {
			// The final send is skipped when the list is empty or the last flush took everything,
			// e.g. with exactly 101 entries.
			sendActivities(context, activities);
		}
	}	

	/**
	 * Records a type-1 activity dated at installDate instead of now. major, minor and rev must be
	 * non-null, since toString is called on each. They are sent as strings, e.g. 5, 2, 17 become
	 * "5", "2", "17".
	 */
	public static void addVersionActivity(Context context, Date installDate, Integer major, Integer minor, Integer rev) {

		JSONArray additionalParams = new JSONArray();
		additionalParams.put(major.toString());
		additionalParams.put(minor.toString());
		additionalParams.put(rev.toString());
		
		sendActivityAt(context, 1, additionalParams, installDate);
	}

	/**
	 * Sends a type-3 activity for a PUA found in an installed app, with the same
	 * package-and-version and category parameters as the type-2 app report.
	 */
	public static void addPuaAppActivity(Context context, String packageName, String version, DefinitionCategoryEnum category) {
		// PUAAdSDK should be reported as a PUA
		if (category == DefinitionCategoryEnum.PUAAdSDK) {
			category = DefinitionCategoryEnum.PUA;
		}
		JSONArray additionalParams = new JSONArray();
		additionalParams.put(String.format("%s (%s)", packageName, version));
		additionalParams.put(category.ordinal()+1);
		sendActivity(context, 3, additionalParams);
	}

	/**
	 * Sends a type-4 activity for a PUA file, with the path and the 1-based category id as
	 * parameters.
	 */
	public static void addPuaFileActivity(Context context, String filePath, DefinitionCategoryEnum category) {
		// PUAAdSDK should be reported as a PUA
		if (category == DefinitionCategoryEnum.PUAAdSDK) {
			category = DefinitionCategoryEnum.PUA;
		}
		JSONArray additionalParams = new JSONArray();
		additionalParams.put(filePath);
		additionalParams.put(category.ordinal()+1);
		sendActivity(context, 4, additionalParams);
	}

	/**
	 * Sends batched type-4 activities, one per file. Besides the shared fields, each object also
	 * carries top-level "filepath" and "threatname". Batching follows the same more-than-100 flush
	 * rule as addAvProtectionActivities.
	 */
	public static void addFileActivities(Context context, MalwareFoundItemFile[] files) {
		JSONArray activities = new JSONArray();
		for (int i = 0; i < files.length; i++) {
			try {
				// add individual activity to activities array
				MalwareFoundItemFile entry = files[i];
				// The definition metadata is looked up here for the category, and again below for
				// the threat name.
				DefinitionCategoryEnum category = entry.getDefMetadata(context).getCategory();
				// PUAAdSDK should be reported as a PUA
				if (category == DefinitionCategoryEnum.PUAAdSDK) {
					category = DefinitionCategoryEnum.PUA;
				}
				JSONObject activityObject = createActivityObject(context, 4);
				activityObject.put("filepath", entry.getFilePath());
				activityObject.put("threatname", entry.getDefMetadata(context).getName());
				JSONArray additionalArray = new JSONArray();
				additionalArray.put(entry.getFilePath());  // additional param 1 is the file path
				additionalArray.put(category.ordinal()+1);  // additional param 2 is the category
				activityObject.put("activityAdditionalParameters", additionalArray.toString());
				activities.put(activityObject);

				if (activities.length() > 100) {
					sendActivities(context, activities);
					activities = new JSONArray();
				}

			} catch (JSONException e) {
				Logger.error("addActivity - JSONException: ", e);
			}
		}

		// send activities to the portal
		if (activities.length() > 0) {
			sendActivities(context, activities);
		}

	}	


	/**
	 * Sends a type-5 activity for an installed app, with package and version joined, then the
	 * 1-based category.
	 */
	public static void addInstalledAppActivity(Context context, String packageName, String version, DefinitionCategoryEnum category) {
		// PUAAdSDK should be reported as a PUA
		if (category == DefinitionCategoryEnum.PUAAdSDK) {
			category = DefinitionCategoryEnum.PUA;
		}
		JSONArray additionalParams = new JSONArray();
		additionalParams.put(String.format("%s (%s)", packageName, version));
		additionalParams.put(category.ordinal()+1);
		sendActivity(context, 5, additionalParams);
	}

	/**
	 * Dispatches on the found type. Installed apps and files each produce a type-7 activity with
	 * no category, any other type sends nothing, and AnalyticsReporter.logIgnoredItem runs in
	 * every case. The casts rely on the found type matching the item's class.
	 */
	public static void reportMalwareFound(Context context, MalwareFoundItem entry) {
		switch (entry.getMalwareFoundType()) {
		case InstalledApp:
			addAppDetectedActivity(context, ((InstalledAppItem)entry).getDisplayName(), ((InstalledAppItem)entry).getPackageName());
			break;
		case File:
			addFileDetectedActivityNoCategory(context, ((MalwareFoundItemFile)entry).getFilePath());
			break;
		default:
			break;
		}
		AnalyticsReporter.logIgnoredItem(entry);
	}

	/**
	 * Sends type 7 with a single parameter, e.g. display name "Maps" and package
	 * "com.example.maps" give "Maps (com.example.maps)".
	 */
	private static void addAppDetectedActivity(Context context, String displayName, String packageName) {
		JSONArray additionalParams = new JSONArray();
		additionalParams.put(String.format("%s (%s)", displayName, packageName));
		sendActivity(context, 7, additionalParams);
		
	}

	/**
	 * Works like reportMalwareFound, but both branches append the category id after the name or
	 * path.
	 */
	public static void reportMalwareFoundWithCategory(Context context, MalwareFoundItem item, DefinitionCategoryEnum category) {
		// PUAAdSDK should be reported as a PUA
		if (category == DefinitionCategoryEnum.PUAAdSDK) {
			category = DefinitionCategoryEnum.PUA;
		}
		switch (item.getMalwareFoundType()) {
		case InstalledApp:
			addAppDetectedActivityWithCategory(context, ((InstalledAppItem)item).getDisplayName(), ((InstalledAppItem)item).getPackageName(), category);
			break;
		case File:
			addFileDetectedActivity(context, ((MalwareFoundItemFile)item).getFilePath(), category);
			break;
		default:
			break;
		}
		AnalyticsReporter.logIgnoredItem(item);
	}

	/**
	 * Uses the same dispatch for a quarantined item, taking its stored package display name or
	 * original path.
	 */
	public static void reportScannedItemWithCategory(Context context, QuarantineFile item, DefinitionCategoryEnum category) {
		// PUAAdSDK should be reported as a PUA
		if (category == DefinitionCategoryEnum.PUAAdSDK) {
			category = DefinitionCategoryEnum.PUA;
		}
		switch (item.getMalwareFoundType()) {
		case InstalledApp:
			addAppDetectedActivityWithCategory(context, item.getPackageDisplayName(), item.getPackageName(), category);
			break;
		case File:
			addFileDetectedActivity(context, item.getOriginalPath(), category);
			break;
		default:
			break;
		}
		AnalyticsReporter.logIgnoredItem(item);
	}

	/**
	 * Shared by both category-aware reporters; sends type 7 with the path, then the category id.
	 */
	private static void addFileDetectedActivity(Context context, String filePath, DefinitionCategoryEnum category) {
		// PUAAdSDK should be reported as a PUA
		if (category == DefinitionCategoryEnum.PUAAdSDK) {
			category = DefinitionCategoryEnum.PUA;
		}
		JSONArray additionalParams = new JSONArray();
		additionalParams.put(filePath);
		additionalParams.put(category.ordinal()+1);
		sendActivity(context, 7, additionalParams);
	}
	
	/**
	 * App form of addFileDetectedActivity: sends the joined display name and package, then the
	 * category id.
	 */
	private static void addAppDetectedActivityWithCategory(Context context, String displayName, String packageName, DefinitionCategoryEnum category) {
		// PUAAdSDK should be reported as a PUA
		if (category == DefinitionCategoryEnum.PUAAdSDK) {
			category = DefinitionCategoryEnum.PUA;
		}
		JSONArray additionalParams = new JSONArray();
		additionalParams.put(String.format("%s (%s)", displayName, packageName));
		additionalParams.put(category.ordinal()+1);
		sendActivity(context, 7, additionalParams);
		
	}
	
	/**
	 * Sends type 7 with only the path, used when no category is known, so the portal gets a
	 * one-element parameter array.
	 */
	private static void addFileDetectedActivityNoCategory(Context context, String filePath) {
		JSONArray additionalParams = new JSONArray();
		additionalParams.put(filePath);
		sendActivity(context, 7, additionalParams);
	}
	
	/**
	 * Types 8, 9, 17 and 18 each send one subject string as their only parameter.
	 */
	public static void addActivityType8(Context context, String subject) {
		JSONArray additionalParams = new JSONArray();
		additionalParams.put(subject);
		sendActivity(context, 8, additionalParams);
	}
	
	public static void addActivityType18(Context context, String subject) {
		JSONArray additionalParams = new JSONArray();
		additionalParams.put(subject);
		sendActivity(context, 18, additionalParams);
	}
	
	public static void addActivityType9(Context context, String subject) {
		JSONArray additionalParams = new JSONArray();
		additionalParams.put(subject);
		sendActivity(context, 9, additionalParams);
	}
	
	public static void addActivityType17(Context context, String subject) {
		JSONArray additionalParams = new JSONArray();
		additionalParams.put(subject);
		sendActivity(context, 17, additionalParams);
	}

	/**
	 * Types 10, 11, 13 and 14 each send only a package name.
	 */
	public static void addActivityType10(Context context, String pkgname) {
		JSONArray additionalParams = new JSONArray();
		additionalParams.put(pkgname);
		sendActivity(context, 10, additionalParams);		
	}

	public static void addActivityType11(Context context, String pkgname) {
		JSONArray additionalParams = new JSONArray();
		additionalParams.put(pkgname);
		sendActivity(context, 11, additionalParams);		
	}

	/**
	 * Type 12 carries no parameters, but the empty array is still sent, serialized as "[]".
	 */
	public static void addActivityType12(Context context) {
		JSONArray additionalParams = new JSONArray();
		sendActivity(context, 12, additionalParams);		
	}

	public static void addActivityType13(Context context, String pkgname) {
		JSONArray additionalParams = new JSONArray();
		additionalParams.put(pkgname);
		sendActivity(context, 13, additionalParams);		
	}

	public static void addActivityType14(Context context, String pkgname) {
		JSONArray additionalParams = new JSONArray();
		additionalParams.put(pkgname);
		sendActivity(context, 14, additionalParams);		
	}

	/**
	 * Type-15 parameters are the package name followed by an object, e.g.
	 * ["com.example",{"DetectedNotBlocked":true}]. The object is serialized to text along with the
	 * rest of the array.
	 */
	public static void addActivityType15(Context context, String pkgname, boolean detectedNotBlocked) {
		JSONArray additionalParams = new JSONArray();
		additionalParams.put(pkgname);
		
		JSONObject jobj = new JSONObject();
		try {
			// If this put threw, the object would be appended without the flag.
			jobj.put("DetectedNotBlocked", detectedNotBlocked);
		} catch (JSONException e) {
			// ignored
		}
		
		additionalParams.put(jobj);
		sendActivity(context, 15, additionalParams);
	}


	/**
	 * Sends type 15 with the callee name placed before the package name, so the flag object moves
	 * to the third position.
	 */
	public static void addActivityType15Named(Context context, String calleename, String pkgname, boolean detectedNotBlocked) {
		JSONArray additionalParams = new JSONArray();
		additionalParams.put(calleename);
		additionalParams.put(pkgname);

		JSONObject jobj = new JSONObject();
		try {
			jobj.put("DetectedNotBlocked", detectedNotBlocked);
		} catch (JSONException e) {
			// ignored
		}

		additionalParams.put(jobj);
		sendActivity(context, 15, additionalParams);
	}

	/**
	 * Sends type 16 with a single joined parameter. A null name or path is replaced by "unknown",
	 * e.g. null and "/sdcard/x.apk" give "unknown (/sdcard/x.apk)".
	 */
	public static void addActivityType16(Context context, String malwarename,
			String filenamepath) {
		JSONArray additionalParams = new JSONArray();
		malwarename = malwarename == null ? "unknown" : malwarename; 
		filenamepath = filenamepath == null ? "unknown" : filenamepath;
		additionalParams.put(String.format("%s (%s)", malwarename, filenamepath));
		sendActivity(context, 16, additionalParams);
	}

	/**
	 * Sends type-16 activities for all entries in one message, with no size limit. Each object
	 * carries "filepath" and "threatname", plus the path as its only parameter.
	 */
	public static void addMalwareFoundActivities(Context context, ArrayList<MalwareFoundItem> entries) {
		JSONArray activities = new JSONArray();
		for (int i = 0; i < entries.size(); i++) {
			try {
				// add individual activity to activities array
				MalwareFoundItem entry = entries.get(i);
				String filenamepath = "";
				String malwareName = "";
				// Entries of neither class keep empty strings for both path and name, but are
				// still sent. For files, the name is the found-type name plus the package; for
				// apps, it is the display name plus the package, and the package also fills the
				// path.
				if (entry instanceof MalwareFoundItemFile) {
					MalwareFoundItemFile e = (MalwareFoundItemFile) entry;
					filenamepath = e.getFilePath();
					malwareName = String.format("%s (%s)",
							e.getMalwareFoundType().name(),
							e.getPackageName());
				} else if (entry instanceof InstalledAppItem) {
					InstalledAppItem ia = (InstalledAppItem) entry;
					filenamepath = ia.getPackageName();
					malwareName = String.format("%s (%s)", ia.getDisplayName(),
							ia.getPackageName());
				}

				JSONObject activityObject = createActivityObject(context, 16);
				activityObject.put("filepath", filenamepath);
				activityObject.put("threatname", malwareName);
				JSONArray additionalArray = new JSONArray();
				additionalArray.put(filenamepath); // additional param 1 is the file path
				activityObject.put("activityAdditionalParameters",
						additionalArray.toString());
				activities.put(activityObject);

			} catch (JSONException e) {
				Logger.error("addActivity - JSONException: ", e);
			}
		}

		// send activities to the portal
		if (activities.length() > 0) {
			sendActivities(context, activities);
		}

	}
	
	/**
	 * Sends type 16 with the bare malware name, without the path suffix that addActivityType16
	 * adds.
	 */
	public static void addActivityType16Simple(Context context, String malwarename) {
		JSONArray additionalParams = new JSONArray();
		additionalParams.put(malwarename);
		sendActivity(context, 16, additionalParams);
	}

	/**
	 * Every non-batched reporter except addVersionActivity ends here, so their activity date is
	 * the moment of sending.
	 */
	private static void sendActivity(final Context context, int idx, JSONArray additionalParams) {
		sendActivityAt(context, idx, additionalParams, new Date());
	}
	
	/**
	 * Builds the single-activity message from the device id, license key, date in epoch
	 * milliseconds, type id and extra parameters as JSON text, then sends it as message 1.
	 */
	private static void sendActivityAt(final Context context, int idx, JSONArray additionalParams, Date when) {
		// build the request
		JSONObject json = new JSONObject();
		try {
			Logger.debug("Adding activity type: " + idx);
			json.put("email", LicenseManager.getDeviceId(context));
			json.put("code", LicenseManager.getLicenseKey(context));
			json.put("activityDate", when.getTime());
			json.put("activityTypeId", idx);
			json.put("activityAdditionalParameters", additionalParams.toString());

		} catch (JSONException e) {
			Logger.error("addActivity - JSONException: ", e);
		}

		MobilePortalMessages.sendMessage(context, 1, json);
	}

	/**
	 * Sends multiple activities to portal
	 * @param context Android Context
	 * @param activities The activities to send
	 */
	private static void sendActivities(final Context context, JSONArray activities) {
		try {
			JSONObject json = new JSONObject();
			json.put("activities", activities);
			// The array sits directly under "activities", while each element's parameters are
			// already strings. Every batched activity goes out as message 13.
			MobilePortalMessages.sendMessage(context, 13, json);

		} catch (JSONException e) {
			Logger.error("addActivity - JSONException: ", e);
		}
	}
}
