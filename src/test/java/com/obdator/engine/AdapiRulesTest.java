package com.obdator.engine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.obdator.api.dto.ReqItem;
import com.obdator.engine.appinfo.InfoContract;
import com.obdator.engine.appinfo.InfoProvider;
import com.obdator.engine.auth.AuthManager;
import com.obdator.engine.device.DigestUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import standin.CloudServer;

/** The rules of sample chunks and APK metadata, determination batches, and the installed-apps inventory. */
@RunWith(RobolectricTestRunner.class)
public class AdapiRulesTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final CloudServer cloud = new CloudServer();
    private File dir;

    @Before
    public void setUp() throws Exception {
        cloud.start();
        cloud.pointApp(app);
        AuthManager.getInstance().setToken(null);
        dir = Files.createTempDirectory(app.getFilesDir().toPath(), "apks").toFile();
    }

    @After
    public void tearDown() {
        cloud.stop();
    }

    /**
     * A requested entry is uploaded whole, from start to its end (its last byte included) or from
     * start to before end; a missing one not at all. APK metadata lists each file entry with its
     * size and, where known, type.
     */
    @Test
    public void sampleChunksAndMetadata() throws Exception {
        byte[] dex = new byte[100];
        for (int i = 0; i < dex.length; i++) {
            dex[i] = (byte) i;
        }
        File apk = zip("sample.apk", null, "classes.dex", dex, "res/", null, "res/icon.png", new byte[10]);
        AdapiHelper helper = new AdapiHelper();
        helper.setupAdapi(app, "ABCDE12345FGHIJ"); // the app's cloud identity
        for (String req : new String[] {"'req_id':'a','req':'classes.dex','start':90", "'req_id':'b','req':'classes.dex','start':10,'end':20",
                "'req_id':'c','req':'classes.dex'", "'req_id':'d','req':'missing.bin'", "'req_id':'e','req':'ApkMetadata'"}) {
            helper.processFile(new Gson().fromJson(("{'sha1':'abc'," + req + "}").replace('\'', '"'), ReqItem.class), apk.getPath());
        }

        List<JsonObject> uploads = new ArrayList<>();
        for (CloudServer.Received r : cloud.received()) {
            if (r.path.endsWith("/Req")) {
                uploads.add(JsonParser.parseString(r.body).getAsJsonObject());
            }
        }
        assertEquals(Arrays.asList("a", "b", "c", "e"), Arrays.asList(reqId(uploads, 0), reqId(uploads, 1), reqId(uploads, 2), reqId(uploads, 3)));
        assertArrayEquals(Arrays.copyOfRange(dex, 90, 100), data(uploads.get(0)));
        assertArrayEquals(Arrays.copyOfRange(dex, 10, 20), data(uploads.get(1)));
        assertArrayEquals(dex, data(uploads.get(2)));
        assertEquals(JsonParser.parseString("{\"size\":" + apk.length() + ",\"files\":[{\"filename\":\"classes.dex\",\"size\":100},"
                + "{\"filename\":\"res/icon.png\",\"size\":10,\"type\":\"image/png\"}]}"), JsonParser.parseString(new String(data(uploads.get(3)))));
    }

    /** Hashes go out 100 distinct files a request; unreadable paths add nothing and send no empty request. */
    @Test
    public void determinationBatches() throws Exception {
        List<String> paths = new ArrayList<>();
        paths.add(new File(dir, "gone.apk").getPath());
        for (int i = 0; i < 100; i++) {
            paths.add(zip("app" + i + ".apk", null, "classes.dex", new byte[] {(byte) i}).getPath());
            if (i == 0) {
                paths.add(paths.get(1)); // the same file again
            }
        }
        paths.add(new File(dir, "gone2.apk").getPath());

        assertEquals(100, new AdapiHelper().determineFiles(paths).size());
        List<CloudServer.Received> lookups = new ArrayList<>();
        for (CloudServer.Received r : cloud.received()) {
            if (r.path.endsWith("/Hashes")) {
                lookups.add(r);
            }
        }
        assertEquals(1, lookups.size());
        assertEquals(100, JsonParser.parseString(lookups.get(0).body).getAsJsonObject().getAsJsonArray("hashsets").size());
    }

    /**
     * The installed-apps table: install times in full milliseconds, and a changed APK (same size
     * and time, other last bytes) hashed anew.
     */
    @Test
    public void installedAppsInventory() throws Exception {
        byte[] dex = new byte[300];
        new Random(1).nextBytes(dex);
        File apk = zip("notes.apk", "comment-1", "classes.dex", dex);
        PackageInfo info = new PackageInfo();
        info.packageName = "com.example.notes";
        info.firstInstallTime = 1700000000123L;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        info.applicationInfo.sourceDir = apk.getPath();
        shadowOf(app.getPackageManager()).installPackage(info);

        String[] row = installedRow("com.example.notes");
        assertEquals(DigestUtil.md5(apk.getPath()).toLowerCase() + "|1700000000123", row[0] + "|" + row[1]);

        long time = apk.lastModified();
        try (RandomAccessFile file = new RandomAccessFile(apk, "rw")) {
            file.seek(file.length() - 1);
            file.write('2'); // "comment-2"
        }
        apk.setLastModified(time);
        String changed = installedRow("com.example.notes")[0];
        assertNotEquals(row[0], changed);
        assertEquals(DigestUtil.md5(apk.getPath()).toLowerCase(), changed);
    }

    private String[] installedRow(String packageName) {
        try (Cursor cursor = new InfoProvider(app).queryDefault(InfoContract.AppInfoTable.InstalledAppsTable.contentUri,
                new String[] {"packagename", "md5", "firstseen"})) {
            while (cursor.moveToNext()) {
                if (packageName.equals(cursor.getString(0))) {
                    return new String[] {cursor.getString(1), String.valueOf(cursor.getLong(2))};
                }
            }
        }
        throw new AssertionError("not listed: " + packageName);
    }

    /** A zip of the named entries (a null content makes a directory), with an optional comment. */
    private File zip(String name, String comment, Object... entries) throws Exception {
        File file = new File(dir, name);
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            for (int i = 0; i < entries.length; i += 2) {
                out.putNextEntry(new ZipEntry((String) entries[i]));
                if (entries[i + 1] != null) {
                    out.write((byte[]) entries[i + 1]);
                }
            }
            if (comment != null) {
                out.setComment(comment);
            }
        }
        return file;
    }

    private static String reqId(List<JsonObject> uploads, int i) {
        return i < uploads.size() ? uploads.get(i).get("req_id").getAsString() : null;
    }

    private static byte[] data(JsonObject upload) {
        assertFalse(upload.get("filedata").isJsonNull());
        return Base64.getDecoder().decode(upload.get("filedata").getAsString());
    }
}
