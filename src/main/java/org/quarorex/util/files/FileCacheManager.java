/*
 * Manages a cache of downloaded images on device storage and the downloads that fill it. The
 * singleton constructor picks a hidden root folder on external storage, with thumbs and avatar
 * subfolders, and falls back to the app's internal files folder when that root is missing or still
 * too full after cleanup. Items and comments are mapped to DownloadFile targets inside those
 * folders; downloads run as DownloadRunnable tasks on a cached thread pool, and their listeners
 * are posted through the handler made in getInstance.
 */
package org.quarorex.util.files;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.provider.MediaStore;

import com.google.android.gms.analytics.HitBuilders;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.quarorex.api.webservice.objects.WebServiceComment;
import org.quarorex.api.webservice.objects.WebServiceItem;
import org.quarorex.app.WebserviceApplication;
import org.quarorex.util.CheckRunnable;
import org.quarorex.util.Log;

public class FileCacheManager {

	public static final int MAX_WAITING_CYCLES = 20;
	public static final int MINIMAL_FREE_SPACE_IN_MB = 30;

	protected static WebserviceApplication application;

	private static FileCacheManager mThis = null;

	/**
	 * implement SingleTon Pattern for this class via getInstance() static method
	 * 
	 * @return
	 */
	public static FileCacheManager getInstance(WebserviceApplication application) {
		// The instance is stored only when the constructor succeeds, so after a failure this
		// returns null and the next call tries again; the application argument matters only for
		// that first successful construction.
		if (mThis == null) {
			try {
				mThis = new FileCacheManager(application);
				// new Handler() binds to the Looper of the calling thread, so the first call must
				// come from the UI thread for getUiThreadHandler to deliver listener callbacks
				// there.
				mThis.handler = new Handler();
			} catch (Exception e) {
				Log.e(e);
			}
		}

		return mThis;
	}

	/**
	 * util method to resolve the file path of a content uri
	 * 
	 * @param contentUri
	 * @param contentResolver
	 * @return
	 */
	public static String getFilePathFromContentUri(Uri contentUri, ContentResolver contentResolver) {
		String[] filePathColumn = { MediaStore.Images.Media.DATA };

		Cursor cursor = contentResolver.query(contentUri, filePathColumn, null, null, null);
		cursor.moveToFirst();

		String imageFilePath;
		try {
			imageFilePath = cursor.getString(cursor.getColumnIndex(filePathColumn[0]));
		} finally {
			cursor.close();
		}

		return imageFilePath;
	}

	/**
	 * util method to wait for an expressionset to become true, waits at most MAX_WAITING_CYCLES cycles (100ms each for
	 * the first 10, 1000ms each afterwards)
	 * 
	 * @param expressionset
	 * @return
	 */
	public static boolean waitForEventOrTimeOut(CheckRunnable expressionset) {
		int i = 0;
		// At most 10 short plus 10 long cycles, about 11 seconds in all, spent sleeping on the
		// calling thread; an interrupt is logged and still counts as a cycle.
		while (i < MAX_WAITING_CYCLES && expressionset.getResult() == false) {
			try {
				Log.d("false " + i + "/" + MAX_WAITING_CYCLES + ")");
				if (i < 10) {
					Thread.sleep(100);
				} else {
					Thread.sleep(1000);
				}
			} catch (InterruptedException e) {
				Log.d("getFile got interrupted");
			}
			i++;
		}
		// The result is true if the condition held within the allowed cycles. For example, a
		// condition that is true at once gives i = 0 and true, as does one that becomes true
		// during cycle 18 or 19.
		return i < MAX_WAITING_CYCLES;
	}
	/**
	 * private constructor for SingleTon Pattern
	 * 
	 * @throws Exception
	 */
	private FileCacheManager(WebserviceApplication application) throws Exception {
		String foldername = application.getFoldername();
		String hiddenFolder = "." + foldername;

		// Set before checkFreeSpace runs, because cleanup reads the per-folder cleanup days and
		// the size preference through it.
		FileCacheManager.application = application;

		rootDir = new File(Environment.getExternalStorageDirectory().toString() + "/" + hiddenFolder);
		rootDir.mkdir();
		rootThumbDir = new File(rootDir.getAbsoluteFile() + "/thumbs");
		rootThumbDir.mkdir();
		rootAvatarDir = new File(rootDir.getAbsoluteFile() + "/avatar");
		rootAvatarDir.mkdir();

		threadPool = Executors.newCachedThreadPool();

		// Switches to internal storage when the external root could not be created or lacks space
		// even after cleanup; isExternalStorage records the switch, and a failure there too
		// reaches getInstance, which logs it.
		if (!rootDir.exists() || !checkFreeSpace()) {

			isExternalStorage = false;
			rootDir = new File(application.getApplicationContext().getFilesDir().getAbsolutePath() + "/" + hiddenFolder);
			rootDir.mkdir();
			rootThumbDir = new File(rootDir.getAbsoluteFile() + "/thumbs");
			rootThumbDir.mkdir();
			rootAvatarDir = new File(rootDir.getAbsoluteFile() + "/avatar");
			rootAvatarDir.mkdir();
			if (!checkFreeSpace()) {
				throw new Exception(
						"NOT ENOUGH FREE SPACE: there is no sd-card, or there is not enough space free, or on the phone's internal storage there is not enough space free");
			}
		}

		rootPublicDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), foldername);
		rootPublicDir.mkdirs();

		debugLog = new File(Environment.getExternalStorageDirectory().toString() + "/pr0gramm.log");
	}

	private static boolean isInside(File baseDir, File file) {
		try {
			String basePath = baseDir.getCanonicalPath();
			String filePath = file.getCanonicalPath();
			// Compares canonical paths, so '..' segments are resolved first; adding the separator
			// keeps a sibling such as /data/cacheX from matching the base /data/cache, and the
			// base folder itself does not count as inside. Any IOException counts as outside.
			return filePath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	private boolean checkFreeSpace() {

		boolean result = false;
		// This may delete cached files: an age-based pass runs first and, if free space is still
		// below MINIMAL_FREE_SPACE_IN_MB, every cached file in the three folders is deleted before
		// checking again.
		cleanup(false);

		if (!isAvailableSpaceEnough()) {
			cleanup(true);
			if (isAvailableSpaceEnough()) {
				result = true;
			}
		} else {
			result = true;
		}
		return result;
	}

	/**
	 * path to download files
	 */
	private File rootDir;

	/**
	 * path to download thumbs
	 */
	private File rootThumbDir;

	private File rootAvatarDir;

	/**
	 * picture files which can be opened with other apps, or seen by other apps etc, which are saved manually by the
	 * user, for gallery
	 */
	private File rootPublicDir;

	/**
	 * log file which can be read outside of the app
	 */
	private File debugLog;

	private Handler handler;

	private ExecutorService threadPool;

	private boolean isExternalStorage = true;

	/**
	 * Walks the root, thumbs and avatar folders, skipping subfolders. With killImages every file
	 * is deleted; otherwise a file goes when its age in whole days reaches that folder's limit
	 * from the application, and the rest are collected with their sizes for the size-based pass.
	 */
	public void cleanup(boolean killImages) {

		Log.d("FileCacheManager: scanning for cleanup directories");

		File[] dirs = { rootDir, rootThumbDir, rootAvatarDir };

		List<LastModifiedComparatorFile> files = new ArrayList<FileCacheManager.LastModifiedComparatorFile>();
		long todayMillis = new Date().getTime();
		int usedCacheSpaceInKB = 0;

		for (File dir : dirs) {

			Log.d("scanning " + dir);

			int cacheCleanupDays = -1;

			if (dir.equals(rootDir)) {
				cacheCleanupDays = application.getCacheCleanupDaysDetailed();
			} else if (dir.equals(rootThumbDir)) {
				cacheCleanupDays = application.getCacheCleanupDaysThumbs();
			} else if (dir.equals(rootAvatarDir)) {
				cacheCleanupDays = application.getCacheCleanupDaysAvatars();
			} else {
				Log.d("not implemented");
			}

			File[] filesList = dir.listFiles();
			for (File file : filesList) {
				if (file.exists()) {
					if (!file.isDirectory()) {
						// -- delete files older than X days
						Long lastModifiedTime = file.lastModified();
						// Each division truncates, e.g. a file modified 50 hours ago gives
						// diffInDay 2 and is deleted under a two-day limit but kept under a
						// three-day one.
						long diffInSec = (todayMillis - lastModifiedTime) / 1000;
						long diffInMin = diffInSec / 60;
						long diffInHour = diffInMin / 60;
						long diffInDay = diffInHour / 24;

						if (diffInDay >= cacheCleanupDays || killImages) {
							Log.d("deleting " + file);
							file.delete();
						} else {
							files.add(new LastModifiedComparatorFile(file));
							// Sizes are summed in whole kilobytes per file, so a 1,500-byte file
							// adds 1 KB and files under 1 KB add nothing.
							usedCacheSpaceInKB += file.length() / 1024;
						}
					}
				}
			}
		}

		// -- if the cacheSizeInMb preference is set and the used amount of space exceeds it, delete older files
		int cacheSizeInMb = Integer.valueOf(PreferenceManager.getDefaultSharedPreferences(application.getApplicationContext()).getString("cacheSizeInMb", "0"));

		Log.d("cacheSizeInMb = " + cacheSizeInMb + " resumingSpaceInMb = " + usedCacheSpaceInKB / 1024);

		// The stored default of "0" disables the size limit. Example: with a 10 MB limit and
		// 12,000 KB kept, the oldest files are deleted until the total is at most 10,240 KB.
		if (cacheSizeInMb > 0 && usedCacheSpaceInKB > cacheSizeInMb * 1024) {

			// Sorts through LastModifiedComparatorFile.compareTo, so the least recently modified
			// files are deleted first.
			Collections.sort(files);

			for (LastModifiedComparatorFile file : files) {

				Log.d("" + file.lastModified());

				if (usedCacheSpaceInKB > cacheSizeInMb * 1024) {
					usedCacheSpaceInKB -= file.length() / 1024;
					file.delete();
				} else {
					Log.d("used amount < cacheSizeInMb, finished cleanup");
					break;
				}
			}

		} else {
			Log.d("no cleanup based on used space necessary");
		}
	}

	/**
	 * Copies in 1 KB chunks, overwriting any existing dst; both streams are closed even if a read
	 * or write fails, and the IOException reaches the caller.
	 */
	public void copy(File src, File dst) throws IOException {
		InputStream in = new FileInputStream(src);
		OutputStream out = new FileOutputStream(dst);

		// Transfer bytes from in to out
		byte[] buf = new byte[1024];
		int len;
		try {
			while ((len = in.read(buf)) > 0) {
				out.write(buf, 0, len);
			}
		} finally {
			in.close();
			out.close();
		}
	}

	public File createPublicFileForSharing(WebServiceItem item) {

		File file = null;
		try {
			// Only the extension of the image filename is kept, e.g. abc.jpg becomes share.jpg in
			// rootDir, so each share of that type replaces the previous copy; a filename without a
			// dot makes substring throw, which ends in null.
			file = new File(rootDir, "share" + item.getImageFilename().substring(item.getImageFilename().lastIndexOf('.')));
			if (!isInside(rootDir, file)) {
				return null;
			}
			copy(getFileForWebServiceItem(item, false).getFile(), file);
		} catch (Exception e) {
			e.printStackTrace();
			file = null;
		}
		return file;
	}

	/**
	 * download a file in the background and perform action when done
	 * 
	 * @param downloadRunnable
	 */
	public void downloadFile(DownloadRunnable downloadRunnable) {
		if (downloadRunnable != null) {
			// An already present file counts as done, and its success listeners are posted without
			// any download.
			if (downloadRunnable.getFile().exists()) {
				downloadRunnable.post();

			} else {
				threadPool.execute(downloadRunnable);
			}
		}
	}

	public DownloadFile getFileForWebServiceComment(WebServiceComment comment) {
		if (comment == null) {
			return null;
		} else {
			// A name that resolves outside the avatar folder yields null instead of a
			// DownloadFile.
			File file = new File(rootAvatarDir.getAbsolutePath() + "/" + comment.getAvatarFilename());
			if (!isInside(rootAvatarDir, file)) {
				return null;
			}
			URL url = comment.getAvatar();
			return new DownloadFile(file, url);
		}
	}

	public DownloadFile getFileForWebServiceItem(WebServiceItem item, boolean isThumb) {
		if (item == null) {
			return null;
		} else {
			File file;
			URL url;
			if (isThumb) {
				file = new File(rootThumbDir.getAbsoluteFile() + "/" + item.getImageFilename());
				url = item.getThumb();
			} else {
				file = new File(rootDir.getAbsoluteFile() + "/" + item.getImageFilename());
				url = item.getImage();
			}
			if (!isInside(isThumb ? rootThumbDir : rootDir, file)) {
				return null;
			}
			return new DownloadFile(file, url);
		}
	}

	public File getLogFile() {
		return debugLog;
	}

	public File getPublicPicturePath() {
		return rootPublicDir;
	}

	public Handler getUiThreadHandler() {
		return handler;
	}

	public boolean isAvailableSpaceEnough() {
		StatFs stat = new StatFs(rootDir.getAbsolutePath());
		// Both factors are widened to long before multiplying so large volumes do not overflow
		// int; e.g. 7,680 blocks of 4,096 bytes is 31,457,280 bytes, exactly 30 MB, which passes.
		long bytesAvailable = (long) stat.getAvailableBlocks() * (long) stat.getBlockSize();
		long megAvailable = bytesAvailable / 1048576;
		if (megAvailable >= MINIMAL_FREE_SPACE_IN_MB) {
			return true;
		}
		return false;
	}

	public boolean isExternalStorage() {
		return isExternalStorage;
	}

	public void preloadItemMedia(List<WebServiceItem> itemsToCache, Runnable runAfterwards, String source) {

		application.getTracker().send(new HitBuilders.EventBuilder().setCategory("action").setAction("preload").setLabel(source).build());

		for (WebServiceItem item : itemsToCache) {
			// -- download detail image
			DownloadFile detailFile = getFileForWebServiceItem(item, false);
			if (detailFile != null) {
				DownloadRunnable downloadRunnableDetail = new DownloadRunnable(detailFile);
				// Only the detail download carries runAfterwards, so it is posted once for each
				// item whose detail image is already cached or downloads successfully; thumbnail
				// downloads have no listeners.
				downloadRunnableDetail.addOnSuccessListener(runAfterwards);
				downloadFile(downloadRunnableDetail);
			}

			// -- download thumb image
			DownloadFile thumbFile = getFileForWebServiceItem(item, true);
			if (thumbFile != null) {
				DownloadRunnable downloadRunnableThumb = new DownloadRunnable(thumbFile);
				downloadFile(downloadRunnableThumb);
			}
		}
	}

	public boolean saveItemToGallery(WebServiceItem item) {
		boolean result = false;

		try {
			// Only an already cached detail image is copied into the public pictures folder;
			// nothing is downloaded here, and a missing source or any exception gives false.
			application.getTracker().send(new HitBuilders.EventBuilder().setCategory("action").setAction("savetogallery").setLabel(item.getId()).build());
			File dstFileWithName = new File(getPublicPicturePath(), item.getImageFilename());
			if (!isInside(getPublicPicturePath(), dstFileWithName)) {
				return result;
			}
			File srcFile = getFileForWebServiceItem(item, false).getFile();

			if (srcFile.exists()) {
				copy(srcFile, dstFileWithName);

				Log.d("adding " + dstFileWithName + " mime=" + URLConnection.guessContentTypeFromName(dstFileWithName.getName()));
				// The media scanner gets the path and a MIME type guessed from the file extension
				// so other apps can find the copy.
				new MediaScannerWrapper(application.getApplicationContext(), dstFileWithName.getAbsolutePath(), URLConnection.guessContentTypeFromName(dstFileWithName.getName())).scan();
				result = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * File subclass ordered by last-modified time, oldest first, used to sort cleanup candidates;
	 * Long.compare avoids the overflow that subtracting timestamps could cause.
	 */
	class LastModifiedComparatorFile extends File {

		public LastModifiedComparatorFile(File file) {
			super(file.getAbsolutePath());
		}

		@Override
		public int compareTo(File another) {
			return Long.compare(this.lastModified(), another.lastModified());
		}
	}
}
