// Stand-in in stubs/: replaces the Google Play services ad listener, which is not available in
// this build. Callers override these empty callbacks and call super.
package com.google.android.gms.ads;

public class AdListener {
	public void onAdLoaded() {
	}

	public void onAdOpened() {
	}

	public void onAdClosed() {
	}
}
