/*
 * Keeps one PortalAlert per alert type in a static list, builds that list lazily, restores it from
 * the private file "PortalAlerts", and reports state changes to the portal. refreshAlerts runs the
 * SecurityStatusChecker checks and turns each result into raiseAlert or clearAlert. A raise sends
 * message 2 only when the slot was cleared or its description changed; a clear sends removal
 * message 3 only when the slot was raised. Each change is saved to the file before its message is
 * sent. Every entry point overwrites the static context, which ensureAlertsLoaded and saveAlerts
 * then read.
 */
package com.obdator.security.sme;

import android.content.Context;
import android.os.PowerManager;

import com.obdator.security.logging.Logger;
import com.obdator.security.sme.MobilePortal.PortalRequestException;
import com.obdator.security.sme.MobilePortal.PortalSetupException;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PortalAlertManager {
	// PortalAlert type indices should be sequential and 0-based 
	// All indices must be less than ALERT_TYPE_COUNT 
	public static final int ALERT_TYPE_CRITICAL = 0;
	public static final int ALERT_INSTALL_FILE_SHIELD_UNAVAILABLE = 1;
	public static final int ALERT_TYPE_EXECUTION_SHIELD_OFF = 2;
	public static final int ALERT_SMS_FILTERING_UNAVAILABLE = 3;
	public static final int ALERT_TYPE_SCAN_OVERDUE = 4;
	public static final int ALERT_MANAGE_DEVICE = 5; 		// never raised, always cleared
	public static final int ALERT_TYPE_SCAN_SCHEDULE_DISABLED = 6;
	public static final int ALERT_TYPE_CONFIGDISABLED = 7; // never raised, always cleared
	public static final int ALERT_TYPE_SECURE_BROWSING = 8;
	public static final int ALERT_LOST_DEVICE_PROTECTION = 9; 
	// managed alerts <---> unmanaged alerts
	public static final int ALERT_UnknownSources = 10;
	/**
	 * The unmanaged partners use 12 and 13, while the managed ones use 10 and 11. Indices 14 and
	 * 15 have no constant here, but still get slots because the list is filled up to
	 * ALERT_TYPE_COUNT.
	 */
	public static final int ALERT_UnknownSourcesUnmanaged = 12;
	public static final int ALERT_UsbDebugging = 11;
	public static final int ALERT_UsbDebuggingUnmanaged = 13;
	public static final int ALERT_CallBlockedUnmanaged = 16;
	public static final int ALERT_UnidentifiedNumbersBlockedUnmanaged = 17;
	public static final int ALERT_SmsBlockedUnmanaged = 18;	
	public static final int ALERT_SimCardLockUnmanaged = 19;
	public static final int ALERT_DeviceAuthCredentialsWeakUnmanaged = 20;
	public static final int ALERT_NoScreenLockTimeout = 21;
	public static final int ALERT_NoDeviceAdmin = 22;
	/**
	 * Sets the size of the slot list. A new type needs a constant below this value and this value
	 * raised. A saved file with fewer entries leaves the remaining slots cleared.
	 */
	public static final int ALERT_TYPE_COUNT = 23;

	/**
	 * Null until ensureAlertsLoaded first runs; after that, slot i always holds the alert with
	 * type index i.
	 */
	private static ArrayList<PortalAlert> alerts = null;
	/**
	 * The last context passed to any entry point, used for file access and the wake lock.
	 */
	private static Context context = null;

	/**
	 * Total threats from the last refresh that found any. It is saved under "threats" and restored
	 * on load, and refreshAlerts does not reset it when threats drop to zero.
	 */
	private static int threatCount = 0;

	/**
	 * Slots must exist before loadAlerts runs, because it replaces them by position with set.
	 * Loading is tried once per process: alerts is non-null afterwards even when the file is
	 * missing or corrupt, and then every slot stays cleared. Returns true in every path.
	 */
	private synchronized static boolean ensureAlertsLoaded() {
		// construct the alerts array if we haven't already
		if (alerts == null) {
			alerts = new ArrayList<PortalAlert>();
			for(int i = 0; i < ALERT_TYPE_COUNT; i++) {
				PortalAlert a = new PortalAlert(i, false);
				alerts.add(a);
			}
			
			// attempt to reload alert states
			if (!loadAlerts(context)) {
				Logger.warn("WebrootSecurity", "Could not load persistent alerts.");
			}			
		}
		return true;
	}

	/**
	 * index must be from 0 to ALERT_TYPE_COUNT - 1, or the list throws IndexOutOfBoundsException.
	 * The result is the live slot, so changes to it appear in the next save.
	 */
	public synchronized static PortalAlert getAlert(Context new_context, int index) {
		context = new_context;
		if (ensureAlertsLoaded()) {
			return alerts.get(index);
		}
		
		return null;
	}

	// validate the current set of alerts and send any new ones on
	public static void refreshAlerts(Context theContext) {
		context = theContext;

		// Threat totals drive the critical slot. With 2 non-PUA and 3 PUA apps, allThreats is 5
		// and the alert reads "5 threat(s) found on your device" as critical. With 0 and 3, it
		// reads "3 pua(s) found on your device" and is not critical.
		final int nonPuaThreats = SecurityStatusChecker.countNonPuaApps(theContext);
		final int allThreats = nonPuaThreats + SecurityStatusChecker.countPuaApps(theContext);
		
		// The checks below run only when the cached license check returns false; otherwise this
		// method only updates the context.
		if(!LicenseManager.isLicensedCached(theContext))
		{
			if (allThreats > 0) {
				threatCount = allThreats;
				if (nonPuaThreats > 0) {
					JSONArray additionalArray = new JSONArray();
					additionalArray.put(String.valueOf(allThreats));
					String description = String.format("%d threat(s) found on your device", allThreats);
					// The count appears in both the description and the parameters, so a new count
					// changes the description and makes raiseAlertWithCriticality send the alert
					// again.
					raiseAlertWithCriticality(theContext, ALERT_TYPE_CRITICAL, description, additionalArray, true);
				} else {
					JSONArray additionalArray = new JSONArray();
					additionalArray.put(String.valueOf(allThreats));
					String description = String.format("%d pua(s) found on your device", allThreats);
					raiseAlertWithCriticality(theContext, ALERT_TYPE_CRITICAL, description, additionalArray, false);
				}
			} else {
				clearAlert(theContext, ALERT_TYPE_CRITICAL);
			}
	
			if (SecurityStatusChecker.isFileShieldUnavailable(theContext)) {
				raiseAlert(theContext, ALERT_INSTALL_FILE_SHIELD_UNAVAILABLE, "Install Shield disabled", null);
			} else {
				clearAlert(theContext, ALERT_INSTALL_FILE_SHIELD_UNAVAILABLE);
			}
	
			if (SecurityStatusChecker.isExecutionShieldPolicyChanged(theContext)) {
				raiseAlert(theContext, ALERT_TYPE_EXECUTION_SHIELD_OFF, "Execution Shield disabled", null);
			} else {
				clearAlert(theContext, ALERT_TYPE_EXECUTION_SHIELD_OFF);
			}
	
			if (SecurityStatusChecker.isSmsShieldUnavailable(theContext)) {
				raiseAlert(theContext, ALERT_SMS_FILTERING_UNAVAILABLE, "SMS Filtering disabled", null);
			} else {
				clearAlert(theContext, ALERT_SMS_FILTERING_UNAVAILABLE);
			}
	
			if (SecurityStatusChecker.isScanOverdue(theContext)) {
				raiseAlert(theContext, ALERT_TYPE_SCAN_OVERDUE, "Current scan out of date", null);
			} else {
				clearAlert(theContext, ALERT_TYPE_SCAN_OVERDUE);
			}
	
			// This slot and ALERT_TYPE_CONFIGDISABLED are cleared on every refresh, so a raised
			// state restored from the file is removed at the portal.
			clearAlert(theContext, ALERT_MANAGE_DEVICE);
	
			if (SecurityStatusChecker.isScanScheduleDisabled(theContext)) {
				raiseAlert(theContext, ALERT_TYPE_SCAN_SCHEDULE_DISABLED, "Scheduled scans disabled", null);
			} else {
				clearAlert(theContext, ALERT_TYPE_SCAN_SCHEDULE_DISABLED);
			}
	
			clearAlert(theContext, ALERT_TYPE_CONFIGDISABLED);
	
			if (SecurityStatusChecker.isSecureBrowsingRisk(theContext)) {
				raiseAlert(theContext, ALERT_TYPE_SECURE_BROWSING, "Secure Browsing disabled", null);
			} else {
				clearAlert(theContext, ALERT_TYPE_SECURE_BROWSING);
			}
	
			if (SecurityStatusChecker.isLostDeviceRisk(theContext)) {
				raiseAlert(theContext, ALERT_LOST_DEVICE_PROTECTION, "Lost Device Protection disabled", null);
			} else {
				clearAlert(theContext, ALERT_LOST_DEVICE_PROTECTION);
			}
	
			// In each managed/unmanaged pair, at most one slot is raised at a time. The unmanaged
			// risk takes priority and clears the managed slot; the managed slot is raised only
			// when the device setting itself is on.
			if (SecurityStatusChecker.isUnknownSourcesRiskUnmanaged(theContext)) {
				raiseAlert(theContext, ALERT_UnknownSourcesUnmanaged, "Unknown sources shield disabled", null);
				clearAlert(theContext, ALERT_UnknownSources);
			} else {
				clearAlert(theContext, ALERT_UnknownSourcesUnmanaged);
				if (SecurityStatusChecker.isUnknownSourcesEnabledOnDevice(theContext)) {
					raiseAlert(theContext, ALERT_UnknownSources, "Insecure option enabled: Unknown sources", null);
				} else {
					// unknown sources no longer enabled
					clearAlert(theContext, ALERT_UnknownSources);
				}
			}
	
			if (SecurityStatusChecker.isUsbDebugRiskUnmanaged(theContext)) {
				raiseAlert(theContext, ALERT_UsbDebuggingUnmanaged, "USB Debugging shield disabled", null);
				clearAlert(theContext, ALERT_UsbDebugging);
			} else {
				clearAlert(theContext, ALERT_UsbDebuggingUnmanaged);
				if (SecurityStatusChecker.isUsbDebugEnabledOnDevice(theContext)) {
					raiseAlert(theContext, ALERT_UsbDebugging, "Insecure option enabled: USB debugging", null);
				} else {
					// usb debugging not enabled
					clearAlert(theContext, ALERT_UsbDebugging);
				}
			}
	
			if (SecurityStatusChecker.isAlwaysSafe(theContext)) {
				raiseAlert(theContext, ALERT_CallBlockedUnmanaged, "Call Blocking disabled", null);
			} else {
				clearAlert(theContext, ALERT_CallBlockedUnmanaged);
			}
	
			if (SecurityStatusChecker.isDisabledCheck(theContext)) {
				raiseAlert(theContext, ALERT_UnidentifiedNumbersBlockedUnmanaged, "Block Unidentified Numbers disabled", null);
			} else {
				clearAlert(theContext, ALERT_UnidentifiedNumbersBlockedUnmanaged);
			}
	
			// Raised only when the preference is false and the host check also fails; if either
			// one is true, the slot is cleared.
			if (!AppPreferences.getBooleanOrDefault(theContext, "PREF_CALL_BLOCKING_BLOCK_MALICIOUS_SMS_LINKS") && !SecurityStatusChecker.isHostMatched(theContext)) {
				raiseAlert(theContext, ALERT_SmsBlockedUnmanaged, "Block Malicious SMS disabled", null);
			} else {
				clearAlert(theContext, ALERT_SmsBlockedUnmanaged);
			}
	
			if (SecurityStatusChecker.isManagedHostMissing(theContext)) {
				raiseAlert(theContext, ALERT_SimCardLockUnmanaged, "SIM card lock disabled", null);
			} else {
				clearAlert(theContext, ALERT_SimCardLockUnmanaged);
			}
	
			if (!SecurityStatusChecker.isAdminAuthorized(theContext)) {
				raiseAlert(theContext, ALERT_DeviceAuthCredentialsWeakUnmanaged, "Device authentication credentials not strong enough", null);
			} else {
				clearAlert(theContext, ALERT_DeviceAuthCredentialsWeakUnmanaged);
			}
	
			// Computed once, because it decides both the device administration alert and the
			// screen lock timeout alert below.
			boolean noAdmin = SecurityStatusChecker.isDeviceAdminMissing(theContext);
			if (noAdmin) {
				raiseAlert(theContext, ALERT_NoDeviceAdmin, "Device administration disabled", null);
			} else {
				clearAlert(theContext, ALERT_NoDeviceAdmin);
			}
			
			// the screen lock timeout alert is only raised while device administration is enabled
			if (!noAdmin && ! SecurityStatusChecker.isUninstallAllowed(theContext)) {
				raiseAlert(theContext, ALERT_NoScreenLockTimeout, "Device screen lock timeout too short", null);
			} else {
				clearAlert(theContext, ALERT_NoScreenLockTimeout);
			}
		}
	}

	private synchronized static void raiseAlert(Context theContext, int typeid, String description, JSONArray additionalParameters) {
		raiseAlertWithCriticality(theContext, typeid, description, additionalParameters, false);
	}

	/**
	 * A raised slot with the same description is left alone, so repeated refreshes send nothing,
	 * and a raised slot with a null description also counts as unchanged. When the alert does
	 * fire, the new parameters and criticality replace the old ones, overriding the constructor's
	 * critical default for type 0.
	 */
	private synchronized static void raiseAlertWithCriticality(Context theContext, int typeid, String description, JSONArray additionalParameters, boolean critical) {
		context = theContext;
		if (ensureAlertsLoaded()) {
			PortalAlert a = alerts.get(typeid);
			if(a.getValue() == false || (a.getDescription() != null && !a.getDescription().equals(description))) {
				a.setValue(true);
				a.setDescription(description);
				a.setAdditionalParameters(additionalParameters);
				a.setCritical(critical);
				// State is written to the file before the message goes out, so the saved copy
				// already shows the alert as raised during the send.
				saveAlerts(context);
				sendAlertToPortal(context, a);
			}
		}
	}

	/**
	 * Only a raised slot triggers a removal. The alert id and description are kept, and failures
	 * from the removal request are swallowed after the cleared state has been saved.
	 */
	private synchronized static void clearAlert(Context theContext, int typeid) {
		context = theContext;
		if(ensureAlertsLoaded()) {
			PortalAlert a = alerts.get(typeid);
			if(a.getValue() == true) {
				a.setValue(false);
				saveAlerts(context);

				// alert cleared; notify server
				try 
				{
					sendAlertRemovalToPortal(context, a);
				} 
				catch (PortalRequestException e) 
				{
				} 
				catch (PortalSetupException e) 
				{
				}
			}
		}
	}

	/**
	 * Sends the 1-based type id, e.g. ALERT_TYPE_SCAN_OVERDUE (4) goes out as 5, along with the
	 * current time and the parameters as JSON text. The alert is passed with message 2 as the
	 * callback target.
	 */
	private static void sendAlertToPortal(final Context context, PortalAlert alert) {
		JSONObject json = new JSONObject();
		try {
			json.put("email", LicenseManager.getDeviceId(context));
			json.put("code", LicenseManager.getLicenseKey(context));
			json.put("alertCritical", alert.isCritical());
			json.put("alertDescription", alert.getDescription());
			json.put("alertDate", new Date().getTime());
			json.put("alertTypeId", alert.getTypeId());
			json.put("alertAdditionalParameters", alert.getAdditionalParameters().toString());
		} catch (JSONException e) {			
			Logger.error("WebrootSecurity", "JSONException: " + e.getMessage(), e);
		}
		
		MobilePortalMessages.sendMessageWithCallback(context, 2, json, alert);
	}
	
	/**
	 * Identifies the alert to remove by its stored alertId and its 1-based type id.
	 */
	private static void sendAlertRemovalToPortal(final Context context, PortalAlert alert) throws PortalRequestException, PortalSetupException {
		JSONObject json = new JSONObject();
		try {
			json.put("email", LicenseManager.getDeviceId(context));
			json.put("code", LicenseManager.getLicenseKey(context));
			json.put("alertId", alert.getAlertId());
			json.put("alertTypeId", alert.getTypeId());
		} catch (JSONException e) {			
			Logger.error("WebrootSecurity", "removeAlert - JSONException: "+ e.getMessage(), e);
		}

		MobilePortalMessages.postMessageWithCallback(context, 3, json, alert);
	}

	/**
	 * Reads the whole file into one buffer sized by available() and decodes it with the platform
	 * default charset. Entry i becomes slot i, and a corrupt entry is logged and leaves that slot
	 * at its default. A missing file returns false without logging here, while a missing "threats"
	 * or "array" fails the whole load.
	 */
	private synchronized static boolean loadAlerts(Context context) {
		boolean ok = false;

		// read the stored alerts-file and extract JSON data structure from it
		try {
			byte[] buffer;
			try (FileInputStream f = context.openFileInput("PortalAlerts")) {
				buffer = new byte[f.available()];
				f.read(buffer);
			}

			String sbuf = new String(buffer);
			try {
				JSONObject alertsObj = new JSONObject(sbuf);
				
				threatCount = alertsObj.getInt("threats");
				
				JSONArray jArray = alertsObj.getJSONArray("array");
				for(int i = 0; i < jArray.length(); i++) {
					try {
						JSONObject jAlert = jArray.getJSONObject(i);
						PortalAlert a = new PortalAlert(i, false);
						a.fromJSON(i, jAlert);
						alerts.set(i, a);
					} catch (JSONException ex) {
						Logger.error("WebrootSecurity", "Corrupt item found in alerts array", ex);
					}
				}
				
				Logger.debug("WebrootSecurity", "Loaded (" + jArray.length() +" alerts)");
				ok = true;
			} catch (JSONException e) 
			{
				Logger.error("WebrootSecurity", "Corrupt alert found", e);				
			}
		} catch (FileNotFoundException e1) {
		} catch (IOException e) {
			Logger.error("WebrootSecurity", "IOException loading alerts array", e);
		}

		return ok;
	}

	/**
	 * Uses the static context rather than the parameter for both the wake lock and the file. The
	 * partial wake lock keeps the CPU running until the write ends, and the finally block releases
	 * it even if serialization throws.
	 */
	public synchronized static void saveAlerts(Context context) {
		if(ensureAlertsLoaded()) {
			PowerManager pm = (PowerManager) PortalAlertManager.context.getSystemService(Context.POWER_SERVICE);
			PowerManager.WakeLock wl = pm.newWakeLock(android.os.PowerManager.PARTIAL_WAKE_LOCK, "MobilePortalAlerts::Save");
			
			wl.acquire();
			try {
				JSONArray jsonAlerts = new JSONArray(); 
				for(int i = 0; i < alerts.size(); i++) {
					PortalAlert a = alerts.get(i);
					JSONObject jsonAlert = a.toJSON();
					jsonAlerts.put(jsonAlert);
				}
				
				JSONObject obj = new JSONObject();
					try {
					obj.put("threats", threatCount);
					obj.put("array", jsonAlerts);
				} catch (JSONException e) {
				}
				
				try {
					// MODE_PRIVATE replaces the previous file, so each save writes every slot plus
					// the threat count.
					try (FileOutputStream fio = PortalAlertManager.context.openFileOutput("PortalAlerts", Context.MODE_PRIVATE)) {
						fio.write(obj.toString().getBytes());
					}
				} catch (FileNotFoundException e) {
					Logger.error("WebrootSecurity", "FileNotFoundException writing Alerts", e);				
				} catch (IOException e) {
					Logger.error("WebrootSecurity", "IOException writing Alerts", e);				
				}
			} finally {
				wl.release();
			}
		}
	}
}
