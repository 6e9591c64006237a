package com.obdator.security.sme;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.os.Build;

import com.obdator.engine.AdapiHelper;
import com.obdator.engine.LockdownListeners;
import com.obdator.engine.common.WebrootSdkEngine;
import com.obdator.engine.logging.AndroidLogBackend;
import com.obdator.engine.logging.NoOpLogger;
import com.obdator.engine.urlcheck.ListenerRegistry;
import com.obdator.security.account.PersistenceManager;
import com.obdator.security.lockscreen.LockDownActivity;
import com.obdator.security.lockscreen.LockReceiver;
import com.obdator.security.logging.Logger;
import com.obdator.security.sme.admin.FailedLoginWipePolicy;
import com.obdator.security.sme.license.LicenseAuthenticator;
import com.obdator.security.sme.lockdown.LockStatusChecker;
import com.obdator.security.sme.lockdown.LockdownPolicy;
import com.obdator.security.sme.lockdown.LostDeviceLockdown;
import com.obdator.security.sme.login.LoginAttemptState;

public class WrApplication extends Application {
	
	@Override
	public void onCreate() {
		// FLAG_DEBUGGABLE is set for debug-enabled builds; it selects the
		// logging implementation and verbosity.
		final int flags = getApplicationInfo().flags;
		boolean isDebug = (flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        if (isDebug) {
            WebrootSdkEngine.getInstance().setBackend(new AndroidLogBackend(), null);
            Logger.setLevel(Logger.LogLevel.VERBOSE);
        } else {
            WebrootSdkEngine.getInstance().setBackend(new NoOpLogger(), null);
            Logger.setLevel(Logger.LogLevel.ERROR);
        }

        // Lock screen and credential store, also after a process restart; the receiver re-applies
        // an active lock when the keyguard is dismissed.
        final LostDeviceLockdown lockdown = new LostDeviceLockdown();
        LockdownPolicy lockdownPolicy = new LockdownPolicy();
        LockDownActivity.configure(MainActivity.class, lockdown, lockdownPolicy,
                LicenseAuthenticator.getInstance(), new LockStatusChecker(), new FailedLoginWipePolicy());
        PersistenceManager.setStore(new LoginAttemptState(this));
        IntentFilter lockFilter = new IntentFilter(Intent.ACTION_USER_PRESENT);
        lockFilter.addAction(Intent.ACTION_SHUTDOWN);
        registerReceiver(new LockReceiver(lockdown, lockdownPolicy), lockFilter);
        // While "ild" is set, the foreground monitor reports each app that comes to the front: the
        // lock screen is shown again.
        LockdownListeners.addListener(new Runnable() {
            @Override
            public void run() {
                startActivity(new Intent(WrApplication.this, LockDownActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
        });

        // The phone and battery checks that take no Context use this one.
        PhoneNumbers.initialize(this);
        // Flurry starts on the thread that first uses it and, where that thread has no looper (a
        // lost-device command's background task), loops there for good: start it here, on the main
        // thread.
        AnalyticsReporter.startSession(this);
        AnalyticsReporter.endSession(this);

        GcmReceiver.register(this);
        // A URL the web shield blocks starts the safe-browsing alert.
        ListenerRegistry.addListener(new SafeBrowsingAlertActivity.BlockedUrlListener(this));

        // Above API 22, when device admin is inactive, both lost-phone shields are forced off at
        // every process start.
        if (Build.VERSION.SDK_INT > 22 && !DeviceAdminHelper.isDeviceAdminActive(this)) {
            AppPreferences.putBoolean(this, "PREF_SHIELDS_LOST_PHONE", false);
            AppPreferences.putBoolean(this, "PREF_LOST_DEVICE_WATCH_SIMCARD", false);
        }

        // A SIM card other than the owner's locks the device: checked at start and on SIM changes.
        lockdown.checkSimCard(this);
        registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                lockdown.checkSimCard(context);
            }
        }, new IntentFilter("android.intent.action.SIM_STATE_CHANGED"));

        // ADAPI setup runs on a separate thread, using the application context. The GCM token is
        // passed on only when it is non-null and non-empty.
        if (LicenseManager.getStore(this)) {
            final Context appContext = getApplicationContext();

            new Thread(new Runnable() {
                @Override
                public void run() {
                    final AdapiHelper mAdapiHelper = new AdapiHelper();

                    mAdapiHelper.setupAdapi(appContext, LicenseManager.getLicense(appContext));

                    String token = AppPreferences.getStringOrDefault(appContext, "PREF_GCM_REGISTRATION_ID");
                    if (token != null && token.length() > 0) {
                        mAdapiHelper.updateToken(token);
                    }
                }
            }).start();
        }

        // super.onCreate runs last, after logging, GCM and the shield preferences are set up.
        super.onCreate();
	}
}
