package com.obdator.security.sme;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Environment;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.JsonParser;
import com.obdator.engine.IgnoreListManager;
import com.obdator.engine.MalwareAppStore;
import com.obdator.engine.MalwareFileStore;
import com.obdator.engine.MalwareFoundType;
import com.obdator.engine.Quarantine;
import com.obdator.engine.QuarantineFile;
import com.obdator.engine.device.DigestUtil;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import standin.CloudServer;
import standin.PortalServer;

/** Scanning, the threats found, their removal, the quarantine and the ignore list. */
@RunWith(RobolectricTestRunner.class)
public class ScanTest {
    private static final String GAME = "com.example.game.trojan1";
    private ThreatDevice device;
    private Intent detailsRequest;
    private File badFile, cleanFile;

    @Before
    public void setUp() throws Exception {
        device = new ThreatDevice();
        device.install(GAME, "Bad Game",
                device.bad(device.apk(new File(device.app.getFilesDir(), "bad-game.apk"), GAME), "Android.Trojan.Game"));
        badFile = device.bad(device.apk(new File(ThreatDevice.downloads(), "bad.apk"), "com.example.dropper.evil"), "Android.Trojan.Dropper");
        cleanFile = device.apk(new File(ThreatDevice.downloads(), "clean.apk"), "com.example.notepad.app1");
    }

    @After
    public void tearDown() {
        device.stop();
    }

    /** Scan now: the planted bad app and bad APK are found, the clean APK is not. */
    @Test
    public void scanNowFindsThePlantedThreats() throws Exception {
        long start = System.currentTimeMillis();
        NewAvProtectionActivity screen = device.scanScreen().get();

        assertEquals("Scan complete|2 threats found", text(screen, R.id.avMainStatusBand));
        assertEquals("Bad Game", MalwareAppStore.getAppMatchAt(device.app, 0).getDisplayName());
        assertEquals(badFile.getPath(), MalwareFileStore.getFileMatchAt(device.app, 0).getFilePath());
        assertNull(MalwareFileStore.getFileMatchByPath(device.app, cleanFile.getPath()));
        assertTrue(lookedUp(DigestUtil.md5(cleanFile.getPath())));
        assertEquals(100, ((ProgressBar) screen.findViewById(R.id.antivirusProgressBar)).getProgress());
        assertTrue(texts(screen.findViewById(R.id.avMainCriticalResultsFilesBox)).contains("bad.apk"));
        assertTrue(AppPreferences.getLongOrDefault(device.app, "last_scan") >= start);
        NotificationManager notifications = device.app.getSystemService(NotificationManager.class);
        device.waitFor(() -> notifications.getActiveNotifications().length == 1 && "2 threats found".equals(String.valueOf(
                shadowOf(notifications.getActiveNotifications()[0].getNotification()).getContentText())));
        device.waitFor(() -> portalActivities().contains("Bad Game (" + GAME + ")")
                && portalActivities().contains(badFile.getPath()));
    }

    /** Cancel: a scan cancelled as it starts looks nothing up and keeps the last results. */
    @Test
    public void cancelStopsTheScan() throws Exception {
        NewAvProtectionActivity screen = device.scanScreen().get();
        long lastScan = AppPreferences.getLongOrDefault(device.app, "last_scan");
        int lookups = device.cloud.received().size();
        synchronized (MalwareFileStore.class) { // holds the scan thread at its first step
            screen.findViewById(R.id.avMainRescanButton).performClick();
            device.runServices();
            screen.findViewById(R.id.antivirusCancelScanButton).performClick();
            assertEquals("Cancelling…", ((TextView) screen.findViewById(R.id.antivirusProgressText)).getText().toString());
        }
        device.waitFor(() -> device.scanStateChanges.get() == 3); // a scan cancelled before it starts reports only its end
        assertEquals("Scan complete", ((TextView) screen.findViewById(R.id.antivirusProgressText)).getText().toString());
        assertEquals("Scan complete|2 threats found", text(screen, R.id.avMainStatusBand));
        assertEquals(lastScan, AppPreferences.getLongOrDefault(device.app, "last_scan"));
        assertEquals(lookups, device.cloud.received().size());
    }

    /** Threat details: Remove quarantines the app and has it uninstalled; Ignore always lists the file's app. */
    @Test
    public void threatDetailsRemoveAndIgnore() throws Exception {
        ActivityController<NewAvProtectionActivity> screen = device.scanScreen();
        NewScanResultsItemDetailsActivity details = openDetails(screen, R.id.avMainCriticalResultsAppsBox);
        assertEquals("Android.Trojan.Game", text(details, R.id.threatDetailTitle));
        details.findViewById(R.id.threatDetailTopButton).performClick();
        device.uninstallOnRequest(details, GAME, details::isFinishing);
        returnFrom(screen, details);
        device.waitFor(() -> !Quarantine.isQuarantineActive());
        assertEquals(GAME, Quarantine.getQuarantineItem(0).getPackageName());
        assertEquals("Scan complete|1 threat found", text(screen.get(), R.id.avMainStatusBand));

        details = openDetails(screen, R.id.avMainCriticalResultsFilesBox);
        assertEquals(badFile.getPath(), text(details, R.id.threatDetailSubTitle));
        ((CheckBox) details.findViewById(R.id.threatDetailCheckbox)).setChecked(true);
        details.findViewById(R.id.threatDetailBottomButton).performClick();
        returnFrom(screen, details);
        assertEquals("Finish", text(screen.get(), R.id.avMainResultsButton));
        assertEquals(0, IgnoreListManager.indexOfAppEntry(device.app, "com.example.dropper.evil"));
        assertTrue(badFile.exists());
    }

    /** Remove all: every match is quarantined, the app uninstalled and the file taken away. */
    @Test
    public void removeAllQuarantinesEveryMatch() throws Exception {
        ActivityController<NewAvProtectionActivity> screen = device.scanScreen();
        removeAll(screen);
        assertEquals("Quarantine complete|All items were quarantined.", text(screen.get(), R.id.avMainNormalResultsBox));
        assertEquals(2, Quarantine.getQuarantineCount());
        assertFalse(badFile.exists());
        assertEquals(0, MalwareAppStore.getAppMatchCount(device.app) + MalwareFileStore.getFileMatchCount(device.app));
    }

    /** Quarantine: its list, a file restored intact but never over another, an app deleted, the rest cleared. */
    @Test
    public void quarantineRestoreDeleteClear() throws Exception {
        device.bad(device.apk(new File(ThreatDevice.downloads(), "bad2.apk"), "com.example.dropper.evl2"), "Android.Trojan.Two");
        byte[] original = Files.readAllBytes(badFile.toPath());
        removeAll(device.scanScreen());
        ActivityController<NewQuarantineListViewActivity> list = Robolectric.buildActivity(NewQuarantineListViewActivity.class).setup();
        device.waitFor(() -> true);
        assertEquals(new HashSet<>(Arrays.asList("Quarantined apps", "Bad Game", "Quarantined files", "bad.apk", "bad2.apk")),
                new HashSet<>(titles(list.get())));

        // a new file at the original path: it stays, and so does the quarantined one
        Files.write(badFile.toPath(), new byte[] {1});
        NewQuarantineItemDetailsActivity details = openItem(list, "bad.apk", NewQuarantineItemDetailsActivity.class);
        details.findViewById(R.id.threatDetailTopButton).performClick();
        device.waitFor(details::isFinishing);
        returnFrom(list, details);
        assertArrayEquals(new byte[] {1}, Files.readAllBytes(badFile.toPath()));
        assertTrue(titles(list.get()).contains("bad.apk"));
        assertTrue(badFile.delete());

        details = openItem(list, "bad.apk", NewQuarantineItemDetailsActivity.class);
        assertEquals("Android.Trojan.Dropper", text(details, R.id.threatDetailTitle));
        details.findViewById(R.id.threatDetailTopButton).performClick();
        device.waitFor(details::isFinishing);
        assertArrayEquals(original, Files.readAllBytes(badFile.toPath()));
        returnFrom(list, details);
        assertEquals(Arrays.asList("Quarantined apps", "Bad Game", "Quarantined files", "bad2.apk"), titles(list.get()));

        details = openItem(list, "Bad Game", NewQuarantineItemDetailsActivity.class);
        details.findViewById(R.id.threatDetailBottomButton).performClick();
        returnFrom(list, details);
        assertEquals(Arrays.asList("Quarantined files", "bad2.apk"), titles(list.get()));

        shadowOf(list.get()).clickMenuItem(3);
        device.waitFor(() -> true);
        assertEquals(0, Quarantine.getQuarantineCount());
        assertEquals(View.VISIBLE, list.get().findViewById(R.id.threatEmptyText).getVisibility());
    }

    /**
     * Ignore list: ignored threats stay out of later scans until they are no longer ignored. An APK
     * is ignored by its app; a file that is gone by then, by its path.
     */
    @Test
    public void ignoreListKeepsThreatsOutOfResults() throws Exception {
        byte[] bytes = Files.readAllBytes(badFile.toPath());
        ActivityController<NewAvProtectionActivity> screen = device.scanScreen();
        ignoreAlways(screen, R.id.avMainCriticalResultsAppsBox);
        assertTrue(badFile.delete());
        ignoreAlways(screen, R.id.avMainCriticalResultsFilesBox);
        Files.write(badFile.toPath(), bytes);
        device.scan(screen, R.id.avMainRescanButton);
        assertEquals("Finish", text(screen.get(), R.id.avMainResultsButton));

        ActivityController<NewIgnoreListViewActivity> list = Robolectric.buildActivity(NewIgnoreListViewActivity.class).setup();
        device.waitFor(() -> true);
        assertEquals(Arrays.asList("Ignored apps", "Bad Game", "Ignored files", badFile.getPath()), titles(list.get()));
        Activity details = openItem(list, badFile.getPath(), NewIgnoreFileDetailsActivity.class);
        details.findViewById(R.id.threatDetailTopButton).performClick();
        returnFrom(list, details);
        assertEquals(Arrays.asList("Ignored apps", "Bad Game"), titles(list.get()));
        device.scan(screen, R.id.avMainRescanButton);
        assertEquals("Scan complete|1 threat found", text(screen.get(), R.id.avMainStatusBand));

        details = openItem(list, "Bad Game", NewIgnoreAppDetailsActivity.class);
        assertEquals("Android.Trojan.Game|Bad Game\n" + GAME + "|Trojan", text(details, R.id.threatDetailTitle)
                + "|" + text(details, R.id.threatDetailSubTitle) + "|" + text(details, R.id.threatDetailCategory));
        list.resume();
        shadowOf(list.get()).clickMenuItem(2);
        device.waitFor(() -> true);
        assertEquals(View.VISIBLE, list.get().findViewById(R.id.threatEmptyText).getVisibility());
        device.scan(screen, R.id.avMainRescanButton);
        assertEquals("Scan complete|2 threats found", text(screen.get(), R.id.avMainStatusBand));
    }

    /**
     * The quarantine file: a 2-byte length, the JSON header naming the original and its threat,
     * then the original's bytes; the entries are read back from it, and a file without a header
     * is dropped.
     */
    @Test
    public void quarantineFileFormat() throws Exception {
        byte[] original = Files.readAllBytes(badFile.toPath());
        removeAll(device.scanScreen());
        File dir = new File(Environment.getExternalStorageDirectory(), "webroot/quarantine");
        for (File file : dir.listFiles((d, name) -> name.endsWith(".wqf"))) {
            try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
                JSONObject header = new JSONObject(new String(in.readNBytes(in.readUnsignedShort())));
                assertEquals(2, header.getInt("version"));
                if (header.getString("type").equals("File")) {
                    assertEquals(badFile.getPath(), header.getString("originalFile"));
                    assertEquals("Android.Trojan.Dropper", header.getJSONObject("definitionMetadata").getString("name"));
                    assertArrayEquals(original, in.readAllBytes());
                } else {
                    assertEquals("InstalledApp|" + GAME + "|Bad Game", header.getString("type") + "|"
                            + header.getString("packageName") + "|" + header.getString("packageDisplayName"));
                }
            }
        }
        File broken = new File(dir, "APKBROKEN.wqf");
        assertTrue(broken.createNewFile());
        Quarantine.reloadQuarantine();
        assertEquals(2, Quarantine.getQuarantineCount());
        assertFalse(broken.exists());
        QuarantineFile file = Quarantine.getQuarantineItem(0).getMalwareFoundType() == MalwareFoundType.File
                ? Quarantine.getQuarantineItem(0) : Quarantine.getQuarantineItem(1);
        assertEquals(badFile.getPath() + "|Android.Trojan.Dropper|Trojan", file.getOriginalPath() + "|"
                + file.refreshDefinitionMetadata(device.app).getName() + "|" + file.refreshDefinitionMetadata(device.app).getCategory());
    }

    private void ignoreAlways(ActivityController<NewAvProtectionActivity> screen, int box) throws Exception {
        NewScanResultsItemDetailsActivity details = openDetails(screen, box);
        ((CheckBox) details.findViewById(R.id.threatDetailCheckbox)).setChecked(true);
        details.findViewById(R.id.threatDetailBottomButton).performClick();
        returnFrom(screen, details);
    }

    private <T extends Activity> T openItem(ActivityController<? extends Activity> list, String title, Class<T> type) {
        PreferenceScreen prefs = ((PreferenceFragment) list.get().getFragmentManager()
                .findFragmentById(R.id.threatFragmentFrame)).getPreferenceScreen();
        for (int i = 0; i < prefs.getPreferenceCount(); i++) {
            PreferenceCategory category = (PreferenceCategory) prefs.getPreference(i);
            for (int j = 0; j < category.getPreferenceCount(); j++) {
                Preference item = category.getPreference(j);
                if (item.getTitle().toString().equals(title)) {
                    item.getOnPreferenceClickListener().onPreferenceClick(item);
                }
            }
        }
        detailsRequest = shadowOf(list.get()).getNextStartedActivityForResult().intent;
        list.pause();
        return Robolectric.buildActivity(type, detailsRequest).setup().get();
    }

    private static List<String> titles(Activity list) {
        List<String> titles = new ArrayList<>();
        PreferenceFragment fragment = (PreferenceFragment) list.getFragmentManager().findFragmentById(R.id.threatFragmentFrame);
        PreferenceScreen prefs = fragment == null ? null : fragment.getPreferenceScreen();
        for (int i = 0; prefs != null && i < prefs.getPreferenceCount(); i++) {
            PreferenceCategory category = (PreferenceCategory) prefs.getPreference(i);
            titles.add(category.getTitle().toString());
            for (int j = 0; j < category.getPreferenceCount(); j++) {
                titles.add(category.getPreference(j).getTitle().toString());
            }
        }
        return titles;
    }

    private void removeAll(ActivityController<NewAvProtectionActivity> screen) throws Exception {
        screen.get().findViewById(R.id.avMainResultsButton).performClick();
        device.uninstallOnRequest(screen.get(), GAME, () -> !Quarantine.isQuarantineActive());
        device.waitFor(() -> text(screen.get(), R.id.avMainNormalResultsBox).startsWith("Quarantine complete"));
    }

    private NewScanResultsItemDetailsActivity openDetails(ActivityController<NewAvProtectionActivity> screen, int box) {
        ((ViewGroup) screen.get().findViewById(box)).getChildAt(1).performClick();
        detailsRequest = shadowOf(screen.get()).getNextStartedActivityForResult().intent;
        screen.pause();
        return Robolectric.buildActivity(NewScanResultsItemDetailsActivity.class, detailsRequest).setup().get();
    }

    /** The details screen closes: its result goes back to the screen, which comes to the front. */
    private void returnFrom(ActivityController<? extends Activity> screen, Activity details) throws Exception {
        device.waitFor(details::isFinishing);
        shadowOf(screen.get()).receiveResult(detailsRequest, shadowOf(details).getResultCode(), null);
        screen.resume();
        device.waitFor(() -> true);
    }

    private boolean lookedUp(String md5) {
        for (CloudServer.Received r : device.cloud.received()) {
            if (r.path.contains("LookupApps") && r.body.contains(md5.toLowerCase())) {
                return true;
            }
        }
        return false;
    }

    private List<String> portalActivities() {
        List<String> list = new ArrayList<>();
        for (PortalServer.Received r : device.portal.received()) {
            if (r.path.equals("add-activity")) {
                String params = JsonParser.parseString(r.body).getAsJsonObject().get("activityAdditionalParameters").getAsString();
                list.add(JsonParser.parseString(params).getAsJsonArray().get(0).getAsString());
            }
        }
        return list;
    }

    static String text(Activity activity, int id) {
        return String.join("|", texts(activity.findViewById(id)));
    }

    static List<String> texts(View view) {
        List<String> list = new ArrayList<>();
        if (view.isShown() && view instanceof TextView && ((TextView) view).getText().length() > 0) {
            list.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                list.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return list;
    }
}
