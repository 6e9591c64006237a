package com.obdator.engine.browser;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

/**
 * Maps installed browsers to launchers; each getter returns null when its browser is absent.
 */
final class BrowserResolver
{
  public BrowserAction getStockBrowser(Context context)
  {
    BrowserAction result = null;
    // The AOSP package is preferred; both packages use the same activity class.
    if (isPackageInstalled(context, "com.android.browser")) {
      result = new BrowserResolver.BrowserLauncher(context, "com.android.browser", "com.android.browser.BrowserActivity");
    } else if (isPackageInstalled(context, "com.google.android.browser")) {
      result = new BrowserResolver.BrowserLauncher(context, "com.google.android.browser", "com.android.browser.BrowserActivity");
    }
    return result;
  }
  
  public BrowserAction getChromeBrowser(Context context)
  {
    BrowserAction result = null;
    try
    {
      // Flags 3 (CONTEXT_INCLUDE_CODE | CONTEXT_IGNORE_SECURITY) are needed to load Chrome's
      // classes through its class loader.
      Context chromeContext = context.createPackageContext("com.android.chrome", 3);
      String className = null;
      try
      {
        // Launcher classes are tried in this order and the first one that loads wins; if none
        // loads, Chrome is treated as absent.
        chromeContext.getClassLoader().loadClass("com.google.android.apps.chrome.Main");
        className = "com.google.android.apps.chrome.Main";
      }
      catch (ClassNotFoundException ex)
      {
        try
        {
          chromeContext.getClassLoader().loadClass("com.google.android.apps.chrome.document.ChromeLauncherActivity");
          className = "com.google.android.apps.chrome.document.ChromeLauncherActivity";
        }
        catch (ClassNotFoundException ex0)
        {
          try
          {
            chromeContext.getClassLoader().loadClass("org.chromium.chrome.browser.document.ChromeLauncherActivity");
            className = "org.chromium.chrome.browser.document.ChromeLauncherActivity";
          }
          catch (ClassNotFoundException ex1) {}
        }
      }
      if (className != null) {
        // The activity stays Main, and the found class is kept as className; launchInBrowser only
        // uses it to check that the class loads.
        result = new BrowserResolver.BrowserLauncher(context, "com.android.chrome", "com.google.android.apps.chrome.Main", className);
      }
    }
    catch (PackageManager.NameNotFoundException ex) {}
    return result;
  }
  
  public BrowserAction getHtcBrowser(Context context)
  {
    BrowserAction result = null;
    if (isPackageInstalled(context, "com.htc.sense.browser")) {
      result = new BrowserResolver.BrowserLauncher(context, "com.htc.sense.browser", "com.htc.sense.browser.BrowserActivity");
    }
    return result;
  }
  
  public BrowserAction getSamsungBrowser(Context context)
  {
    BrowserAction result = null;
    if (isPackageInstalled(context, "com.sec.android.app.sbrowser")) {
      result = new BrowserResolver.BrowserLauncher(context, "com.sec.android.app.sbrowser", "com.sec.android.app.sbrowser.SBrowserMainActivity");
    }
    return result;
  }
  
  private boolean isPackageInstalled(Context context, String packageName)
  {
    try
    {
      // Flag 0 asks for no extra package details; a missing package throws, which means not
      // installed.
      return context.getPackageManager().getPackageInfo(packageName, 0) != null;
    }
    catch (PackageManager.NameNotFoundException ex) {}
    return false;
  }
  
  /**
   * Opens URLs in one browser package and deletes from the shared history URIs.
   */
  private static class BrowserLauncher
    implements BrowserAction
  {
    private final Context context;
    private final ContentResolver resolver;
    private final String packageName;
    private final String activityName;
    private String className;
    
    public BrowserLauncher(Context context, String packageName, String activityName, String className)
    {
      this(context, packageName, activityName);
      this.className = className;
    }
    
    public BrowserLauncher(Context context, String packageName, String activityName)
    {
      // The application context is kept so this launcher can outlive the caller's Activity; that
      // is why intents need a new-task flag.
      this.context = context.getApplicationContext();
      resolver = context.getContentResolver();
      this.packageName = packageName;
      this.activityName = activityName;
      className = activityName;
    }
    
    @Override
    public void deleteFromHistory(String url)
    {
      // Deletes from every URI registered by start(), not just this browser's.
      HistoryDeleter.deleteUrlFromHistory(resolver, url);
    }
    
    @Override
    public void openUrl(String url)
    {
      if (!TextUtils.isEmpty(url))
      {
        if (url.equals("about:blank")) {
          url = "http://www.protect-mobile.example/protect/blank.htm";
        } else if ((!url.startsWith("http")) && (!url.startsWith("file:"))) {
          url = "http://" + url;
        }
        if (isKindleFire())
        {
          // On these devices a file: URL is replaced by a script that steps the page back in
          // history instead of opening the file.
          String target = url.contains("file:") ? "javascript:if(window.history.length >= 1) { window.history.go(-1); }" : url;
          Intent localIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(target));
          // Required when starting an activity from a non-Activity context.
          localIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          context.startActivity(localIntent);
        }
        else if (!launchInBrowser(url))
        {
          launchWithClassName(url);
        }
      }
    }
    
    private static boolean isKindleFire()
    {
      return (Build.MANUFACTURER.equalsIgnoreCase("Amazon")) && ((Build.MODEL.equalsIgnoreCase("Kindle Fire")) || (Build.MODEL.equalsIgnoreCase("KFTT")));
    }
    
    private boolean launchInBrowser(String url)
    {
      boolean launched = false;
      try
      {
        Context browserContext = context.createPackageContext(packageName, 3);
        Class<?> clazz = browserContext.getClassLoader().loadClass(className);
        // The component set by this constructor is replaced by setComponent below; loading
        // className only checks that the class exists in the package.
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url), browserContext, clazz);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.setComponent(new ComponentName(packageName, activityName));
        // The browser application-id extra, set to the browser's own package.
        i.putExtra("com.android.browser.application_id", packageName);
        context.startActivity(i);
        launched = true;
      }
      catch (PackageManager.NameNotFoundException ex)
      {
        // Both failures return false, so openUrl falls back to launchWithClassName.
        Logger.error("Error redirecting browser (name not found): " + ex.getMessage());
      }
      catch (ClassNotFoundException ex)
      {
        Logger.error("Error redirecting browser (class not found): " + ex.getMessage());
      }
      return launched;
    }
    
    private void launchWithClassName(String url)
    {
      Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
      i.setClassName(packageName, activityName);
      i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      i.putExtra("com.android.browser.application_id", packageName);
      context.startActivity(i);
    }
  }
}
