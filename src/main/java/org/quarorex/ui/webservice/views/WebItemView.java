/*
 * A frame that shows the media file of one WebServiceItem and downloads the file first if the
 * cache lacks it. setWebServiceItem clears the children and puts a progress pie in the centre. It
 * then either starts a download or hands the cached file to an AnimatedTouchableMediaView. A
 * finished download posts a second setWebServiceItem call for the same item, which then takes the
 * cached-file branch. When the media view reports ready through its callback, the pie is removed
 * and the media view fills the frame.
 */
package org.quarorex.ui.webservice.views;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;

import com.filippudak.ProgressPieView.ProgressPieView;

import java.io.File;

import org.quarorex.api.webservice.WebServiceSearchApi;
import org.quarorex.api.webservice.objects.WebServiceItem;
import org.quarorex.app.WebserviceApplication;
import org.quarorex.util.Log;
import org.quarorex.util.files.DownloadFile;
import org.quarorex.util.files.DownloadRunnable;
import org.quarorex.util.files.FileCacheManager;

public class WebItemView extends FrameLayout {

	public WebItemView(Context context)
	{
		super(context);
		this.context = context;
	}

	
	public WebItemView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		this.context = context;
	}

	public WebItemView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		this.context = context;
	}
	
	/**
	 * Set by setWebServiceItem and used by downloadImage and its callbacks; null until the first
	 * item is set.
	 */
	WebserviceApplication	application;

	

	private WebServiceSearchApi	api	= null;

	public void setWebServiceApi(WebServiceSearchApi api)
	{
		this.api = api;
	}
	
	
	/**
	 * Wraps the item's cache file in a DownloadRunnable, mirrors its progress on the pie and
	 * queues it with FileCacheManager.
	 */
	protected void downloadImage(final WebServiceItem item)
	{
		final DownloadFile file = FileCacheManager.getInstance(application).getFileForWebServiceItem(item, false);
		final DownloadRunnable runnable = new DownloadRunnable(file);
		runnable.addOnProgressChangeListener(new Runnable() {
			
			@Override
			public void run() {
				float factor = runnable.getRelativeAmountDownloaded();
				// A factor of -1 leaves the pie unchanged.
				if (factor != -1)
				{
					// Clamps the percentage to 0..100, e.g. a factor of 1.03 gives 103, which is
					// drawn as 100 and logged.
					int progress = Math.max(0, Math.min(100, (int) (factor*100)));
					if (((int) (factor * 100)) != progress)
						Log.e("prevented error value of progress bar = "+(int) (factor * 100));
					progressPie.setProgress(progress);
				}
			}
		});
		// Created here, on the calling thread, so the success listener's post returns to that
		// thread.
		final Handler handler = new Handler();
		runnable.addOnSuccessListener(new Runnable()
		{
			@Override
			public void run()
			{
				if (runnable.getFile() != null)
				{
					// Re-runs setWebServiceItem on the handler's thread, the one that called
					// downloadImage, unless the view shows another item by now. The file now
					// exists, so it takes the display branch.
					handler.post(new Runnable() {
						@Override
						public void run() {
							if (item == WebItemView.this.item)
								setWebServiceItem(application, item);
						}
					});
				}
			}
		});
		FileCacheManager.getInstance(application).downloadFile(runnable);
	}

	public AnimatedTouchableMediaView.MediaType getMediaType()
	{
		// Null before any cached file has been shown and after recycle.
		if (mediaView == null)
			return null;
		return mediaView.getMediaType();
	}

	ProgressPieView progressPie = null;
	AnimatedTouchableMediaView mediaView = null;
	/**
	 * The last visibility state, reapplied to the media view when it is attached.
	 */
	boolean isVisible = false;
	private Context context;
	private WebServiceItem item = null;
	
	public void onVisibilityStateChanged(boolean isVisible)
	{
		this.isVisible = isVisible;
		if (mediaView != null)
			mediaView.onVisibilityStateChanged(isVisible);
	}
	
	
	/**
	 * Drops the media view, so the next setWebServiceItem builds a new one.
	 */
	public void recycle()
	{
		if (mediaView != null)
		{
			mediaView.recycle();
			mediaView = null;
		}
	}
	
	/**
	 * A null item is ignored and the current content stays.
	 */
	public synchronized void setWebServiceItem(final WebserviceApplication application, WebServiceItem item)
	{
		if (item == null)
			return;
		this.application = application;
		this.item = item;
		
		// This also detaches the media view; it is added back only from setMediaFile's callback,
		// so in the meantime only the pie shows.
		this.removeAllViews();

		if (progressPie == null)
		{
			progressPie = new ProgressPieView(context);
			progressPie.setTextColor(Color.WHITE);
			progressPie.setBackgroundColor(Color.BLACK);
			int size = (int) TypedValue.applyDimension(
			        TypedValue.COMPLEX_UNIT_DIP, 180, getResources().getDisplayMetrics());
			this.addView(progressPie, new LayoutParams(size, size, Gravity.CENTER));
		} else {
			// removeAllViews took it off above; it keeps its layout params
			this.addView(progressPie);
		}
		DownloadFile dlFile = FileCacheManager.getInstance(application).getFileForWebServiceItem(item, false);
		File file = dlFile.getFile();

		// A missing file starts a download with the pie at 0 of 100; on success this method runs
		// again and takes the other branch.
		if (!file.exists())
		{
			progressPie.setProgress(0);
			progressPie.setMax(100);
			progressPie.setText("downloading");
			 downloadImage(item);
		} else {
			progressPie.setProgress(100);
			progressPie.setText("preparing");
			// One media view is reused across items until recycle drops it.
			if (mediaView == null)
			{
				mediaView = new AnimatedTouchableMediaView(context);
			}
			mediaView.setMediaFile(file, new Runnable()
			{
				@Override
				public void run()
				{
					// The callback may run after the children have changed, so each view is
					// removed only if this frame is still its parent, and addView below never gets
					// a child that already has one.
					if (progressPie != null && progressPie.getParent() == WebItemView.this)
					{
						WebItemView.this.removeView(progressPie);
						Log.d("removed progressPie from parent");
					}
					if (mediaView != null && mediaView.getParent() == WebItemView.this)
					{
						WebItemView.this.removeView(mediaView);
						Log.d("removed mediaView from parent");
					}
					if (mediaView != null)
					{
						WebItemView.this.addView(mediaView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
						// Applies the stored visibility so the newly attached media view matches
						// the frame's current state.
						WebItemView.this.onVisibilityStateChanged(isVisible);
					} else {
						Log.e("cannot add mediaView because it is null");
					}
				}
			}, application);
		}
	}
	
	
	
}
