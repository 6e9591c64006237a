package com.obdator.security.sme;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.IntentFilter;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.obdator.engine.DefinitionCategoryEnum;
import com.obdator.engine.IgnoreListManager;
import com.obdator.engine.MalwareAppStore;
import com.obdator.engine.MalwareFileStore;
import com.obdator.engine.Quarantine;
import com.obdator.engine.common.EngineOption;
import com.obdator.engine.common.EnginePrefs;
import com.obdator.engine.common.license.PassedLicenseCheck;
import com.obdator.engine.device.DigestUtil;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.stream.Stream;
import java.util.zip.ZipOutputStream;

import standin.CloudServer;
import standin.PortalServer;

/**
 * A set-up device for the threat jobs, and the host's part in them: the app installed with its
 * permissions and past its setup, the cloud and portal stand-ins, the APKs a run plants, and the
 * services the app starts, run as the system would run them.
 */
final class ThreatDevice {
    final Application app = RuntimeEnvironment.getApplication();
    final PackageManager pm = app.getPackageManager();
    final CloudServer cloud = new CloudServer();
    final PortalServer portal = new PortalServer();
    private final Map<Class<?>, ServiceController<?>> running = new HashMap<>();
    /** The service starts the app has made, in order. */
    final List<Intent> services = new CopyOnWriteArrayList<>();
    /** Scans started and finished, counted from the app's scan-state broadcasts. */
    final AtomicInteger scanStateChanges = new AtomicInteger();

    /** The device's shared storage, one for the process as on a device, emptied for each run. */
    private static File sdcard;

    ThreatDevice() throws Exception {
        // A new app process for each run: the preference caches hold this app's preferences, not
        // those of the last run's app.
        ManagedPhone.newProcess();
        ReflectionHelpers.setStaticField(AppPreferences.class, "prefs", PreferenceManager.getDefaultSharedPreferences(app));
        ReflectionHelpers.setStaticField(EnginePrefs.class, "prefs", PreferenceManager.getDefaultSharedPreferences(app));
        // what the app's licence manager, in its enterprise mode, sets at each process start
        for (EngineOption option : EngineOption.ALL) {
            EnginePrefs.putBoolean2(app, "PREFCC_" + option.name(), true);
        }
        if (sdcard == null) {
            sdcard = Files.createTempDirectory("sdcard").toFile();
        }
        try (Stream<Path> files = Files.walk(sdcard.toPath())) {
            files.sorted(Comparator.reverseOrder()).filter(p -> !p.equals(sdcard.toPath())).forEach(p -> p.toFile().delete());
        }
        ShadowEnvironment.setExternalStorageDirectory(sdcard.toPath());
        ShadowEnvironment.setExternalStoragePublicDirectory(sdcard.toPath());
        PackageInfo own = pm.getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
        shadowOf(app).grantPermissions(own.requestedPermissions);
        AppPreferences.putBoolean(app, "PREF_MOBILE_PORTAL_SETUP_COMPLETE", true);
        AppPreferences.putBoolean(app, "PREF_CONFIGURATOR_COMPLETE", true);
        cloud.start();
        cloud.pointApp(app);
        portal.start();
        portal.pointApp(app);
        PassedLicenseCheck.leave(app, "ABCDE12345FGHIJ");
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                scanStateChanges.incrementAndGet();
            }
        }, new IntentFilter("com.obdator.security.action.SCAN_STATE_CHANGED"));
        // the device's settings: no USB debugging, no apps from unknown sources
        usbDebugging(0);
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.INSTALL_NON_MARKET_APPS, 0);
        // what earlier runs in this process left behind
        MalwareAppStore.clearAppMatches(app);
        MalwareFileStore.clearFileMatches(app);
        Quarantine.clearQuarantine();
        IgnoreListManager.clearIgnoreLists(app);
    }

    /** USB debugging on or off; the device also answers reads of the setting under its old Secure name. */
    void usbDebugging(int on) {
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.ADB_ENABLED, on);
        Settings.Secure.putInt(app.getContentResolver(), Settings.Global.ADB_ENABLED, on);
    }

    /** The end of the run: the running services are destroyed, as when the process ends. */
    void stop() {
        for (ServiceController<?> service : running.values()) {
            service.destroy();
        }
        cloud.stop();
        portal.stop();
    }

    static File downloads() {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        dir.mkdirs();
        return dir;
    }

    /**
     * An APK of the given package (24 characters, the length of the app's own), made from the
     * app's own APK by renaming the package in its manifest.
     */
    File apk(File file, String packageName) throws Exception {
        byte[] from = app.getPackageName().getBytes(StandardCharsets.UTF_16LE);
        byte[] to = packageName.getBytes(StandardCharsets.UTF_16LE);
        try (ZipFile own = new ZipFile(app.getApplicationInfo().sourceDir);
             ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            for (Enumeration<? extends ZipEntry> e = own.entries(); e.hasMoreElements();) {
                ZipEntry entry = e.nextElement();
                byte[] data;
                try (InputStream in = own.getInputStream(entry)) {
                    data = in.readAllBytes();
                }
                if (entry.getName().equals("AndroidManifest.xml")) {
                    for (int i = 0; i + from.length <= data.length; i++) {
                        if (Arrays.equals(data, i, i + from.length, from, 0, from.length)) {
                            System.arraycopy(to, 0, data, i, to.length);
                        }
                    }
                }
                out.putNextEntry(new ZipEntry(entry.getName()));
                out.write(data);
            }
        }
        return file;
    }

    /** Makes the cloud know this file as a threat. */
    File bad(File file, String threat) {
        cloud.addBadHash(DigestUtil.md5(file.getPath()), threat, DefinitionCategoryEnum.Trojan);
        return file;
    }

    /** Installs a package whose APK is the file, as the package installer would. */
    void install(String packageName, String label, File apk) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.sourceDir = apk.getPath();
        shadowOf(pm).installPackage(info);
        shadowOf(pm).setApplicationIcon(packageName,
                new BitmapDrawable(app.getResources(), Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888)));
    }

    /**
     * The system's uninstaller: waits for the app's uninstall request from the screen, removes the
     * package, and returns to the screen until it stops waiting.
     */
    void uninstallOnRequest(Activity screen, String packageName, Callable<Boolean> done) throws Exception {
        // every start is logged, the screen's own too: wait until the newest is the request
        waitFor(() -> shadowOf(screen).peekNextStartedActivityForResult() != null
                && Intent.ACTION_DELETE.equals(shadowOf(screen).peekNextStartedActivityForResult().intent.getAction()));
        Intent request = shadowOf(screen).getNextStartedActivityForResult().intent;
        if (!request.getData().getSchemeSpecificPart().equals(packageName)) {
            throw new AssertionError(request.toString());
        }
        shadowOf(pm).removePackage(packageName);
        waitFor(() -> {
            shadowOf(screen).receiveResult(request, Activity.RESULT_OK, null);
            return done.call();
        });
    }

    /**
     * A broadcast from the system. Robolectric registers the manifest's receivers by action only,
     * so a receiver whose filter also names the intent's data scheme gets it here, as the system
     * would deliver it.
     */
    void systemBroadcast(Intent intent) throws Exception {
        app.sendBroadcast(intent);
        if (intent.getData() != null) {
            for (ResolveInfo receiver : pm.queryBroadcastReceivers(intent, 0)) {
                ((BroadcastReceiver) Class.forName(receiver.activityInfo.name).getDeclaredConstructor().newInstance())
                        .onReceive(app, intent);
            }
        }
    }

    /** Runs the services the app has started since the last call. */
    void runServices() throws Exception {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            services.add(intent);
            ComponentName component = intent.getComponent() != null ? intent.getComponent()
                    : pm.resolveService(intent, 0).getComponentInfo().getComponentName();
            Class<? extends Service> type = Class.forName(component.getClassName()).asSubclass(Service.class);
            if (IntentService.class.isAssignableFrom(type)) {
                Robolectric.buildIntentService(type.asSubclass(IntentService.class), intent).create().handleIntent().destroy();
            } else {
                ServiceController<?> service = running.get(type);
                if (service == null) {
                    service = Robolectric.buildService(type, intent).create();
                    running.put(type, service);
                }
                service.withIntent(intent).startCommand(0, 1);
            }
        }
    }

    /** The scan screen, started, with a scan run from its Scan button to its end. */
    ActivityController<NewAvProtectionActivity> scanScreen() throws Exception {
        ActivityController<NewAvProtectionActivity> screen = Robolectric.buildActivity(NewAvProtectionActivity.class).setup();
        scan(screen, R.id.avMainScanButton);
        return screen;
    }

    /** The user taps the screen's scan button and the scan runs to its end. */
    void scan(ActivityController<NewAvProtectionActivity> screen, int button) throws Exception {
        int changes = scanStateChanges.get();
        screen.get().findViewById(button).performClick();
        waitFor(() -> scanStateChanges.get() == changes + 2);
    }

    /** Lets the main thread and the started services run until the condition holds. */
    void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            runServices();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
        }
    }
}
