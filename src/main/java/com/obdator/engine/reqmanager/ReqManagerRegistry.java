package com.obdator.engine.reqmanager;

import android.content.Context;
import android.content.Intent;

/**
 * Starts and stops ReqService for PowerNetworkReceiver.
 */
public class ReqManagerRegistry {

    /**
     * ReqService keeps its running flag after a run ends, so it is started once per charging and
     * WIFI period; stop() clears the flag.
     */
    public void start(Context context) {
        if (!ReqService.isRunning()) {
            context.startService(new Intent(context, ReqService.class));
        }
    }

    public void stop() {
        ReqService.requestStop();
    }
}
