package com.dorvofen.core.internal;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

/**
 * Finds the device's location from Android's LocationManager.
 */
public final class LocationConnector {

	public interface OnLocationReceivedListener {
		void onLocationReceived(Location location);
	}

	private LocationConnector() {
	}

	/**
	 * Hands the listener the most accurate last known location of the providers the app may use,
	 * or null when none is known.
	 */
	public static void getBestLocation(Context context, OnLocationReceivedListener listener) {
		LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		Location best = null;
		for (String provider : locationManager.getProviders(true)) {
			Location location = locationManager.getLastKnownLocation(provider);
			if (location != null && (best == null || location.getAccuracy() < best.getAccuracy())) {
				best = location;
			}
		}
		listener.onLocationReceived(best);
	}
}
