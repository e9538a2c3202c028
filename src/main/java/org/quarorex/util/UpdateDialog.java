/*
 * Fetches an update notice from a URL at most once every few days and shows it in a dialog only
 * when its text has changed. Building through the Builder runs init at once: a date check against
 * a stored timestamp, then a background thread that downloads the page, follows links found on
 * each page's last line and hashes the final text. Results are posted through a Handler back to
 * the constructing thread, where the hash is compared with the one saved after the last shown
 * dialog. Shared preferences hold both the last check time and that hash.
 */
package org.quarorex.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.webkit.WebView;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Scanner;
import java.util.Set;

public final class UpdateDialog {

	String updateUrl;

	private Context context;
	private Dialog dialog = null;
	private boolean isFollowingLinks = true;
	private String lastSeenContentHash = null;
	String currentContentHash = null;
	private int checkEveryKthDay = 3;

	private UpdateDialog(Context context, String url) {
		this.context = context;
		updateUrl = url;
		init();
	}

	/**
	 * Returns the whole body as one string, an empty string for an empty body, or null on any
	 * exception; callers treat null as a failed download.
	 */
	final String downloadUrl(String u) {
		String response = "";
		HttpURLConnection conn = null;
		try {

			URL url = new URL(u);
			conn = (HttpURLConnection) url.openConnection();
			conn.setRequestMethod("GET");

			// The \A delimiter matches only at input start, so next() returns the entire stream as
			// a single token.
			Scanner s = new Scanner(conn.getInputStream()).useDelimiter("\\A");
			response = s.hasNext() ? s.next() : "";
			s.close();
		} catch (Exception e) {
			response = null;
			Log.e("something bad happened while downloading", e);

		} finally {
			if (conn != null)
				conn.disconnect();
		}
		return response;
	}

	/**
	 * Treats the last line as a link only if it parses as a URL; otherwise, as with plain text, it
	 * returns null and link following stops.
	 */
	final String getFollowUrl(String contents) {
		String followUrl = null;
		String[] lines = contents.split("\n");
		if (lines != null && lines.length != 0) {
			String lastLine = lines[lines.length - 1];
			try {
				URL url = new URL(lastLine);
				followUrl = url.toExternalForm();
			} catch (MalformedURLException e) {
			}
		}
		return followUrl;
	}

	private void init() {
		lastSeenContentHash = PreferenceManager
				.getDefaultSharedPreferences(context.getApplicationContext())
				.getString("updateDialog.lastSeenContentHash", null);
		if (!performDateValidation()) {
			onFailedDownload();
		} else {
			// A Handler created here binds to this thread's Looper, so the object must be built on
			// a thread that has one, normally the UI thread.
			final Handler uiHandler = new Handler();
			new Thread(new Runnable() {
				@Override
				public void run() {
					String contents = downloadUrl(updateUrl);
					// A body that is just "none", ignoring line breaks and surrounding spaces, is
					// handled like a failed download.
					if (contents == null
							|| contents.replaceAll("[\n\r]", "").trim()
									.equals("none")) {
						uiHandler.post(new Runnable() {
							public void run() {
								onFailedDownload();
							}
						});
						return;
					}
					String followUrl = getFollowUrl(contents);

					// Follows links until a page's last line is not a URL, leads to a page already
					// fetched, or a download fails; the last page fetched successfully is kept.
					Set<String> fetchedUrls = new HashSet<String>();
					fetchedUrls.add(updateUrl);
					while (followUrl != null && fetchedUrls.add(followUrl)) {
						Log.d("found a follow link = " + followUrl);
						String nextContents = downloadUrl(followUrl);
						if (nextContents != null) {
							contents = nextContents;
							followUrl = getFollowUrl(contents);
						} else
							followUrl = null;
					}

					try {
						// Renders the MD5 digest as 32 uppercase hex digits; signum 1 keeps the
						// number non-negative and %032X pads leading zeros. If hashing throws,
						// currentContentHash stays null.
						currentContentHash = String
								.format("%032X", new BigInteger(
										1,
										MessageDigest
												.getInstance("MD5")
												.digest(contents
														.getBytes("UTF-8"))));
						Log.d(currentContentHash);
					} catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
					}
					final String finalContents = contents;
					uiHandler.post(new Runnable() {
						public void run() {
							onSuccessfulDownload(finalContents);
						}
					});
				}
			}).start();
		}
	}

	/**
	 * True when nothing was stored yet or the stored hash differs from the current one, so the
	 * first successful download always counts as new.
	 */
	private boolean isUnseenContent() {
		boolean isNew = true;
		if (lastSeenContentHash != null) {
			Log.d("currentContentHash = " + currentContentHash);
			Log.d("lastSeenContentHash = " + lastSeenContentHash);
			if (lastSeenContentHash.equals(currentContentHash)) {
				isNew = false;
			} else {
				isNew = true;
			}
		}
		return isNew;
	}

	final void onFailedDownload() {

	}

	final void onSuccessfulDownload(String html) {
		Log.d("successfully downloaded update information: " + html);
		if (!isUnseenContent()) {

		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			WebView wv = new WebView(context);
			wv.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
			builder.setView(wv);
			builder.setTitle("Update");
			builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});

			dialog = builder.create();
			dialog.show();
			// The hash is saved only after the dialog is shown, so the same text is not shown
			// again on later checks.
			PreferenceManager
					.getDefaultSharedPreferences(context.getApplicationContext())
					.edit()
					.putString("updateDialog.lastSeenContentHash",
							currentContentHash).commit();
		}
	}

	/**
	 * Returns true only when a check is due, and records the current time whenever it does.
	 */
	private boolean performDateValidation() {
		boolean isDue = false;
		Date curDate = new Date();
		Date lastDate = null;

		// With no stored time the default is now, so the equality below means a first run: it
		// stores now and returns false, skipping the download that time.
		long time = PreferenceManager.getDefaultSharedPreferences(context)
				.getLong("updateDialog.lastCheckDateLong", curDate.getTime());
		lastDate = new Date(time);

		if (curDate.getTime() == time) {
			PreferenceManager
					.getDefaultSharedPreferences(context)
					.edit()
					.putLong("updateDialog.lastCheckDateLong",
							curDate.getTime()).commit();
		} else {
			Calendar c = Calendar.getInstance();
			Log.d("when to check = " + c.getTime());
			// Example: with a 3-day interval, a last check 4 days ago is before the cutoff and is
			// due; one 2 days ago is not, and its timestamp is left unchanged.
			c.add(Calendar.DAY_OF_YEAR, -checkEveryKthDay);
			Log.d("when to check = " + c.getTime());
			if (lastDate.before(c.getTime())) {
				PreferenceManager
						.getDefaultSharedPreferences(context)
						.edit()
						.putLong("updateDialog.lastCheckDateLong",
								curDate.getTime()).commit();
				isDue = true;
			}
		}

		return isDue;
	}

	public static final class Builder {
		private Context context;
		private String updateUrl;

		public Builder(Context context, String updateUrl) {
			this.context = context;
			this.updateUrl = updateUrl;
		}

		/**
		 * Constructing the dialog starts the date check and any download at once; the returned
		 * object needs no further calls.
		 */
		public UpdateDialog start() {
			return new UpdateDialog(context, updateUrl);
		}

	}
}
