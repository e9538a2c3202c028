/*
 * Full-screen pager over search results that opens at a saved or passed-in position and can run a
 * slideshow, moving one page on every secondsSlideshowPerPage seconds. A Timer thread posts each
 * page change to a Handler on the main thread. During a slideshow every touch goes through
 * dispatchTouchEvent to slideshowTouchListener, which stops the show. onPause cancels the timer
 * and onResume restarts it unless an interstitial is open. Each slideshow start also loads an
 * interstitial; opening it cancels the timer and closing it starts a new one.
 */
package org.quarorex.ui.webservice.activities;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.Timer;
import java.util.TimerTask;

import org.quarorex.api.webservice.WebServiceSearchApi;
import org.quarorex.ui.webservice.adapter.LazyLargeWebServiceFragmentAdapter;
import org.quarorex.ui.webservice.util.OnlineSearchApiFragmentActivity;
import org.quarorex.ui.webservice.views.DetailedWebServiceItemFragment;
import org.quarorex.util.Log;
import org.quarorex.util.images.ImageManipulator;
import org.quarorex.webservice.lib.R;

public class Detailed3Activity extends OnlineSearchApiFragmentActivity {
	ViewPager viewPager;
	RelativeLayout rootLayout;
	Timer slideshowTimer = null;
	boolean isSlideshow = false;
	private int secondsSlideshowPerPage = 6;
	private View.OnTouchListener slideshowTouchListener;

	public WebServiceSearchApi getSearchApi() {
		return api;
	}

	@Override
	public void onBackPressed() {
		DetailedWebServiceItemFragment fragm = DetailedWebServiceItemFragment.getActiveFragment();
		if (fragm == null || !fragm.onBackPressed()) {
			super.onBackPressed();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.activity_detailed3);

		rootLayout = (RelativeLayout) findViewById(R.id.detailedLayout);
		viewPager = (ViewPager) findViewById(R.id.detailedViewPager);
		// -1 marks "no saved position": with no saved state the intent extra is used, defaulting
		// to page 0.
		int startingPos = -1;
		if (savedInstanceState != null) {
			startingPos = savedInstanceState.getInt("currentItemPosition");
		}
		if (startingPos < 0) {
			startingPos = getIntent().getIntExtra("currentItemPosition", 0);
		}
		// api may already be set by the superclass; only when it is null is it looked up from the
		// query extra.
		if (api == null) {
			api = WebServiceSearchApi.getInstance(application, getIntent().getStringExtra("query"));
			if (api != null) {
				api.setApplication(application);
			}
		}

		// Without the extra the field keeps its default, false.
		isSlideshow = getIntent().getBooleanExtra("isSlideshow", isSlideshow);
		if (isSlideshow) {
			rootLayout.setKeepScreenOn(true);
			Toast.makeText(this, "Slideshow: Each " + secondsSlideshowPerPage + " seconds next image",
					Toast.LENGTH_SHORT).show();
		}

		LazyLargeWebServiceFragmentAdapter adapter = new LazyLargeWebServiceFragmentAdapter(
				getSupportFragmentManager());
		adapter.initialize(api, this);

		viewPager.setAdapter(adapter);
		viewPager.setCurrentItem(startingPos);
		// Assigned to the field as it is registered, so dispatchTouchEvent can call the same
		// listener.
		viewPager.setOnTouchListener(slideshowTouchListener = new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean alreadyConsumed = false;
				if (isSlideshow) {
					isSlideshow = false;
					rootLayout.setKeepScreenOn(false);
					slideshowTimer.cancel();
					Toast.makeText(Detailed3Activity.this, "Slideshow stopped", Toast.LENGTH_SHORT).show();
					// Returning true consumes the touch, so the touch that stops the slideshow
					// does not also move the page.
					alreadyConsumed = true;
				}
				return alreadyConsumed;
			}
		});

		// Does nothing unless isSlideshow is set.
		startSlideshowTimer();
		onCreatePostInitialization();
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// The page's image view takes every touch before the pager, so during a slideshow the
		// pager's listener gets the first touch here.
		if (isSlideshow && slideshowTouchListener.onTouch(viewPager, event)) {
			return true;
		}
		return super.dispatchTouchEvent(event);
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (slideshowTimer != null) {
			Log.d("stopping slideshow as activity goes in background");
			Toast.makeText(this, "Slideshow paused", Toast.LENGTH_SHORT).show();
			slideshowTimer.cancel();
			// Set to null so onResume can tell the slideshow was paused and needs a new timer.
			slideshowTimer = null;
		}
	}

	@Override
	protected void onResume() {
		// The current display width and height are passed to ImageManipulator on every resume,
		// before the superclass resumes.
		ImageManipulator.setImageDetailedSideLengths(getWindowManager().getDefaultDisplay().getWidth(), //
				getWindowManager().getDefaultDisplay().getHeight() //
		);
		super.onResume();
		// A slideshow paused in onPause goes on; one held by an open interstitial goes on when it closes.
		if (isSlideshow && slideshowTimer == null && isInterstitialClosed)
			startSlideshowTimer();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Read back in onCreate so a recreated activity opens on the same page.
		outState.putInt("currentItemPosition", viewPager.getCurrentItem());
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onStart() {
		super.onStart();
		Tracker tracker = application.getTracker();
		tracker.setScreenName("Detailed3Activity");
		tracker.send(new HitBuilders.AppViewBuilder().build());
	}

	protected void startSlideshowTimer() {
		if (isSlideshow) {
			application.getTracker().send(new HitBuilders.EventBuilder("action", "slideshow").build());
			// A new Timer on each call; callers start one only when none is running or the old one
			// was cancelled.
			slideshowTimer = new Timer();
			final Handler handler = new Handler();

			// With 6 seconds per page the first change comes after 6000 ms and then every 6000 ms.
			slideshowTimer.scheduleAtFixedRate(new TimerTask() {

				@Override
				public void run() {
					// Once the slideshow stops the timer is cancelled, but this run still posts
					// one more page change.
					if (!isSlideshow) {
						slideshowTimer.cancel();
					}

					// The Handler was created on the main thread in startSlideshowTimer, so the
					// pager is changed on the UI thread, not the Timer thread.
					handler.post(new Runnable() {
						@Override
						public void run() {
							viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
						}
					});
				}
			}, secondsSlideshowPerPage * 1000, secondsSlideshowPerPage * 1000);

			// Each start of the slideshow builds and loads a new interstitial.
			setupAd();
		}
	}

	// Interstitial ad shown during the slideshow

	private InterstitialAd interstitial = null;
	/**
	 * False only between onAdOpened and onAdClosed; onResume uses it to keep the slideshow held
	 * while an ad is open.
	 */
	boolean isInterstitialClosed = true;
	/**
	 * Once an ad has been shown, later loads no longer show it on their own.
	 */
	boolean hasBeenShown = false;

	final void displayInterstitial() {
		if (interstitial.isLoaded()) {
			hasBeenShown = true;
			interstitial.show();
		}
	}

	private void setupAd() {
		interstitial = new InterstitialAd(this);
		interstitial.setAdUnitId(getString(R.string.admob_interstitial_slideshow));
		interstitial.setAdListener(new AdListener() {

			@Override
			public void onAdClosed() {
				if (isSlideshow) {
					startSlideshowTimer();
				}
				super.onAdClosed();
				isInterstitialClosed = true;
			}

			@Override
			public void onAdLoaded() {
				super.onAdLoaded();
				if (!hasBeenShown) {
					displayInterstitial();
				}
			}

			@Override
			public void onAdOpened() {
				// The timer is cancelled but not set to null; onAdClosed starts a new one.
				if (slideshowTimer != null) {
					slideshowTimer.cancel();
				}
				super.onAdOpened();
				isInterstitialClosed = false;
			}
		});
		AdRequest adRequest = new AdRequest.Builder().build();
		interstitial.loadAd(adRequest);

	}
}
