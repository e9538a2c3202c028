/*
 * Hosts a single child view for a downloaded media file and replaces it according to the file
 * type. Files whose extension is exactly "webm" get a muted, looping VideoView. All other files
 * get an AnimatedTouchableImageView, which falls back to a WebView showing the file in an img tag
 * when the image view reports an error. A video playback error swaps the child for an inflated
 * error layout. mediatype records which child is present and drives the casts in recycle and
 * onVisibilityStateChanged, so it must stay in step with childview. setMediaFile is the entry
 * point, and visibility changes later start or stop video and GIF playback.
 */
package org.quarorex.ui.webservice.views;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.google.android.gms.analytics.HitBuilders;

import java.io.File;

import org.quarorex.app.WebserviceApplication;
import org.quarorex.ui.webservice.activities.SettingsActivity;
import org.quarorex.ui.webservice.util.OnlineSearchApiActivity;
import org.quarorex.util.Log;
import org.quarorex.webservice.lib.R;

/**
 * This class represents a dynamic view for a downloaded media file.
 * It extends <code>FrameLayout</code> and displays an <code>AnimatedTouchableImageView</code> for images, a webview as fallback for images and a <code>VideoView</code> for webms.
 * @see <code>AnimatedTouchableImageView</code>
 *
 */
public class AnimatedTouchableMediaView extends FrameLayout {
    /**
     * needed so we know what the child of this object really is. Needed when dealing with videos and normal images.
     * @see MediaType
     */
    protected MediaType mediatype;

    /**
     * The child of this object. It can be any type of view, even a compound/layout.
     */
    protected View childview;

    /**
     * The file the child represents.
     */
    protected File mediafile = null;

    /**
     * Kept from the constructor so the image and video children are built with the same attributes
     * and style. With the one-argument constructor they stay null and 0.
     */
    protected AttributeSet attrs;
    protected int defStyle;


    /**
     * Set by setMediaFile. The image child receives it, and createFirstTimeDialog reads the
     * preferences through it.
     */
    protected WebserviceApplication application;



    public AnimatedTouchableMediaView(Context context) {
        super(context);
    }

    public AnimatedTouchableMediaView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.attrs = attrs;
    }

    public AnimatedTouchableMediaView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.attrs = attrs;
        this.defStyle = defStyle;
    }

    /**
     * Shows the video notice only once. The flag isFirstTimeVideoView defaults to true and is
     * written as false right after the dialog is shown, before any button is pressed. The neutral
     * button opens SettingsActivity from the application's current activity.
     */
    private void createFirstTimeDialog() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(application.getApplicationContext());
        if(prefs.getBoolean("isFirstTimeVideoView", true)) {
            (new AlertDialog.Builder(this.getContext())).setMessage("Do you want to see videos?\n\nVideos are large in size and/or may not be displayed correctly (especially on older Android versions).\n\nYou can disable them in the preferences.")
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    })
                    .setNeutralButton("Disable videos", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            OnlineSearchApiActivity activity = WebserviceApplication.getCurrentActivity();
                            Intent i = new Intent(activity, SettingsActivity.class);
                            activity.startActivity(i);
                        }
                    })
                    .create().show();

            prefs.edit().putBoolean("isFirstTimeVideoView", false).commit();
        }
    }

    /**
     * ERROR marks the inflated error layout, and WEBVIEW marks the image fallback shown in a
     * WebView.
     */
    public enum MediaType
    {
        VIDEO,
        IMAGE,
        ERROR,
        WEBVIEW,
    }


    /**
     * Used from the video error listener, so the child being replaced there is the VideoView. The
     * message title is shown in the layout's textViewMsg.
     */
    protected void createErrorView(String title)
    {
        if(childview != null) {
            this.removeView(childview);
            childview = null;
        }

        // The layout becomes the child, so the next media file removes it again.
        View v = LayoutInflater.from(getContext()).inflate(R.layout.mediaview_error, this, false);
        // The layout was inflated without attaching, so it is added here explicitly and tracked as
        // childview.
        addView(v);
        childview = v;
        TextView view = (TextView) v.findViewById(R.id.textViewMsg);
        view.setText(title);
        mediatype = MediaType.ERROR;
    }

    protected void createImageView(final Runnable run)
    {
        // recycle dispatches on the old mediatype to free the old child's resources. That is why
        // mediatype is updated only after this block.
        if(childview != null) {
            this.removeView(childview);
            this.recycle();
            childview = null;
        }
        mediatype = MediaType.IMAGE;

        final AnimatedTouchableImageView view = new AnimatedTouchableImageView(getContext(), attrs, defStyle);
        addView(view);
        childview = view;
        // The error callback swaps the failed image view for the WebView fallback and passes along
        // the same run. The caller is then notified by whichever view ends up shown.
        view.setImageFile(application, mediafile, run, new Runnable() {
            @Override
            public void run() {
                AnimatedTouchableMediaView.this.removeView(view);
                createImageWebView(run);
            }
        });
    }

    /**
     * Shows mediafile inside a small HTML page via a file URL. run is called synchronously after
     * the view is added, not after the page has loaded.
     */
    protected void createImageWebView(final Runnable run)
    {
        if(childview != null) {
            this.removeView(childview);
            this.recycle();
            childview = null;
        }

        final WebView view = new WebView(getContext());
        view.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
        view.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        // Only the file name is encoded (a space as %20); the parent path is inserted as it is.
        final String url = "file://" + mediafile.getParent() + "/" + Uri.encode(mediafile.getName());
        // The page centers the image on a black background, capped at the full width with
        // automatic height.
        view.loadDataWithBaseURL(null, "<style>img { display: inline; height: auto; max-width: 100%;}html, body { width:100%; height: 100%; margin: 0px; padding: 0px; background-color: #000000}</style><center><img src=\"" + url + "\"></center>", "text/html", "UTF-8", null);
        childview = view;
        mediatype = MediaType.WEBVIEW;


        addView(childview);
        run.run();
    }

    /**
     * No video URI is set here. onVisibilityStateChanged(true) sets it, so playback begins only
     * once the view is visible.
     */
    protected void createVideoView(final Runnable run)
    {

        if(childview != null) {
            this.removeView(childview);
            this.recycle();
        }
        mediatype = MediaType.VIDEO;
        final VideoView view = new VideoView(getContext(), attrs, defStyle);
        view.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
        addView(view);
        view.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Restarting on completion makes the video loop.
                view.start();
            }
        });

        view.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                Log.e("cannot play video " + mediafile);
                // Returning true tells VideoView the error is handled, so it does not show its own
                // error dialog.
                createErrorView("Sorry, Android cannot play this video.");
                return true;
            }
        });

        view.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Mutes playback by setting both the left and right volume to zero.
                mp.setVolume(0,0);
            }
        });
        childview = view;
        run.run();
    }

    /**
     * @return The media type that is currently being represented by the current object.
     */
    public MediaType getMediaType()
    {
        return mediatype;
    }

    /**
     * Each time a video becomes visible, any running playback is stopped, the URI is set again and
     * playback restarts from the start. The first-time dialog may also appear. Image children
     * forward the call for GIF handling. WEBVIEW and ERROR need no action.
     */
    public void onVisibilityStateChanged(boolean visible) {
        if (childview != null) {
            Log.d("view visible = " + visible + " (" + mediafile + ")");
            switch (mediatype) {
                case VIDEO:
                    final VideoView videoview = (VideoView) childview;
                    if (visible) {
                        if (videoview.isPlaying() ) {
                            videoview.stopPlayback();
                        }
                        createFirstTimeDialog();
                        videoview.setVideoURI(Uri.fromFile(this.mediafile));
                        videoview.requestFocus();
                        videoview.setVisibility(View.VISIBLE);
                        videoview.invalidate();
                        videoview.start();
                    } else {
                        videoview.stopPlayback();
                    }
                    break;
                case IMAGE:
                    ((AnimatedTouchableImageView) childview).onVisibilityStateChanged(visible);
                    break;
                case WEBVIEW:
                    break;
            }
        }
        else
        {
            Log.e("error in onVisibilityStateChanged: childview == null");
        }
    }

    /**
     * Frees resources of the child view, e.g. <code>Bitmaps</code> or video playback
     */
    public void recycle()
    {
        // Requires a child to have been created: a null mediatype makes this switch throw
        // NullPointerException. ERROR has no case, so an error layout needs no cleanup here.
        switch(mediatype)
        {
            case IMAGE:
                ((AnimatedTouchableImageView)childview).recycle();
                break;
            case VIDEO:
                VideoView view = (VideoView)childview;
                if(view.isPlaying())
                {
                    view.stopPlayback();
                }
                break;
            case WEBVIEW:
                ((WebView)childview).destroy();
                break;
        }
    }


    /**
     * Chooses the child by the text after the last dot, compared case-sensitively. For example,
     * "clip.webm" gives index 4 and substring "webm", so a video is shown. "photo.WEBM" and
     * "a.gif" get the image view. A name with no dot or only a leading dot, such as ".webm", gives
     * an index of 0 or less. It is then logged and reported, no child is created and run is never
     * called. A null file only clears an image child's drawable.
     */
    public void setMediaFile(File file, final Runnable run, WebserviceApplication application)
    {
        this.application = application;
        this.mediafile = file;

        if(this.mediafile == null && this.mediatype != null)
        {

            // TODO: should we handle this any further?
            switch(mediatype)
            {
                case IMAGE:
                    ((AnimatedTouchableImageView)(childview)).setImageDrawable(null);
                    break;
            }
        }
        else if(this.mediafile != null)
        {
            int index = this.mediafile.getName().lastIndexOf('.');
            if(index > 0)
            {
                if(this.mediafile.getName().substring(index+1).equals("webm")) {
                    createVideoView(run);
                }
                else // default
                {
                    createImageView(run);
                }
            }
            else
            {
                Log.e("NO EXTENSION FOUND: " + file);
                application.getTracker().send(new HitBuilders.ExceptionBuilder()
                        .setDescription("unknown extension '" + this.mediafile.toString() + "'")
                        .build());
            }
        }
    }




}
