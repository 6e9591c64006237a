/*
 * Applies a list of policy settings pushed from the mobile portal, each a JSON object with a
 * deviceSettingTypeID and a value. Shield, audit, call-blocking and scan options are written to
 * AppPreferences as each entry is read, and several are also passed to
 * ActiveProtectionIntentService. Password and lock values are only collected during the loop and
 * turned into one DevicePolicy afterwards. The command is then acknowledged to the portal, whether
 * or not single entries failed.
 */
package com.obdator.security.sme;

import android.content.Context;

import com.obdator.engine.ActiveProtectionIntentService;
import com.obdator.engine.device.PathUtil;
import com.obdator.security.logging.Logger;
import com.obdator.security.sme.admin.DevicePolicy;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MobilePolicyApplier {

    protected Context context;

    public MobilePolicyApplier(Context context) {
        this.context = context;
    }

    /**
     * Runs through the array once in order. If a type ID appears twice, the later entry wins. An
     * empty array skips the host write but is still acknowledged.
     */
    public void applySettings(JSONArray settings, long commandId) {

        Logger.debug("WebrootSecurity", (new StringBuilder()).append(settings.toString()).toString());

        // These hold the device-policy values until the loop ends, so IDs 25 to 29 can arrive in
        // any order and are applied together.
        boolean dpModified = false;
        int maxFailedLogins = 0;
        int maxIdleTime = 0;
        int passwordMinLength = 0;
        int passwordQuality = 0;
        boolean passwordRequired = false;

        int numSettings = settings.length();
        // The portal host is recorded only when at least one setting arrived.
        if(numSettings > 0){
            String host = MobilePortal.getHost(context);
            AppPreferences.putStringIfChanged(context, "PREF_SETTINGS_HOST", host);
        }
        for(int i =0; i < numSettings; i++){
            try {
                JSONObject setting = settings.getJSONObject(i);

                // IDs not listed here are silently ignored. A missing ID throws JSONException,
                // which skips only this entry.
                switch(setting.getInt("deviceSettingTypeID")) {
                case 3:
                    // readBoolean is called twice on the same entry, once for the preference and
                    // once for the shield. Both calls return the same value.
                    AppPreferences.putBooleanIfChanged(context, "PREF_SHIELDS_INSTALL", readBoolean(setting));
                    ActiveProtectionIntentService.setInstallShield(context, readBoolean(setting));
                    break;
                case 4:
                    AppPreferences.putBooleanIfChanged(context, "PREF_SHIELDS_FILE_SYSTEM", readBoolean(setting));
                    ActiveProtectionIntentService.setFileSystemShield(context, readBoolean(setting));
                    break;
                case 5:
                    boolean executeProtectionEnabled = readBoolean(setting);
                    AppPreferences.putBooleanIfChanged(context, "PREF_SHIELDS_EXECUTION", executeProtectionEnabled);
                    AppPreferences.putBoolean(context, "PREF_ANTIVIRUS_SHIELDS_EXECUTION_POLICY", executeProtectionEnabled);
                    ActiveProtectionIntentService.setExecutionShield(context, executeProtectionEnabled);
                    break;
                case 6:
                    AppPreferences.putBooleanIfChanged(context, "PREF_SETTINGS_AUDIT_UNKSRC_ENABLED", readBoolean(setting));
                    ActiveProtectionIntentService.setUnknownSourcesAudit(context, readBoolean(setting));
                    break;
                case 7:
                    AppPreferences.putBooleanIfChanged(context, "PREF_SETTINGS_AUDIT_USBDBG_ENABLED", readBoolean(setting));
                    ActiveProtectionIntentService.setUsbDebugAudit(context, readBoolean(setting));
                    break;
                case 8:
                    boolean lostDeviceAlarmEnabled = readBoolean(setting);
                    AppPreferences.putBooleanIfChanged(context, "PREF_LOST_DEVICE_POLICY_SETTING", lostDeviceAlarmEnabled);

                    // On older APIs the admin's choice is copied straight into the working flag.
                    // On newer ones the flag is set true only when device admin is active, a
                    // password is secured and the policy asks for it, and is forced false
                    // otherwise. ensurePasswordSecured is evaluated only when admin is active, and
                    // before the policy flag itself is checked.
                    if(!PathUtil.supportsNewApi(context)) {
                        // if not on a device which supports newer APIs we set our internal lost device alarm preference to the one set by the admin.
                        AppPreferences.putBooleanIfChanged(context, "PREF_SHIELDS_LOST_PHONE", lostDeviceAlarmEnabled);
                    } else {
                        // otherwise, we need to check to see if device administration permissions are active and a password is set before we can activate.
                        if (DeviceAdminHelper.isDeviceAdminActive(context) && DeviceAdminHelper.ensurePasswordSecured(context) && lostDeviceAlarmEnabled){
                            AppPreferences.putBooleanIfChanged(context, "PREF_SHIELDS_LOST_PHONE", lostDeviceAlarmEnabled);
                        } else {
                            AppPreferences.putBooleanIfChanged(context, "PREF_SHIELDS_LOST_PHONE", false);
                        }
                    }
                    break;
                case 9:
                    boolean secureBrowsingEnabled = readBoolean(setting);
                    AppPreferences.putBooleanIfChanged(context, "PREF_SECURE_BROWSING_POLICY", secureBrowsingEnabled);
                    ActiveProtectionIntentService.setSecureBrowsing(context, secureBrowsingEnabled);
                    break;
                case 11:
                    // The number is stored as text. For example, a value of 7 becomes the string
                    // "7". A missing or non-numeric value throws JSONException, and the entry is
                    // skipped.
                    AppPreferences.putStringIfChanged(context, "PREF_SCAN_OPTIONS_SCHEDULED_SCAN_FREQUENCY",
                            String.valueOf(setting.getInt("value"))
                    );
                    break;
                case 13:
                    boolean lockOnSimChangeEnabled = readBoolean(setting);
                    AppPreferences.putBooleanIfChanged(context, "PREF_SIMCARD_POLICY_SETTING", lockOnSimChangeEnabled);

                    if(!PathUtil.supportsNewApi(context)) {
                        // if not on a device which supports newer APIs we set our internal sim card preference to the one set by the admin.
                        AppPreferences.putBooleanIfChanged(context, "PREF_LOST_DEVICE_WATCH_SIMCARD", lockOnSimChangeEnabled);
                    } else {
                        // otherwise, we need to check to see if device administration permissions are active and a password is set before we can activate.
                        if (DeviceAdminHelper.isDeviceAdminActive(context) && DeviceAdminHelper.ensurePasswordSecured(context) && lockOnSimChangeEnabled){
                            AppPreferences.putBooleanIfChanged(context, "PREF_LOST_DEVICE_WATCH_SIMCARD", lockOnSimChangeEnabled);
                        } else {
                            AppPreferences.putBooleanIfChanged(context, "PREF_LOST_DEVICE_WATCH_SIMCARD", false);
                        }
                    }
                    break;
                case 14:
                    AppPreferences.putBooleanIfChanged(context, "PREF_CALL_BLOCKING_ENABLED", readBoolean(setting));
                    break;
                case 15:
                    AppPreferences.putBooleanIfChanged(context, "PREF_CALL_BLOCKING_BLOCK_UNKNOWN_NUMBERS", readBoolean(setting));
                    break;
                case 23:
                    AppPreferences.putBooleanIfChanged(context, "PREF_CALL_BLOCKING_BLOCK_MALICIOUS_SMS_LINKS", readBoolean(setting));
                    break;
                case 25:
                    // Decides below whether the collected values are used at all. Without ID 25
                    // set to "1", a default DevicePolicy is built.
                    passwordRequired = readBoolean(setting);
                    dpModified = true;
                    break;
                case 26:
                    // A missing or non-numeric value falls back to 0 rather than skipping the
                    // entry, so dpModified is still set.
                    passwordMinLength = readInt(setting, 0);
                    dpModified = true;
                    break;
                case 27:
                    maxFailedLogins = readInt(setting, 0);
                    dpModified = true;
                    break;
                case 28:
                    maxIdleTime = readInt(setting, 0);
                    dpModified = true;
                    break;
                case 29:
                    passwordQuality = readInt(setting, 0);
                    dpModified = true;
                    break;
                }
            } catch (JSONException e) {
                // The failure is logged and the loop goes on, so one bad entry does not block the
                // rest or the acknowledgement.
                Logger.error("WebrootSecurity", "Unexpected exception processing JSON for retrieve settings: " + e.getMessage(), e);
            }
        }

        if (dpModified) {
            DevicePolicy dp;
            // Example: entries 25="1" and 26=6 give DevicePolicy(6, 0, 0, 0). Entry 26=6 alone
            // leaves passwordRequired false, so the default policy is used and the 6 is dropped.
            if(passwordRequired) {
                dp = new DevicePolicy(passwordMinLength, maxFailedLogins, maxIdleTime, passwordQuality);
            } else {
                dp = new DevicePolicy();
            }

            // The policy is applied only if it was saved. A save failure leaves the device
            // unchanged but is still acknowledged below.
            if (dp.save(context)) {
                dp.apply(context);
                // If the policy requires authorization then set the status notification.
                if (dp.isAuthorizationRequired()) {
                    StatusNotifications.updateStatusNotification(context, false);
                }
            }
        }

        // Acknowlege the settings update command
        try {
            // The acknowledgement and the alert refresh share one try block, so if the
            // acknowledgement throws, the refresh is skipped too.
            MobilePortal.acknowledgeCommand(context, commandId);
            PortalAlertManager.refreshAlerts(context);
        } catch (MobilePortal.PortalSetupException e) {
            Logger.error("WebrootSecurity", "Unexpected error queueing command acknowledgement - this should never happen", e);
        }

        // Marked as applied after the acknowledgement attempt, even when it threw.
        AppPreferences.putBoolean(context, "PREF_MOBILE_PORTAL_POLICY_APPLIED", true);
        StatusNotifications.resetAlerts(context);
    }

    /**
     * Only the exact string "1" counts as true. "true", "0" or "2" all give false. A missing value
     * throws JSONException.
     */
    private boolean readBoolean(JSONObject object) throws JSONException {
        return object.getString("value").equals("1");
    }

    /**
     * Never throws. A missing or unparseable value returns defaultValue, which every caller here
     * passes as 0.
     */
    private int readInt(JSONObject object, int defaultValue) {
        int result;
        try {
            result = object.getInt("value");
        } catch (JSONException e) {
            result = defaultValue;
        }
        return result;
    }
}
