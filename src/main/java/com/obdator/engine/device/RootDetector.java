/*
 * Reports whether the device looks rooted, emulated or debuggable, and forwards device-id calls to
 * DeviceIdentifier. The root result is computed once when the class initializes and kept in
 * rootDetected, so isRooted never runs the probes again.
 */
package com.obdator.engine.device;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import java.io.File;

public class RootDetector {
	
	/**
	 * Set during class initialization, so changes made to the device afterwards aren't seen.
	 */
	private static boolean rootDetected = detectRootBinaries();

	public static String deviceId(Context context) {
		return DeviceIdentifier.resolveDeviceId(context);
	}

	@SuppressWarnings("unused")
	public static void storeDeviceId(Context context, String id) {
		DeviceIdentifier.storeId(context, id);
	}

	protected static String serialNumber() {
		return DeviceIdentifier.resolveSerial();
	}

	public static boolean isRooted() {
		return rootDetected;
	}

	/**
	 * Probes run in order until one hits: test-keys in Build.TAGS, an su file in the listed
	 * directories, creating a file in those directories, then starting su. The Superuser.apk check
	 * always runs. Exceptions are swallowed and leave the result as it was.
	 */
	private static boolean detectRootBinaries() {
		boolean rooted = false;
		
		try {
			String buildTags = android.os.Build.TAGS;  
			
			if (buildTags != null && buildTags.contains("test-keys")) {  
				rooted = true;  
			}  
			else {
				String[] paths = { "/sbin/", "/system/bin/", "/system/xbin/", "/data/local/xbin/",  
						"/data/local/bin/", "/system/sd/xbin/", "/system/bin/failsafe/", "/data/local/",
						"/su/bin/" };
				
				for (String path : paths) {
					try {  
						File file = new File(path + "su");  
						if (file.exists()) {  
							rooted = true;
							break;
						}
					} catch (Exception e) {
						// pass
					}  
				}  
			}
			
			// check if file creation works in a read-only system directory, which only succeeds on rooted devices
			if (!rooted) {
				String[] paths = { "/sbin/", "/system/bin/", "/system/xbin/", "/data/local/xbin/",  
						"/data/local/bin/", "/system/sd/xbin/", "/system/bin/failsafe/", "/data/local/",
						"/su/bin/" };
				
				for (String path : paths) {
	
					File tempFile = new File(path + "rj_nonexistingname");	
					try {
						// A probe file that was created is deleted at once, so nothing is left
						// behind.
						boolean canCreate = tempFile.createNewFile();
						if (canCreate) {
							tempFile.delete();
							rooted = true;
							break;
						}
					} catch (Exception ex) {
						//pass
					}
				}
			}
			
			if (!rooted) {
				if (canRunCommand("su")) {
					rooted = true;
				} else if (canRunCommand("ps")) {
				}
			}
		} catch(Exception e) {}
		
		try {
			File file = new File("/system/app/Superuser.apk");  
			if (file.exists()) {  
				rooted = true;
			}
		} catch (Exception e) {
			// pass
		}
		
		return rooted;
	}
	
	/**
	* execute shell command. returns true, if you could run the
	* command without an exception, which usually means, the
	* uses has root permissions
	*/
	private static boolean canRunCommand(String command) {
		boolean canExec = false;
		try {
		// The process is destroyed right after it starts, so only the start is tested, not its
		// output or exit code.
		Runtime.getRuntime().exec(command).destroy();
			canExec = true;
		} catch (Exception ex) { }
		
		return canExec;
	}

	public static boolean isEmulator() {
		// Matches model names that start with "sdk" or "Android SDK", and any other model gives
		// false.
		boolean canBeEmulator = android.os.Build.MODEL.startsWith("sdk");
		if(canBeEmulator == false) {
			canBeEmulator = android.os.Build.MODEL.startsWith("Android SDK");
		}
		return canBeEmulator;
	}
	
	public static boolean isDebuggable(Context context) {
		// Tests the FLAG_DEBUGGABLE bit of the calling app's own ApplicationInfo.
		return ((context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
	}
}
