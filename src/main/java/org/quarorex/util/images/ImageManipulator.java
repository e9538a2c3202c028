package org.quarorex.util.images;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.quarorex.app.WebserviceApplication;
import org.quarorex.util.Log;

/**
 * Holds the image sizes the UI needs and shrinks large detail images so they fit in memory.
 */
public class ImageManipulator {

	/** Images whose longer side is more than this many times their shorter side are "too long". */
	private static final float ASPECT_RATIO_THRESHOLD = 3f;

	private static WebserviceApplication application;
	private static int imageSideLength = 0;
	private static int detailedWidth = 0, detailedHeight = 0;
	private static float resolutionFactor = 2f;

	public static void init(WebserviceApplication app) {
		application = app;
	}

	/** Side length in px of a grid cell. */
	public static void setImageSideLength(int px) {
		imageSideLength = px;
	}

	/** Display size in px; detail images are sampled relative to it. */
	public static void setImageDetailedSideLengths(int width, int height) {
		detailedWidth = width;
		detailedHeight = height;
	}

	/** Detail images may be this many times the display size before they are scaled down. */
	public static void setImageResolutionFactor(float factor) {
		resolutionFactor = factor;
	}

	/**
	 * True if the image is too long or too wide for the image view (one side more than
	 * {@link #ASPECT_RATIO_THRESHOLD} times the other). Only the bounds are read; a file that
	 * cannot be decoded gives false.
	 */
	public static boolean isAspectRatioOverThreshold(File file) {
		BitmapFactory.Options options = readBounds(file);
		if (options.outWidth <= 0 || options.outHeight <= 0) {
			return false;
		}
		float longSide = Math.max(options.outWidth, options.outHeight);
		float shortSide = Math.min(options.outWidth, options.outHeight);
		return longSide / shortSide > ASPECT_RATIO_THRESHOLD;
	}

	/**
	 * Scales a still image down to at most the display size times the resolution factor and
	 * writes it back over the file (PNG stays PNG, everything else is written as JPEG), then runs
	 * onDone. The comparison ignores orientation (long side against long side), so a rotation does
	 * not shrink the image further. Images that are small enough, or any image while the display
	 * size is not known yet, are left as they are.
	 *
	 * @param inBackground false: sample on the calling thread and run onDone synchronously before
	 *                     returning; true: sample on a new thread and post onDone to the main thread
	 */
	public static void sampleDetailedNonAnimatedImage(final File file, boolean inBackground, final Runnable onDone) {
		if (!inBackground) {
			sample(file);
			onDone.run();
			return;
		}
		final Handler mainHandler = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			@Override
			public void run() {
				sample(file);
				mainHandler.post(onDone);
			}
		}).start();
	}

	private static void sample(File file) {
		if (detailedWidth <= 0 || detailedHeight <= 0) {
			return;
		}
		BitmapFactory.Options bounds = readBounds(file);
		int width = bounds.outWidth, height = bounds.outHeight;
		if (width <= 0 || height <= 0) {
			return;
		}
		float maxLong = Math.max(detailedWidth, detailedHeight) * resolutionFactor;
		float maxShort = Math.min(detailedWidth, detailedHeight) * resolutionFactor;
		float scale = Math.min(maxLong / Math.max(width, height), maxShort / Math.min(width, height));
		if (scale >= 1f) {
			return;
		}
		int targetWidth = Math.max(1, Math.round(width * scale));
		int targetHeight = Math.max(1, Math.round(height * scale));

		// decode at the largest power-of-two reduction that is still at least the target size
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = 1;
		while (width / (options.inSampleSize * 2) >= targetWidth && height / (options.inSampleSize * 2) >= targetHeight) {
			options.inSampleSize *= 2;
		}
		Bitmap decoded = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
		if (decoded == null) {
			return;
		}
		Bitmap scaled = Bitmap.createScaledBitmap(decoded, targetWidth, targetHeight, true);
		if (scaled != decoded) {
			decoded.recycle();
		}
		boolean png = "image/png".equals(bounds.outMimeType);
		try {
			FileOutputStream out = new FileOutputStream(file);
			try {
				scaled.compress(png ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, out);
			} finally {
				out.close();
			}
			Log.d("sampled " + file.getName() + " from " + width + "x" + height + " to " + targetWidth + "x" + targetHeight);
		} catch (IOException e) {
			Log.e("could not write sampled image " + file.getName(), e);
		}
		scaled.recycle();
	}

	private static BitmapFactory.Options readBounds(File file) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file.getAbsolutePath(), options);
		return options;
	}
}
