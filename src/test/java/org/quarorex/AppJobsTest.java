/*
 * Robolectric tests that drive the app from the overview activity and check settings, the about
 * and FAQ dialogs, cache placement and cleanup, ads, the rate prompt, state restored after
 * recreation and the update notice. Most tests begin with seenFirstStart and startOverview from
 * AppTestBase, then act through menus, preference rows and dialogs. After each action they idle
 * the main looper or poll with waitFor, and then assert on shared preferences, toasts, dialogs,
 * files or the requests the test server recorded. The private helpers at the end tap, choose and
 * type into preference rows, and run one update check to completion.
 */
package org.quarorex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcel;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import hotchemi.android.rate.AppRate;

import org.junit.Test;
import org.quarorex.app.Pr0grammApplication;
import org.quarorex.ui.programm.ProgrammOverviewActivity;
import org.quarorex.ui.webservice.activities.Detailed3Activity;
import org.quarorex.ui.webservice.activities.SettingsActivity;
import org.quarorex.util.UpdateDialog;
import org.quarorex.util.images.ImageManipulator;
import org.quarorex.webservice.lib.R;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

public class AppJobsTest extends AppTestBase {

	/**
	 * 86,400,000 ms; the long literal keeps products such as 3 * DAY in long arithmetic.
	 */
	private static final long DAY = 24 * 3600 * 1000L;

	/** Settings show every preference, enforce the cache minimum, apply the factor, store debug pairs and toggles. */
	@Test
	public void settingsScreen() throws Exception {
		seenFirstStart();
		ProgrammOverviewActivity overview = startOverview();
		chooseMenu(overview, R.id.menu_item_settings);
		SettingsActivity settings = followIntent(overview, SettingsActivity.class);
		ListView list = settings.getListView();
		List<String> titles = new ArrayList<>();
		// Each row's title is read from its android.R.id.title view, so the list compares titles
		// in display order.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			titles.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(android.R.id.title)).getText().toString());
		}
		assertEquals(Arrays.asList("Content filter", "Show GIFs", "Show videos", "Only important tags", "Show info in overview",
				"Image resolution factor", "Cache size (MB)", "Debug parameters"), titles);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(settings);
		// Values from 1 to 39 and negatives are refused with a toast and leave the stored "0".
		// Resetting toasts first makes sure the toast read belongs to this entry.
		for (String refused : new String[] { "1", "39", "-5" }) {
			ShadowToast.reset();
			type(settings, "cacheSizeInMb", refused);
			assertEquals("Please set at least to  40 (which is minimum)", ShadowToast.getTextOfLatestToast());
			assertEquals("0", prefs.getString("cacheSizeInMb", null));
		}
		type(settings, "cacheSizeInMb", "40");
		assertEquals("40", prefs.getString("cacheSizeInMb", null));
		// Non-numeric text is refused without changing the stored "40", while "0" below is
		// accepted even though it is under the minimum.
		type(settings, "cacheSizeInMb", "x1");
		assertEquals("40", prefs.getString("cacheSizeInMb", null));
		type(settings, "cacheSizeInMb", "0");
		assertEquals("0", prefs.getString("cacheSizeInMb", null));
		// Only name:value items with exactly one colon are stored as their own preferences; "bad"
		// has no colon and "c:3:4" has two.
		type(settings, "debugParams", "a:1;b:2;bad;c:3:4");
		assertEquals("1", prefs.getString("a", null));
		assertEquals("2", prefs.getString("b", null));
		assertFalse(prefs.contains("bad") || prefs.contains("c"));
		// Entry index 1 stores "1.5". Reading the private static field by reflection proves that
		// the choice also reached ImageManipulator.
		choose(settings, "resolutionFactor2", 1);
		assertEquals("1.5", prefs.getString("resolutionFactor2", null));
		Field factor = ImageManipulator.class.getDeclaredField("resolutionFactor");
		factor.setAccessible(true);
		assertEquals(1.5f, factor.getFloat(null), 0f);
		// The stored value "7" differs from the index 6 that was chosen.
		choose(settings, "safeForMode2", 6);
		assertEquals("7", prefs.getString("safeForMode2", null));
		// A single tap leaves each toggle reading false even with a default of true, so false must
		// have been stored.
		for (String toggle : new String[] { "showGifs", "showVideos", "showOnlyImportantTags", "showOverlayInformationInOverview" }) {
			tap(settings, toggle);
			assertFalse(toggle, prefs.getBoolean(toggle, true));
		}
	}

	/** About shows the disclaimer even after acceptance, FAQ the welcome page even after OK. */
	@Test
	public void aboutAndFaq() {
		seenFirstStart();
		ProgrammOverviewActivity overview = startOverview();
		// With the first start already marked as seen, the overview opens without any dialog.
		assertNull(ShadowDialog.getLatestDialog());
		chooseMenu(overview, R.id.menu_item_about);
		AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(about.isShowing());
		assertEquals("Zustimmen", about.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		assertEquals("file:///android_asset/html/disclaimer.html", shadowOf((WebView) shadowOf(about).getView()).getLastLoadedUrl());
		// Two rounds show that FAQ opens again after OK. The idle lets the dismissal run before
		// isShowing is checked.
		for (int i = 0; i < 2; i++) {
			chooseMenu(overview, R.id.menu_item_faq);
			AlertDialog faq = ShadowAlertDialog.getLatestAlertDialog();
			assertTrue(faq.isShowing());
			assertEquals("Welcome :-)", shadowOf(faq).getTitle().toString());
			assertEquals("file:///android_asset/html/firsttime.html", shadowOf((WebView) shadowOf(faq).getView()).getLastLoadedUrl());
			faq.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			assertFalse(faq.isShowing());
		}
	}

	/** The cache lives on external storage with room, else in the files folder; old files go by age and size. */
	@Test
	public void cacheStorageAndCleanup() throws Exception {
		seenFirstStart();
		File external = new File(Environment.getExternalStorageDirectory(), ".pr0gramm");
		// Files aged 25 h and 23 h go in the cache root, and files aged 49 h and 47 h in thumbs,
		// so the kept and removed pairs bound the age limits.
		File detailOld = file(external, "d25h.png", 25, 10), detailYoung = file(external, "d23h.png", 23, 10);
		File thumbOld = file(external, "thumbs/t49h.png", 49, 10), thumbYoung = file(external, "thumbs/t47h.png", 47, 10);
		startOverview();
		// More than two entries means thumbnails were written beyond the seeded files.
		waitFor("thumbs on external storage", () -> new File(external, "thumbs").list().length > 2);
		assertFalse(detailOld.exists() || thumbOld.exists());
		assertTrue(detailYoung.exists() && thumbYoung.exists());

		prepareDevice();
		// 100000 blocks with only one free and one available leave no room on external storage, so
		// the cache must move to the files folder.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 1, 1);
		// Written straight to preferences, so the settings minimum of 40 does not apply.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("cacheSizeInMb", "1").commit();
		File internal = new File(RuntimeEnvironment.getApplication().getFilesDir(), ".pr0gramm");
		// 3 × 600 KiB = 1800 KiB is over the 1 MB limit. Deleting the two oldest leaves 600 KiB,
		// which is what the assertions expect.
		File oldest = file(internal, "a.png", 3, 600 * 1024), older = file(internal, "b.png", 2, 600 * 1024);
		File newest = file(internal, "c.png", 1, 600 * 1024);
		startOverview();
		waitFor("thumbs in the files folder", () -> new File(internal, "thumbs").list() != null && new File(internal, "thumbs").list().length > 0);
		assertFalse(oldest.exists() || older.exists());
		assertTrue(newest.exists());
		assertFalse(detailYoung.exists());
	}

	/** The unpaid answer shows the banner, preload goes on without interstitials, "Remove ads" fails and ads stay. */
	@Test
	public void adsAndPurchase() {
		seenFirstStart();
		Pr0grammApplication app = (Pr0grammApplication) RuntimeEnvironment.getApplication();
		// The test expects the banner to be visible even after setShowAds(false) before start.
		app.setShowAds(false);
		ProgrammOverviewActivity overview = startOverview();
		View banner = overview.findViewById(R.id.adView);
		assertEquals(View.VISIBLE, banner.getVisibility());
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("isImmediateStart", true).commit();
		chooseMenu(overview, R.id.menu_item_preload);
		waitFor("preload done", () -> "Downloaded 10 images".equals(ShadowToast.getTextOfLatestToast()));
		// Hiding the banner and clearing the flag again means the assertions below can only pass
		// if "Remove ads" sets them back.
		banner.setVisibility(View.GONE);
		app.setShowAds(false);
		// A throwaway popup menu is filled by the activity so that the "Remove ads" item can be
		// found by its title. The loop keeps the last match.
		Menu menu = new PopupMenu(overview, banner).getMenu();
		overview.onCreateOptionsMenu(menu);
		MenuItem removeAds = null;
		for (int i = 0; i < menu.size(); i++) {
			removeAds = "Remove ads".equals(menu.getItem(i).getTitle().toString()) ? menu.getItem(i) : removeAds;
		}
		chooseMenu(overview, removeAds.getItemId());
		assertTrue(app.showAds());
		assertEquals(View.VISIBLE, banner.getVisibility());
	}

	/** The rate dialog shows after 3 days and 3 launches, not on a fresh install. */
	@Test
	public void ratePrompt() throws Exception {
		seenFirstStart();
		// The library's singleton is cleared before and after the test so that its state does not
		// leak between tests.
		clearStatic(AppRate.class, "singleton");
		try {
			startOverview();
			assertNull(ShadowDialog.getLatestDialog());
			// Three days plus a two-hour margin and two earlier launches; with the start that
			// follows, this meets the prompt's three days and three launches.
			RuntimeEnvironment.getApplication().getSharedPreferences("android_rate_pref_file", Context.MODE_PRIVATE).edit()
					.putLong("android_rate_install_date", System.currentTimeMillis() - 3 * DAY - 7200000)
					.putInt("android_rate_launch_times", 2).commit();
			startOverview();
			AlertDialog rate = ShadowAlertDialog.getLatestAlertDialog();
			assertTrue(rate.isShowing());
			assertEquals("Rate this app", shadowOf(rate).getTitle().toString());
		} finally {
			clearStatic(AppRate.class, "singleton");
		}
	}

	/** A recreated overview restores its api, posts and scroll position without a new request; the pager keeps its position. */
	@Test
	public void stateKeptOnRecreate() {
		seenFirstStart();
		prefs().edit().putBoolean("isFeaturedMode", false).commit();
		ActivityController<ProgrammOverviewActivity> first = Robolectric.buildActivity(ProgrammOverviewActivity.class).setup();
		// The server's page fills the grid with 26 items.
		waitFor("the grid", () -> grid(first.get()).getCount() == 26);
		grid(first.get()).setSelection(15);
		waitFor("the scrolled grid", () -> grid(first.get()).getFirstVisiblePosition() > 0);
		int scrolled = grid(first.get()).getFirstVisiblePosition();
		Bundle saved = new Bundle();
		first.saveInstanceState(saved).pause().stop().destroy();
		// Passing the bundle through a Parcel makes the saved state go through real marshalling.
		// The test class loader is needed to read back the app's own Parcelable types.
		Parcel parcel = Parcel.obtain();
		parcel.writeBundle(saved);
		parcel.setDataPosition(0);
		Bundle restored = parcel.readBundle(getClass().getClassLoader());
		// The request count is taken here so that only requests made after the restore are checked
		// for a new items fetch.
		int requests = server.requests.size();
		ProgrammOverviewActivity again = Robolectric.buildActivity(ProgrammOverviewActivity.class).setup(restored).get();
		waitFor("the restored grid", () -> grid(again).getAdapter() != null && grid(again).getCount() == 26);
		assertTrue(grid(again).getFirstVisiblePosition() > 0);
		// The earlier first visible row must still be on screen after the restore.
		assertTrue(grid(again).getFirstVisiblePosition() <= scrolled && scrolled <= grid(again).getLastVisiblePosition());
		assertEquals("36", again.api.getItem(0).getId());
		assertEquals("1", again.api.getItem(25).getId());
		assertTrue(server.requests.subList(requests, server.requests.size()).stream().noneMatch(r -> r.contains("/api/items/get")));

		// Opens the detail for position 2, then moves the pager to page 4 and recreates the
		// activity. The idles let pending work settle before and after recreate.
		grid(again).performItemClick(null, 2, 2);
		waitFor("the detail", () -> shadowOf(again).peekNextStartedActivity() != null);
		Intent intent = shadowOf(again).getNextStartedActivity();
		ActivityController<Detailed3Activity> detail = Robolectric.buildActivity(Detailed3Activity.class, intent).setup();
		((ViewPager) detail.get().findViewById(R.id.detailedViewPager)).setCurrentItem(4);
		shadowOf(Looper.getMainLooper()).idle();
		detail.recreate();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(4, ((ViewPager) detail.get().findViewById(R.id.detailedViewPager)).getCurrentItem());
	}

	/** The update notice is fetched only when due, follows links, shows once per content, and "none" shows nothing. */
	@Test
	public void updateNotice() throws Exception {
		// Port 0 picks a free port, and base is built from the port actually bound.
		HttpServer pages = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		String base = "http://127.0.0.1:" + pages.getAddress().getPort();
		List<String> fetched = new ArrayList<>();
		// The notice page's second line is a link, and the test expects it to be followed to
		// /final. The /none page starts with "none".
		String[][] bodies = { { "/notice", "Old notice\n" + base + "/final" }, { "/final", "<p>Version 9 is out</p>" },
				{ "/none", "none\n" }, { "/other", "<p>Version 10</p>" } };
		for (String[] body : bodies) {
			// Each handler captures its own path and body, and records the path on every fetch.
			pages.createContext(body[0], exchange -> {
				fetched.add(body[0]);
				byte[] bytes = body[1].getBytes(StandardCharsets.UTF_8);
				exchange.sendResponseHeaders(200, bytes.length);
				exchange.getResponseBody().write(bytes);
				exchange.close();
			});
		}
		pages.start();
		try {
			Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
			// With no stored date, the first check only stores one and fetches nothing. Two days
			// later still fetches nothing.
			checkUpdate(activity, base + "/notice");
			assertTrue(fetched.isEmpty() && prefs.contains("updateDialog.lastCheckDateLong"));
			prefs.edit().putLong("updateDialog.lastCheckDateLong", System.currentTimeMillis() - 2 * DAY).commit();
			checkUpdate(activity, base + "/notice");
			assertTrue(fetched.isEmpty());
			// Three days plus two hours is past the interval, so both pages are fetched and the
			// check date is reset to now.
			prefs.edit().putLong("updateDialog.lastCheckDateLong", System.currentTimeMillis() - 3 * DAY - 7200000).commit();
			checkUpdate(activity, base + "/notice");
			assertEquals(Arrays.asList("/notice", "/final"), fetched);
			AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals("Update", shadowOf(notice).getTitle().toString());
			assertEquals("<p>Version 9 is out</p>", shadowOf((WebView) shadowOf(notice).getView()).getLastLoadDataWithBaseURL().data);
			assertTrue(System.currentTimeMillis() - prefs.getLong("updateDialog.lastCheckDateLong", 0) < DAY);
			// After a four-day gap each round fetches again. The repeated notice shows no new
			// dialog, "none" shows nothing, and only /other adds one, for two dialogs in total.
			for (String page : new String[] { "/notice", "/none", "/other" }) {
				prefs.edit().putLong("updateDialog.lastCheckDateLong", System.currentTimeMillis() - 4 * DAY).commit();
				checkUpdate(activity, base + page);
			}
			assertEquals(Arrays.asList("/notice", "/final", "/notice", "/final", "/none", "/other"), fetched);
			assertEquals(2, ShadowDialog.getShownDialogs().size());
			assertEquals("<p>Version 10</p>",
					shadowOf((WebView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).getLastLoadDataWithBaseURL().data);
		} finally {
			pages.stop(0);
		}
	}

	private static void checkUpdate(Activity activity, String url) throws InterruptedException {
		// Threads present before the check are remembered, so that only threads started by the
		// check are joined.
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		new UpdateDialog.Builder(activity, url).start();
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			// Threads created without a name get "Thread-" names; each is joined for up to 20 s.
			// The looper idle after that runs what they posted to the UI.
			if (!before.contains(thread) && thread.getName().startsWith("Thread-")) {
				thread.join(20000);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static File file(File dir, String name, int hoursOld, int size) throws Exception {
		File file = new File(dir, name);
		// Parent folders are created so that names such as thumbs/x.png can be written.
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(new byte[size]);
		}
		// The modification time is moved back by hoursOld hours, using long milliseconds.
		file.setLastModified(System.currentTimeMillis() - hoursOld * 3600000L);
		return file;
	}

	private static void tap(PreferenceActivity settings, String key) {
		ListView list = settings.getListView();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Every row whose preference key matches is clicked; with no match, only the idle
			// runs.
			if (key.equals(((Preference) adapter.getItem(i)).getKey())) {
				list.performItemClick(adapter.getView(i, null, list), i, i);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void choose(PreferenceActivity settings, String key, int entry) {
		tap(settings, key);
		// entry is the zero-based position in the list dialog that the tap opened.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(entry);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void type(PreferenceActivity settings, String key, String text) {
		tap(settings, key);
		((EditTextPreference) settings.findPreference(key)).getEditText().setText(text);
		// Pressing the positive button commits the text as the dialog's own OK would. The idle
		// lets validation and any toast finish.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}
}
