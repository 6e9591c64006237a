/*
 * Registers with Google Cloud Messaging and handles its broadcasts. register checks the
 * prerequisites, then either reuses a stored registration id or sends a REGISTER request to the
 * Google Play services package. A static registering flag keeps a single request outstanding; the
 * REGISTRATION reply stores the id in preferences, notifies listeners and clears the flag. Each
 * RECEIVE message is routed by its text: it starts a scan, is handed to LostDeviceCommandProcessor
 * as a command, or starts a command poll. All state is held in static fields shared by every
 * receiver instance, and firstRegistration makes the first qualifying register call drop any
 * stored id.
 */
package com.obdator.security.sme;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Bundle;

import com.obdator.engine.ScanController;
import com.obdator.security.logging.Logger;

import java.util.List;

public class GcmReceiver extends AnalyticsReceiver {
    /**
     * This flag is cleared at the end of a register call that gets past the prerequisite checks
     * and the in-progress check.
     */
    private static boolean firstRegistration = true;
    /**
     * Guarded by registrationLock, it is set before REGISTER is sent and cleared by the reply or
     * when the service fails to start.
     */
    private static boolean registering = false;
    private static Object registrationLock = new Object();

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.debug("WebrootSecurity", "GCM: intent received");

        // Broadcasts with any other action are ignored.
        if (intent.getAction().equals("com.google.android.c2dm.intent.REGISTRATION")) {
            handleRegistrationIntent(context, intent);
        } else if (intent.getAction().equals("com.google.android.c2dm.intent.RECEIVE")) {
            handleReceiveIntent(context, intent);
        }
    }

    /**
     * Whatever the reply, registering is cleared at the end, so a later register call can send a
     * new request; errors are only logged and nothing is retried here.
     */
    private void handleRegistrationIntent(Context context, Intent intent) {
        String registrationId = intent.getStringExtra("registration_id");
        String error = intent.getStringExtra("error");

        // An error takes precedence over both "unregistered" and a registration id in the same
        // reply.
        if (error != null) {
            Logger.debug("WebrootSecurity", "GCM: registration failed");
            String errorStr = intent.getStringExtra("error");

            // Check the error message.
            if (errorStr.equals("ERROR_SERVICE_NOT_AVAILABLE")) {
                Logger.debug("WebrootSecurity", "GCM: SERVICE_NOT_AVAILABLE");
            } else if (errorStr.equals("ACCOUNT_MISSING")) {
                Logger.debug("WebrootSecurity", "GCM: ACCOUNT_MISSING");
            } else if (errorStr.equals("AUTHENTICATION_FAILED")) {
                Logger.debug("WebrootSecurity", "GCM: AUTHENTICATION_FAILED");
            } else if (errorStr.equals("TOO_MANY_REGISTRATIONS")) {
                Logger.debug("WebrootSecurity", "GCM: TOO_MANY_REGISTRATIONS");
            } else if (errorStr.equals("INVALID_SENDER")) {
                Logger.debug("WebrootSecurity", "GCM: INVALID_SENDER");
            } else if (errorStr.equals("PHONE_REGISTRATION_ERROR")) {
                Logger.debug("WebrootSecurity", "GCM: PHONE_REGISTRATION_ERROR");
            } else if (errorStr.equals("SERVICE_NOT_AVAILABLE")) {
                Logger.debug("WebrootSecurity", "GCM: SERVICE_NOT_AVAILABLE");
            } else {
                Logger.debug("WebrootSecurity", "GCM: UNKNOWN ERROR RESPONSE: " + errorStr);
            }
        } else if (intent.getStringExtra("unregistered") != null) {
            Logger.debug("WebrootSecurity", "GCM: unregistered");
        } else if (registrationId != null) {
            Logger.debug("WebrootSecurity", "GCM: " + registrationId);
            // The id is written before listeners are notified, so they read the new value.
            AppPreferences.putString(context, "PREF_GCM_REGISTRATION_ID", registrationId);
            SettingChangeNotifier.notifyPrefChanged(context, "PREF_GCM_REGISTRATION_ID");
        }

        setRegistering(false);
    }

    private void handleReceiveIntent(Context context, Intent intent) {
        // Extras are expected to be present; a missing "message" key yields null and falls through
        // to the command poll.
        Bundle extras = intent.getExtras();
        String message = extras.getString("message");

        // Intercept special message for force scan
        if (message != null && message.equals("ForceScan")) {
            // setPackage keeps the start-scan intent inside this app.
            Intent intentStartScan = new Intent("ACTION_COMMAND_START_SCAN");
            intentStartScan.setPackage(context.getPackageName());
            context.startService(intentStartScan);
        } else if (message != null && isCommandMessage(message)) {
            LostDeviceCommandProcessor processor = new LostDeviceCommandProcessor();
            processor.parseMessage(context, message);
        } else {
            // any other message, or no message at all, triggers a command poll
            Intent intentStartService = new Intent("ACTION_COMMAND_POLL");
            intentStartService.setPackage(context.getPackageName());
            context.startService(intentStartService);
        }
    }

    /**
     * The whole string must match: one digit from 1 to 7, then a space, then anything. For
     * example, "4 abc" matches, while "4", "8 abc" and "12 x" do not, and because "." excludes
     * line breaks, "4 a\nb" does not match either.
     */
    private boolean isCommandMessage(String message) {
        return (message.matches("[1-7] .*"));
    }

    /**
     * This takes the same lock as the check-and-set in register.
     */
    public static void setRegistering(boolean r) {
        synchronized (registrationLock) {
            registering = r;
        }
    }

    /**
     * It returns silently when the feature is hidden, when the Play Store package is missing, or,
     * below API 16, when there is no Google account.
     */
    public static void register(Context context) {
        if (BuildOptions.getBooleanOption(context, "hideFeatureLDP")) {
            return;
        }

        if (!ScanController.isPackageInstalled(context, "com.android.vending")) {
            Logger.debug("WebrootSecurity", "Unable to use GCM as " + "Android Market is not present");
            return;
        } else if (!hasGoogleAccount(context) && Build.VERSION.SDK_INT < 16) {
            Logger.debug("WebrootSecurity", "Unable to use GCM as no Google account present for API 15 or lower.");
            return;
        }

        Logger.debug("WebrootSecurity", "Entering GCM register");

        String registrationId = null;
        // After the first call, the stored id is read, and only a missing or empty id triggers a
        // new request.
        if (firstRegistration) {
            // On the first registration, remove any stored registration id to force a new registration request.
            AppPreferences.removePref(context, "PREF_GCM_REGISTRATION_ID");
        } else {
            registrationId = AppPreferences.getStringOrDefault(context, "PREF_GCM_REGISTRATION_ID");
        }

        if (registrationId == null || registrationId.equals("")) {
            // The check and the set happen under one lock, so of two concurrent callers only one
            // sends REGISTER and the other returns.
            synchronized (registrationLock) {
                if (registering) {
                    return;
                }

                registering = true;
            }

            Logger.debug("WebrootSecurity", "Calling GCM registration service");

            Intent intent = new Intent("com.google.android.c2dm.intent.REGISTER");
            Intent identity = new Intent();
            identity.setPackage(context.getPackageName());
            // The "app" extra is a broadcast PendingIntent that identifies this app;
            // FLAG_IMMUTABLE exists only from API 23, so older versions pass no flags.
            intent.putExtra("app", PendingIntent.getBroadcast(context, 0, identity,
                    Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0));
            intent.putExtra("sender", "YOUR_GCM_SENDER_ID");

            // Use an explicit intent for the first service resolved in the com.google.android.gms
            // package. Otherwise, aim the implicit intent at that package.
            intent.setPackage("com.google.android.gms");
            // resolveService returns an explicit copy aimed at the first matching service, or
            // null.
            Intent component = resolveService(context, intent);
            if (component == null) {
                intent.setPackage("com.google.android.gms");
            } else {
                intent = component;
            }
            ComponentName service = context.startService(intent);

            // check to make sure the service started or exists
            if (service == null) {
                Logger.debug("WebrootSecurity",
                        "GCM registration service does not exist and could not be started");
                setRegistering(false);
            } else {
                Logger.debug("WebrootSecurity", "GCM registration service started." +
                        "  Service description: " + service.flattenToString());
            }
        } else {
            Logger.debug("WebrootSecurity", "GCM ID: " + registrationId);
        }

        // This is skipped by the early returns, including the in-progress one, so
        // firstRegistration can stay true across such calls.
        firstRegistration = false;
    }

    /**
     * Queries the services that match the intent, takes the first result's package and class, and
     * returns a copy with that component set, or null when nothing matches; the passed intent
     * itself is not modified.
     */
    public static Intent resolveService(Context context, Intent intent) {
        final int flags = 0;
        PackageManager pm = context.getPackageManager();
        final List<ResolveInfo> results = pm.queryIntentServices(intent, flags);

        if (results == null || results.isEmpty())
            return null;

        final ResolveInfo serviceInfo = results.get(0);
        final String packageName = serviceInfo.serviceInfo.packageName;
        final String className = serviceInfo.serviceInfo.name;
        ComponentName component = new ComponentName(packageName, className);

        // create a copy of the intent to use as a component specific to this service
        Intent explicitIntent = new Intent(intent);
        explicitIntent.setComponent(component);
        return explicitIntent;
    }

    /**
     * Any account whose type is "com.google" counts.
     */
    private static boolean hasGoogleAccount(Context context) {
        AccountManager mgr = AccountManager.get(context);
        Account[] accts = mgr.getAccounts();
        for(Account account : accts) {
            if (account.type.equals("com.google")) {
                return true;
            }
        }

        return false;
    }
}
