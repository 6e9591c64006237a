/*
 * Detects another app that answers the "SECURITY_ALREADY_INSTALLED" ordered broadcast, and handles
 * requests for this app to remove itself. findIncompatibleApp sends the broadcast with a shared
 * instance as the final result receiver, then blocks on lock for up to ten seconds until
 * finishScan runs. Apps that receive someone else's broadcast write their own package name into
 * the result data, and the originator reads that as the incompatible app. The scan state is
 * static, so it is shared by every instance and every call.
 */
package com.obdator.security.sme;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.obdator.security.logging.Logger;

public class SingleInstallCheckReceiver extends BroadcastReceiver {

	private static Object lock = new Object();
	private static boolean scanDone = false;
	private static int selfResponses = 0;
	private static String incompatiblePackage = null;
	private static SingleInstallCheckReceiver instance = null;
	
	@Override
	public void onReceive(Context context, Intent i) {
		// Nothing to do without an intent.
		if (i != null) 
        {
            // Action names are compared without regard to case.
            if (i.getAction().equalsIgnoreCase("SECURITY_ALREADY_INSTALLED")) 
            {
                String result = this.getResultData();
                String originator = i.getExtras().getString("originator");
                // Non-null result data means an earlier receiver in the chain wrote its package
                // name, so the broadcast is aborted and that name becomes the result.
                if(result != null) 
                {
                    Logger.debug("MobileGuard", "Incompatible App Found: " + result);
                    abortBroadcast();
                    incompatiblePackage = result;
                    finishScan();
                } 
                else 
                {
                    // For this app's own broadcast with no answer, the first arrival only counts,
                    // and a second arrival ends the scan with no package found.
                    if (originator.equalsIgnoreCase(context.getPackageName())) 
                    {
                        if (selfResponses > 0) {
                            finishScan();
                        } 
                        else {
                            selfResponses++;
                        }
                    } 
                    else 
                    {
                        // Answers another app's check by naming this package, which that app's
                        // receiver then reports as incompatible.
                        setResultData(context.getPackageName());
                    }
                }
            }
            else if (i.getAction().equalsIgnoreCase("ACTION_REMOVE_SELF")) 
            {
                String remove = i.getExtras().getString("package");
                // Acts only when the requested package equals this app's package name, ignoring
                // case; requests for other packages pass through.
                if(remove.equalsIgnoreCase(context.getPackageName())) 
                {
                    startUninstall(context.getApplicationContext(), context.getPackageName());
                    abortBroadcast();
                }
            }
        }
	}

	/**
	 * Clearing instance makes the next findIncompatibleApp call create a fresh receiver, and the
	 * notify wakes the waiting caller.
	 */
	private static synchronized void finishScan () {
		scanDone = true;
		selfResponses = 0;
		instance = null;
		synchronized(lock) {
			lock.notify();
		}

	}
	
 	public static String findIncompatibleApp (Context context) {
 		if (instance == null)
 			instance = new SingleInstallCheckReceiver();
 		
 		// The state is reset before sending so a previous scan's answer or self-response count
 		// cannot leak into this one.
 		selfResponses = 0;
 		scanDone = false;
 		incompatiblePackage = null;
 		Intent onlyGoToMeIntent = new Intent("SECURITY_ALREADY_INSTALLED");
 		onlyGoToMeIntent.putExtra("originator", context.getPackageName());
 		onlyGoToMeIntent.putExtra("visits", 0);
 		context.sendOrderedBroadcast(onlyGoToMeIntent, null, instance, null, -1, null, null);
        try {
            synchronized (lock) {
                // The loop re-waits for the time left after an early wakeup; for example, a wakeup
                // after 3 s without scanDone waits about 7 s more. On timeout it returns null.
                long deadline = System.currentTimeMillis() + 10000;
                long remaining = 10000;
                while (!scanDone && remaining > 0) {
                    lock.wait(remaining);
                    remaining = deadline - System.currentTimeMillis();
                }
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        Logger.debug("MobileGuard", "Done with Single Install Scan");
		return incompatiblePackage;
	}
	
	private static void startUninstall(Context context, String packageName) {
		// When getStore returns true, MainActivity is asked to handle the uninstall; otherwise the
		// system delete screen opens for the package.
		if (LicenseManager.getStore(context)) {
			Intent intent = new Intent(context, MainActivity.class);
			intent.setAction("ACTION_UNINSTALLATION_REQUEST");
			intent.putExtra("existing", true);
			intent.setFlags (Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity (intent);
		}
		else {
			Intent intent = new Intent(Intent.ACTION_DELETE);
			intent.setFlags (Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setData(Uri.fromParts("package", packageName, null));
			context.startActivity (intent);
		}
	}
}
