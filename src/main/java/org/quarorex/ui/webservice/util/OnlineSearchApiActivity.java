/*
 * Base activity that restores a serialized WebServiceSearchApi from saved state, keeps it linked
 * to the application and reports its progress and ads to the UI. onCreate sets the image
 * resolution factor from preferences and creates uiHandler. It then restores the api, if a bundle
 * exists, and registers it with the application. onResume makes this activity the api's progress
 * listener and onPause removes it, so onChangeProgressState only runs while the screen is in
 * front. onCreatePostInitialization applies the ad rule and needs the layout with the ad view to
 * be set.
 */
package org.quarorex.ui.webservice.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.HitBuilders;
import com.google.common.base.Joiner;

import org.quarorex.api.webservice.WebServiceSearchApi;
import org.quarorex.app.WebserviceApplication;
import org.quarorex.util.Log;
import org.quarorex.util.ProgressListener;
import org.quarorex.util.images.ImageManipulator;
import org.quarorex.webservice.lib.R;

/**
 * Handles shared background tasks such as reading preferences and restoring
 * the API state, and brings changes in progress to the UI. Implementing
 * classes only need to implement updateLoadingUiObjects, everything else can
 * be inherited.
 * 
 */
public abstract class OnlineSearchApiActivity extends Activity
		implements ContainsAdView,
		ProgressListener {

	public WebServiceSearchApi api;

	@Override
	public AdView getAdView() {
		return (AdView) findViewById(R.id.adView);
	}

	public transient WebserviceApplication application;

	protected Handler uiHandler;

	public Handler getUiHandler() {
		return uiHandler;
	}

	@Override
	public void onChangeProgressState(final boolean active) {
		// Posting moves the window change onto the thread that ran onCreate, whatever thread
		// reports the progress. uiHandler is only set in onCreate.
		uiHandler.post(new Runnable() {
			public void run() {
				setProgressBarIndeterminateVisibility(active);
			};
		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before any content is set, so this comes straight
		// after super.onCreate.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		application = (WebserviceApplication) getApplication();
		application.setCurrentActivity(this);
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		try {
			// The factor is stored as a string, and a missing key gives 2. An unparsable value
			// makes the catch write "2" back so the next start parses it, though this run keeps
			// the factor that was set before.
			ImageManipulator.setImageResolutionFactor(Float.valueOf(settings.getString("resolutionFactor2", "2")));
		} catch (Exception e) {
			settings.edit().putString("resolutionFactor2", "2").commit();
		}
		uiHandler = new Handler();
		if(savedInstanceState != null) {
			try {
				api = (WebServiceSearchApi) savedInstanceState.getSerializable("api");
				// The application's registration returns the instance to use, which replaces the
				// local one and may be null, hence the check.
				api = WebServiceSearchApi.addAndOverwriteInstance((WebserviceApplication) this.getApplication(), api);
				if(api != null)
					api.setApplication(application);
			}
			catch (Exception e) {
				Log.e("error in OnlineSearchApiActivity.onCreate", e);
				// On any restore failure the message and stack trace go out as an analytics event.
				// api is dropped and the bundle is cleared, so the activity starts as if nothing
				// was saved.
				application.getTracker().send(new HitBuilders.EventBuilder()
				.setCategory("error")
				.setAction("restoring of app state failed")
				.setLabel(e.getMessage() + ": " + Joiner.on(", ").skipNulls().join(e.getStackTrace())).build());
				api = null;
				savedInstanceState.clear();
			}
		}
	}
	
	protected void onCreatePostInitialization() {
		setAdViewVisibility();
	}

	@Override
	protected void onDestroy() {
		if(this.getAdView() != null)
			this.getAdView().destroy();
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		if(getAdView() != null)
			getAdView().pause();
		// Stops progress callbacks into a paused screen; onResume registers this activity again.
		if (api != null)
			api.setProgressListener(null);
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if(getAdView() != null)
			getAdView().resume();
		application = (WebserviceApplication) getApplication();
		application.setCurrentActivity(this);
		if (api != null)
			api.setProgressListener(this);
		if(api != null)
			api.setApplication(application);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		if(api != null) {
			// Holding the api's lock while it is written keeps other code that locks the same
			// object from changing it midway.
			synchronized(api) {
				outState.putSerializable("api", api);
			}
		}
		// Application state is persisted together with the api, before the framework saves the
		// rest of the activity.
		application.persistAppState();
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onStart() {
		super.onStart();
		application = (WebserviceApplication) getApplication();
		if(api != null)
			api.setApplication(application);
	}

	@Override
	protected void onStop() {
		super.onStop();
	}
	
	@Override
	public void setAdViewVisibility() {
		if(getAdView() != null) {
			if(application.showAds()) {
				getAdView().setVisibility(View.VISIBLE);
				AdRequest adRequest = new AdRequest.Builder().build();
				this.getAdView().loadAd(adRequest);
			} else {
				getAdView().setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void startActivity(Intent intent) {
		try {
			// An intent aimed at that dispatcher is made implicit so the system resolves it. When
			// no activity accepts an intent, a chooser is shown instead.
			if ((intent.getComponent() != null) && ".HtcLinkifyDispatcherActivity".equals(intent.getComponent().getShortClassName())) {
				intent.setComponent(null);
			}
			super.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			super.startActivity(Intent.createChooser(intent, null));
		}
	}

	public abstract void updateLoadingUiObjects(boolean isInProgress);

}
