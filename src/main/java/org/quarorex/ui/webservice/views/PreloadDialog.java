/*
 * Shows a horizontal progress dialog that downloads the media of up to the first 50 items of a
 * search result, with an interstitial ad shown during the run. The constructor copies the items,
 * sets up the bar and starts loading the ad. It then either asks the user first or calls show() at
 * once, depending on the stored "isImmediateStart" preference. show() hands the items to
 * FileCacheManager, whose per-item callback advances the bar. The ad's close listener, the final
 * download callback and show() all call handleEvents, so whichever finishes last dismisses the
 * dialog.
 */
package org.quarorex.ui.webservice.views;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.util.ArrayList;
import java.util.List;

import org.quarorex.api.webservice.WebServiceSearchApi;
import org.quarorex.api.webservice.objects.WebServiceItem;
import org.quarorex.util.files.FileCacheManager;
import org.quarorex.webservice.lib.R;

public class PreloadDialog extends ProgressDialog
{
	/**
	 * Upper bound on items to preload; after the constructor it holds the real count, used as both
	 * the bar maximum and the completion target.
	 */
	int	countImages	= 50;
	/**
	 * Number of item callbacks received so far.
	 */
	Integer	countCurImages = 0;
	/**
	 * The API query, passed on to preloadItemMedia.
	 */
	private String info = "";
	
	private List<WebServiceItem> items = null;

	private InterstitialAd interstitial = null;
	/**
	 * False only while the ad is on screen; it starts true so a dialog whose ad never opens can
	 * still close.
	 */
	boolean isInterstitialClosed = true;
	/**
	 * Set when the ad is actually shown, so it is shown at most once.
	 */
	boolean hasBeenShown = false;
	
	public PreloadDialog(Context context, WebServiceSearchApi api)
	{
		super(context);
		info = api.getQuery();
		items = new ArrayList<WebServiceItem>();
		// Takes items from the front of the result, e.g. with 30 items available the list gets 30
		// and countImages becomes 30.
		for (int i = 0; i < countImages && i < api.getItemCount(); i++)
		{
			items.add(api.getItem(i));
		}
		countImages = items.size();
		this.setTitle("Preloading");
        this.setMessage("Please wait");
        this.setMax(countImages);
        this.setIndeterminate(false);
        this.setProgress(countCurImages);
        this.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // The user cannot cancel the dialog; only handleEvents dismisses it.
        this.setCancelable(false);
       
        interstitial = new InterstitialAd(context);
	    // Insert the Ad Unit ID
	    interstitial.setAdUnitId(context.getString(R.string.admob_interstitial_preload));

	    // Set the AdListener.
	    interstitial.setAdListener(new AdListener() {
	      // Downloads may have finished while the ad was open, when handleEvents skipped the
	      // dismiss, so completion is checked again here.
	      public void onAdClosed() {
	    	  super.onAdClosed();
	    	  isInterstitialClosed = true;
	    	  handleEvents();
	      }

	      @Override
	      public void onAdLoaded() {
	    	  super.onAdLoaded();
	    	  // The ad can finish loading before or after show(). This flag keeps it from being
	    	  // shown twice whichever call comes first; before show() or after a cancel it waits.
	    	  if (!hasBeenShown && isShowing())
	    		  displayInterstitial();
	      }

	      @Override
	      public void onAdOpened() {
	    	  super.onAdOpened();
	    	  isInterstitialClosed = false;
	      }
	      
	    });

	    // Create an ad request.
	    AdRequest adRequest = new AdRequest.Builder()
	      .build();

	    // Begin loading your interstitial.
	    interstitial.loadAd(adRequest);
        
		
        
		
		// Cancel in this prompt leaves the progress dialog unshown and starts no download; the ad
		// still loads, but onAdLoaded shows it only while the dialog is showing.
		if (!PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean("isImmediateStart", false))
		{
			 AlertDialog.Builder dialog = new AlertDialog.Builder(context)
			    .setTitle("Preload Images")
			    .setMessage("You're about to drive to university or your job and want to enjoy viewing images on the way without wasting your mobile network plan? " +
			    		"Here you can preload images at home using Wifi so that they are available when your on the way. " +
			    		"Just press the button and "+countImages+" images (starting with the newest image) " +
			    				"will be downloaded. Once this is done, don't close the app and just use it as always.")
			    .setPositiveButton("Start", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();
						show();
					}
				})
				.setNeutralButton("Start and never show again", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();
						// Stores the choice so later dialogs skip this prompt and call show()
						// directly.
						PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putBoolean("isImmediateStart", true).commit();
						show();
					}
				})
				.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog, int id) {
			             dialog.cancel();
			        }
			    });
			    AlertDialog alert = dialog.create();
			    alert.show();
			    
		} else {
			show();
		}
		

		
	}

	/**
	 * If the ad has not loaded yet nothing happens; onAdLoaded calls this again later.
	 */
	final void displayInterstitial() {
	    if (interstitial.isLoaded()) {
	    	hasBeenShown = true;
	    	interstitial.show();
	    }
	}
	final void handleEvents()
	{
		// All three must hold: the ad is not on screen, the dialog is still visible, and every
		// item has been counted.
		if (this.isInterstitialClosed && this.isShowing() && this.getProgress() == this.countImages)
		{
			// The dismiss runs two seconds later, so the full bar stays visible for that time.
			new Handler().postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					PreloadDialog.this.dismiss();
					
				}
			}, 2000);
		}
	}
	@Override
	public void show()
	{
		super.show();
		// Each run of the callback counts one item; when the count reaches countImages the
		// completion check runs and a toast reports the total.
		FileCacheManager.getInstance(null).preloadItemMedia(this.items, new Runnable()
		{
			@Override
			public void run()
			{
				synchronized (countCurImages)
				{
					countCurImages += 1;
					PreloadDialog.this.setProgress(countCurImages);
					// Equality fires once, on exactly the last expected callback.
					if (PreloadDialog.this.countCurImages == countImages)
					{
						handleEvents();
						Toast.makeText(getContext(), "Downloaded "+countCurImages+" images", Toast.LENGTH_SHORT).show();
					}
				}
			}
		},
		info);
		
		// Shows the ad now if it already loaded; otherwise onAdLoaded does it later.
		displayInterstitial();
		// With no items no item callback comes, so the completion check runs here too.
		handleEvents();

	}
}
