package com.obdator.security.sme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import com.obdator.engine.ScanController;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;
import java.util.stream.Collectors;

/** Alarms, boot, upgrade and the single-install check, as the system delivers them. */
@RunWith(RobolectricTestRunner.class)
public class ScheduledWorkTest {
    private static final long HOUR = AlarmManager.INTERVAL_HOUR;
    private ManagedPhone phone;
    private TimeZone zone;

    @Before
    public void setUp() throws Exception {
        zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        phone = new ManagedPhone();
    }

    @After
    public void tearDown() {
        phone.stop();
        TimeZone.setDefault(zone);
    }

    private List<String> startedServices() {
        return shadowOf(phone.app).getAllStartedServices().stream().map(Intent::getAction).collect(Collectors.toList());
    }

    @Test
    public void afterBootTheAlarmsReachScanServiceAndThePortal() throws Exception {
        phone.setUp(Collections.emptyMap());
        phone.portal.queueCommand(41, 15, ""); // the administrator asks for an app compliance check
        phone.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(AlarmManager.INTERVAL_DAY, phone.alarm("DAILY_ALARM").interval);
        assertEquals(AlarmManager.INTERVAL_HALF_HOUR, phone.alarm("COMMAND_POLL").interval);

        shadowOf(phone.app).clearStartedServices();
        phone.fireAlarm("DAILY_ALARM");
        assertEquals(List.of("ACTION_LICENSE_CHECK", "ACTION_COMMAND_START_SCAN"), startedServices());
        phone.runServices();
        phone.waitFor(() -> AppPreferences.getLongOrDefault(phone.app, "PREF_LICENSE_LAST_LICENSE_CHECK") > 0); // checked in
        phone.waitFor(() -> !ScanController.isScanning() && shadowOf(phone.app).getBroadcastIntents().stream()
                .anyMatch(i -> "com.obdator.security.action.SCAN_STATE_CHANGED".equals(i.getAction()))); // the scheduled scan ran

        phone.fireAlarm("COMMAND_POLL");
        phone.waitFor(() -> shadowOf(phone.app).peekNextStartedService() != null);
        assertEquals(List.of("ACTION_COMMAND_POLL"), startedServices());
        phone.runServices();
        phone.waitFor(() -> phone.portalReceived("app-check-response"));
        assertTrue(phone.portalReceived("acknowledge-command"));
    }

    @Test
    public void aFailedPortalPostIsSentAgainByTheRetryAlarm() throws Exception {
        phone.setUp(Collections.emptyMap());
        MobilePortal.setHost(phone.app, "127.0.0.1:1"); // the portal cannot be reached
        MobilePortal.sendDeviceCheckIn(phone.app);
        phone.waitFor(() -> phone.alarm("PROCESS_QUEUE_ALARM") != null);
        assertFalse(phone.portalReceived("device-check-in"));
        phone.portal.pointApp(phone.app); // reachable again
        phone.fireAlarm("PROCESS_QUEUE_ALARM");
        phone.waitFor(() -> phone.portalReceived("device-check-in"));
    }

    @Test
    public void upgradeReschedulesAndOtherPackagesRefreshTheStatus() throws Exception {
        phone.setUp(Collections.emptyMap());
        // the system's PACKAGE_REPLACED, for this app and for another one
        new WebrootSecurityUpgradedReceiver().onReceive(phone.app,
                new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.fromParts("package", phone.app.getPackageName(), null)));
        assertTrue(phone.alarm("DAILY_ALARM") != null && phone.alarm("COMMAND_POLL") != null);
        phone.waitFor(() -> phone.portalReceived("device-check-in"));
        // the settings it pulls again are applied, which resets the status, before the ack goes out
        phone.waitFor(() -> phone.portal.received().stream().filter(r -> r.path.equals("acknowledge-command")).count() == 2);
        assertNull(shadowOf(phone.app).getNextStartedActivity());
        StatusNotifications.cancelOngoingNotification(phone.app);
        new WebrootSecurityUpgradedReceiver().onReceive(phone.app,
                new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.fromParts("package", "org.example.game", null)));
        assertTrue(shadowOf(phone.app.getSystemService(android.app.NotificationManager.class)).getNotification(1) != null);
    }

    @Test
    public void anotherCopyOfTheAppIsFoundAndAskedToRemoveItself() throws Exception {
        String other = "org.example.security";
        PackageInfo copy = new PackageInfo();
        copy.packageName = other;
        shadowOf(phone.app.getPackageManager()).installPackage(copy);
        // the other copy's receiver: it answers the check, and removes itself when asked
        phone.app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals("SECURITY_ALREADY_INSTALLED")) {
                    if (getResultData() == null && !other.equals(intent.getStringExtra("originator"))) {
                        setResultData(other);
                    }
                } else if (other.equals(intent.getStringExtra("package"))) {
                    shadowOf(context.getPackageManager()).deletePackage(other);
                }
            }
        }, filter(), Context.RECEIVER_EXPORTED);
        phone.start(MainActivity.class, new Intent(phone.app, MainActivity.class));
        ConfiguratorWelcomeScreen welcome = phone.follow(ConfiguratorWelcomeScreen.class);
        phone.waitFor(() -> welcome.findViewById(R.id.next_button).getVisibility() == View.VISIBLE);
        Dialog selector = ShadowDialog.getLatestDialog();
        assertEquals(other, ((android.widget.TextView) selector.findViewById(R.id.app_package2)).getText().toString());
        selector.findViewById(R.id.rowThat).performClick(); // keep this copy, remove the other
        phone.waitFor(() -> !ScanController.isPackageInstalled(phone.app, other) && !ShadowDialog.getLatestDialog().isShowing());
        assertNull(shadowOf(phone.app).getNextStartedActivity()); // this copy was not asked to go
    }

    private static IntentFilter filter() {
        IntentFilter filter = new IntentFilter("SECURITY_ALREADY_INSTALLED");
        filter.addAction("ACTION_REMOVE_SELF");
        filter.setPriority(100);
        return filter;
    }

    /** The daily alarm's time of day is the stored slot; its day follows the last alarm. */
    @Test
    public void dailyAlarmAndScheduledScanFollowTheirDueRules() throws Exception {
        AppPreferences.putInt(phone.app, "PREF_ALARM_HOUR", 12);
        long now = System.currentTimeMillis();
        long[][] cases = { // last daily alarm, earliest and latest trigger
                {0, now - 24 * HOUR, now}, // first run: the last slot passed, so it fires at once
                {now - HOUR, now, now + 24 * HOUR}, // then: the next slot to come
                {now - 72 * HOUR, now - 72 * HOUR, now}}; // a missed day fires at once
        for (long[] c : cases) {
            AppPreferences.putLong(phone.app, "PREF_LAST_DAILY_ALARM", c[0]);
            AlarmScheduler.scheduleDailyAlarm(phone.app);
            long trigger = phone.alarm("DAILY_ALARM").triggerAtTime;
            Calendar at = Calendar.getInstance();
            at.setTimeInMillis(trigger);
            assertEquals(12 * 3600, at.get(Calendar.HOUR_OF_DAY) * 3600 + at.get(Calendar.MINUTE) * 60 + at.get(Calendar.SECOND));
            assertTrue(trigger > c[1] && trigger <= c[2] + 1000);
        }
        AppPreferences.putString(phone.app, "PREF_SCAN_OPTIONS_SCHEDULED_SCAN_FREQUENCY", "1");
        AppPreferences.putLong(phone.app, "last_scan", now - 10 * 60000);
        AlarmScheduler.scheduleDailyAlarm(phone.app);
        assertEquals(now - 10 * 60000 + HOUR, phone.alarm("DAILY_ALARM").triggerAtTime); // hourly: an hour after the last scan

        // a scan is due 15 minutes before the frequency has passed since the last one
        AppPreferences.putString(phone.app, "PREF_SCAN_OPTIONS_SCHEDULED_SCAN_FREQUENCY", "24");
        long[] lastScans = {now - 24 * HOUR + 10 * 60000, now - 24 * HOUR + 20 * 60000};
        boolean[] due = {true, false};
        for (int i = 0; i < lastScans.length; i++) {
            AppPreferences.putLong(phone.app, "last_scan", lastScans[i]);
            shadowOf(phone.app).clearStartedServices();
            phone.app.sendBroadcast(new Intent("DAILY_ALARM"));
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(due[i], startedServices().contains("ACTION_COMMAND_START_SCAN"));
        }
    }
}
