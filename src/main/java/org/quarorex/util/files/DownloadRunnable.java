/*
 * Downloads one file on a worker thread and reports the outcome through three listener lists. run
 * passes itself to Network.downloadAndSave, then posts every success listener on a true result and
 * every fail listener on a false one; progress stored through notifyProgressChange posts the
 * progress listeners. Each listener is posted to the FileCacheManager singleton's handler rather
 * than run on the download thread, so listeners should be added before the task is started.
 */
package org.quarorex.util.files;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.quarorex.util.Log;
import org.quarorex.util.network.Network;

public class DownloadRunnable extends DownloadFile implements Runnable {

    /**
     * Fraction downloaded, set by notifyProgressChange and read by progress listeners through
     * getRelativeAmountDownloaded.
     */
    protected float relativeDownloaded;

    protected List<Runnable> failListeners = new ArrayList<Runnable>();
    protected List<Runnable> progressListeners = new ArrayList<Runnable>();
    protected List<Runnable> successListeners = new ArrayList<Runnable>();

    public DownloadRunnable(File file, URL url) {
        super(file, url);

    }

    public DownloadRunnable(DownloadFile file) {
        this(file.file, file.url);
    }

    public void addOnFailListener(Runnable runnable) {
        failListeners.add(runnable);
    }

    public void addOnProgressChangeListener(Runnable runnable) {
        progressListeners.add(runnable);
    }

    public void addOnSuccessListener(Runnable runnable) {
        successListeners.add(runnable);
    }

    public void fail() {
        for (Runnable runnable : failListeners) {
            FileCacheManager.getInstance(null).getUiThreadHandler().post(runnable);
        }
    }

    public float getRelativeAmountDownloaded() {
        return relativeDownloaded;
    }

    public void notifyProgressChange(float relativeAmountDownloaded) {
        this.relativeDownloaded = relativeAmountDownloaded;
        progress();
    }

    public void post() {
        for (Runnable runnable : successListeners) {

            FileCacheManager.getInstance(null).getUiThreadHandler().post(runnable);
        }
    }

    public void progress() {
        for (Runnable runnable : progressListeners) {
            FileCacheManager.getInstance(null).getUiThreadHandler().post(runnable);
        }
    }

    @Override
    public void run() {
        Log.d("DownloadRunnable: " + file.getName() + " starting");
        // Success or failure is decided only by the boolean this call returns.
        if (Network.downloadAndSave(this)) {
            Log.d("DownloadRunnable: " + file.getName() + " finished, calling notifiers (" + successListeners.size() + ")");
            post();
        } else {
            Log.d("DownloadRunnable: " + file.getName() + " failed");
            fail();
        }
    }

}
