// Stand-in in stubs/: replaces the Google Play services analytics tracker, which is not
// available in this build. It sends nothing and logs each hit with android.util.Log.d.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {
	private static final String TAG = "Tracker";

	private final String trackingId;
	private String screenName;

	Tracker(String trackingId) {
		this.trackingId = trackingId;
	}

	public void enableAdvertisingIdCollection(boolean enabled) {
	}

	public void setScreenName(String screenName) {
		this.screenName = screenName;
	}

	public void send(Map<String, String> hit) {
		Log.d(TAG, trackingId + " screen=" + screenName + " hit=" + hit);
	}
}
