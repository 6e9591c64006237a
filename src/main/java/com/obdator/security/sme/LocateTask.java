package com.obdator.security.sme;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.obdator.security.logging.Logger;

import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Answers a locate command. It takes the newest last known fix, or waits up to a minute for a
 * new one, then sends it to the portal (sender "web") or by SMS to the sender's phone number.
 */
public class LocateTask implements Runnable {
	/** Portal responseType: the fix came from GPS, or from another provider (network, passive). */
	private static final int RESPONSE_TYPE_GPS = 1;
	private static final int RESPONSE_TYPE_NETWORK = 2;

	private final Context context;
	private final String sender;
	private final long commandId;
	private final Handler handler;

	public LocateTask(Context context, String sender, long commandId, Handler handler) {
		this.context = context;
		this.sender = sender;
		this.commandId = commandId;
		this.handler = handler;
	}

	@Override
	public void run() {
		Location location = null;
		try {
			LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			location = getLastLocation(locationManager);
			if (location == null) {
				location = requestLocation(locationManager);
			}
		} catch (SecurityException e) {
			Logger.error("WebrootSecurity", "Locate: no location permission", e);
		}

		if (location == null) {
			Logger.warn("WebrootSecurity", "Locate: no location available");
			return;
		}

		if ("web".equals(sender)) {
			int responseType = LocationManager.GPS_PROVIDER.equals(location.getProvider())
					? RESPONSE_TYPE_GPS : RESPONSE_TYPE_NETWORK;
			try {
				MobilePortal.sendLocateResponse(context, commandId, location.getLatitude(),
						location.getLongitude(), location.getAccuracy(), responseType);
			} catch (MobilePortal.PortalSetupException e) {
				Logger.error("WebrootSecurity", "Locate: could not queue the locate response", e);
			}
		} else {
			new SmsReplySender(sender, String.format(Locale.US, "https://maps.google.com/maps?q=%f,%f (+/- %.0f m)",
					location.getLatitude(), location.getLongitude(), location.getAccuracy())).run();
		}
	}

	private Location getLastLocation(LocationManager locationManager) {
		Location best = null;
		for (String provider : locationManager.getProviders(true)) {
			Location l = locationManager.getLastKnownLocation(provider);
			if (l != null && (best == null || l.getTime() > best.getTime())) {
				best = l;
			}
		}
		return best;
	}

	private Location requestLocation(LocationManager locationManager) {
		String provider = locationManager.getBestProvider(new Criteria(), true);
		if (provider == null) {
			return null;
		}
		final Location[] result = new Location[1];
		final CountDownLatch latch = new CountDownLatch(1);
		LocationListener listener = new LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				result[0] = location;
				latch.countDown();
			}
			@Override
			public void onStatusChanged(String provider, int status, Bundle extras) {}
			@Override
			public void onProviderEnabled(String provider) {}
			@Override
			public void onProviderDisabled(String provider) {}
		};
		// The update is delivered on the caller's handler thread; this thread only waits.
		locationManager.requestSingleUpdate(provider, listener,
				handler != null ? handler.getLooper() : Looper.getMainLooper());
		try {
			latch.await(60, TimeUnit.SECONDS);
		} catch (InterruptedException e) { /* give up */ }
		locationManager.removeUpdates(listener);
		return result[0];
	}
}
