package com.garlalin.fetch.util;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

/**
 * Finds the device's last known location (GPS or network, the newest) and hands it to a LocationResult.
 */
public class MyLocation {

	public static abstract class LocationResult {
		public abstract void gotLocation(Location location);
	}

	/** Needs a location permission: the callers check it first. */
	public boolean getLocation(Context context, LocationResult result) {
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		Location newest = null;
		for (String provider : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
			if (lm.isProviderEnabled(provider)) {
				Location location = lm.getLastKnownLocation(provider);
				if (location != null && (newest == null || location.getTime() > newest.getTime())) {
					newest = location;
				}
			}
		}
		result.gotLocation(newest);
		return newest != null;
	}
}
