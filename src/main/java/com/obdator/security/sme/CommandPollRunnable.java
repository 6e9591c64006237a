/*
 * Runs one pass that fetches queued remote commands from the portal and hands unseen ones to
 * LostDeviceCommandProcessor, holding a partial wake lock throughout. A static flag guarded by
 * pollLock lets only one pass run at a time across all instances, and an overlapping run returns
 * immediately. After each pass, whether it succeeded or not, the poll time is stored in
 * preferences and the analytics session started for the pass is ended.
 */
package com.obdator.security.sme;

import android.content.Context;
import android.os.Handler;
import android.os.PowerManager;

import com.obdator.security.logging.Logger;

import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommandPollRunnable implements Runnable {
	private Context context;
	private Handler handler;
	private PowerManager powerManager;
	private PowerManager.WakeLock wakeLock;
	private static Object pollLock = new Object();
	private static boolean pollInProgress = false;
	
	public CommandPollRunnable(Context aContext, Handler aHandler) {
		context = aContext;
		handler = aHandler;
	}

	@Override
	public void run() {
		powerManager = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
		wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, this.toString());

		// The outer finally releases the lock even on the early return for an overlapping poll.
		wakeLock.acquire();
		try {
			synchronized(pollLock) {
				if(pollInProgress) {
					Logger.info("WebrootSecurity", "Command poll already in progress");
					return;
				}
				pollInProgress = true;
			}
			
			AnalyticsReporter.startSession(context);

			try {
				pollCommands();
			}
			finally {
				synchronized(pollLock) {
					final Date currentTime = new Date();
					// This is recorded even when pollCommands failed, so PREF_LAST_COMMAND_POLL
					// marks the last attempt rather than the last success.
					AppPreferences.putLong(context, "PREF_LAST_COMMAND_POLL", currentTime.getTime());
					pollInProgress = false;
				}
				
				AnalyticsReporter.endSession(context);
			}
		}
		finally {
			if (wakeLock.isHeld()) {
				wakeLock.release();
			} else {
				Logger.warn("WebrootSecurity", "CommandPollRunnable - Under-locked wakelock.");
			}
		}
	}

	private void pollCommands() {
		try {
			Logger.debug("WebrootSecurity", "Retrieving command queue");
			
			// Collect received command history
			List<Long> commandIdHistory = MobilePortalMessages.getMessageIds(context);
			JSONObject commandsResult = MobilePortal.retrieveCommandQueue(context);
			
			if(commandsResult != null) {
				try {
    				JSONArray commandsString = commandsResult.getJSONArray("info");
    					
    				LostDeviceCommandProcessor commandProcessor = new LostDeviceCommandProcessor();
    				
    				for(int ix = 0; ix < commandsString.length(); ix++) {
    					// Commands whose commandId is already among the stored message ids are
    					// skipped, so a command that stays in the queue is processed once. A
    					// JSONException in any entry also stops the remaining entries.
    					if(commandIdHistory.indexOf(commandsString.getJSONObject(ix).getLong("commandId")) < 0) {
       						JSONObject command = commandsString.getJSONObject(ix);
    						commandProcessor.processCommand(context, command.getInt("commandSpecifier"), command.getLong("commandId"), command.getString("message"), "", handler);
    					}
    				}
				} catch (JSONException e) {
					Logger.error("WebrootSecurity", "Error parsing command queue result: " + commandsResult.toString(), e);
				}
			}
		} catch (MobilePortal.PortalException e) {
			Logger.error("WebrootSecurity", "Error retrieving command queue", e);
		}
	}
}
