// Stand-in in stubs/: replaces the native GIF decoder, whose native code cannot load on a JVM.
// It rejects files without a "GIF8" header with IOException and shows only the first frame of
// a GIF as a still BitmapDrawable, so start/stop/reset have nothing to do.
package pl.droidsonroids.gif;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class GifDrawable extends BitmapDrawable {
	public GifDrawable(File file) throws IOException {
		super((Resources) null, decodeFirstFrame(file));
	}

	private static Bitmap decodeFirstFrame(File file) throws IOException {
		byte[] header = new byte[4];
		int read = 0;
		try (InputStream in = new FileInputStream(file)) {
			while (read < header.length) {
				int n = in.read(header, read, header.length - read);
				if (n < 0) {
					break;
				}
				read += n;
			}
		}
		if (read < header.length || !"GIF8".equals(new String(header, StandardCharsets.US_ASCII))) {
			throw new IOException("not a GIF: " + file);
		}
		Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
		if (bitmap == null) {
			throw new IOException("cannot decode GIF: " + file);
		}
		return bitmap;
	}

	public void start() {
	}

	public void stop() {
	}

	public void reset() {
	}

	public void recycle() {
		Bitmap bitmap = getBitmap();
		if (bitmap != null) {
			bitmap.recycle();
		}
	}
}
