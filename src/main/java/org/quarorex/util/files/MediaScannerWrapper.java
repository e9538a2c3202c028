package org.quarorex.util.files;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

/**
 * Tells the media scanner about one file, so galleries list it. The connection is closed once
 * the scan has completed.
 */
public class MediaScannerWrapper implements MediaScannerConnection.MediaScannerConnectionClient {

	private final MediaScannerConnection connection;
	private final String path;
	private final String mimeType;

	/**
	 * @param mimeType may be null; the scanner then infers the type from the file extension
	 */
	public MediaScannerWrapper(Context context, String path, String mimeType) {
		this.path = path;
		this.mimeType = mimeType;
		connection = new MediaScannerConnection(context, this);
	}

	/**
	 * Connects to the scanner; the file is scanned asynchronously once connected.
	 */
	public void scan() {
		connection.connect();
	}

	@Override
	public void onMediaScannerConnected() {
		connection.scanFile(path, mimeType);
	}

	@Override
	public void onScanCompleted(String path, Uri uri) {
		connection.disconnect();
	}
}
