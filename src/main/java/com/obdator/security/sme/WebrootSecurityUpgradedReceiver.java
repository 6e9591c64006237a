/*
 * Handles a broadcast whose data URI carries a package name. When that package is this app, it
 * restores portal, protection and alarm state; otherwise it only refreshes the status
 * notification. The work runs in one try block, so an exception at any step is logged and the
 * remaining steps are skipped.
 */
package com.obdator.security.sme;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.obdator.engine.ActiveProtectionIntentService;
import com.obdator.security.logging.Logger;

public class WebrootSecurityUpgradedReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, Intent intent) {
        // The package name is the scheme-specific part of a package: URI. getData must be non-null
        // here, or the call throws before the try block.
        if (context.getPackageName().equals(intent.getData().getSchemeSpecificPart())) {
            try {
                Logger.debug("SME Package got replaced: Go into upgrade receiver");

                // The portal steps run only when a device id is stored: setup is marked complete,
                // a check-in is sent, and settings are updated with 8L if the policy is not yet
                // marked applied.
                if (LicenseManager.getDeviceId(context) != null) {

                    if (!AppPreferences.getBooleanOrDefault(context, "PREF_MOBILE_PORTAL_SETUP_COMPLETE")) {
                        AppPreferences.putBoolean(context, "PREF_MOBILE_PORTAL_SETUP_COMPLETE", true);
                    }

                    MobilePortal.sendDeviceCheckIn(context);
                    if (!AppPreferences.getBooleanOrDefault(context, "PREF_MOBILE_PORTAL_POLICY_APPLIED")) {
                        MobilePortal.updateSettings(context, 8L);
                    }

                    // If getStore is false, protection is switched on, the account-setup service
                    // is started and the alarms are rebuilt with true. If it is true, the alarms
                    // are rescheduled, settings are updated again with 8L and notifications are
                    // refreshed.
                    if (!LicenseManager.getStore(context)) {
                        ActiveProtectionIntentService.setMasterSwitch(context, true);

                        Intent intentUpdatedSecurity = new Intent("ACTION_ACCOUNT_SETUP_COMPLETE");

                        intentUpdatedSecurity.setPackage(context.getPackageName());
                        context.startService(intentUpdatedSecurity);

                        AlarmScheduler.scheduleAlarms(context, true);
                        StatusNotifications.resetAndUpdateAlerts(context, true);
                    } else {
                        AlarmScheduler.rescheduleAlarms(context);
                        MobilePortal.updateSettings(context, 8L);
                        StatusNotifications.refreshIfNeeded(context);
                    }
                }

                // The main screen opens only when getStore returns false, whether or not a device
                // id exists. NEW_TASK is required to start an activity from a receiver's context.
                if (!LicenseManager.getStore(context)) {
                    Intent startIntent = new Intent(context, MainActivity.class);
                    startIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(startIntent);
                }
            } catch (Exception e) {
                // The exception is logged with the message.
                Logger.error("Upgrade Receiver got exception", e);
            }
        } else {
            Logger.debug("Some other package got replaced and I got the broadcast - IGNORE!!!");
            StatusNotifications.updateStatusNotification(context, true);
        }
    }
}
