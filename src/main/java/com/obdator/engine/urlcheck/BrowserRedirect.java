package com.obdator.engine.urlcheck;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;

import com.obdator.engine.browser.BrowserAction;
import com.obdator.engine.browser.HistoryDeleter;
import com.obdator.engine.browser.SharedState;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Opens URLs in a browser and removes them from history. The browser is chosen from SharedState,
 * then from the running known browsers, then from a fixed install order.
 */
public class BrowserRedirect implements BrowserAction {

    private Context context;
    private Handler handler;


    /**
     * Only membership is tested, in isKnownBrowser, so the order of this list has no effect.
     */
    private static final List<String> BROWSER_PACKAGES =
            Arrays.asList("com.android.chrome", "com.sec.android.app.sbrowser", "com.htc.sense.browser",
                    "com.android.browser", "com.google.android.browser");

    @Override
    public void openUrl(String url) {
        redirectToBrowser(context, url);
    }

    @Override
    public void deleteFromHistory(String url) {
        openWithHandler(context, handler, url);
    }

    /**
     * Reports a missing package as false instead of throwing NameNotFoundException.
     */
    private static boolean isPackageInstalled(Context context, String packageName){
        boolean isPackageInstalled;
        PackageManager pm = context.getPackageManager();
        try {
            PackageInfo pInfo = pm.getPackageInfo(packageName, 0);
            isPackageInstalled =  pInfo != null;
        } catch (PackageManager.NameNotFoundException e) {
            isPackageInstalled = false;
        }

        return isPackageInstalled;
    }


    public static void open(Context context, String url) {
        redirectToBrowser(context, url);
    }

    public static void openWithHandler(Context context, Handler handler, String url) {
        HistoryDeleter.removeUrl(context, handler, url);
    }

    /**
     * True only when the manufacturer is "Amazon" and the model is "Kindle Fire" or "KFTT",
     * ignoring case.
     */
    private static boolean isAmazonDevice()
    {
        String manufacturer = android.os.Build.MANUFACTURER;
        String model = android.os.Build.MODEL;
        return (manufacturer.equalsIgnoreCase("Amazon") &&
                (model.equalsIgnoreCase("Kindle Fire") || model.equalsIgnoreCase("KFTT")));
    }

    private static void redirectToBrowser(Context context, String url)
    {
    	//if url is empty
    	if(TextUtils.isEmpty(url)) {
    		return;
    	}
    	
    	//if url is "about:blank"
        if (url.equals("about:blank")) {
            // The timestamp query makes each blank-page URL different from the last.
            url = "http://www.safe-browse.example/protect/blank.htm?a=" + System.currentTimeMillis();
        }
        else if (!url.startsWith("http") && !url.startsWith("file:")) {
            url = "http://" + url;
        }

        // On these devices a plain VIEW intent is sent with no component named. Any url containing
        // "file:" is replaced by a script that steps back one history entry.
        if (isAmazonDevice()) {
            if (url.contains("file:")) {
                url = "javascript:if(window.history.length >= 1) { window.history.go(-1); }";
            }

            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // Starting an activity from a Context that is not an Activity requires
            // FLAG_ACTIVITY_NEW_TASK.
            browserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            context.startActivity(browserIntent);
        }
        else {
            String thisPackage = context.getPackageName();
            // A non-empty SharedState.currentUrl is taken as the browser package name, and no
            // search is done.
            String browserPackage = SharedState.currentUrl;

            if (TextUtils.isEmpty(browserPackage)) {
                browserPackage = findDefaultBrowser(context, thisPackage);
            }

            // findDefaultBrowser returns "" rather than null when nothing is found, so the length
            // test is enough.
            if (browserPackage.length() > 0) {
                boolean fallbackActivity = false;
                String activityClassName;
                String packageName = browserPackage;
                // Maps the package to its launcher activity. Unknown packages get the stock
                // browser activity, and this app's own package returns without launching anything.
                switch(packageName) {
                    case "com.android.chrome":
                        activityClassName = "com.google.android.apps.chrome.Main";
                        fallbackActivity = true;
                        break;
                    case "com.sec.android.app.sbrowser":
                        activityClassName = "com.sec.android.app.sbrowser.SBrowserMainActivity";
                        break;
                    case "com.htc.sense.browser":
                        activityClassName = "com.htc.sense.browser.BrowserActivity";
                        break;
                    default:
                        if (packageName.equals(thisPackage)) {
                            return;
                        } else {
                            activityClassName = "com.android.browser.BrowserActivity";
                            break;
                        }
                }


                try {

                    // CONTEXT_INCLUDE_CODE is needed so the class loader below can see the browser
                    // package's classes.
                    Context otherBrowserContext = context.createPackageContext(browserPackage, Context.CONTEXT_IGNORE_SECURITY | Context.CONTEXT_INCLUDE_CODE);
                    Class<?> classToLoad;

                    try {
                        classToLoad = otherBrowserContext.getClassLoader().loadClass(activityClassName);
                    }
                    catch (ClassNotFoundException e) {
                        // Only Chrome has alternate launcher classes. They are tried in this
                        // order, and if both are missing the ClassNotFoundException reaches the
                        // outer catch.
                        if (fallbackActivity) {
                            try {
                                classToLoad = otherBrowserContext.getClassLoader().loadClass("com.google.android.apps.chrome.document.ChromeLauncherActivity");
                            }
                            catch (ClassNotFoundException cnfe) {
                                classToLoad = otherBrowserContext.getClassLoader().loadClass("org.chromium.chrome.browser.document.ChromeLauncherActivity");
                            }
                        }
                        else {
                            throw e;
                        }
                    }

                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url), otherBrowserContext, classToLoad);

                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // This component replaces the one set by the constructor, so activityClassName
                    // is the activity launched.
                    intent.setComponent(new ComponentName(browserPackage, activityClassName));
                    // Tags the request with the browser's package as application id, as the
                    // browser's own intents do.
                    intent.putExtra("com.android.browser.application_id",browserPackage);

                    context.startActivity(intent);
                }
                catch (PackageManager.NameNotFoundException | ClassNotFoundException e) {
                    // Failing to load the package or class still leads to a launch by name. An
                    // activity that cannot be found is not caught here.
                    Logger.logWarning("Error redirecting browser: " + e.getMessage());

                    launchBrowserFallback(context, url, browserPackage, activityClassName);
                }
            }
            else
            {
                Logger.logDebug("Unable to redirect browser as default Android browser not present");
            }
        }
    }

    /**
     * Sends the same explicit intent as redirectToBrowser, but without loading the browser's code
     * first.
     */
    private static void launchBrowserFallback(Context context, String url, String browserPackage, String activityClassName) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.setClassName(browserPackage, activityClassName);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("com.android.browser.application_id", browserPackage);
        context.startActivity(intent);
    }

    /**
     * Returns the first running known browser other than this app. Otherwise it returns the first
     * installed one in the order below, or "" if none is installed. Errors while listing running
     * packages are logged, and the install check still runs.
     */
    private static String findDefaultBrowser(Context context, String thisPackage) {
        String browserPackage = "";

        try {
            List<String> recentPackages = getRecentPackages(context, 10);

            for (String packageName : recentPackages) {
                if (packageName.length() > 0) {
                    if (!packageName.equals(thisPackage) && isKnownBrowser(packageName)) {
                        return packageName;
                    }
                }
            }
        }
        catch (Exception e) {
            Logger.logError("Error getting to top activity: " + e.getMessage(), e);
        }

        // No running browser found, fall back to the first installed one
        if (isPackageInstalled(context, "com.android.browser"))
        {
            browserPackage = "com.android.browser";
        }
        else if (isPackageInstalled(context, "com.google.android.browser"))
        {
            browserPackage = "com.google.android.browser";
        }
        else if (isPackageInstalled(context, "com.sec.android.app.sbrowser"))
        {
            browserPackage = "com.sec.android.app.sbrowser";
        }
        else if (isPackageInstalled(context, "com.htc.sense.browser"))
        {
            browserPackage = "com.htc.sense.browser";
        }
        else if (isPackageInstalled(context, "com.android.chrome"))
        {
            browserPackage = "com.android.chrome";
        }

        return browserPackage;
    }

    private static boolean isKnownBrowser(String packageName) {
        for (String browserPackage : BROWSER_PACKAGES) {
            if (browserPackage.equals(packageName)) {
                return true;
            }
        }

        return false;
    }


    /**
     * Returns at most maxPackages names. Below API 20 these are the top activities of running
     * tasks, and from API 20 the packages of running processes.
     */
    private static List<String> getRecentPackages(Context context, int maxPackages) {

        List<String> recentPackages = new ArrayList<>();

        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (android.os.Build.VERSION.SDK_INT < 20) {
            List<ActivityManager.RunningTaskInfo> runningTaskInfos = null;
            if (am != null) {
                runningTaskInfos = am.getRunningTasks(maxPackages);
            }


            if (runningTaskInfos != null && !runningTaskInfos.isEmpty()) {
                for (ActivityManager.RunningTaskInfo runningTaskInfo : runningTaskInfos) {
                    recentPackages.add(runningTaskInfo.topActivity.getPackageName());
                }
            }
        }
        else {


            List<ActivityManager.RunningAppProcessInfo> appProcesses = null;
            if (am != null) {
                appProcesses = am.getRunningAppProcesses();
            }

            if (appProcesses != null) {
                int counter = 0;
                for (int i = 0; i < appProcesses.size(); i++) {

                    for (String pkg : appProcesses.get(i).pkgList) {
                        recentPackages.add(pkg);
                        // Counts package names, not processes, so one process holding several
                        // packages can use up the limit.
                        if (++counter >= maxPackages) {
                            return recentPackages;
                        }
                    }
                }
            }
        }

        return recentPackages;
    }
}
