/*
 * Decides on each broadcast whether the ReqManagerRegistry should start or stop. Power connected
 * and disconnected actions update a static charging flag, and Wi-Fi state is read fresh every
 * time. Start is called only when both hold; otherwise stop is called. The flag is static so its
 * value outlives each receiver instance.
 */
package com.obdator.engine.reqmanager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.obdator.engine.logging.Logger;
import com.obdator.engine.logging.TaggedLogger;

/**
 * Starts ReqService while charging and on WIFI, stops it otherwise.
 */
public class PowerNetworkReceiver extends BroadcastReceiver {

    // Track if currently charging; static because each manifest broadcast gets a new instance
    private static volatile boolean charging;
    /**
     * Can be replaced through setLogger; both debug lines in onReceive read it through getLogger,
     * so a swapped logger is used from the next broadcast.
     */
    private volatile Logger logger = new TaggedLogger("Webroot");
    private volatile ReqManagerRegistry serviceController = new ReqManagerRegistry();


    /**
     * Any action other than power connected or disconnected keeps the charging value already held,
     * which starts out false.
     */
    @Override
    public void onReceive(final Context context, final Intent intent) {
        // A null action skips the flag update but still runs the Wi-Fi check and the start or stop
        // decision below.
        final String intentName = intent.getAction();
        if (intentName != null) {
            if (intentName.equals(Intent.ACTION_POWER_CONNECTED)) {
                setCharging(true);
            } else if (intentName.equals(Intent.ACTION_POWER_DISCONNECTED)) {
                setCharging(false);
            }
        }

        // Wi-Fi is checked on every broadcast, so any other action still re-evaluates using the
        // stored charging value; for example charging true with Wi-Fi lost leads to stop.
        final boolean wifiConnected = isWifiConnected(context);
        final boolean charging = isCharging();

        if ((charging) && wifiConnected) {
            getLogger().debug(String.format("Starting ReqService. Action=%s, isCharging=%b, isWifi=%b", intentName, true, true));
            getServiceController().start(context);
        } else {
            getLogger().debug(String.format("Stopping ReqService. Action=%s, isCharging=%b, isWifi=%b", intentName, charging, wifiConnected));
            getServiceController().stop();
        }
    }

    private boolean isWifiConnected(final Context context) {
        final ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager or missing Wi-Fi info counts as not connected.
        final NetworkInfo activeInfo = (connMgr != null) ? connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI) : null;
        return (activeInfo != null) && (activeInfo.isConnected());
    }

    private synchronized ReqManagerRegistry getServiceController() {
        return serviceController;
    }

    public synchronized void setLogger(final Logger logger) {
        this.logger = logger;
    }

    private synchronized Logger getLogger() {
        return logger;
    }

    private synchronized void setCharging(final boolean charging) {
        PowerNetworkReceiver.charging = charging;
    }

    private synchronized boolean isCharging() {
        return charging;
    }
}
