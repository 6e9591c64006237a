package com.obdator.security.sme;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;

import com.obdator.engine.AdapiHelper;
import com.obdator.engine.common.WebrootSdkEngine;
import com.obdator.engine.logging.AndroidLogBackend;
import com.obdator.engine.logging.NoOpLogger;
import com.obdator.security.logging.Logger;

public class WrApplication extends Application {
	
	@Override
	public void onCreate() {
		// FLAG_DEBUGGABLE is set for debug-enabled builds; it selects the
		// logging implementation and verbosity.
		final int flags = getApplicationInfo().flags;
		boolean isDebug = (flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        if (isDebug) {
            WebrootSdkEngine.getInstance().init(new AndroidLogBackend(), null);
            Logger.setLevel(Logger.LogLevel.VERBOSE);
        } else {
            WebrootSdkEngine.getInstance().init(new NoOpLogger(), null);
            Logger.setLevel(Logger.LogLevel.ERROR);
        }

        GcmReceiver.register(this);

        // Above API 22, when device admin is inactive, both lost-phone shields are forced off at
        // every process start.
        if (Build.VERSION.SDK_INT > 22 && !DeviceAdminHelper.isDeviceAdminActive(this)) {
            AppPreferences.putBoolean3(this, "PREF_SHIELDS_LOST_PHONE", false);
            AppPreferences.putBoolean3(this, "PREF_LOST_DEVICE_WATCH_SIMCARD", false);
        }

        // ADAPI setup runs on a separate thread, using the application context. The GCM token is
        // passed on only when it is non-null and non-empty.
        if (LicenseManager.isActivated(this)) {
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
