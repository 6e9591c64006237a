/*
 * Runs a loop on the IntentService worker thread. The loop asks the shared AdapiHelper for
 * requests, passing the source paths of all installed apps, processes each request's file, and
 * asks again until a batch comes back null or empty. requestStop clears a static running flag,
 * which the loop checks before each file and after each batch to end early; the service then calls
 * stopSelf.
 */
package com.obdator.engine.reqmanager;

import android.app.IntentService;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.IBinder;

import com.obdator.engine.AdapiHelper;
import com.obdator.engine.AdapiHelper.ReqToProcess;

import java.util.ArrayList;
import java.util.List;

public class ReqService extends IntentService {

    private static AdapiHelper engine = new AdapiHelper();
    private static boolean running = false;

    public ReqService() {
        super("com.obdator.mobile.android.ReqService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Set at the start of each intent, so a requestStop made before this point is overwritten;
        // nothing in this class clears the flag when the loop ends.
        setRunning(true);

        // Keep fetching until no requests remain or the service is asked to stop
        List<ReqToProcess> reqs = engine.fetchReqs(getInstalledAppPaths());
        while ((reqs != null) && !reqs.isEmpty()) {
            for (ReqToProcess req : reqs) {
                if (!isRunning()) {
                    break;
                }
                engine.processFile(req.request, req.filePath);
            }
            if (!isRunning()) {
                break;
            }
            reqs = engine.fetchReqs(getInstalledAppPaths());
        }

        stopSelf();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new Binder();
    }

    public static void requestStop() {
        setRunning(false);
    }

    public static synchronized boolean isRunning() {
        return running;
    }

    private static synchronized void setRunning(boolean running) {
        ReqService.running = running;
    }



    private List<String> getInstalledAppPaths() {
        List<String> appPathList = new ArrayList<String>();
        // The path list is rebuilt before every fetch, so apps installed between batches are
        // included in the next one.
        List<ApplicationInfo> apps = getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA);
        for (ApplicationInfo app : apps) {
            String apkPath = app.sourceDir;
            appPathList.add(apkPath);
        }

        return appPathList;
    }
}
