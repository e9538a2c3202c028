/*
 * Fragment-based counterpart of OnlineSearchApiActivity. It restores the serialized
 * WebServiceSearchApi in onCreate, re-links it to the application in onResume, saves it in
 * onSaveInstanceState and manages the ad view's lifecycle. Unlike that class it sets no progress
 * listener, uiHandler or image resolution factor, and it does not record itself as the current
 * activity.
 */
package org.quarorex.ui.webservice.util;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.HitBuilders;
import com.google.common.base.Joiner;

import org.quarorex.api.webservice.WebServiceSearchApi;
import org.quarorex.app.WebserviceApplication;
import org.quarorex.util.Log;
import org.quarorex.webservice.lib.R;

public class OnlineSearchApiFragmentActivity extends FragmentActivity implements ContainsAdView {

	protected WebServiceSearchApi api;

	@Override
	public AdView getAdView() {
		return (AdView) findViewById(R.id.adView);
	}

	protected transient WebserviceApplication application;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		application = (WebserviceApplication) getApplication();
		if(savedInstanceState != null) {
			try {
				api = (WebServiceSearchApi) savedInstanceState.getSerializable("api");
				api = WebServiceSearchApi.addAndOverwriteInstance((WebserviceApplication) this.getApplication(), api);
				if(api != null) {
					api.setApplication(application);
				}
			}
			catch (Exception e) {
				// Same recovery as the plain activity: log, report with the stack trace under a
				// fragment-specific action, drop api and clear the bundle.
				Log.e("error in OnlineSearchApiFragmentActivity.onCreate", e);
				application.getTracker().send(new HitBuilders.EventBuilder()
				.setCategory("error")
				.setAction("restoring of app state failed - fragment")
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
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		application = (WebserviceApplication) getApplication();
		if(api != null)
			api.setApplication(application);
		if(getAdView() != null)
			getAdView().resume();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		if(api != null) {
			// The api is written under its own lock, then the application persists its state
			// before the framework saves the rest.
			synchronized(api) {
				outState.putSerializable("api", api);
			}
		}
		application.persistAppState();
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public void setAdViewVisibility() {
		if(getAdView() != null) {
			// When ads are shown, each call loads a new request; otherwise GONE removes the view
			// from the layout.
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
			// The intent is made implicit when it targets that dispatcher, and a chooser is the
			// fallback when no activity accepts it.
			if ((intent.getComponent() != null) && ".HtcLinkifyDispatcherActivity".equals(intent.getComponent().getShortClassName())) {
				intent.setComponent(null);
			}
			super.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			super.startActivity(Intent.createChooser(intent, null));
		}
	}

}
