/*
 * Pushes local preference values to the portal under numeric setting ids. notifyPrefChanged maps a
 * preference name to its id and reads the current value from AppPreferences. It then calls a typed
 * sendSetting overload, which converts the value to the portal's form. The private sendSetting
 * builds a JSON message with the device id and license key and hands it to MobilePortalMessages,
 * but only after portal setup is complete. notifyAllSettings runs the same path for every handled
 * name to resynchronise them all.
 */
package com.obdator.security.sme;

import android.content.Context;

import com.obdator.security.logging.Logger;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingChangeNotifier {
    /**
     * Matches prefName exactly. Unknown names send nothing. Any exception, such as a non-numeric
     * frequency string failing parseInt, is swallowed, so one bad value does not stop the sequence
     * in notifyAllSettings.
     */
    public static void notifyPrefChanged(Context c, String prefName) {
        try {
            // The shields default to on, as the engine reads them.
            if (prefName.compareTo("PREF_SHIELDS_INSTALL") == 0) {
                sendSetting(c, 3, AppPreferences.getBoolean(c, prefName, true));
            } else if (prefName.compareTo("PREF_SHIELDS_FILE_SYSTEM") == 0) {
                sendSetting(c, 4, AppPreferences.getBoolean(c, prefName, true));
            } else if (prefName.compareTo("PREF_SHIELDS_EXECUTION") == 0) {
                sendSetting(c, 5, AppPreferences.getBoolean(c, prefName, true));
            } else if (prefName.compareTo("PREF_SETTINGS_AUDIT_UNKSRC_ENABLED") == 0) {
                // These read through getBooleanOrDefault, so their fallback comes from
                // AppPreferences rather than the explicit true used for the shield settings.
                sendSetting(c, 6, AppPreferences.getBooleanOrDefault(c, prefName));
            } else if (prefName.compareTo("PREF_SETTINGS_AUDIT_USBDBG_ENABLED") == 0) {
                sendSetting(c, 7, AppPreferences.getBooleanOrDefault(c, prefName));
            } else if (prefName.compareTo("PREF_SHIELDS_LOST_PHONE") == 0) {
                sendSetting(c, 8, AppPreferences.getBooleanOrDefault(c, prefName));
            } else if (prefName.compareTo("PREF_SHIELDS_SECURE_BROWSING") == 0) {
                sendSetting(c, 9, AppPreferences.getBoolean(c, prefName, true));
            } else if (prefName.compareTo("PREF_LOST_DEVICE_WATCH_SIMCARD") == 0) {
                sendSetting(c, 13, AppPreferences.getBooleanOrDefault(c, prefName));
            } else if (prefName.compareTo("PREF_CALL_BLOCKING_ENABLED") == 0) {
                sendSetting(c, 14, AppPreferences.getBooleanOrDefault(c, prefName));
            } else if (prefName.compareTo("PREF_CALL_BLOCKING_BLOCK_UNKNOWN_NUMBERS") == 0) {
                sendSetting(c, 15, AppPreferences.getBooleanOrDefault(c, prefName));
            } else if (prefName.compareTo("PREF_CALL_BLOCKING_BLOCK_MALICIOUS_SMS_LINKS") == 0) {
                sendSetting(c, 23, AppPreferences.getBooleanOrDefault(c, prefName));
            } else if (prefName.compareTo("PREF_AUTHORIZATION_REQUIRED") == 0) {
                sendSetting(c, 25, AppPreferences.getBooleanOrDefault(c, prefName));
            }
            else if (prefName.compareTo("PREF_SCAN_OPTIONS_SCHEDULED_SCAN_FREQUENCY") == 0) {
                // The frequency is stored as a string and sent as an int.
                sendSetting(c, 11, Integer.parseInt(AppPreferences.getStringOrDefault(c, prefName)));
            }
            else if (prefName.compareTo("PREF_MINIMUM_PASSWORD_LENGTH") == 0) {
                sendSetting(c, 26, AppPreferences.getIntOrDefault(c, prefName));
            }
            else if (prefName.compareTo("PREF_MAXIMUM_FAILED_LOGINS_BEFORE_DEVICE_WIPE") == 0) {
                sendSetting(c, 27, AppPreferences.getIntOrDefault(c, prefName));
            }
            else if (prefName.compareTo("PREF_MAXIMUM_IDLE_TIME_BEFORE_LOCK") == 0) {
                sendSetting(c, 28, AppPreferences.getIntOrDefault(c, prefName));
            }
            else if (prefName.compareTo("PREF_PASSWORD_QUALITY") == 0) {
                sendSetting(c, 29, AppPreferences.getIntOrDefault(c, prefName));
            }
            else if (prefName.compareTo("last_scan") == 0) {
                // The stored long is treated as epoch milliseconds, turned into a Date, and then
                // formatted by MobilePortal.formatDate.
                sendSetting(c, 10, new Date(AppPreferences.getLongOrDefault(c, prefName)));
            }
            else if (prefName.compareTo("PREF_SETTINGS_AUDIT_LAST_SCAN") == 0) {
                sendSetting(c, 16, new Date(AppPreferences.getLongOrDefault(c, prefName)));
            }
            else if (prefName.compareTo("PREF_GCM_REGISTRATION_ID") == 0) {
                String messagingId = AppPreferences.getStringOrDefault(c, prefName);
                // A null or empty registration id is never sent.
                if (messagingId != null && !messagingId.equals("")) //only send a registration id that is set
                    sendSetting(c, 17, messagingId);
            }
        } catch (Exception e) {
        }
    }

    public static void sendSetting(Context context, int intKey, boolean boolSetting) {
        // Booleans travel as integers, so true becomes 1 and false becomes 0.
        sendSetting(context, intKey, boolSetting ? 1 : 0);
    }

    public static void sendSetting(Context context, int intKey, int intSetting) {
        // The cast to Object selects the private overload instead of calling this method again.
        sendSetting(context, intKey, (Object)intSetting);
    }

    public static void sendSetting(Context context, int intKey, Date dateSetting) {
        sendSetting(context, intKey, (Object)MobilePortal.formatDate(dateSetting));
    }

    public static void sendSetting(Context context, int intKey, String message) {
        sendSetting(context, intKey, (Object)message);
    }

    //send a setting to the portal
    private static void sendSetting(Context context, int intKey, Object setting) {
        // When setup is incomplete, the value is dropped without error and is not queued for
        // later; notifyAllSettings can resend it.
        if (MobilePortal.isSetupComplete(context))
        {
            JSONObject json = new JSONObject();
            try {
                // The "email" field carries the device id from LicenseManager.
                json.put("email", LicenseManager.getDeviceId(context));
                json.put("code", LicenseManager.getLicenseKey(context));
                json.put("settingId", intKey);
                json.put("newSettingValue", setting);
                //if its the GCM registration id, send GCM tag
                if (intKey == 17)
                    json.put("settingAdditionalParameters", "GCM");
            } catch (JSONException e) {
                // A JSON failure is logged, but the message is still sent with whatever fields
                // were already set.
                Logger.error("WebrootSecurity", "settingChanged - JSONException: ", e);
            }

            // All settings use message type 0.
            MobilePortalMessages.sendMessage(context, 0, json);
        }

    }

    //sync up all settings
    public static void notifyAllSettings(Context context) {
        // Each of the names handled by notifyPrefChanged appears once here, and each call reads
        // and sends its value independently.
        notifyPrefChanged(context, "PREF_SHIELDS_INSTALL");
        notifyPrefChanged(context, "PREF_SHIELDS_FILE_SYSTEM");
        notifyPrefChanged(context, "PREF_SHIELDS_EXECUTION");
        notifyPrefChanged(context, "PREF_SETTINGS_AUDIT_UNKSRC_ENABLED");
        notifyPrefChanged(context, "PREF_SETTINGS_AUDIT_USBDBG_ENABLED");
        notifyPrefChanged(context, "PREF_SHIELDS_LOST_PHONE");
        notifyPrefChanged(context, "PREF_SHIELDS_SECURE_BROWSING");
        notifyPrefChanged(context, "PREF_LOST_DEVICE_WATCH_SIMCARD");
        notifyPrefChanged(context, "PREF_CALL_BLOCKING_ENABLED");
        notifyPrefChanged(context, "PREF_CALL_BLOCKING_BLOCK_UNKNOWN_NUMBERS");
        notifyPrefChanged(context, "PREF_CALL_BLOCKING_BLOCK_MALICIOUS_SMS_LINKS");
        notifyPrefChanged(context, "PREF_SCAN_OPTIONS_SCHEDULED_SCAN_FREQUENCY");
        notifyPrefChanged(context, "last_scan");
        notifyPrefChanged(context, "PREF_SETTINGS_AUDIT_LAST_SCAN");
        notifyPrefChanged(context, "PREF_GCM_REGISTRATION_ID");
        notifyPrefChanged(context, "PREF_AUTHORIZATION_REQUIRED");
        notifyPrefChanged(context, "PREF_MINIMUM_PASSWORD_LENGTH");
        notifyPrefChanged(context, "PREF_MAXIMUM_FAILED_LOGINS_BEFORE_DEVICE_WIPE");
        notifyPrefChanged(context, "PREF_MAXIMUM_IDLE_TIME_BEFORE_LOCK");
        notifyPrefChanged(context, "PREF_PASSWORD_QUALITY");
    }
}
