/*
 * Displays a media file in a touch image view. It first tries to decode the file as an animated
 * GIF. If that throws IOException, it samples the file and loads it as an ordinary drawable
 * instead. setImageFile calls recycle first, so the GIF or bitmap shown before is released before
 * the new one is loaded. Two static counters are raised when a drawable is loaded and lowered when
 * it is recycled. Callers learn the outcome through the onready and onerror callbacks, and
 * visibility changes start or stop the GIF animation.
 */
package org.quarorex.ui.webservice.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.google.android.gms.analytics.HitBuilders;

import java.io.File;
import java.io.IOException;

import org.quarorex.app.WebserviceApplication;
import org.quarorex.util.Log;
import org.quarorex.util.images.ImageManipulator;

import pl.droidsonroids.gif.GifDrawable;

public class AnimatedTouchableImageView extends TouchImageView {
    /**
     * Shared by every instance. It is raised when a GIF is set in setImageFile and lowered when
     * one is released in recycle.
     */
    public static int countGifDrawables = 0;
    public static int countDrawables = 0;
    protected WebserviceApplication application;
    private GifDrawable animatedDrawable = null;
    /**
     * Still-image drawable, package-visible. It is assigned only inside the sampling callback of
     * setImageFile.
     */
    Drawable drawable = null;

    public AnimatedTouchableImageView(Context context) {
        super(context);
    }

    public AnimatedTouchableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AnimatedTouchableImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Releases any drawables still held when the object is finalized, before the superclass
     * finalizer runs.
     */
    @Override
    protected void finalize() throws Throwable {
        recycle();
        super.finalize();
    }

    /**
     * On becoming visible the GIF is started and then reset, so it plays from its first frame. On
     * hiding it is stopped. Still images are unaffected.
     */
    public void onVisibilityStateChanged(boolean visible) {
        if (animatedDrawable != null) {
            if (visible) {
                animatedDrawable.setVisible(true, true);
                animatedDrawable.start();
                animatedDrawable.reset();
            } else {
                animatedDrawable.setVisible(false, false);
                animatedDrawable.stop();
            }
        }
    }

    private File debugFile = null;

    // hook called after the displayed drawable changed; does nothing
    void onDrawableChanged() {
    }

    /**
     * Frees the GIF's resources and the bitmap behind a still image, lowering the matching
     * counter. With nothing held, it only calls onDrawableChanged. The displayed drawable is
     * cleared via setImageDrawable(null) only in the still-image branch.
     */
    public void recycle()
    {
        if(animatedDrawable != null)
        {
            Log.d("recycling as gif");
            animatedDrawable.recycle();
            animatedDrawable = null;
            countGifDrawables--;
        }

        if(drawable != null)
        {
            if(drawable instanceof BitmapDrawable)
            {
                final Bitmap b = ((BitmapDrawable)drawable).getBitmap();
                if(b != null)
                {
                    // After recycling, the bitmap cannot be drawn any more, so the drawable
                    // reference and the displayed image are cleared just below.
                    b.recycle();
                    countDrawables--;
                }
            }
            debugFile = null;
            drawable = null;
            setImageDrawable(null);
        }
        onDrawableChanged();
    }

    /**
     * A null file is only logged, and neither callback runs. For a GIF, onready runs
     * synchronously, before the drawable is set. For a still image, onready or onerror runs from
     * the runnable given to sampleDetailedNonAnimatedImage.
     */
    public void setImageFile(WebserviceApplication app, final File file, final Runnable onready, final Runnable onerror)
    {
        recycle(); // free resources.
        application = app;

        if(file == null)
        {
            Log.d("setImageFile: file img = null");
        }
        else
        {
            try {
                // The GifDrawable constructor throws IOException for non-GIF files, leaving
                // animatedDrawable null; that selects the still-image branch. A GIF is stopped at
                // once, so it only animates after onVisibilityStateChanged(true).
                animatedDrawable = new GifDrawable(file); // try to show as animated gif
                animatedDrawable.stop();
            } catch (IOException e) {
                // not a gif, shown as normal image below
            } catch (OutOfMemoryError ex) {
                // Running out of memory while decoding is sent as an analytics error event with
                // the file name. Then onerror runs, and the method returns without trying the
                // still-image path.
                if(file != null) {
                    app.getTracker().send(new HitBuilders.EventBuilder().setCategory("error").setAction("image").setLabel("OutOfMemory - gif or not: " + file.getName()).build());
                }
                else {
                    app.getTracker().send(new HitBuilders.EventBuilder().setCategory("error").setAction("image").setLabel("OutOfMemory - gif or not: null").build());

                }
                onerror.run();
                return;
            }

            if (animatedDrawable != null) // was loaded as animated gif
            {
                onready.run();
                setImageDrawable(animatedDrawable);
                countGifDrawables++;
            } else // 'normal' image
            {
                // Images whose aspect ratio exceeds the threshold are reported through onerror
                // instead of being decoded.
                if(ImageManipulator.isAspectRatioOverThreshold(file)) {
                    onerror.run();
                    return;
                }

                ImageManipulator.sampleDetailedNonAnimatedImage(file, false, new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // createFromPath can return null. In that case nothing is counted, but
                            // onready still runs.
                            drawable = Drawable.createFromPath(file.getAbsolutePath());
                            setImageDrawable(drawable);
                            onready.run();
                            if (drawable != null)
                                countDrawables++;

                            Log.d("show image (successful): " + file.getName());
                        } catch (OutOfMemoryError e) {
                            onerror.run();
                            Log.d("cannot show image (OutOfMemory): " + file.getName());
                        }
                    }
                });
            }
            // Runs as soon as the sampling call returns, whether or not its runnable has already
            // run.
            onDrawableChanged();

            debugFile = file;

        }
    }


}
