// Stand-in in stubs/: replaces the Google Play services ad request, which is not available in
// this build. It carries nothing; the builder only accepts the calls the app makes.
package com.google.android.gms.ads;

import android.location.Location;

public class AdRequest {
	private AdRequest() {
	}

	public static class Builder {
		public Builder tagForChildDirectedTreatment(boolean tagForChildDirectedTreatment) {
			return this;
		}

		public Builder setLocation(Location location) {
			return this;
		}

		public AdRequest build() {
			return new AdRequest();
		}
	}
}
