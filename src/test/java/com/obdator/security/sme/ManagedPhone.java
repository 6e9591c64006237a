package com.obdator.security.sme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obdator.engine.common.EnginePrefs;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;
import java.util.concurrent.Callable;

import standin.CloudServer;
import standin.PortalServer;

/**
 * The host's part in the setup, home, settings and scheduled-work runs: the app installed with
 * its permissions, the portal and cloud stand-ins, and the system's side of activities, services
 * and alarms.
 */
final class ManagedPhone {
    static final String EMAIL = "user@example.com";
    static final String PASSWORD = "secret1";
    final Application app = RuntimeEnvironment.getApplication();
    final PortalServer portal = new PortalServer();
    final CloudServer cloud = new CloudServer();

    ManagedPhone() throws Exception {
        // What earlier runs in this JVM left in the app's process-wide caches: a new install.
        ReflectionHelpers.setStaticField(AppPreferences.class, "prefs", null);
        ReflectionHelpers.setStaticField(EnginePrefs.class, "prefs", null);
        ReflectionHelpers.setStaticField(Class.forName("com.obdator.engine.common.license.LicenseStore"), "instance", null);
        newProcess();
        PackageInfo own = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
        shadowOf(app).grantPermissions(own.requestedPermissions);
        portal.start();
        portal.pointApp(app);
        cloud.start();
        cloud.pointApp(app);
        portal.setAccount(EMAIL, PASSWORD, "ABCDE12345FGHIJ");
    }

    /** The app's process ends and a new one starts: only what the app saved is left. */
    static void newProcess() {
        ReflectionHelpers.setStaticField(MobilePortalMessages.class, "portalManager", null);
        ReflectionHelpers.setStaticField(PortalMessageQueue.class, "processThread", null);
        ReflectionHelpers.setStaticField(PortalMessageQueue.class, "handler", null);
        ReflectionHelpers.setStaticField(PortalAlertManager.class, "alerts", null);
        try { // the shields' file watcher and foreground monitor end with the process
            Class<?> protection = Class.forName("com.obdator.engine.ProtectionService");
            ReflectionHelpers.callStaticMethod(protection, "stopScheduler");
            ReflectionHelpers.callStaticMethod(protection, "stopMonitor");
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The state the setup wizard leaves: the device linked, the portal's policy applied. */
    ManagedPhone setUp(Map<Integer, String> policy) throws Exception {
        portal.setPolicy(policy);
        MobilePortal.linkDevice(app, EMAIL, PASSWORD);
        AppPreferences.putBoolean(app, "PREF_MOBILE_PORTAL_SETUP_COMPLETE", true);
        for (String step : new String[] {"WELCOMED", "ACCOUNT_CREATION", "COMPLETE"}) {
            AppPreferences.putBoolean(app, "PREF_CONFIGURATOR_" + step, true);
        }
        MobilePortal.updateSettings(app, 8L);
        waitFor(() -> AppPreferences.getBooleanOrDefault(app, "PREF_MOBILE_PORTAL_POLICY_APPLIED"));
        return this;
    }

    void stop() {
        portal.stop();
        cloud.stop();
    }

    <T extends Activity> T start(Class<T> screen, Intent intent) {
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Starts the screen the app asked for last, checking it is the one expected. */
    <T extends Activity> T follow(Class<T> screen) {
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertNotNull("no screen started, expected " + screen.getSimpleName(), intent);
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return start(screen, intent);
    }

    /** Hands a finished screen's result back to the screen that started it. */
    void returnResult(Activity caller, Intent request, int resultCode) {
        shadowOf(caller).receiveResult(request, resultCode, null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the services the app has started since the last call, as the system would. */
    void runServices() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            ComponentName component = intent.getComponent() != null ? intent.getComponent()
                    : app.getPackageManager().resolveService(intent, 0).getComponentInfo().getComponentName();
            Class<? extends Service> type;
            try {
                type = Class.forName(component.getClassName()).asSubclass(Service.class);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            if (IntentService.class.isAssignableFrom(type)) {
                Robolectric.buildIntentService(type.asSubclass(IntentService.class), intent).create().handleIntent().destroy();
            } else {
                Robolectric.buildService(type, intent).create().startCommand(0, 1);
            }
        }
    }

    /** Fires the scheduled alarm that broadcasts the action, as the alarm manager would. */
    void fireAlarm(String action) {
        ShadowAlarmManager.ScheduledAlarm alarm = alarm(action);
        assertNotNull("no alarm scheduled for " + action, alarm);
        shadowOf((AlarmManager) app.getSystemService(AlarmManager.class)).fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The scheduled alarm that broadcasts the action, or null. */
    ShadowAlarmManager.ScheduledAlarm alarm(String action) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            if (action.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                return alarm;
            }
        }
        return null;
    }

    /** Lets the main thread run until the background work the app started makes the condition hold. */
    void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The text a user sees in the view, one shown text after another. */
    static String shown(View view) {
        StringBuilder text = new StringBuilder();
        if (view.isShown() && view instanceof TextView) {
            text.append(((TextView) view).getText()).append('|');
        }
        for (int i = 0; view.isShown() && view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            text.append(shown(((ViewGroup) view).getChildAt(i)));
        }
        return text.toString();
    }

    boolean portalReceived(String path) {
        for (PortalServer.Received received : portal.received()) {
            if (received.path.equals(path)) {
                return true;
            }
        }
        return false;
    }
}
