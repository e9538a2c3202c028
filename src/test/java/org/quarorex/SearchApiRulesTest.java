/*
 * Tests the search api's rules directly, with no activity: comment threading, how the user's sync
 * log sets like states, tag filtering in the detail text, feed request parameters and paging,
 * recovery after a failed fetch, and instance registration. createUserApi runs before each test
 * and sets up Network and the user api singleton, which the login and voting calls here go
 * through. feed creates an api and fetches its first page. details waits for the asynchronous
 * detail callback and strips its HTML to plain text. comment builds one JSON comment record for
 * addCommentsToItem.
 */
package org.quarorex;

import static org.junit.Assert.*;

import android.preference.PreferenceManager;
import android.text.Html;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONValue;

import org.junit.Before;
import org.junit.Test;
import org.quarorex.api.ProgrammSearchApi;
import org.quarorex.api.ProgrammSearchApi.SafeForMode;
import org.quarorex.api.ProgrammUserApi;
import org.quarorex.api.objects.ProComment;
import org.quarorex.api.objects.ProItem;
import org.quarorex.api.webservice.WebServiceSearchApi;
import org.quarorex.api.webservice.WebServiceSearchApi.CommentLikeStatus;
import org.quarorex.api.webservice.WebServiceSearchApi.ItemLikeStatus;
import org.quarorex.api.webservice.objects.WebServiceComment;
import org.quarorex.app.WebserviceApplication;
import org.quarorex.util.ObjectRunnable;
import org.quarorex.util.network.Network;
import org.robolectric.RuntimeEnvironment;

public class SearchApiRulesTest extends AppTestBase {

	private WebserviceApplication app;

	@Before
	public void createUserApi() {
		app = (WebserviceApplication) RuntimeEnvironment.getApplication();
		Network.init(app);
		ProgrammUserApi.createOnce(app);
	}

	/** Replies sit one level below their parent, best first among siblings, with reply counts; orphans are dropped; comments with one id are equal; quick repeated fetches add no duplicates. */
	@Test
	public void commentsAreThreadedBestFirstWithoutOrphans() throws Exception {
		ProgrammSearchApi api = ProgrammSearchApi.createInstance(app, "*", SafeForMode.SFW, false);
		ProItem item = new ProItem();
		// An item with no comments can fetch comments. Once all 5 are loaded, the check at count 5
		// returns false.
		assertTrue(api.canFetchNextComments(item, null, 0));
		// addCommentsToItem is private, so it is called by reflection with the item and a parsed
		// JSON array.
		Method add = ProgrammSearchApi.class.getDeclaredMethod("addCommentsToItem", ProItem.class, JSONArray.class);
		add.setAccessible(true);
		// Score is up minus down: 2 gives 8 and 1 gives 5, so 2 comes first. Under 1, 4 (score 3)
		// comes before 3 (score 1), and 5 sits under 3 at level 2. Comment 6 has the parent 99,
		// which does not exist, so it is dropped, and its reply 7 goes with it. That leaves 5
		// comments, with 2 replies on 1 and 1 reply on 3.
		add.invoke(api, item, JSONValue.parse("[" + String.join(",", comment(1, 0, 5, 0), comment(2, 0, 9, 1), comment(3, 1, 1, 0),
				comment(4, 1, 4, 1), comment(5, 3, 0, 0), comment(6, 99, 50, 0), comment(7, 6, 9, 0)) + "]"));
		StringBuilder shown = new StringBuilder();
		for (WebServiceComment c : item.getComments()) {
			shown.append(c.getId()).append('/').append(c.getLevel()).append('/').append(c.getCountReplies()).append(' ');
		}
		assertEquals("2/0/0 1/0/2 4/1/0 3/1/1 5/2/0 ", shown.toString());
		assertEquals(5, item.getCommentCount());
		assertFalse(api.canFetchNextComments(item, null, 5));
		ProComment sameId = new ProComment();
		sameId.setId("4");
		// A new ProComment with only the id "4" is found at index 2, so comments are compared by
		// id.
		assertEquals(2, item.getComments().indexOf(sameId));

		// two quick detail requests for a post without tags leave each of its comments once
		ProItem discussion = (ProItem) feed("*", SafeForMode.SFW, true).getItemById("3");
		int[] answered = { 0 };
		for (int i = 0; i < 2; i++) {
			api.getHtmlFormattedAdditionalDetailInfoForItem(discussion, new ObjectRunnable<String>() {
				@Override
				public void run() {
					answered[0] += getData() == null ? 0 : 1;
				}
			});
		}
		waitFor("both details", () -> answered[0] == 2);
		assertEquals(6, discussion.getComments().size());
	}

	/** Jobs 14 and 7: the sync log's latest code per item (1, 2, 3, 10) and comment (4, 5, 6) is applied; favourites come newest first. */
	@Test
	public void syncLogSetsLikeStatesAndFavouritesOrder() throws Exception {
		assertTrue(ProgrammUserApi.getInstance().login("alma", "alma-pass"));
		ProgrammSearchApi voter = feed("*", SafeForMode.SFW, false);
		// Read as pairs with ids: 33 Minus, 31 Plus then Favorite, 28 Favorite, and 27 Favorite
		// then Neutral. A later vote on the same item replaces the earlier one.
		ItemLikeStatus[] votes = { ItemLikeStatus.Minus, ItemLikeStatus.Plus, ItemLikeStatus.Favorite,
				ItemLikeStatus.Favorite, ItemLikeStatus.Favorite, ItemLikeStatus.Neutral };
		String[] ids = { "33", "31", "31", "28", "27", "27" };
		for (int i = 0; i < ids.length; i++) {
			voter.likeItem(voter.getItemById(ids[i]), votes[i]);
		}
		CommentLikeStatus[] commentVotes = { CommentLikeStatus.Plus, CommentLikeStatus.Minus, CommentLikeStatus.Plus, CommentLikeStatus.Neutral };
		String[] commentIds = { "1", "2", "5", "5" };
		for (int i = 0; i < commentIds.length; i++) {
			ProComment comment = new ProComment();
			comment.setId(commentIds[i]);
			voter.likeComment(comment, commentVotes[i]);
		}

		// A new api reads the like states back. 36 was never voted on, so it stays Neutral.
		ProgrammSearchApi synced = feed("*", SafeForMode.SFW, false);
		String[] expected = { "33", "Minus", "31", "Favorite", "28", "Favorite", "27", "Neutral", "36", "Neutral" };
		for (int i = 0; i < expected.length; i += 2) {
			assertEquals(expected[i], expected[i + 1], synced.getItemById(expected[i]).getLikeStatus().toString());
		}
		ProItem discussion = (ProItem) synced.getItemById("3");
		// The comments are loaded through details. Comment 5 was voted Plus and then Neutral, so
		// it ends Neutral.
		details(synced, discussion);
		assertEquals(CommentLikeStatus.Plus, synced.getCommentById(discussion, "1").getLikeStatus());
		assertEquals(CommentLikeStatus.Minus, synced.getCommentById(discussion, "2").getLikeStatus());
		assertEquals(CommentLikeStatus.Neutral, synced.getCommentById(discussion, "5").getLikeStatus());

		ProgrammSearchApi favourites = feed("likes:alma", SafeForMode.SFW, true);
		// 27 dropped out of the favourites when it went back to Neutral. 28 was favourited after
		// 31, so it is listed first.
		assertEquals("[28, 31]", favouriteIds(favourites));
	}

	/** The important-tags filter hides tags below 0.2 without stray separators; nothing left shows "no tags". */
	@Test
	public void tagDetailsHideUnimportantTags() {
		ProgrammSearchApi api = ProgrammSearchApi.createInstance(app, "*", SafeForMode.SFW, false);
		ProItem tagged = new ProItem();
		tagged.setTags(new String[] { "cat", "misc", "dog", "misc" }, new Double[] { 0.9, 0.15, 0.5, 0.1 });
		// The weights 0.15 and 0.1 fall below 0.2, so both "misc" tags are hidden and no separator
		// is left between "cat" and "dog".
		assertEquals("cat | dog", details(api, tagged));
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("showOnlyImportantTags", false).commit();
		// With the filter off, every tag is shown, duplicates included.
		assertEquals("cat | misc | dog | misc", details(api, tagged));
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("showOnlyImportantTags", true).commit();
		// The filter is turned back on, and these two fetched items must then produce "no tags".
		for (String id : new String[] { "11", "32" }) {
			ProItem fetched = new ProItem();
			fetched.setId(id);
			assertEquals("no tags", details(api, fetched));
		}
	}

	/** Jobs 2, 4, 5, 7, 8: feed requests follow the cursor, flags, promoted mode, tag and favourites; in progress or at end stops fetching. */
	@Test
	public void feedRequestsFollowCursorAndFilters() {
		// The values 0 and 8 map to no mode, while the range 1 to 7 is used below.
		assertNull(SafeForMode.fromInt(0));
		assertNull(SafeForMode.fromInt(8));
		ProgrammSearchApi all = ProgrammSearchApi.createInstance(app, "*", SafeForMode.fromInt(1), false);
		List<Boolean> fetchableWhileFetching = new ArrayList<>();
		// The listener checks whether another fetch is allowed each time a fetch starts. Both
		// entries being false shows a fetch in progress blocks the next one.
		all.setProgressListener(on -> {
			if (on) {
				fetchableWhileFetching.add(all.canFetchNextItems(all.getItemCount()));
			}
		});
		// getNextItemsInfo returns only after the page has been stored, so the count can be
		// checked right away.
		all.getNextItemsInfo(0);
		assertEquals(24, all.getItemCount());
		assertFalse(all.isReachedEnd());
		assertFalse(all.canFetchNextItems(23));
		// Position 20 of 24 is close enough to the end to need another page. After the end is
		// reached, 25 of 26 no longer qualifies.
		assertTrue(all.checkIfItemFetchIsNecessaryAndPossible(20, 24));
		all.getNextItemsInfo(24);
		assertEquals(26, all.getItemCount());
		assertTrue(all.isReachedEnd());
		assertFalse(all.checkIfItemFetchIsNecessaryAndPossible(25, 26));
		assertEquals("[false, false]", fetchableWhileFetching.toString());
		// The tag "Cat" is sent lowercase as tags=cat with promoted=1. The likes query sends
		// likes=alma and has no promoted parameter.
		feed("Cat", SafeForMode.fromInt(3), true);
		feed("likes:alma", SafeForMode.fromInt(7), true);
		List<String> queries = new ArrayList<>();
		// Only the part after '?' is collected, in request order, so the expected string also
		// checks the order of the four fetches.
		for (String request : server.requests) {
			if (request.contains("/api/items/get?")) {
				queries.add(request.substring(request.indexOf('?') + 1));
			}
		}
		assertEquals("[flags=1&promoted=0, older=3&flags=1&promoted=0, flags=3&promoted=1&tags=cat, flags=7&likes=alma]",
				queries.toString());
	}

	/** A failed page fetch ends the progress and leaves the feed free to fetch again. */
	@Test
	public void failedFetchLeavesFeedFetchable() {
		ProgrammSearchApi api = ProgrammSearchApi.createInstance(app, "*", SafeForMode.SFW, false);
		List<Boolean> progress = new ArrayList<>();
		// The recorded progress shows true when the fetch starts and false when it fails.
		api.setProgressListener(progress::add);
		server.stop();
		// A failed fetch returns null instead of throwing.
		assertNull(api.getNextItemsInfo(0));
		assertEquals("[true, false]", progress.toString());
		assertTrue(api.canFetchNextItems(0));
	}

	/** A restored api replaces the registered one for its query only when it holds more items. */
	@Test
	public void addAndOverwriteInstanceKeepsFullerInstance() {
		ProgrammSearchApi fuller = feed("*", SafeForMode.SFW, false);
		ProgrammSearchApi empty = ProgrammSearchApi.createInstance(app, "*", SafeForMode.SFW, false);
		// Registering the fetched api returns it. Registering the empty api afterwards still
		// returns the fuller one, and the query "*" still resolves to the fuller api.
		assertSame(fuller, WebServiceSearchApi.addAndOverwriteInstance(app, fuller));
		assertSame(fuller, WebServiceSearchApi.addAndOverwriteInstance(app, empty));
		assertSame(fuller, WebServiceSearchApi.getInstance(app, "*"));
	}

	/**
	 * Creates an api for the query, mode and promoted flag, then fetches its first page.
	 */
	private ProgrammSearchApi feed(String query, SafeForMode mode, boolean promoted) {
		ProgrammSearchApi api = ProgrammSearchApi.createInstance(app, query, mode, promoted);
		api.getNextItemsInfo(0);
		return api;
	}

	/**
	 * Lists the item ids in the api's order as a bracketed string, e.g. "[28, 31]".
	 */
	private static String favouriteIds(ProgrammSearchApi api) {
		List<String> ids = new ArrayList<>();
		for (int i = 0; i < api.getItemCount(); i++) {
			ids.add(api.getItem(i).getId());
		}
		return ids.toString();
	}

	/**
	 * Waits until the detail callback has run, then converts its HTML to plain text, so "cat |
	 * dog" can be compared directly.
	 */
	private static String details(ProgrammSearchApi api, ProItem item) {
		String[] shown = { null };
		api.getHtmlFormattedAdditionalDetailInfoForItem(item, new ObjectRunnable<String>() {
			@Override
			public void run() {
				shown[0] = Html.fromHtml(getData()).toString();
			}
		});
		waitFor("item details", () -> shown[0] != null);
		return shown[0];
	}

	/**
	 * Only id, parent, up and down vary. The name, mark, created time and content are fixed, since
	 * these tests do not check them.
	 */
	private static String comment(int id, int parent, int up, int down) {
		return "{\"id\":" + id + ",\"parent\":" + parent + ",\"up\":" + up + ",\"down\":" + down
				+ ",\"name\":\"n\",\"mark\":0,\"created\":1794960000,\"content\":\"c\"}";
	}
}
