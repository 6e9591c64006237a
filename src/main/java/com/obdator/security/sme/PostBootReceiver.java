/*
 * Brings app state up to date on any broadcast it receives, without checking the action, and does
 * nothing until MobilePortal reports setup complete. It then requests a settings update if the
 * policy-applied preference is unset, starts the account setup service when
 * LicenseManager.getStore returns false, and calls the scan and alert refreshers.
 */
package com.obdator.security.sme;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class PostBootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (MobilePortal.isSetupComplete(context)) {
            
            // Make sure policy is synced with the MobilePortal
            if (!AppPreferences.getBooleanOrDefault(context, "PREF_MOBILE_PORTAL_POLICY_APPLIED")) {
                MobilePortal.updateSettings(context, 8L);
            }
            
            if (!LicenseManager.getStore(context)) {
                Intent serviceIntent = new Intent("ACTION_ACCOUNT_SETUP_COMPLETE");
                // setPackage limits the service intent to this app's own package.
                serviceIntent.setPackage(context.getPackageName());
                context.startService(serviceIntent);
            }
            
            AlarmScheduler.startScanIfScheduled(context);
            
            StatusNotifications.resetAndUpdateAlerts(context, false);
        }
    }
}
