package org.quarorex.util.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;

/**
 * Gives the last known coarse (network) location, if there is one and it is permitted.
 */
public class SimpleLocation {

	private static SimpleLocation instance = null;

	private final Context context;

	private SimpleLocation(Context context) {
		this.context = context;
	}

	/**
	 * Replaces the shared instance with one for the given context.
	 */
	public static void createInstance(Context context) {
		instance = new SimpleLocation(context);
	}

	public static SimpleLocation getInstance() {
		return instance;
	}

	/**
	 * Returns the network provider's last known location, or null when there is none, no
	 * LocationManager is available or ACCESS_COARSE_LOCATION is not granted.
	 */
	public Location getLocation() {
		if (context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			return null;
		}
		LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		if (manager == null) {
			return null;
		}
		try {
			return manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		} catch (SecurityException e) {
			return null;
		}
	}
}
