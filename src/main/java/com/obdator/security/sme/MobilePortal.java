/*
 * Client for a remote device-management portal: it builds JSON requests, posts them over HTTP or
 * HTTPS, and turns the portal's numeric result codes into local license and scheduling changes or
 * typed exceptions. Interactive calls (link, set or change password, command-queue retrieval) go
 * through buildPortalUrl, postToPortal, parseResponse and getResultCode in that order. Most other
 * reports (locate, mugshot, check-in, app list, settings, acknowledgements) are instead handed to
 * MobilePortalMessages.sendMessage with a numeric message type. Host and SSL settings are cached
 * in static fields loaded lazily from AppPreferences. Requests authenticate with the stored device
 * id as "email" and the stored license key as "code".
 */
package com.obdator.security.sme;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.database.Cursor;
import android.os.Build;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;

import com.obdator.engine.appinfo.InfoContract.AppInfoTable.InstalledAppsTable;
import com.obdator.engine.appinfo.InfoProvider;
import com.obdator.engine.cloud.CloudConnection;
import com.obdator.engine.cloud.CloudConnection.CloudForbiddenException;
import com.obdator.engine.cloud.CloudConnection.CloudNetworkException;
import com.obdator.engine.cloud.CloudConnection.CloudNotFoundException;
import com.obdator.engine.cloud.CloudConnection.CloudRequestException;
import com.obdator.engine.common.EngineOption;
import com.obdator.engine.device.RootDetector;
import com.obdator.security.camera.PhotoMetadata;
import com.obdator.security.logging.Logger;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MobilePortal {
	
	private static final String LOGTAG = "WebrootSecurity";
	
	// Portal result codes
	private static final int ERROR_SUCCESS = 0;
	/**
	 * Only these codes get named cases in getResultCode; any other value, such as 4 or 9, is
	 * returned with no local action, and linkDevice checks 9 itself.
	 */
	private static final int ERROR_NO_DEVICE_FOUND = 1;
	private static final int ERROR_PASSWORD_ALREADY_SET = 2;
	private static final int ERROR_KK_VALUE_INVALID = 3;
	private static final int ERROR_INVALID_MARID = 5;
	private static final int ERROR_PASSWORD_NOT_SET = 6;
	private static final int ERROR_PASSWORD_INCORRECT = 7;
	private static final int ERROR_DEVICE_REMOVED = 8;
	private static final int ERROR_SUBSCRIPTION_EXPIRED = 10;
	private static final int ERROR_UNEXPECTED = 99;
	
	/**
	 * Lazily filled by getHost from preferences and kept for the life of the process; setHost
	 * replaces it.
	 */
	private static String serverHost = null;
	/**
	 * Null means the preference has not been read yet; isUsingSsl fills it on first use.
	 */
	private static Boolean useSsl = null;
	private static Handler handler = null;
	private static ClearableDialog requestSender = null;
	
	/**
	 * Base type for every portal failure, so callers can catch one type for all four subclasses.
	 */
	public static class PortalException extends Exception {

		public PortalException(String errorMessage) {
			super(errorMessage);
		}
	}

	/**
	 * Thrown by postToPortal when the underlying connection reports a network, not-found, request
	 * or forbidden failure.
	 */
	public static class PortalRequestException extends PortalException {

		public PortalRequestException(String errorMessage) {
			super(errorMessage);
		}	
	}
	
	/**
	 * Thrown when a request body cannot be built, a response lacks a readable result code, or
	 * storing portal results locally fails.
	 */
	public static class PortalSetupException extends PortalException {

		public PortalSetupException(String errorMessage) {
			super(errorMessage);
		}	
	}
	
	/**
	 * Thrown when the portal answers with a non-success result code that the caller treats as
	 * fatal.
	 */
	public static class PortalResultException extends PortalException {

		public PortalResultException(String errorMessage) {
			super(errorMessage);
		}	
	}
	
	/**
	 * Raised only by linkDevice for result code 9; the constructor is package-private, so only
	 * this package can create it.
	 */
	public static class PortalDeviceRejectedException extends PortalException {

		PortalDeviceRejectedException(String errorMessage) {
			super(errorMessage);
		}
	}
	
	// ////////////////////////
	// Mobile portal options
	// ////////////////////////
	public static boolean isUsingSsl(Context context){
		// Read once from preferences; later calls return the cached value even if the preference
		// changes elsewhere.
		if(useSsl == null) useSsl = AppPreferences.getBooleanOrDefault(context, "PREF_MOBILE_PORTAL_USE_SSL");
		return useSsl;
	}
	
	public static void setUsingSsl(Context context, boolean usingSsl){
		// Updates the cache and the stored preference together so later calls and later process
		// starts agree.
		useSsl = usingSsl;
		AppPreferences.putBoolean(context, "PREF_MOBILE_PORTAL_USE_SSL", usingSsl);
		Logger.info(LOGTAG, "Mobile Portal use SSL set to: " + usingSsl);
	}
	
	public static String getHost(Context context) {
		if( serverHost == null )
			serverHost = AppPreferences.getString(context, "PREF_MOBILE_PORTAL_HOST", "svc.webrootmobile.com");
		return serverHost;
	}
	
	public static void setHost(Context context, String host) {
		// The cache keeps the trimmed host while the preference keeps the string as given;
		// buildPortalUrl trims again, so both yield the same URL.
		serverHost = host.trim();
		AppPreferences.putString(context, "PREF_MOBILE_PORTAL_HOST", host);		
		Logger.info(LOGTAG, "Mobile Portal set to: " + host);
	}
	
	public static boolean isSetupComplete(Context context){
		// True only after a successful setUserPassword call has stored the flag; otherwise the
		// preference default applies.
		return AppPreferences.getBooleanOrDefault(context, "PREF_MOBILE_PORTAL_SETUP_COMPLETE");
	}
	
	public static String buildPortalUrl(Context context, String urlType){
		return isUsingSsl(context) ?
			String.format("https://%s/devicesvc/%s", getHost(context).trim(), urlType)
			: String.format("http://%s/devicesvc/%s", getHost(context).trim(), urlType);		
	}

	/**
	 * Requests from Mobile Portal to link to the Mobile Portal account.
	 * 
	 * @return the portal's "userNotSetup" flag for the linked account.<br>
	 */
	public static boolean linkDevice(Context context,
			String email,
			String password) 
	throws PortalDeviceRejectedException, PortalResultException, PortalRequestException, PortalSetupException {
		// Create the request.
		JSONObject portalJson = new JSONObject();
		
		String tempHash = LicenseManager.convertValue(email.toLowerCase() + password).toLowerCase();
		String passwordHash = LicenseManager.convertValue(tempHash + password).toLowerCase();

		// Fixed values sent as deviceTypeID and platformID in the link request.
		int deviceType = 3;
		int platformID = 2;
		TelephonyManager telManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		String uniqueDeviceId = RootDetector.deviceId(context);
		String devicePhoneNumber = PhoneNumbers.getPhoneNumber(context);
		// Left empty when the telephony service is unavailable, so the request still builds.
		String deviceAddress = telManager != null ? telManager.getDeviceId() : "";
		String deviceMake = Build.MANUFACTURER;
		String deviceModel = Build.MODEL;
		
		// Get the client version
		PackageManager manager = context.getPackageManager();
		// Stays empty if the package lookup fails; the link request is still sent.
		String CurrentVersion = "";
		try{
			PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
			CurrentVersion = info.versionName;
		}catch(NameNotFoundException e){
			Logger.error(LOGTAG, "Could not retrieve package code", e);
		}
		
		//Extract major and minor versions
		String osFullVersion = Build.VERSION.RELEASE;
		String osMajorVersion="0";
		String osMinorVersion="0";
		// For example "7.1.2" gives major "7" and minor "1"; "10" gives major "10" and keeps minor
		// "0".
		String[] versionTokens = osFullVersion.split("\\.");
		if (versionTokens.length >0){
			osMajorVersion = versionTokens[0];
		}
		if (versionTokens.length >1){
			osMinorVersion = versionTokens[1];
		}		 	
		
		//the portal expects a numeric major version, so map the letter N to 7
		if (osMajorVersion.equals("N")) {
			osMajorVersion = "7";
		}
		
		//the portal expects a numeric major version, so map the letter O to 8
		if (osMajorVersion.equals("O")){
			osMajorVersion ="8";
		}
		
		try
		{
			portalJson.put("email", email);
			portalJson.put("code", passwordHash);
			portalJson.put("deviceTypeID", deviceType);
			portalJson.put("uniqueDeviceID", uniqueDeviceId);
			portalJson.put("phoneNumber", devicePhoneNumber);
			portalJson.put("deviceAddress", deviceAddress);
			portalJson.put("deviceMake", deviceMake);
			portalJson.put("deviceModel", deviceModel);
			portalJson.put("platformID", platformID);
			portalJson.put("clientVersion", CurrentVersion);
			portalJson.put("osMajorVersion", osMajorVersion);
			portalJson.put("osMinorVersion", osMinorVersion);
		}
		catch (JSONException e)
		{
			Logger.error(LOGTAG,
					"linkDevice - JSONException: " + e.getMessage(), e);
			throw new PortalSetupException("linkDevice: "
					+ e.getLocalizedMessage());
		}

		// A failed post throws PortalRequestException here before any local state is touched.
		String responseJsonStr = MobilePortal.postToPortal(MobilePortal.buildPortalUrl(context, "link-device"), portalJson.toString());
		JSONObject responseJson = parseResponse(responseJsonStr);
		boolean userHasPasswordSet = false;
		// Unparseable or code-less responses make getResultCode throw PortalSetupException; it may
		// also change license and alarm state.
		int resultCode = getResultCode(context, responseJson);
		switch (resultCode) {
		case ERROR_SUCCESS: {
			// Store the user credentials and the keycode.
			try {
				// Credentials are stored before the keycode is read, so a response without
				// "keycode" throws only after they are saved.
				LicenseManager.storeCredentials(context, email, passwordHash);
				LicenseManager.updateLicense(context, responseJson.getString("keycode"), EngineOption.ALL);
				// The returned value is the portal's "userNotSetup" field; a missing field throws
				// PortalSetupException.
				userHasPasswordSet = responseJson.getBoolean("userNotSetup");
			} catch (Exception e) {
				Logger.error(LOGTAG, "linkDevice - Exception: " + e.getMessage(), e);
				throw new PortalSetupException("linkDevice: " + e.getLocalizedMessage());
			}
		}
		break;

		default: {
			try {
				// Any non-success code wipes the stored credentials before the exception is
				// raised.
				LicenseManager.storeCredentials(context, "", "");
			} catch (JSONException e) {
				Logger.error(LOGTAG,
						"linkDevice - JSONException updating user credentials: " + e.getMessage(), e);
				throw new PortalSetupException("linkDevice: "
						+ e.getLocalizedMessage());
			}

			Logger.error(LOGTAG, "linkDevice - Error Code: " + resultCode);
			// Code 9 is singled out so callers can tell a rejected device from other failures.
			if (resultCode == 9) throw new PortalDeviceRejectedException("linkDevice Error: " + resultCode);
			else throw new PortalResultException("linkDevice Error: " + resultCode);
		}
		}
		return userHasPasswordSet;
	}

	/*
	 * Generic command which will send back the response code as an int
	 */
	public static int updateUserPassword(Context context,
			String email,
			String passwordHash,
			String passwordHashSolution,
			String commandPath) throws PortalRequestException, PortalSetupException
	{
		
		// Create the request.
		JSONObject portalJson = new JSONObject();
		
		try
		{
			portalJson.put("email", email);
			portalJson.put("code", passwordHash);
			portalJson.put("passwordHash", passwordHashSolution);
		}
		catch (JSONException e)
		{
			Logger.error(LOGTAG,
					"updateUserPassword - JSONException: " + e.getMessage(), e);
			throw new PortalSetupException("updateUserPassword: "
					+ e.getLocalizedMessage());
		}

		
		// commandPath is appended to the portal base URL as given; the raw result code is
		// returned, and callers must interpret it.
		String responseJsonStr = MobilePortal.postToPortal(MobilePortal.buildPortalUrl(context, commandPath), portalJson.toString());
		JSONObject responseJson = parseResponse(responseJsonStr);
		int resultCode = MobilePortal.getResultCode(context, responseJson);
		
		return resultCode;
	}

	/**
	 * Requests from Mobile Portal to update the password for the mobile protection account
	 * and stores the new password hash on success.
	 */
	public static void changePassword(Context context,
			String currentPassword,
			String newPassword) 
	throws PortalResultException, PortalRequestException, PortalSetupException {
		// Create the request.
		JSONObject portalJson = new JSONObject();
		
		// The stored device id serves as the account email, and its lowercased form seeds both
		// hashes.
		String currentEmail = LicenseManager.getDeviceId(context);
		String emailBase = currentEmail.toLowerCase();
		String tempHash = LicenseManager.convertValue(emailBase + currentPassword).toLowerCase();
		String passwordHash = LicenseManager.convertValue(tempHash + currentPassword).toLowerCase();
		
		// Reuses tempHash for the new password with the same two-step scheme used by linkDevice.
		tempHash = LicenseManager.convertValue(emailBase + newPassword).toLowerCase();
		String newPasswordHash = LicenseManager.convertValue(tempHash + newPassword).toLowerCase();
		
		try
		{
			portalJson.put("email", LicenseManager.getDeviceId(context));
			// Authenticates with the stored license key, while the current-password hash proves
			// knowledge of the old password.
			portalJson.put("code", LicenseManager.getLicenseKey(context));
			portalJson.put("currentPasswordHash", passwordHash);
			portalJson.put("newPasswordHash", newPasswordHash);
		}
		catch (JSONException e)
		{
			Logger.error(LOGTAG,
					"changePassword - JSONException: " + e.getMessage(), e);
			throw new PortalSetupException("changePassword: "
					+ e.getLocalizedMessage());
		}

		
		String responseJsonStr = MobilePortal.postToPortal(MobilePortal.buildPortalUrl(context, "change-password"), portalJson.toString());
		JSONObject responseJson = parseResponse(responseJsonStr);
		int resultCode = getResultCode(context, responseJson);
		switch (resultCode) {
		case ERROR_SUCCESS: {
			// Store the user password.
			try {
				// On success the new hash is stored through setLicenseCode.
				LicenseManager.setLicenseCode(context, newPasswordHash);
				
			} catch (Exception e) {
				Logger.error(LOGTAG, "changePassword - Exception: " + e.getMessage(), e);
				throw new PortalSetupException("changePassword: " + e.getLocalizedMessage());
			}
		}
		break;

		default: {
			Logger.error(LOGTAG, "changePassword - Error Code: " + resultCode);
			// Unlike setUserPassword and linkDevice, a failure here leaves stored credentials in
			// place.
			throw new PortalResultException("changePassword Error: " + resultCode);
		}
		}
	}

	/**
	 * Set a user password to Mobile Portal
	 * @param context
	 * @param newPassword
	 * @throws PortalResultException
	 * @throws PortalRequestException
	 * @throws PortalSetupException
	 */
	public static void setPassword(Context context, String newPassword) throws PortalResultException, PortalRequestException, PortalSetupException {
		// Uses the stored device id and license key, so the device must already be linked.
		String currentEmail = LicenseManager.getDeviceId(context);
		String currentAuthorizationCode = LicenseManager.getLicenseKey(context);
		setUserPassword(context, currentEmail, currentAuthorizationCode, newPassword, "set-password");
	}

	/**
	 * Set a user password
	 * @param context
	 * @param currentEmail
	 * @param newPassword
	 * @param currentAuthorizationCode
	 * @param requestPath
	 * @throws PortalSetupException
	 */
	public static void setUserPassword(Context context, String currentEmail, String currentAuthorizationCode, String newPassword, String requestPath) throws PortalResultException, PortalRequestException, PortalSetupException {
		
		// The password is trimmed before hashing, so leading or trailing spaces never reach the
		// hash.
		String passwordInput = newPassword.trim();
		
		//only the set and change password APIs are supported
		if(!requestPath.equals("set-password") && !requestPath.equals("change-password")) {
			// Any other path is rejected before hashing or any network call.
			String errorMessage = "Unknown password api: " + requestPath;
			Logger.error(LOGTAG, "setUserPassword - Error Code: " + errorMessage);
			throw new PortalSetupException("setUserPassword: " + errorMessage);
		}
		
		// Same two-step scheme as linkDevice, applied to the trimmed password.
		String tempHash = LicenseManager.convertValue(currentEmail.toLowerCase() + passwordInput).toLowerCase(); 
		String passwordHash = LicenseManager.convertValue(tempHash + passwordInput).toLowerCase();
		
		JSONObject portalJson = new JSONObject();
		
		try
		{
			portalJson.put("email", currentEmail);
			portalJson.put("code", currentAuthorizationCode);
			portalJson.put("passwordHash", passwordHash);
		}
		catch (JSONException e)
		{
			Logger.error(LOGTAG,
					"setUserPassword - JSONException: " + e.getMessage(), e);
			throw new PortalSetupException("setUserPassword: "
					+ e.getLocalizedMessage());
		}

		
		// requestPath is one of the two allowed values by this point.
		String responseJsonStr = MobilePortal.postToPortal(MobilePortal.buildPortalUrl(context, requestPath), portalJson.toString());
		JSONObject responseJson = parseResponse(responseJsonStr);
		int resultCode = getResultCode(context, responseJson);
		switch (resultCode) {
		case ERROR_SUCCESS: {
			// Store the password hash
			try {
				// These three writes run in order; if one throws, the earlier ones stay and
				// PortalSetupException is raised.
				LicenseManager.setLicenseCode(context, passwordHash);
				AppPreferences.putBoolean(context, "PREF_MOBILE_PORTAL_SETUP_COMPLETE", true);
				AppPreferences.putBoolean(context, "PREF_MOBILE_PORTAL_USER_PASSWORD_SET", true);
			} catch (Exception e) {
				Logger.error(LOGTAG, "setUserPassword - Exception: " + e.getMessage(), e);
				throw new PortalSetupException("setUserPassword: " + e.getLocalizedMessage());
			}
		}
		break;

		default: {
			try {
				// A failed set clears stored credentials, the same as a failed link.
				LicenseManager.storeCredentials(context, "", "");
			} catch (JSONException e) {
				Logger.error(LOGTAG,
						"setUserPassword - JSONException updating user credentials: " + e.getMessage(), e);
				throw new PortalSetupException("createAccount: "
						+ e.getLocalizedMessage());
			}
			Logger.error(LOGTAG, "setUserPassword - Error Code: " + resultCode);
			throw new PortalResultException("setUserPassword Error: " + resultCode);
		}
		}
	}
	
	/** acknowledgeCommand: Will acknowledge commandId*/
	public static void acknowledgeCommand(Context context, long commandId) throws PortalSetupException
	{
		// Sent as message type 8 with the command id being acknowledged.
		JSONObject portalJson = new JSONObject();
		try
		{
			portalJson.put("email", LicenseManager.getDeviceId(context));
			portalJson.put("code", LicenseManager.getLicenseKey(context));
			portalJson.put("commandId", commandId);
		}
		catch (JSONException e)
		{
			Logger.error(LOGTAG,
					"acknowledgeCommand - JSONException: " + e.getMessage(), e);
			throw new PortalSetupException("acknowledgeCommand: " + e.getLocalizedMessage() );
		}
		MobilePortalMessages.sendMessage(context, 8, portalJson);
	}
	
	public static void sendLocateResponse(Context context,
		long commandId,
		double geoLatitude,
		double geoLongitude,
		float geoAccuracy,
		int responseType) throws PortalSetupException
	{

		// Sent as message type 9; coordinates and accuracy are passed through as given, keyed with
		// the command id they answer.
		JSONObject portalJson = new JSONObject();
		
		try
		{
			portalJson.put("email", LicenseManager.getDeviceId(context));
			portalJson.put("code", LicenseManager.getLicenseKey(context));
			portalJson.put("commandId", commandId);
			portalJson.put("longitude", geoLongitude);
			portalJson.put("latitude", geoLatitude);
			portalJson.put("accuracy", geoAccuracy);
			portalJson.put("responseType", responseType);
		}
		catch (JSONException e)
		{
			Logger.error(LOGTAG,
					"locateResponse - JSONException: " + e.getMessage(), e);
			throw new PortalSetupException("locateResponse: " + e.getLocalizedMessage() );
		}	
			
		MobilePortalMessages.sendMessage( context, 9, portalJson );
	}
	
	public static void sendMugshot(
			Context context, 
			PhotoMetadata photoMetadata, 
			int failedLoginCount)
	{
		// When the photo has no data, encodedImage stays null.
		byte[] bytes = photoMetadata.getData();
	    String encodedImage = null;
	    
	    if (bytes != null)
	    {
	    	// Base64.DEFAULT inserts line breaks into long output.
	    	encodedImage = Base64.encodeToString(bytes, Base64.DEFAULT);
	    }
	    
		JSONObject portalJson = new JSONObject();
		
		try
		{
			portalJson.put("email", LicenseManager.getDeviceId(context));
			portalJson.put("code", LicenseManager.getLicenseKey(context));
			portalJson.put("longitude", photoMetadata.getLongitude());
			portalJson.put("latitude", photoMetadata.getLatitude());
			portalJson.put("accuracy", photoMetadata.getAccuracy());
			portalJson.put("locationTimestamp", photoMetadata.getLocationTime());
			// With a null value, org.json's put removes the key, so a missing photo sends no
			// "image" field.
			portalJson.put("image", encodedImage);
			portalJson.put("imageTimestamp", photoMetadata.getTimestamp());
			portalJson.put("failedLoginCount", failedLoginCount);
		}
		catch (JSONException e)
		{
			// A build failure is only logged; the message is still sent with whatever fields were
			// added.
			Logger.info("Failed to create JSON representation for a mugshot", e);
		}	
		MobilePortalMessages.sendMessage(context, 17, portalJson);
	}
	
	//Will send the current version, the current OS version and the phone number to portal
	public static void sendDeviceCheckIn(final Context context){
		
		// Returns without sending anything when the portal build option is off.
		if (!BuildOptions.getBooleanOption(context, "useWebrootPortal") )
		{
			return;
		}
		
	
		String currentEmail = LicenseManager.getDeviceId(context);
	
		String currentAuthorizationCode = LicenseManager.getLicenseKey(context);
		
		// An empty or null email or an empty license key means the device is not linked yet, so
		// nothing is sent.
		if ((currentEmail == null) || (currentEmail.equals("")) || (currentAuthorizationCode.equals(""))){
		
			Logger.debug(LOGTAG, "Not ready for device checkin");
			//not ready for device checkin, log this and return
		
		}else{
		
			// Get the client version
			PackageManager manager = context.getPackageManager();
			String CurrentVersion = "";
			try{
				PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
				CurrentVersion = info.versionName;
			}catch(NameNotFoundException e){
				Logger.error(LOGTAG, "Could not retrieve package code", e);
			}
	
			//Extract major and minor versions
			String osFullVersion = Build.VERSION.RELEASE;
			String osMajorVersion="0";
			String osMinorVersion="0";
			// Same split as linkDevice: "8.1.0" gives major "8" and minor "1".
			String[] versionTokens = osFullVersion.split("\\.");
			
			if (versionTokens.length >0){
				osMajorVersion = versionTokens[0];
			}
			if (versionTokens.length >1){
				osMinorVersion = versionTokens[1];
			}
			
			//the portal expects a numeric major version, so map the letter N to 7
			if (osMajorVersion.equals("N")) {
				osMajorVersion = "7";
			}
			
			JSONObject portalJson = new JSONObject();
			try
			{
				portalJson.put("email", currentEmail);
				portalJson.put("code", currentAuthorizationCode);
				portalJson.put("clientVersion", CurrentVersion);
				portalJson.put("osMajorVersion", osMajorVersion);
				portalJson.put("osMinorVersion", osMinorVersion);
				// Phone number is re-read on each check-in.
				portalJson.put("phoneNumber", PhoneNumbers.getPhoneNumber(context));
			}
			catch (JSONException e)
			{
				// A build failure is only logged; the check-in is still sent as message type 11.
				Logger.error(LOGTAG,
						"JSONException constructing deviceCheckIn (should not happen): " + e.getMessage(), e);
			}
			MobilePortalMessages.sendMessage(context, 11, portalJson);
		}
	}
	
	public static void removeAllAlerts(Context context) throws PortalSetupException
	{	
		JSONObject portalJson = new JSONObject();
		try
		{
			portalJson.put("email", LicenseManager.getDeviceId(context));
			portalJson.put("code", LicenseManager.getLicenseKey(context));
		}
		catch (JSONException e)
		{
			Logger.error(LOGTAG,
					"removeAllAlert - JSONException: " + e.getMessage(), e);
			throw new PortalSetupException("removeAllAlert: " + e.getLocalizedMessage() );
		}
		// Sent as message type 5 with only the credentials.
		MobilePortalMessages.sendMessage(context, 5, portalJson);
	}
	
	/**
	 * Triggers building and sending the current settings
	 * @param context
	 * @param commandId id of the portal command 
	 */
	public static void updateSettings(Context context, long commandId){	
		JSONObject portalJson = new JSONObject();
		try
		{
			portalJson.put("email", LicenseManager.getDeviceId(context));
			portalJson.put("code", LicenseManager.getLicenseKey(context));
			// Uses the key "deviceCommandID" rather than the "commandId" used by
			// acknowledgeCommand and sendLocateResponse.
			portalJson.put("deviceCommandID", commandId);
		}
		catch (JSONException e)
		{
			Logger.error(
				LOGTAG,
				"updateSettings - JSONException: " + e.getMessage(),
				e);
		}
		// Sent as message type 12 even if building the JSON failed.
		MobilePortalMessages.sendMessage( context, 12, portalJson );
	}
	
	public static void sendAppCheckResponse(Context context)
	{
		JSONObject portalJson = new JSONObject();
		JSONArray apps = new JSONArray();				
		
		// Retrieve the app information from the installed apps table.
		String[] projection = new String[] { 
				"appname", 
				"packagename", 
				"sizeinbytes", 
				"versionname", 
				"md5" };
		// Reads rows from the installed-apps table through the engine's content provider.
		InfoProvider infoProvider = new InfoProvider(context);
		Cursor installedAppsCursor = infoProvider.queryDefault(
			InstalledAppsTable.contentUri, projection);
		
		if( installedAppsCursor != null ) {
			// Columns are read by index, so the indexes must match the projection order: name,
			// package, size, version, md5.
			while (installedAppsCursor.moveToNext()) {
				JSONObject appObj = new JSONObject();
				try {
					appObj.put("Name", installedAppsCursor.getString(0));
					appObj.put("AppId", installedAppsCursor.getString(1));
					appObj.put("Size", installedAppsCursor.getString(2));
					appObj.put("Version", installedAppsCursor.getString(3));
					appObj.put("Md5", installedAppsCursor.getString(4));
					// A row whose object cannot be built is skipped; the rest are still added.
					apps.put(appObj);
				} catch ( JSONException e ) {
					Logger.error(
						LOGTAG,
						"appCheckResponse - JSONException: " + e.getMessage(),
						e);
				}
			}
			// Closed after the loop; a null cursor skips both the loop and the close.
			installedAppsCursor.close();
		}
		
		try {
			portalJson.put("email", LicenseManager.getDeviceId(context));
			portalJson.put("code", LicenseManager.getLicenseKey(context));
			// With a null cursor the array is empty and an empty app list is still sent.
			portalJson.put("apps", apps);
		} catch ( JSONException e ) {
			Logger.error(
				LOGTAG, "appCheckResponse - JSONException: " + e.getMessage(), e);
		}
		
		// Sent as message type 14.
		MobilePortalMessages.sendMessage(context, 14, portalJson);
	}
	
	public static String formatDate(Date date) {

		// A new formatter per call keeps SimpleDateFormat instances from being shared across
		// threads; output is 24-hour UTC.
		DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		return dateFormat.format(date);
	}
	
	public static int getResultCode(Context context, JSONObject responseJson) throws PortalSetupException {
		
		int result;
		try {
			// A missing key or a null response, as returned by parseResponse on bad JSON, throws
			// here and is rethrown as PortalSetupException.
			result = responseJson.getInt("resultCode");
		} catch (Exception e) {
			Logger.error(LOGTAG, "getResultCode: " + e.getMessage());
			throw new PortalSetupException("getResultCode: " + e.getLocalizedMessage());
		}
		String errorMsg = "";
		try {
			// errorMessage is optional and only logged for ERROR_UNEXPECTED.
			errorMsg = responseJson.getString("errorMessage");
		} catch (JSONException ignored) {}
		
		// Non-success responses are logged in full to aid diagnosis.
		if (result != 0) Logger.warn(LOGTAG, "getResultCode: " + responseJson);
		
		switch (result) {
			case ERROR_SUCCESS: {
				Logger.debug(LOGTAG, "getResultCode: ERROR_SUCCESS");
				
				// Only a success response carrying "info", while the license is cached as valid,
				// clears the expired-shutdown state and refreshes alarms.
				if(responseJson.has("info")){
					if (LicenseManager.isLicensedCached(context)) {
						LicenseManager.setExpiredShutdown(context, false);
						AlarmScheduler.updateForLicenseState(context);
					}
				}
				
				// The first successful portal response clears the initial-scan flag; later
				// responses find it false and skip this.
				if(AppPreferences.getBoolean(context, "PREF_START_INITIAL_SCAN", false)){
					Logger.debug(LOGTAG, "Initial install process competed.");
					AppPreferences.putBoolean(context, "PREF_START_INITIAL_SCAN", false);
				}
				
				break;
			}
			case ERROR_PASSWORD_NOT_SET: {
				Logger.warn(LOGTAG, "getResultCode: ERROR_PASSWORD_NOT_SET");
				
				break;
			}
			case ERROR_PASSWORD_INCORRECT: {
				Logger.warn(LOGTAG, "getResultCode: ERROR_PASSWORD_INCORRECT");
				break;
			}
			case ERROR_NO_DEVICE_FOUND: {
				Logger.warn(LOGTAG, "getResultCode: ERROR_NO_DEVICE_FOUND");
				break;
			}
			case ERROR_DEVICE_REMOVED: {
				Logger.warn(LOGTAG, "getResultCode: ERROR_DEVICE_REMOVED");
				// A removed device is put into expired shutdown before alarms are adjusted for
				// removal.
				LicenseManager.setExpiredShutdown(context, true);
				AlarmScheduler.handleDeviceRemoved(context);
				break;
			}
			case ERROR_SUBSCRIPTION_EXPIRED: {
				Logger.warn(LOGTAG, "getResultCode: ERROR_SUBSCRIPTION_EXPIRED");
				// Expiry sets the shutdown flag first, so the alarm update sees the expired state.
				LicenseManager.setExpiredShutdown(context, true);
				AlarmScheduler.updateForLicenseState(context);
				
				break;
			}
			case ERROR_INVALID_MARID: {
				Logger.warn(LOGTAG, "getResultCode: ERROR_INVALID_MARID");
				break;
			}
			case ERROR_PASSWORD_ALREADY_SET: {
				Logger.warn(LOGTAG, "getResultCode: ERROR_PASSWORD_ALREADY_SET");
				break;
			}
			case ERROR_KK_VALUE_INVALID: {
				Logger.warn(LOGTAG, "getResultCode: ERROR_KK_VALUE_INVALID");
				break;
			}
			// The last case has no break; codes with no case, such as 9, are returned without
			// local action.
			case ERROR_UNEXPECTED: {
				Logger.warn(LOGTAG, "getResultCode: ERROR_UNEXPECTED - " + errorMsg);
			}
		}
		
		return result;
	}
	
	public static JSONObject parseResponse(String responseJsonStr) {
		JSONObject responseJson = null;
		try {
			// Returns null on invalid JSON; e.g. an HTML error page is logged, and the following
			// getResultCode then throws PortalSetupException.
			responseJson = new JSONObject(responseJsonStr);
		} catch (JSONException e) {
			Logger.error(LOGTAG, "processPortalResponseObj - payload = " + responseJsonStr);
			Logger.error(LOGTAG, "processPortalResponseObj - JSONException " + e.getMessage(), e);
		}
		
		return responseJson;
	}
	
	public static String postToPortal(String portalUrl, String payload) throws PortalRequestException  {
			
			// The payload carries account credentials, so only the URL is logged.
			Logger.debug(LOGTAG, "postToPortal - " + portalUrl);
			
			HashMap<String, String> headers = new HashMap<String, String>();
			headers.put("Content-Type", "application/json; charset=UTF-8");
			// Only the language part is sent: locale "en_US" gives "en", and an empty locale
			// string falls back to "en".
			String lang = Locale.getDefault().toString();
			if (TextUtils.isEmpty(lang)) {
				lang = "en";
			} else {
				lang = lang.substring(0, 2);
			}
		
			headers.put("Accept-Language", lang);
		
			headers.put("Connection", "close");
			
			try{
				CloudConnection conn = new CloudConnection();
				// Returns the response body; each of the four cloud failures is rewrapped as
				// PortalRequestException with its message.
				return conn.post(portalUrl, headers, payload).getBodyText();
			}catch(CloudNetworkException e ){
				throw new PortalRequestException("postToPortal: " + e.getLocalizedMessage());
			}catch(CloudNotFoundException e ){
				throw new PortalRequestException("postToPortal: " + e.getLocalizedMessage());
			}catch(CloudRequestException e){
				throw new PortalRequestException("postToPortal: " + e.getLocalizedMessage());
			}catch(CloudForbiddenException e){
				throw new PortalRequestException("postToPortal: " + e.getLocalizedMessage());
			}
		}
	
	public static String getHelpUrl(Context context) {
		// Hosts beginning with "9" fill the help URL template with "9"; others fill it with an
		// empty string.
		return MobilePortal.getHost(context).startsWith("9") ?
				String.format(context.getString(R.string.help_base_url),"9") :
				String.format(context.getString(R.string.help_base_url),"");	
		}
		/**
		 * Makes requests for commands from the Mobile Portal account.
		 * 
		 * @return the portal response, or null if the portal is disabled or the request failed.<br>
		 */
	public static JSONObject retrieveCommandQueue(Context context) throws PortalRequestException, PortalSetupException  {
		JSONObject responseCommandJson = null;
		// With the portal build option off, no request is made and null is returned.
		if (!BuildOptions.getBooleanOption(context, "useWebrootPortal"))
		{
			return responseCommandJson;
		}
		JSONObject portalJson = new JSONObject();
		try
		{
			portalJson.put("email", LicenseManager.getDeviceId(context));
			portalJson.put("code", LicenseManager.getLicenseKey(context));
		}
		catch (JSONException e)
		{
			Logger.error(LOGTAG, "JSONException: " + e.getMessage(), e);
			throw new PortalSetupException("retrieveCommandQueue: "
					+ e.getLocalizedMessage());
		}

			String portalCmdUrl = MobilePortal.buildPortalUrl(context, "retrieve-command-queue");
			String responseJsonStr = MobilePortal.postToPortal(portalCmdUrl, portalJson.toString());
		JSONObject responseJson = parseResponse(responseJsonStr);
		// Throws PortalSetupException when the response cannot be read, before any branch runs.
		int resultCode = getResultCode(context, responseJson);
		switch (resultCode)	{
			case ERROR_SUCCESS: {
				Logger.debug(LOGTAG, "retrieveCommandQueue - Success");
				// Pending outgoing messages are flushed only after a successful retrieval.
				MobilePortalMessages.flushMessages(context);
				responseCommandJson = responseJson;
			}
			break;
		default:
			// Any non-success code is logged and null is returned instead of throwing.
			Logger.warn(LOGTAG,
					"retrieveCommandQueue - Error Code: " + resultCode + " response: " + responseJson.toString());
		}
		return responseCommandJson;
	}
}
