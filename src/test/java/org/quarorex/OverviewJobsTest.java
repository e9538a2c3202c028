/*
 * Robolectric tests of the overview screen's main jobs: the first start with the server down,
 * endless scrolling, pull-to-refresh, the promoted toggle, tag search, login and logout,
 * favourites and safe-for-work flags. The tests read server traffic through requests and feeds,
 * which filter the recorded request lines by prefix, and they read grid contents through ids and
 * info. Several dialogs can be open at once on first start. For that reason the dialog helpers
 * return either the latest alert dialog or the first shown one whose positive button has a given
 * text. Preference and activity setup come from the AppTestBase helpers.
 */
package org.quarorex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v4.widget.SwipeRefreshLayout;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.quarorex.api.webservice.WebServiceSearchApi.ItemLikeStatus;
import org.quarorex.api.webservice.objects.WebServiceItem;
import org.quarorex.ui.programm.ProgrammOverviewActivity;
import org.quarorex.util.DisclaimerDialog;
import org.quarorex.webservice.lib.R;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class OverviewJobsTest extends AppTestBase {

	/** First start with the server down: error dialog, Retry, disclaimer, welcome, scored grid. */
	@Test
	public void firstStartRetriesThenShowsDialogsAndScoredGrid() {
		// Takes the port from the text after the last ':' of the base address, e.g. a base ending
		// in ":8123" gives 8123. The server can then restart on the same port the app already
		// points at.
		int port = Integer.parseInt(server.base().substring(server.base().lastIndexOf(':') + 1));
		server.stop();
		// The activity is built directly and seenFirstStart is not called, because the test
		// expects the disclaimer and welcome dialogs after the error.
		ProgrammOverviewActivity activity = Robolectric.buildActivity(ProgrammOverviewActivity.class).setup().get();
		waitFor("the error dialog", () -> latest() != null && "Error :-(".equals(String.valueOf(shadowOf(latest()).getTitle())));
		AlertDialog error = latest();
		assertEquals("Retry", button(error, DialogInterface.BUTTON_POSITIVE));
		assertEquals("Down?!?", button(error, DialogInterface.BUTTON_NEUTRAL));
		assertEquals("Quit", button(error, DialogInterface.BUTTON_NEGATIVE));
		// The server restarts before Retry is clicked, so the retried fetch succeeds and the grid
		// fills.
		server.start(port);
		error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("the thumbnails", () -> grid(activity).getChildCount() > 1);
		assertEquals(10, grid(activity).getAdapter().getCount());
		assertTrue(info(activity, 0).startsWith("4"));
		assertTrue(info(activity, 1).startsWith("34"));
		// The disclaimer is found by its positive button text among all shown dialogs, not as the
		// latest dialog, because another dialog may have opened after it.
		AlertDialog disclaimer = shown("Zustimmen");
		assertEquals("Ablehnen", button(disclaimer, DialogInterface.BUTTON_NEGATIVE));
		disclaimer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("the disclaimer accepted", () -> DisclaimerDialog.isDisclaimerAccepted(activity));
		assertEquals("Welcome :-)", String.valueOf(shadowOf(shown("OK")).getTitle()));
	}

	/** All images: 24 posts, then the older ones near the end of the grid. */
	@Test
	public void endlessFeedFetchesOlderPosts() {
		seenFirstStart();
		prefs().edit().putBoolean("isFeaturedMode", false).commit();
		ProgrammOverviewActivity activity = startOverview();
		// 26 items means the first page of 24 plus 2 older posts loaded because the grid reached
		// its end.
		waitFor("the older posts", () -> grid(activity).getAdapter().getCount() == 26);
		List<String> feeds = feeds();
		assertEquals(2, feeds.size());
		assertTrue(feeds.get(0).endsWith("/api/items/get?flags=1&promoted=0"));
		// The second feed request carries the older cursor, which shows that paging continued from
		// the first page.
		assertTrue(feeds.get(1).contains("older=3&"));
		assertEquals(Arrays.asList("36", "33", "32"), ids(activity).subList(0, 3));
		assertEquals(Arrays.asList("2", "1"), ids(activity).subList(24, 26));
	}

	/** A pull on the grid fetches the feed again, rebuilds the grid and stops the spinner. */
	@Test
	public void pullToRefreshRebuildsGrid() throws Exception {
		seenFirstStart();
		ProgrammOverviewActivity activity = startOverview();
		ListAdapter before = grid(activity).getAdapter();
		int feeds = feeds().size();
		SwipeRefreshLayout layout = (SwipeRefreshLayout) activity.findViewById(R.id.ptr_layout);
		// SwipeRefreshLayout has no public getter for its refresh listener, so the test reads the
		// private mListener field by reflection. That field name is tied to the support library's
		// internals.
		Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
		listener.setAccessible(true);
		// The spinner is set on first so that the isRefreshing check below proves the activity
		// turned it off after reloading.
		layout.setRefreshing(true);
		((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
		// A different adapter instance shows that the grid was rebuilt, not just updated.
		waitFor("the rebuilt grid", () -> grid(activity).getAdapter() != before);
		assertFalse(layout.isRefreshing());
		// Exactly one extra feed request is made per pull.
		assertEquals(feeds + 1, feeds().size());
		assertEquals(10, grid(activity).getAdapter().getCount());
	}

	/** The menu toggles promoted / all images, and a new start keeps the choice. */
	@Test
	public void featuredToggleIsRemembered() {
		seenFirstStart();
		ProgrammOverviewActivity activity = startOverview();
		assertEquals("Currently: Promoted", menu(activity).findItem(R.id.menu_featured).getTitle());
		ListAdapter before = grid(activity).getAdapter();
		int feeds = feeds().size();
		chooseMenu(activity, R.id.menu_featured);
		assertEquals("Loading new images", ShadowToast.getTextOfLatestToast());
		assertEquals("Currently: All images", menu(activity).findItem(R.id.menu_featured).getTitle());
		waitFor("all images", () -> grid(activity).getAdapter() != before);
		// The index feeds is the size the list had before the toggle, so this is the first feed
		// request made after the toggle.
		assertTrue(feeds().get(feeds).endsWith("?flags=1&promoted=0"));
		int again = feeds().size();
		// A new overview reads the saved choice. Only the requests after index again are checked,
		// which keeps the earlier promoted requests out of the check.
		ProgrammOverviewActivity next = startOverview();
		assertEquals("Currently: All images", menu(next).findItem(R.id.menu_featured).getTitle());
		assertTrue(feeds().stream().skip(again).anyMatch(r -> r.endsWith("?flags=1&promoted=0")));
		assertFalse(feeds().stream().skip(again).anyMatch(r -> r.contains("promoted=1")));
	}

	/** Search dialog with history; blank ignored; hits open a titled overview; no hits toast. */
	@Test
	public void searchByTag() {
		seenFirstStart();
		// The history is preset to "dog" so the dialog can be checked for its suggestion, and so
		// the new query can be seen being appended after it.
		prefs().edit().putBoolean("isFeaturedMode", false).putString("searchHistory", "dog").commit();
		ProgrammOverviewActivity activity = startOverview();
		chooseMenu(activity, R.id.menu_search);
		AlertDialog dialog = latest();
		assertEquals("Search", String.valueOf(shadowOf(dialog).getTitle()));
		assertEquals("dog", ((AutoCompleteTextView) shadowOf(dialog).getView()).getAdapter().getItem(0));
		search(activity, "   ");
		// A blank query starts no activity.
		assertNull(shadowOf(activity).getNextStartedActivity());
		search(activity, "cat");
		// The new query is appended after the existing entry.
		assertEquals("dog,cat", prefs().getString("searchHistory", null));
		ProgrammOverviewActivity cat = followIntent(activity, ProgrammOverviewActivity.class);
		waitFor("the hits", () -> grid(cat).getAdapter() != null);
		// The results overview uses the search text as its title.
		assertEquals("cat", cat.getTitle().toString());
		assertEquals(Arrays.asList("26", "15", "9", "4", "1"), ids(cat));
		search(activity, "zebra");
		ProgrammOverviewActivity none = followIntent(activity, ProgrammOverviewActivity.class);
		waitFor("the no-hits toast", () -> ShadowToast.showedToast("No search results"));
		// A search with no hits shows a toast and finishes its overview.
		assertTrue(none.isFinishing());
	}

	/** Silent login at start, logout from the menu, login through the dialog. */
	@Test
	public void loginAndLogout() {
		seenFirstStart();
		savedLogin("alma", "alma-pass");
		ProgrammOverviewActivity activity = startOverview();
		assertEquals("Logout", menu(activity).findItem(R.id.menu_login).getTitle());
		// A saved login triggers exactly one login request at start, without a dialog.
		assertEquals(1, requests("POST /pr0gramm.com/api/user/login").size());
		chooseMenu(activity, R.id.menu_login);
		waitFor("the logout", () -> "Login".equals(menu(activity).findItem(R.id.menu_login).getTitle()));
		assertEquals(1, requests("POST /pr0gramm.com/api/user/logout").size());
		chooseMenu(activity, R.id.menu_login);
		AlertDialog dialog = latest();
		assertEquals("Login", String.valueOf(shadowOf(dialog).getTitle()));
		// The same form layout as the login dialog elsewhere: user name at index 0, password at
		// index 1.
		LinearLayout form = (LinearLayout) shadowOf(dialog).getView();
		((EditText) form.getChildAt(0)).setText("alma");
		((EditText) form.getChildAt(1)).setText("alma-pass");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("the welcome toast", () -> ShadowToast.showedToast("Welcome alma"));
		assertEquals("Logout", menu(activity).findItem(R.id.menu_login).getTitle());
	}

	/** The favourites list shows the user's favourites, newest favourite first. */
	@Test
	public void favouritesNewestFirst() throws Exception {
		seenFirstStart();
		savedLogin("alma", "alma-pass");
		ProgrammOverviewActivity activity = startOverview();
		// The favourites are set in the order 27, 9, 15, so listing the newest first gives 15, 9,
		// 27.
		for (String id : new String[] {"27", "9", "15"}) {
			activity.api.likeItem(activity.api.getItemById(id), ItemLikeStatus.Favorite);
		}
		chooseMenu(activity, R.id.menu_favs);
		ProgrammOverviewActivity favs = followIntent(activity, ProgrammOverviewActivity.class);
		waitFor("the favourites", () -> grid(favs).getAdapter() != null);
		assertEquals("alma", favs.getTitle().toString());
		assertEquals(Arrays.asList("15", "9", "27"), ids(favs));
		// The newest feed request is the favourites query, which carries a likes parameter and no
		// promoted parameter.
		assertTrue(feeds().get(feeds().size() - 1).endsWith("?flags=1&likes=alma"));
	}

	/** Safe-for-work setting 2 asks the feed for flags=2 and shows nsfw posts only. */
	@Test
	public void safeForWorkModeSetsFlags() {
		seenFirstStart();
		// The mode is stored as the string "2". The feed then asks for flags=2, and the grid holds
		// exactly the six ids the server returns for it.
		prefs().edit().putBoolean("isFeaturedMode", false).putString("safeForMode2", "2").commit();
		ProgrammOverviewActivity activity = startOverview();
		assertEquals(Arrays.asList("34", "29", "23", "17", "12", "5"), ids(activity));
		assertTrue(feeds().get(0).endsWith("?flags=2&promoted=0"));
	}

	/**
	 * Streams the recorded lines while holding the list's own monitor, so the filtered copy is
	 * taken in one step. It keeps only the lines that start with prefix, e.g. "GET
	 * /pr0gramm.com/api/items/get".
	 */
	private List<String> requests(String prefix) {
		synchronized (server.requests) {
			return server.requests.stream().filter(r -> r.startsWith(prefix)).collect(Collectors.toList());
		}
	}

	private List<String> feeds() {
		return requests("GET /pr0gramm.com/api/items/get");
	}

	/**
	 * Reads each adapter item's id in adapter order. This assumes every item in the grid's adapter
	 * is a WebServiceItem.
	 */
	private static List<String> ids(ProgrammOverviewActivity activity) {
		List<String> ids = new ArrayList<>();
		for (int i = 0; i < grid(activity).getAdapter().getCount(); i++) {
			ids.add(((WebServiceItem) grid(activity).getAdapter().getItem(i)).getId());
		}
		return ids;
	}

	/**
	 * getChildAt indexes laid-out child views, so cell must already have been rendered.
	 */
	private static String info(ProgrammOverviewActivity activity, int cell) {
		return ((TextView) grid(activity).getChildAt(cell).findViewById(R.id.gridSubViewInfoText)).getText().toString();
	}

	private static AlertDialog latest() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static String button(AlertDialog dialog, int which) {
		return dialog.getButton(which).getText().toString();
	}

	/**
	 * Returns the first shown alert dialog whose positive button text is positive. If none
	 * matches, it throws AssertionError so the test fails with a clear message.
	 */
	private static AlertDialog shown(String positive) {
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog instanceof AlertDialog && positive.equals(button((AlertDialog) dialog, DialogInterface.BUTTON_POSITIVE))) {
				return (AlertDialog) dialog;
			}
		}
		throw new AssertionError("no dialog with " + positive);
	}

	/**
	 * Opens the search dialog, enters text and confirms. The always-true wait then returns on its
	 * first check.
	 */
	private static void search(ProgrammOverviewActivity activity, String text) {
		chooseMenu(activity, R.id.menu_search);
		((AutoCompleteTextView) shadowOf(latest()).getView()).setText(text);
		latest().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("the search", () -> true);
	}
}
