/*
 * Settings screen built from the preferences resource, with checks or side effects on three
 * entries and a banner ad. The cache size must be 0 or at least 40. The resolution factor is
 * applied to ImageManipulator as soon as it is chosen. Debug text of the form
 * "key:value;key:value" is split into separate preferences. setAdViewVisibility shows or hides the
 * banner according to the application's showAds flag and adds the device location to the request
 * when one is known. onStop finishes the activity, so it does not stay in the back stack.
 */
package org.quarorex.ui.webservice.activities;

import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import org.quarorex.app.WebserviceApplication;
import org.quarorex.ui.webservice.util.ContainsAdView;
import org.quarorex.util.Log;
import org.quarorex.util.images.ImageManipulator;
import org.quarorex.util.location.SimpleLocation;
import org.quarorex.webservice.lib.R;

public class SettingsActivity extends PreferenceActivity implements ContainsAdView {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);
		addPreferencesFromResource(R.xml.preferences);
		((EditTextPreference) findPreference("cacheSizeInMb")).setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// Starts false so that any parse failure rejects the change.
				boolean allow = false;
				try {
					// Non-numeric input throws NumberFormatException, which is caught below and
					// rejects the change.
					// 0, the default, turns the size limit off; any other size is at least 40.
					int val = Integer.valueOf((String) newValue);
					// "0" and "40" are accepted; "39" is rejected with a toast; "abc" throws and
					// is rejected without one.
					allow = val == 0 || val >= 40;
					if (!allow) {
						Toast.makeText(SettingsActivity.this, "Please set at least to  40 (which is minimum)",
								Toast.LENGTH_SHORT).show();
					} else {
						allow = true;
					}
				} catch (RuntimeException e) {
				}
				return allow;
			}
		});

		((ListPreference) findPreference("resolutionFactor2"))
				.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

					@Override
					public boolean onPreferenceChange(Preference preference, Object newValue) {
						// The value comes from the list entries as a string and is applied before
						// the preference is saved.
						float fact = Float.valueOf((String) newValue);
						ImageManipulator.setImageResolutionFactor(fact);
						return true;
					}
				});
		((EditTextPreference) findPreference("debugParams")).setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				boolean res = true;
				SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(SettingsActivity.this);
				SharedPreferences.Editor edit = sharedPrefs.edit();
				try {
					String allKeyValuePairs = (String) newValue;
					// "a:1;b:2" stores a=1 and b=2; a piece such as "c" or "d:1:2" does not split
					// into exactly two parts and is skipped.
					for (String pairStr : allKeyValuePairs.trim().split(";")) {
						String[] split = pairStr.split(":");
						if (split == null || split.length != 2) {
							continue;
						} else {
							String key = split[0];
							String value = split[1];
							edit.putString(key, value);
							Log.d("added pair=" + key + "=" + value);
						}
					}
				} catch (Exception e) {
					res = false;
				} finally {
					// Commits in every case, so pairs added before an exception are kept even
					// though the change is rejected.
					edit.commit();
				}
				// Returning true also saves the whole raw string under the debugParams key.
				return res;
			}
		});
		setAdViewVisibility();
	}

	@Override
	protected void onStart() {
		super.onStart();
		Tracker tracker = ((WebserviceApplication) getApplication()).getTracker();
		tracker.setScreenName("SettingsActivity");
		tracker.send(new HitBuilders.AppViewBuilder().build());
	}

	@Override
	protected void onStop() {
		// The screen closes whenever it is no longer visible.
		finish();
		super.onStop();
	}

	@Override
	public AdView getAdView() {
		// Can be null if the layout has no ad view; setAdViewVisibility checks for that.
		return (AdView) findViewById(R.id.adView);
	}

	@Override
	public void setAdViewVisibility() {
		if (getAdView() != null) {
			if (((WebserviceApplication) getApplication()).showAds()) {
				getAdView().setVisibility(View.VISIBLE);
				AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
				adRequestBuilder.tagForChildDirectedTreatment(false);
				// The location helper is created before getInstance is used on each ad request.
				SimpleLocation.createInstance(this);
				Location location = SimpleLocation.getInstance().getLocation();
				// Without a known location the request is built without one.
				if (location != null) {
					adRequestBuilder.setLocation(location);
				}
				AdRequest adRequest = adRequestBuilder.build();
				getAdView().loadAd(adRequest);
			} else {
				// GONE also frees the space the banner would take.
				getAdView().setVisibility(View.GONE);
			}
		}
	}
}
