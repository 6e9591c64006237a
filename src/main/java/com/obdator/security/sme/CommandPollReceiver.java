/*
 * Handles the command poll alarm by asking this app's own service, from a new thread, to run a
 * command poll.
 */
package com.obdator.security.sme;

import android.content.Context;
import android.content.Intent;

import com.obdator.security.logging.Logger;

public class CommandPollReceiver extends AnalyticsReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		Logger.info("WebrootSecurity", "Command poll alarm received");
		
		// The application context stays valid beyond this onReceive call, which the thread may
		// outlive.
		final Context appContext = context.getApplicationContext();
		
		new Thread(new Runnable() {
			@Override
			public void run() {
				Intent actionIntent = new Intent("ACTION_COMMAND_POLL");
				actionIntent.setPackage(appContext.getPackageName());
				appContext.startService(actionIntent);
			}
		}).start();
	}
}
