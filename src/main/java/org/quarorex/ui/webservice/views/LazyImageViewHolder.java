/*
 * Holds the views of one grid cell, inflated into a given root. It loads a web service item's
 * cached or downloaded file into the cell asynchronously, together with an HTML info line.
 * setWebServiceItem resets the cell, records the file it now expects and starts a download. The
 * download's success listener shows the bitmap only if the holder still expects that file, so a
 * reused cell is not overwritten by an earlier download. The fade-in is shorter when the file
 * already existed in the cache.
 */
package org.quarorex.ui.webservice.views;

import android.graphics.BitmapFactory;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.IconTextView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;

import org.quarorex.api.webservice.WebServiceSearchApi;
import org.quarorex.api.webservice.objects.WebServiceItem;
import org.quarorex.app.WebserviceApplication;
import org.quarorex.util.Log;
import org.quarorex.util.ObjectRunnable;
import org.quarorex.util.files.DownloadFile;
import org.quarorex.util.files.DownloadRunnable;
import org.quarorex.util.files.FileCacheManager;
import org.quarorex.webservice.lib.R;

public class LazyImageViewHolder {

    ProgressBar progressBar;
    ImageView imageView;
    TextView textViewBigOverlay;
    IconTextView textViewInfo;
    ViewGroup rootView;

    /**
     * True only when the preference "showOverlayInformationInOverview" (default true) and
     * application.isOverlayInfoVisible() both hold. It is read once, at init.
     */
    boolean isShowOverlayInfo;

    /**
     * The file this holder currently waits for. reset clears it, and the download success listener
     * compares against it.
     */
    File file;
    WebServiceItem item;

    Animation fadeIn;
    Animation fadeInFast;

    public LazyImageViewHolder(ViewGroup root, WebserviceApplication application)
    {
        init(root, application);
    }

    private void init(ViewGroup root, WebserviceApplication application)
    {
        this.rootView = root;
        // Passing root as the parent attaches the inflated layout to it and returns root, so the
        // lookups below search the whole root.
        View view = LayoutInflater.from(root.getContext()).inflate(R.layout.overview_subview, root);

        progressBar = (ProgressBar)view.findViewById(R.id.gridSubViewProgressbar);
        imageView = (ImageView)view.findViewById(R.id.gridSubViewImage);
        textViewBigOverlay = (TextView)view.findViewById(R.id.gridSubViewOverlayText);
        textViewInfo = (IconTextView)view.findViewById(R.id.gridSubViewInfoText);

        imageView.setScaleType(application.getThumbnailScaleType());

        isShowOverlayInfo = (PreferenceManager.getDefaultSharedPreferences(application.getApplicationContext()).getBoolean("showOverlayInformationInOverview", true) && application.isOverlayInfoVisible());

        // Both branches hide the big overlay text. The info line starts visible only when overlay
        // info is enabled, and the info callback may hide it again later.
        if (isShowOverlayInfo) {
            textViewBigOverlay.setVisibility(View.INVISIBLE);
            textViewInfo.setVisibility(View.VISIBLE);
        } else {
            textViewBigOverlay.setVisibility(View.INVISIBLE);
            textViewInfo.setVisibility(View.INVISIBLE);
        }

        // Both animations are the platform fade-in: 600 ms for freshly downloaded images and 200
        // ms for ones already cached.
        fadeIn = AnimationUtils.loadAnimation(rootView.getContext(), android.R.anim.fade_in);
        fadeIn.setDuration(600);
        fadeInFast = AnimationUtils.loadAnimation(rootView.getContext(), android.R.anim.fade_in);
        fadeInFast.setDuration(200);

        reset();

    }

    /**
     * resets this holder and displays the progress controller and prepares it for display of a new item (e.g. a new image)
     */
    public void reset() {
        reset(true);
    }

    /**
     * resets this holder and prepares it for display of a new item (e.g. a new image)
     * @param showProgress - if the progress controller shall be displayed
     */
    public void reset(boolean showProgress) {
        imageView.setVisibility(View.GONE);
        imageView.setImageBitmap(null);
        if(showProgress) {
            progressBar.setVisibility(View.VISIBLE);
        }
        file = null;
        item = null;
    }

    /**
     * This method sets an item as " waiting to be loaded", meaning the displayed image will be replaced by this item once asynchronously loaded.
     * @param item - The item that shall be loaded
     * @param api - the api that shall be used for loading
     */
    public void setWebServiceItem(WebServiceItem item, WebServiceSearchApi api) {
        if(item == null)
            Log.d("ERROR: setWebServiceItem called with NULL item");
        else {
            // Checked before the download so a cached item skips the progress bar and gets the
            // faster fade. The cache lookup is repeated below to obtain the DownloadFile itself.
            final boolean exists = FileCacheManager.getInstance(api.getApplication()).getFileForWebServiceItem(item, true).getFile().exists();

            if(exists)
            {
                reset(false);
            }
            else
            {
                reset();
            }

            this.item = item;
            final DownloadFile df = FileCacheManager.getInstance(api.getApplication()).getFileForWebServiceItem(item, true);
            file = df.getFile();

            final DownloadRunnable runnable = new DownloadRunnable(df);

            runnable.addOnSuccessListener(new Runnable() {
                @Override
                public void run() {

                    // only show the image if this holder still waits for this file
                    if(runnable.getFile() != null && file != null && runnable.getFile().equals(file))
                    {
                        // decodeFile returns null if the file cannot be decoded, which leaves an
                        // empty image view shown.
                        imageView.setImageBitmap(BitmapFactory.decodeFile(runnable.getFile().getAbsolutePath()));
                        imageView.setVisibility(View.VISIBLE);
                        imageView.startAnimation(exists?fadeInFast:fadeIn);
                        progressBar.setVisibility(View.GONE);
                    }
                }
            });
            FileCacheManager.getInstance(api.getApplication()).downloadFile(runnable);

            // The info line is filled only when overlay info is enabled and the API supplies
            // non-empty HTML; otherwise it is hidden.
            api.getHtmlFormattedUnderlineInfoForItem(item, new ObjectRunnable<String>() {
                @Override
                public void run() {
                    if (isShowOverlayInfo && getData() != null && getData().length() > 0) {
                        textViewInfo.setText(Html.fromHtml(getData()));
                        textViewInfo.setVisibility(View.VISIBLE);

                    }
                    else
                    {
                        textViewInfo.setVisibility(View.INVISIBLE);
                    }
                }
            });
        }
    }


}
