/*
 * Broadcast receiver that ignores the broadcasts it gets, plus sendEvent, which reports one
 * analytics event inside a session of its own.
 */
package com.obdator.security.sme;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.Map;

public class AnalyticsReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    }


    protected static void sendEvent(Context context, String event, Map<String, String> params) {
        // The session starts before the event is logged and ends right after it.
        AnalyticsReporter.startSession(context);
        AnalyticsReporter.logEventWithParams(event, params);
        AnalyticsReporter.endSession(context);
    }

}
