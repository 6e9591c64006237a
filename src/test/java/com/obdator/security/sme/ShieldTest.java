package com.obdator.security.sme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.FileObserver;
import android.os.Looper;
import android.preference.Preference;
import android.provider.Settings;
import android.widget.ListView;
import android.widget.CheckBox;

import com.obdator.engine.ActiveProtectionService;
import com.obdator.engine.IgnoreList;
import com.obdator.engine.IgnoreListManager;
import com.obdator.engine.MalwareFileStore;
import com.obdator.engine.Quarantine;
import com.obdator.engine.common.EnginePrefs;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The shields, each ending in its alert, and their settings. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShieldTest.Inotify.class)
public class ShieldTest {
    private ThreatDevice device;

    /**
     * The kernel's file notifications: Robolectric's file observer reports no CLOSE_WRITE, so a
     * run reports the closing of a file it wrote through closeWrite.
     */
    @Implements(FileObserver.class)
    public static class Inotify {
        private static final List<FileObserver> watching = new ArrayList<>();
        @RealObject private FileObserver observer;
        private File directory;

        @Implementation
        protected void __constructor__(List<File> files, int mask) {
            directory = files.get(0);
        }

        @Implementation
        protected void startWatching() {
            synchronized (watching) {
                watching.add(observer);
            }
        }

        @Implementation
        protected void stopWatching() {
            synchronized (watching) {
                watching.remove(observer);
            }
        }

        static boolean isWatched(File directory) {
            synchronized (watching) {
                for (FileObserver o : watching) {
                    if (((Inotify) Shadow.extract(o)).directory.equals(directory)) {
                        return true;
                    }
                }
                return false;
            }
        }

        static void closeWrite(File file) {
            List<FileObserver> observers;
            synchronized (watching) {
                observers = new ArrayList<>(watching);
            }
            for (FileObserver o : observers) {
                if (((Inotify) Shadow.extract(o)).directory.equals(file.getParentFile())) {
                    o.onEvent(FileObserver.CLOSE_WRITE, file.getName());
                }
            }
        }
    }

    @Before
    public void setUp() throws Exception {
        device = new ThreatDevice();
        ThreatDevice.downloads(); // the storage's Download folder, which the file system shield watches
        // setup ends: its last screen starts the protection service, Done goes on to the app
        ConfiguratorCompleteScreen complete = Robolectric.buildActivity(ConfiguratorCompleteScreen.class).setup().get();
        device.waitFor(ActiveProtectionService::isRunning);
        assertEquals(SdkControllerService.class.getName(), EnginePrefs.getString(device.app, "hcEHClassName"));
        complete.findViewById(R.id.next_button).performClick();
        Robolectric.buildActivity(MainActivity.class, shadowOf(device.app).getNextStartedActivity()).setup();
        device.waitFor(() -> Inotify.isWatched(ThreatDevice.downloads()));
    }

    @After
    public void tearDown() {
        device.stop();
    }

    /** Install shield: a bad app installed is found, and Uninstall has it quarantined and removed. */
    @Test
    public void installShieldAlert() throws Exception {
        String app = "com.example.inst.trojan1";
        device.install(app, "Bad Install", device.bad(device.apk(new File(device.app.getFilesDir(), "inst.apk"), app), "Android.Trojan.Inst"));
        device.systemBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + app)));
        InstallShieldAlertActivity alert = awaitAlert(InstallShieldAlertActivity.class);
        // the engine's events reach the handler named at the protection's start, in order
        assertEquals("[PACKAGE_ADDED, IS_SCAN_START, IS_DETECTION, IS_SCAN_COMPLETE]", events().toString());
        assertEquals("[Threat installed, The app you just installed contains a threat., Bad Install, Always ignore this app, Uninstall, Ignore]",
                ScanTest.texts(alert.getWindow().getDecorView()).toString());

        alert.findViewById(R.id.Button1).performClick();
        NewAvProtectionActivity screen = Robolectric.buildActivity(NewAvProtectionActivity.class,
                shadowOf(device.app).getNextStartedActivity()).setup().get();
        device.uninstallOnRequest(screen, app, () -> !Quarantine.isQuarantineActive());
        assertEquals(app, Quarantine.getQuarantineItem(0).getPackageName());
    }

    /** File system shield: a bad APK written into Download is found, and Quarantine takes it away. */
    @Test
    public void fileSystemShieldAlertForOneFile() throws Exception {
        File file = device.bad(device.apk(new File(ThreatDevice.downloads(), "fss.apk"), "com.example.fss.trojan01"), "Android.Trojan.Fss");
        Inotify.closeWrite(file);
        FileSystemShieldAlertActivity alert = awaitAlert(FileSystemShieldAlertActivity.class);
        assertEquals("[Memory card threat, A threat was found on the memory card., " + file.getPath()
                + ", Always ignore this file, Quarantine, Ignore]", ScanTest.texts(alert.getWindow().getDecorView()).toString());

        alert.findViewById(R.id.Button1).performClick();
        Robolectric.buildActivity(NewAvProtectionActivity.class, shadowOf(device.app).getNextStartedActivity()).setup();
        device.waitFor(() -> Quarantine.getQuarantineCount() == 1 && !Quarantine.isQuarantineActive());
        assertEquals(file.getPath(), Quarantine.getQuarantineItem(0).getOriginalPath());
        assertFalse(file.exists());
    }

    /** File system shield: a memory card with several bad APKs; View results, then Ignore always. */
    @Test
    public void fileSystemShieldAlertForSeveralFiles() throws Exception {
        File card = new File(device.app.getCacheDir(), "card");
        card.mkdirs();
        device.bad(device.apk(new File(card, "one.apk"), "com.example.card.trojan1"), "Android.Trojan.One");
        device.bad(device.apk(new File(card, "two.apk"), "com.example.card.trojan2"), "Android.Trojan.Two");
        device.systemBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(card)));
        FileSystemShieldAlertActivity alert = awaitAlert(FileSystemShieldAlertActivity.class);
        assertEquals("[Memory card threat, 2 threats were found on the memory card., Always ignore these files, Quarantine all, View results, Ignore]",
                ScanTest.texts(alert.getWindow().getDecorView()).toString());

        alert.findViewById(R.id.Button2).performClick();
        NewAvProtectionActivity results = Robolectric.buildActivity(NewAvProtectionActivity.class,
                shadowOf(device.app).getNextStartedActivity()).setup().get();
        device.waitFor(() -> ScanTest.texts(results.findViewById(R.id.avMainCriticalResultsFilesBox)).containsAll(List.of("one.apk", "two.apk")));

        ((CheckBox) alert.findViewById(R.id.Checkbox1)).setChecked(true);
        alert.findViewById(R.id.Button3).performClick();
        assertTrue(alert.isFinishing());
        assertEquals(2, IgnoreListManager.getAppIgnoreCount(device.app));
        assertEquals(0, MalwareFileStore.getFileMatchCount(device.app));
    }

    /** Execution shield: a bad app coming to the foreground is found; Ignore lets it run. */
    @Test
    public void executionShieldAlert() throws Exception {
        String app = "com.example.exec.trojan1";
        device.install(app, "Bad Runner", device.bad(device.apk(new File(device.app.getFilesDir(), "exec.apk"), app), "Android.Trojan.Exec"));
        UsageStatsManager usage = device.app.getSystemService(UsageStatsManager.class);
        shadowOf(usage).addEvent(app, System.currentTimeMillis(), UsageEvents.Event.MOVE_TO_FOREGROUND);
        ExecutionShieldAlertActivity alert = awaitAlert(ExecutionShieldAlertActivity.class);
        assertEquals("[Threat running, A threat was found in an app that is running., Bad Runner, Always ignore this app, Uninstall, Ignore]",
                ScanTest.texts(alert.getWindow().getDecorView()).toString());
        alert.findViewById(R.id.Button2).performClick();
        assertTrue(alert.isFinishing());
        assertTrue(IgnoreList.isIgnored(device.app, app));
    }

    /** USB debugging and unknown sources audits: switching either on raises its status warning. */
    @Test
    public void settingsAudits() throws Exception {
        // as a recent scan and the portal's policy (execution shield, secure web, both audits on) leave it
        AppPreferences.putLong(device.app, "last_scan", System.currentTimeMillis());
        for (String policy : new String[] {"PREF_ANTIVIRUS_SHIELDS_EXECUTION_POLICY", "PREF_SECURE_BROWSING_POLICY",
                "PREF_SETTINGS_AUDIT_USBDBG_ENABLED", "PREF_SETTINGS_AUDIT_UNKSRC_ENABLED"}) {
            AppPreferences.putBoolean(device.app, policy, true);
        }
        ContentResolver settings = device.app.getContentResolver();
        device.usbDebugging(1);
        settings.notifyChange(Settings.Global.getUriFor(Settings.Global.ADB_ENABLED), null);
        device.waitFor(() -> "USB debugging is on.".equals(statusText()));

        device.usbDebugging(0);
        Settings.Secure.putInt(settings, Settings.Secure.INSTALL_NON_MARKET_APPS, 1);
        settings.notifyChange(Settings.Secure.getUriFor(Settings.Secure.INSTALL_NON_MARKET_APPS), null);
        // this Android version has no unknown sources setting: the event still reaches the
        // handler, whose status then has no warning for it
        device.waitFor(() -> events().contains("UNKSRC_DETECTION") && !"USB debugging is on.".equals(statusText()));
    }

    /** The monitor events the handler service was started with, in order. */
    private List<String> events() {
        List<String> events = new ArrayList<>();
        for (Intent intent : device.services) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(SdkControllerService.class.getName())) {
                events.add(String.valueOf(intent.getSerializableExtra("monitorEventType")));
            }
        }
        return events;
    }

    private String statusText() {
        NotificationManager notifications = device.app.getSystemService(NotificationManager.class);
        return notifications.getActiveNotifications().length == 0 ? null
                : String.valueOf(shadowOf(notifications.getActiveNotifications()[0].getNotification()).getContentText());
    }

    /** The shield page turns the file system shield off and on; the schedule page sets when scans run. */
    @Test
    public void shieldAndScheduleSettingsPages() throws Exception {
        PreferencesActivity shields = Robolectric.buildActivity(PreferencesActivity.class,
                new Intent().putExtra(PreferencesActivity.PAGE_EXTRA, PreferencesActivity.PAGE_SHIELDS)).setup().get();
        click(shields, "PREF_SHIELDS_FILE_SYSTEM");
        device.waitFor(() -> !Inotify.isWatched(ThreatDevice.downloads()));
        click(shields, "PREF_SHIELDS_FILE_SYSTEM");
        device.waitFor(() -> Inotify.isWatched(ThreatDevice.downloads()));

        PreferencesActivity schedule = Robolectric.buildActivity(PreferencesActivity.class,
                new Intent().putExtra(PreferencesActivity.PAGE_EXTRA, PreferencesActivity.PAGE_SCHEDULING)).setup().get();
        click(schedule, "PREF_SCAN_OPTIONS_SCHEDULED_SCAN_FREQUENCY");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(dialog).clickOnItem(2); // Daily
        dialog.dismiss(); // its window is not attached here, so the dismissal it posts would not run
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Scheduled scan: daily", schedule.findPreference("PREF_SCAN_OPTIONS_SCHEDULED_SCAN_FREQUENCY").getSummary());

        // the daily alarm starts a scan once a day has passed since the last one
        long now = System.currentTimeMillis();
        AppPreferences.putLong(device.app, "PREF_LICENSE_LAST_LICENSE_CHECK", now);
        AppPreferences.putLong(device.app, "last_scan", now - 23 * 3600000L);
        assertEquals(null, alarmStartsScan());
        AppPreferences.putLong(device.app, "last_scan", now - 25 * 3600000L);
        assertEquals("ACTION_COMMAND_START_SCAN", alarmStartsScan());
    }

    private String alarmStartsScan() {
        while (shadowOf(device.app).getNextStartedService() != null) {
        }
        device.app.sendBroadcast(new Intent("DAILY_ALARM").setPackage(device.app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(device.app).getNextStartedService();
        return started == null ? null : started.getAction();
    }

    /** Clicks the page's item for the preference, as a tap on its row does. */
    private static void click(PreferencesActivity page, String key) {
        ListView list = page.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
                shadowOf(list).performItemClick(i);
                return;
            }
        }
        throw new AssertionError(key);
    }

    /** Waits for the app to start the alert, passing over any other screen started before it. */
    private <T extends Activity> T awaitAlert(Class<T> type) throws Exception {
        Intent[] alert = new Intent[1];
        device.waitFor(() -> {
            for (Intent next; alert[0] == null && (next = shadowOf(device.app).getNextStartedActivity()) != null; ) {
                alert[0] = next.getComponent() != null && next.getComponent().getClassName().equals(type.getName()) ? next : null;
            }
            return alert[0] != null;
        });
        return Robolectric.buildActivity(type, alert[0]).setup().get();
    }
}
