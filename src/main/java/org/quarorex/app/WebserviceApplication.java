/*
 * Base Android application for the site-specific apps. It holds the activity currently shown in a
 * static field, plus a map of search API instances keyed by identifier. It also provides feature
 * flags and cache ages that subclasses override. The map is serialized to a file in getFilesDir()
 * by persistAppState, and getSearchApiInstances reads it back through reloadAppState on every
 * call. Persist, reload and delete synchronize on the application object, so they do not
 * interleave.
 */
package org.quarorex.app;

import android.app.Application;
import android.widget.ImageView;

import com.google.android.gms.analytics.Tracker;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;

import org.quarorex.api.webservice.AbstractWebServiceFactory;
import org.quarorex.api.webservice.WebServiceSearchApi;
import org.quarorex.ui.webservice.util.OnlineSearchApiActivity;
import org.quarorex.util.Log;

public abstract class WebserviceApplication extends Application {

	/**
	 * Stores the current Activity
	 */
	protected static transient OnlineSearchApiActivity currentActivity;

	public static OnlineSearchApiActivity getCurrentActivity()
	{
		// Only logs a warning; null is still returned, so callers must handle it.
		if (currentActivity == null) {
			Log.d("WARNING: getCurrentActivity == null");
		}
		return currentActivity;
	}
	
	public static void setCurrentActivity(OnlineSearchApiActivity currentActivity)
	{
		WebserviceApplication.currentActivity = currentActivity;
	}
	
	
	/**
	 * Single file shared by the persist, reload and delete methods.
	 */
	private final String instanceStateFilename = "applicationState.bin";
	
	protected transient AbstractWebServiceFactory webServiceFactory = null;

	/**
	 * Written whole by persistAppState, so every value and everything it references must be
	 * Serializable or the write fails and is only logged.
	 */
	private transient HashMap<String, WebServiceSearchApi> instances = new HashMap<String, WebServiceSearchApi>();
	
	/**
	 * Null until setOverviewActivityClass is called.
	 */
	private transient Class overviewClass;

	public WebserviceApplication() {
		super();
	}

	public boolean canPostComments() {
		return true;
	}

	public synchronized  void deletePersistedAppState() {
		File f = new File(getFilesDir(), instanceStateFilename);
		// The boolean result of delete is ignored, so calling this with no saved file has no
		// effect.
		f.delete();
		Log.d("deleted app state =" + f);
	}

	public int getBestGridItemWidthInDip() {
		return 128;
	}

	public int getCacheCleanupDaysAvatars() {
		// Cache ages are in days: avatars 7, detailed views 1, thumbnails 7; subclasses may
		// shorten them, as the site app does with thumbnails set to 2.
		return 7;
	}
	public int getCacheCleanupDaysDetailed() {
		return 1;
	}
	
	public int getCacheCleanupDaysThumbs() {
		return 7;
	}

	public abstract String getFoldername();
	
	public Class getOverviewActivityClass() {
		return overviewClass;
	}

	public HashMap<String, WebServiceSearchApi> getSearchApiInstances() {
		// A non-empty map is returned as is; the saved file is still deleted by the reload.
		reloadAppState();
		return instances;
	}

	public ImageView.ScaleType getThumbnailScaleType() {
		return ImageView.ScaleType.FIT_CENTER;
	}

	public abstract Tracker getTracker();
	
	public AbstractWebServiceFactory getWebServiceFactory() {
		return webServiceFactory;
	}

	public abstract String getWebsiteUrl();

	
	public boolean hasCommentReplies() {
		return true;
	}

	public boolean hasComments() {
		return true;
	}

	public boolean hasFavorites() {
		return false;
	}


	public boolean hasLogin() {
		return true;
	}

	public boolean hasSearch() {
		return true;
	}

	public boolean hasTags() {
		return true;
	}
	
	public boolean hasTitleInDetailedView() {
		return true;
	}

	public boolean hasUserAvatar() {
		return true;
	}
	
	public boolean isLoginRequired() {
		return false;
	}

	public boolean isOverlayInfoVisible() {
		return false;
	}

	public boolean isSupportedFeaturedQuery() {
		return false;
	}

	public synchronized  void persistAppState() {
		Log.d("persisting app state");
		File f = new File(getFilesDir(), instanceStateFilename);
		ObjectOutputStream oos = null;
		try {
			// Any exception, including NotSerializableException from a map value, is caught and
			// logged rather than rethrown. The finally block closes the stream again when the try
			// failed before reaching close.
			f.delete();
			oos = new ObjectOutputStream(new FileOutputStream(f));
			oos.writeObject(instances);
			oos.flush();
			oos.close();
		} catch (Exception e) {
			Log.e("Problem while persisting app state : ", e);
		} finally {
			try {
				if (oos != null) oos.close();
			} catch (Exception e) {
			}
		}

	}

	@SuppressWarnings("unchecked")
	public synchronized void reloadAppState() {
		Log.d("trying to reload app state from file");
		File f = new File(getFilesDir(), instanceStateFilename);
		ObjectInputStream ois = null;

		// Reads only when the map is null or empty, for example after a process restart. If the
		// file is missing, the exception is logged and instances keeps its previous value.
		if (instances == null || instances.size()==0) {
			Log.d("reading app state is necessary");
			try {
				ois = new ObjectInputStream(new FileInputStream(f));
				instances = (HashMap<String, WebServiceSearchApi>) ois
						.readObject();
				ois.close();
				Log.d("successfully reloaded app state from file");
			} catch (Exception e) {
				Log.d("Problem while loading app state : " + e.getMessage());
				Log.w("Problem while loading app state : ", e);
			} finally {
				try {
					if (ois != null) ois.close();
				} catch (Exception e) {
				}
			}
		} else {
			Log.d("reloading app state not necessary, as there are already instances ("+instances.size()+")");
		}
		// the persisted state is only read once
		f.delete();
	}

	public void removeSearchApiInstance(String identifier) {
		// Guards against a null map, which readObject can return if null was what was written.
		if (instances != null) {
			instances.remove(identifier);
		}
	}

	public void setOverviewActivityClass(Class clazz) {
		overviewClass = clazz;
	}

	public boolean showAds() {
		return true;
	}

	public boolean showAuthorInDetailView() {
		return true;
	}
	
	public boolean showQueryInTitle() {
		return true;
	}

}
