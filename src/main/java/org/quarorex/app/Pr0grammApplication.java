/*
 * Concrete application for one site. It fixes the storage folder name and website URL, and enables
 * comments, replies, favorites, featured queries and overlay info. It turns off user avatars and
 * keeps thumbnails two days instead of the base seven. The analytics tracker and the web service
 * factory are both built on first request and reused after that. Ads stay on until
 * setShowAds(false) is called.
 */
package org.quarorex.app;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import org.quarorex.api.ProgrammWebServiceFactory;
import org.quarorex.api.webservice.AbstractWebServiceFactory;

public class Pr0grammApplication extends WebserviceApplication {
	
	private boolean showAds = true;
	private Tracker tracker = null;

	
	@Override 
	public boolean canPostComments() {
		return true;
	}
	
	@Override
	public int getCacheCleanupDaysThumbs() {
		return 2;
	}
	
	@Override
	public String getFoldername() {
		return "pr0gramm";
	}
	
	@Override
	public Tracker getTracker() {
		if (tracker == null) {
			// Built once from the application context, with advertising id collection enabled at
			// creation, so later calls return the same configured tracker.
			tracker = GoogleAnalytics.getInstance(getApplicationContext()).newTracker("UA-XXXXXXXX-X");
			tracker.enableAdvertisingIdCollection(true);
		}
		return tracker;
	}
	
	@Override
	public AbstractWebServiceFactory getWebServiceFactory() {
		// Fills the inherited protected field on first use; the base getter would otherwise return
		// it as null.
		if (webServiceFactory == null) {
			webServiceFactory = new ProgrammWebServiceFactory();
		}

		return webServiceFactory;
	}

	@Override
	public String getWebsiteUrl() {
		return "http://pr0gramm.com";
	}

	@Override
	public boolean hasCommentReplies() {
		return true;
	}
	
	@Override
	public boolean hasComments() {
		return true;
	}
	
	@Override
	public boolean hasFavorites() {
		return true;
	}
	
	
	@Override
	public boolean hasUserAvatar() {
		return false;
	}
	
	@Override
	public boolean isOverlayInfoVisible() {
		return true;
	}
	
	@Override
	public boolean isSupportedFeaturedQuery() {
		return true;
	}

	public void setShowAds(boolean showAds) {
		this.showAds = showAds;
	}

	@Override
	public boolean showAds() {
		return showAds;
	}
	
}
