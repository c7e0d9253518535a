package velsatia.buy.utils;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

/**
 * Gives the last known location of a provider, after asking that provider for updates. Null when
 * the provider is off, has no fix yet or location access is not granted.
 */
public class LocationService implements LocationListener {

	private static final long MIN_DISTANCE_FOR_UPDATE = 10;
	private static final long MIN_TIME_FOR_UPDATE = 1000 * 60 * 2;

	protected LocationManager locationManager;

	public LocationService(Context context) {
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	public Location getLocation(String provider) {
		try {
			if (locationManager.isProviderEnabled(provider)) {
				locationManager.requestLocationUpdates(provider, MIN_TIME_FOR_UPDATE, MIN_DISTANCE_FOR_UPDATE, this);
				return locationManager.getLastKnownLocation(provider);
			}
		} catch (SecurityException e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public void onLocationChanged(Location location) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}
}
