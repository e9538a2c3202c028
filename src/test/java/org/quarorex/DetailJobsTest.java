package org.quarorex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.VideoView;

import com.filippudak.ProgressPieView.ProgressPieView;
import com.joanzapata.android.iconify.Iconify;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.time.Duration;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;
import net.minidev.json.JSONValue;

import org.junit.Test;
import org.quarorex.api.ProgrammSearchApi;
import org.quarorex.api.ProgrammSearchApi.SafeForMode;
import org.quarorex.api.webservice.objects.WebServiceComment;
import org.quarorex.ui.programm.ProgrammOverviewActivity;
import org.quarorex.ui.webservice.activities.Detailed3Activity;
import org.quarorex.ui.webservice.views.DetailedWebServiceItemFragment;
import org.quarorex.ui.webservice.views.PreloadDialog;
import org.quarorex.ui.webservice.views.TouchImageView;
import org.quarorex.ui.webservice.views.WebItemView;
import org.quarorex.util.network.Network;
import org.quarorex.webservice.lib.R;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import pl.droidsonroids.gif.GifDrawable;

public class DetailJobsTest extends AppTestBase {

	/**
	 * The preferences are written before startOverview, so the activity reads them while it is
	 * created. A null user leaves no saved login, and the start stays logged out.
	 */
	private static ProgrammOverviewActivity overview(boolean promoted, String user) {
		seenFirstStart();
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("isFeaturedMode", promoted).commit();
		if (user != null) {
			// The password is derived from the user name; for example, user bruno gets bruno-pass.
			savedLogin(user, user + "-pass");
		}
		return startOverview();
	}

	private static Detailed3Activity open(ProgrammOverviewActivity overview, int position) {
		// No view is passed; the position and the id are both the cell index.
		grid(overview).performItemClick(null, position, position);
		Detailed3Activity detail = followIntent(overview, Detailed3Activity.class);
		// The active fragment is static, so the wait also checks that it belongs to this detail
		// activity and not to one left over from an earlier launch.
		waitFor("the page", () -> DetailedWebServiceItemFragment.getActiveFragment().getActivity() == detail);
		return detail;
	}

	private static <T extends View> T on(int id) {
		// Reads from whichever page is active at the moment of the call, so after the pager
		// changes page the same id finds the new page's view.
		return DetailedWebServiceItemFragment.getActiveFragment().getView().findViewById(id);
	}

	private static String shown(int id) {
		// Waits for text that is not empty, because the page fills its fields only after loading.
		waitFor("text " + id, () -> ((TextView) on(id)).length() > 0);
		return ((TextView) on(id)).getText().toString();
	}

	private static View media() {
		WebItemView item = on(R.id.detailedWebView1);
		// Media is ready once a type is known and the first child is a container. That container's
		// first child is then the image, web, video or progress view.
		waitFor("media", () -> item.getMediaType() != null && item.getChildAt(0) instanceof ViewGroup);
		return ((ViewGroup) item.getChildAt(0)).getChildAt(0);
	}

	private static ListView comments(int count) {
		ListView list = on(R.id.listViewComments);
		// Requires both the expected count and at least one laid-out row, so callers can use
		// getChildAt(0) safely.
		waitFor(count + " comments", () -> list.getAdapter() != null && list.getAdapter().getCount() == count && list.getChildCount() > 0);
		return list;
	}

	private static JSONObject standIn(String path, int id) throws Exception {
		try (InputStream in = new URL(System.getProperty(Network.SERVER_PROPERTY) + "/pr0gramm.com/api/" + path).openStream()) {
			JSONObject answer = (JSONObject) JSONValue.parse(in);
			// Feed answers hold an items array and item-info answers hold a comments array; the
			// entry is then matched by its numeric id.
			for (Object o : (JSONArray) answer.get(answer.containsKey("items") ? "items" : "comments")) {
				// The int id is boxed to Integer, so this matches only when the parser returned an
				// Integer for the JSON value.
				if (((JSONObject) o).get("id").equals(id)) {
					return (JSONObject) o;
				}
			}
			throw new AssertionError(id + " not in " + answer);
		}
	}

	private static void frames(View view) {
		// Sixty steps of 16 ms, about one second, during which computeScroll moves the panel's
		// scroll animation forward.
		for (int i = 0; i < 60; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
			view.computeScroll();
		}
	}

	private static void pinch(View view, float... spreads) {
		MotionEvent.PointerProperties[] p = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
		MotionEvent.PointerCoords[] c = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
		long t = SystemClock.uptimeMillis();
		// The first finger goes down alone at the left point of the first spread.
		view.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100 - spreads[0], 100, 0));
		for (int i = 0; i < spreads.length; i++) {
			for (int k = 0; k < 2; k++) {
				p[k].id = k;
				p[k].toolType = MotionEvent.TOOL_TYPE_FINGER;
				// The two fingers mirror each other around x = 100, so they are twice the spread
				// apart; spreads 100 to 250 give distances of 200 to 500.
				c[k].x = k == 0 ? 100 - spreads[i] : 100 + spreads[i];
				c[k].y = 100;
			}
			// The first step adds the second finger by putting pointer index 1 into the action's
			// index bits; every later step only moves both fingers.
			int action = i == 0 ? MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT) : MotionEvent.ACTION_MOVE;
			view.onTouchEvent(MotionEvent.obtain(t, t + 10 * i, action, 2, p, c, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0));
		}
	}

	/** A single tap: down and up at one point of the view. */
	private static void tap(View view, float x, float y) {
		long now = SystemClock.uptimeMillis();
		// The tap is dispatched, not passed to onTouchEvent, so child views and gesture handlers
		// receive it the way they would on a device.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
	}

	private static String icon(String name) {
		// The expected button text is built from the same icon markup, so the comparisons never
		// depend on glyph values.
		return Iconify.compute("{fa-" + name + "}").toString();
	}

	/** Tap a cell, pinch zoom, swipe, progress pie then image, web view, video, error view, GIF; back collapses comments; older posts reached. */
	@Test
	public void detailPager() {
		Detailed3Activity detail = open(overview(false, null), 9);
		ViewPager pager = detail.findViewById(R.id.detailedViewPager);
		// The pager opens on the index of the tapped cell.
		assertEquals(9, pager.getCurrentItem());
		assertTrue(shown(R.id.detailedTextViewVotes).startsWith("7 "));
		View image = media();
		assertTrue(image instanceof TouchImageView && !(((ImageView) image).getDrawable() instanceof GifDrawable));
		float[] fitted = new float[9], zoomed = new float[9];
		((ImageView) image).getImageMatrix().getValues(fitted);
		pinch(image, 100, 150, 200, 250);
		((ImageView) image).getImageMatrix().getValues(zoomed);
		assertTrue(zoomed[Matrix.MSCALE_X] > fitted[Matrix.MSCALE_X] * 1.5f);
		pager.setCurrentItem(10);
		assertTrue(media() instanceof WebView);
		pager.setCurrentItem(15);
		// Read right after the page change, before media() waits, while the progress pie is still
		// in place.
		assertEquals("downloading", ((ProgressPieView) ((ViewGroup) on(R.id.detailedWebView1)).getChildAt(0)).getText());
		VideoView video = (VideoView) media();
		// Calls the video's error listener the way a failed playback would, and the page must then
		// replace the video with its message.
		shadowOf(video).getOnErrorListener().onError(null, 1, 0);
		assertEquals("Sorry, Android cannot play this video.", shown(R.id.textViewMsg));
		pager.setCurrentItem(20);
		assertTrue(((ImageView) media()).getDrawable() instanceof GifDrawable);
		SlidingUpPanelLayout panel = (SlidingUpPanelLayout) DetailedWebServiceItemFragment.getActiveFragment().getView();
		on(R.id.detailedButtonComments).performClick();
		// Runs the slide animation to its end before the panel state is read.
		frames(panel);
		assertEquals(SlidingUpPanelLayout.PanelState.EXPANDED, panel.getPanelState());
		// The first back press only collapses the open panel; the activity finishes on a later
		// back press, once the panel is closed.
		detail.onBackPressed();
		frames(panel);
		assertEquals(SlidingUpPanelLayout.PanelState.COLLAPSED, panel.getPanelState());
		assertFalse(detail.isFinishing());
		pager.setCurrentItem(25);
		// The votes for page 25 appear only after the pager has loaded that later page.
		assertTrue(shown(R.id.detailedTextViewVotes).startsWith("10 "));
		detail.onBackPressed();
		assertTrue(detail.isFinishing());
	}

	/** Author in its mark colour, source host that opens the full URL, votes and age, important tags only, long press on share hides tags. */
	@Test
	public void itemInfo() {
		Detailed3Activity detail = open(overview(false, null), 16);
		ViewPager pager = detail.findViewById(R.id.detailedViewPager);
		assertEquals("landscape | old photo", shown(R.id.detailedTextViewDetailInfo));
		Spanned author = (Spanned) ((TextView) on(R.id.detailedTextViewAuthor)).getText();
		assertEquals("bruno \u25cf", author.toString());
		assertEquals(Color.parseColor("#5BB91C"), author.getSpans(0, author.length(), ForegroundColorSpan.class)[0].getForegroundColor());
		TextView link = on(R.id.detailedTextViewSource);
		assertEquals("source.invalid", link.getText().toString());
		// Taps two pixels inside the left padding edge, at half the view's height, so the touch
		// lands on the link text.
		tap(link, link.getTotalPaddingLeft() + 2, link.getHeight() / 2);
		Intent opened = shadowOf(detail).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals("http://source.invalid/old-photo", opened.getDataString());
		assertTrue(shown(R.id.detailedTextViewVotes).matches("44 . \\| 6 . \\| (\\d+ \\w+ ago|yesterday|last \\w+)"));
		// Each long press on share switches the tag line between hidden and visible.
		on(R.id.detailedButtonShare).performLongClick();
		assertEquals(View.GONE, on(R.id.detailedTextViewDetailInfo).getVisibility());
		on(R.id.detailedButtonShare).performLongClick();
		assertEquals(View.VISIBLE, on(R.id.detailedTextViewDetailInfo).getVisibility());
		pager.setCurrentItem(17);
		assertEquals("no tags", shown(R.id.detailedTextViewDetailInfo));
		// The filter is switched off before moving to page 12, so that page is built with all of
		// its tags.
		PreferenceManager.getDefaultSharedPreferences(pager.getContext()).edit().putBoolean("showOnlyImportantTags", false).commit();
		pager.setCurrentItem(12);
		assertEquals("misc", shown(R.id.detailedTextViewDetailInfo));
	}

	/** The thread of post 3, best first, indented by level, with reply counts. */
	@Test
	public void commentThread() {
		open(overview(true, null), 9);
		ListView list = comments(6);
		StringBuilder rows = new StringBuilder();
		for (int i = 0; i < 6; i++) {
			View row = list.getAdapter().getView(i, null, list);
			TextView content = row.findViewById(R.id.commentSubViewContent);
			// Each row is recorded as its left padding, content and reply label. Padding grows by
			// 15 per nesting level: 5, 20, 35.
			rows.append(content.getPaddingLeft()).append(' ').append(content.getText()).append(' ')
					.append(((TextView) row.findViewById(R.id.commentSubViewReplies)).getText()).append('\n');
		}
		// Every reply comes directly under its parent, so the order walks the tree depth first.
		assertEquals("5 A second top-level comment. 1 reply\n20 Agreed. \n5 First! 2 replies\n"
				+ "20 Not quite first. 1 reply\n35 A reply to a reply. \n20 Another reply to the first comment. \n", rows.toString());
		// a row recycled for another comment with the same text shows that comment
		View row = list.getAdapter().getView(0, null, list);
		((WebServiceComment) list.getAdapter().getItem(1)).setContent("A second top-level comment.");
		// After recycling, the row must show comment 1's values: padding 20 and no reply label,
		// not row 0's padding 5 and its reply count.
		list.getAdapter().getView(1, row, list);
		assertEquals(20, row.findViewById(R.id.commentSubViewContent).getPaddingLeft());
		assertEquals("", ((TextView) row.findViewById(R.id.commentSubViewReplies)).getText().toString());
	}

	/** A logged-in user posts a comment and a reply; both show in the list and on the stand-in. */
	@Test
	public void postCommentAndReply() throws Exception {
		open(overview(true, "bruno"), 9);
		ListView list = comments(6);
		// The old adapter is kept because the wait below needs a new adapter, not just a longer
		// list.
		Object before = list.getAdapter();
		((EditText) on(R.id.editTextComments)).setText("Hello from bruno");
		on(R.id.sendComments).performClick();
		waitFor("the rebuilt list", () -> list.getAdapter() != before && list.getAdapter().getCount() == 7 && list.getChildCount() > 0);
		assertEquals("Successfully posted", ShadowToast.getTextOfLatestToast());
		assertEquals("Hello from bruno", standIn("items/info?itemId=3", 11).get("content"));
		View row = list.getChildAt(0);
		assertEquals("A second top-level comment.", ((TextView) row.findViewById(R.id.commentSubViewContent)).getText());
		// For a logged-in user, tapping a row opens that row's reply and vote area.
		row.performClick();
		assertEquals(View.VISIBLE, row.findViewById(R.id.layoutCommentExpand).getVisibility());
		((EditText) row.findViewById(R.id.editTextReplyComment)).setText("Me too");
		row.findViewById(R.id.replyComment).performClick();
		comments(8);
		JSONObject reply = standIn("items/info?itemId=3", 12);
		// The reply's parent is comment 5, the top-ranked row that was tapped.
		assertEquals("Me too bruno 5", reply.get("content") + " " + reply.get("name") + " " + reply.get("parent"));
	}

	/** A comment vote up, again to withdraw, then down: stand-in counts and button colours. */
	@Test
	public void voteOnComment() throws Exception {
		open(overview(true, "bruno"), 9);
		View row = comments(6).getChildAt(0);
		row.performClick();
		TextView plus = row.findViewById(R.id.commentButtonVotePlus);
		TextView minus = row.findViewById(R.id.commentButtonVoteMinus);
		plus.performClick();
		// Votes are answered asynchronously. White text marks the active vote and gray the neutral
		// state.
		waitFor("plus", () -> plus.getCurrentTextColor() == Color.WHITE);
		// Comment 5 starts with 7 up votes: one plus gives 8, and a second plus withdraws it, back
		// to 7.
		assertEquals(8, standIn("items/info?itemId=3", 5).get("up"));
		plus.performClick();
		waitFor("withdrawn", () -> plus.getCurrentTextColor() == Color.GRAY);
		assertEquals(7, standIn("items/info?itemId=3", 5).get("up"));
		minus.performClick();
		waitFor("minus", () -> minus.getCurrentTextColor() == Color.WHITE);
		// Voting minus also resets the plus button to neutral.
		assertEquals(Color.GRAY, plus.getCurrentTextColor());
		assertEquals(1, standIn("items/info?itemId=3", 5).get("down"));
	}

	/** Item vote from the menu, favourite by long press; after a new start the latest vote shows. */
	@Test
	public void voteOnItem() throws Exception {
		open(overview(true, "bruno"), 0);
		TextView like = on(R.id.detailedButtonLike);
		assertEquals(icon("circle-o"), like.getText().toString());
		like.performClick();
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		assertEquals("Plus", popup.getMenu().getItem(2).getTitle());
		// Calls the popup's listener with item 2, Plus, as a menu selection would.
		shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(2));
		waitFor("plus", () -> like.getText().toString().equals(icon("plus-circle")));
		// After the plus the post has 6 up votes, so it started with 5 in the promoted feed.
		assertEquals(6, standIn("items/get?flags=1&promoted=1", 36).get("up"));
		like.performLongClick();
		waitFor("favourite", () -> like.getText().toString().equals(icon("heart")));
		// The favourite is checked in the feed of posts liked by the logged-in user.
		assertEquals(36, standIn("items/get?flags=1&likes=bruno", 36).get("id"));
		// Clears the cache and session singletons as a new start would. The saved login stays in
		// the preferences, so the heart shown afterwards cannot come from in-memory state.
		prepareDevice();
		open(startOverview(), 0);
		assertEquals(icon("heart"), ((TextView) on(R.id.detailedButtonLike)).getText().toString());
	}

	/** The tags dialog: a tag starts a search for it; a logged-in user's own tag is saved. */
	@Test
	public void tagsDialog() {
		Detailed3Activity detail = open(overview(true, "bruno"), 7);
		assertEquals("cat", shown(R.id.detailedTextViewDetailInfo));
		on(R.id.detailedTextViewDetailInfo).performClick();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView tags = dialog.findViewById(R.id.listViewTags);
		assertEquals("cat", tags.getAdapter().getItem(0));
		tags.performItemClick(null, 0, 0);
		Intent search = shadowOf(detail).getNextStartedActivity();
		assertEquals(ProgrammOverviewActivity.class.getName(), search.getComponent().getClassName());
		assertEquals("cat", search.getStringExtra("query"));
		((EditText) dialog.findViewById(R.id.editTags)).setText("kitten");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The new tag appears on the page only after the add request. The request log then shows
		// that the request was a POST.
		waitFor("own tag", () -> ((TextView) on(R.id.detailedTextViewDetailInfo)).getText().toString().equals("cat | kitten"));
		assertTrue(server.requests.contains("POST /pr0gramm.com/api/tags/add"));
	}

	/** Share a video and an image as link or media, and save to the gallery. */
	@Test
	public void shareAndSave() {
		Detailed3Activity detail = open(overview(false, null), 15);
		media();
		on(R.id.detailedButtonShare).performClick();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Share as video", dialog.getListView().getAdapter().getItem(1));
		shadowOf(dialog).clickOnItem(1);
		// The share goes out inside a chooser, so the actual share intent is taken from its
		// EXTRA_INTENT.
		Intent shared = shadowOf(detail).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("video/*", shared.getType());
		assertTrue(((Uri) shared.getParcelableExtra(Intent.EXTRA_STREAM)).getPath().endsWith("share.webm"));
		((ViewPager) detail.findViewById(R.id.detailedViewPager)).setCurrentItem(16);
		media();
		on(R.id.detailedButtonShare).performClick();
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
		shared = shadowOf(detail).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		// For an image, entry 0 shares the link as plain text.
		assertEquals("text/plain http://img.pr0gramm.com/img/p13.png", shared.getType() + " " + shared.getStringExtra(Intent.EXTRA_TEXT));
		on(R.id.detailedButtonShare).performClick();
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
		shared = shadowOf(detail).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("image/*", shared.getType());
		assertTrue(((Uri) shared.getParcelableExtra(Intent.EXTRA_STREAM)).getPath().endsWith("share.png"));
		on(R.id.detailedButtonShare).performClick();
		// Entry 2 saves to the public pictures folder, using the same file-name form as the cache
		// files checked in preload.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(2);
		assertEquals("Saved", ShadowToast.getTextOfLatestToast());
		File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		assertTrue(new File(pictures, "pr0gramm/img%2Fp13.png").isFile());
	}

	/** Reverse image search opens the browser with the image's address. */
	@Test
	public void reverseImageSearch() {
		Detailed3Activity detail = open(overview(true, null), 0);
		on(R.id.detailedButtonGoogleSearch).performClick();
		Intent browser = shadowOf(detail).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("https://www.google.com/searchbyimage?hl=en&safe=off&site=search&image_url=http://img.pr0gramm.com/img/p36.png",
				browser.getDataString());
	}

	/** The slideshow advances on its timer, goes on after the background paused it, and a tap on the picture stops it without turning the page. */
	@Test
	public void slideshow() throws Exception {
		ProgrammOverviewActivity overview = overview(true, null);
		chooseMenu(overview, R.id.menu_slideshow);
		// The menu entry only requests the activity. The test builds it from that intent through a
		// controller so it can pause and resume it.
		ActivityController<Detailed3Activity> controller = Robolectric.buildActivity(Detailed3Activity.class,
				shadowOf(overview).getNextStartedActivity()).setup();
		assertEquals("Slideshow: Each 6 seconds next image", ShadowToast.getTextOfLatestToast());
		ViewPager pager = controller.get().findViewById(R.id.detailedViewPager);
		// Waits in real time for the timer while the looper keeps idling.
		waitFor("next page", () -> pager.getCurrentItem() == 1);
		// Pausing stops the timer; the wait after resume then needs it to advance again.
		controller.pause();
		assertEquals("Slideshow paused", ShadowToast.getTextOfLatestToast());
		controller.resume();
		waitFor("the page after the pause", () -> pager.getCurrentItem() == 2);
		View image = media();
		assertTrue(image instanceof TouchImageView);
		int[] at = new int[2];
		image.getLocationInWindow(at);
		int page = pager.getCurrentItem();
		// Taps through the root view at the image's centre in window coordinates, so the touch is
		// routed as it would be on a device.
		tap(image.getRootView(), at[0] + image.getWidth() / 2, at[1] + image.getHeight() / 2);
		assertEquals("Slideshow stopped", ShadowToast.getTextOfLatestToast());
		// Sleeps past one six-second period, so a slideshow that was still running would have
		// moved the page.
		Thread.sleep(6500);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(page, pager.getCurrentItem());
	}

	/** Preload: explanation, Start, progress dialog; the listed posts' media end up in the cache folders. */
	@Test
	public void preload() {
		ProgrammOverviewActivity overview = overview(true, null);
		chooseMenu(overview, R.id.menu_item_preload);
		AlertDialog explanation = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(shadowOf(explanation).getMessage().toString().contains("10 images"));
		explanation.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		assertEquals(10, progress.getMax());
		// Progress counts posts whose media are loaded, and this preload covers ten of them.
		waitFor("preloaded", () -> progress.getProgress() == 10);
		assertEquals("Downloaded 10 images", ShadowToast.getTextOfLatestToast());
		// After finishing, the dialog has to close within two seconds of looper time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertFalse(progress.isShowing());
		File cache = new File(Environment.getExternalStorageDirectory(), ".pr0gramm");
		// The ids of the ten posts in feed order. Each one needs both its full image and its
		// thumbnail.
		for (int id : new int[] {36, 33, 27, 24, 21, 18, 15, 9, 6, 3}) {
			// %% is a literal percent sign in the format, and %02d pads the id, so 6 gives
			// img%2Fp06.png.
			String name = String.format("img%%2Fp%02d.png", id);
			assertTrue(name, new File(cache, name).isFile() && new File(cache, "thumbs/" + name).isFile());
		}
		// a feed whose first posts are still on the way, as during a refresh
		new PreloadDialog(overview, ProgrammSearchApi.createInstance(overview.application, "*", SafeForMode.SFW, true));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// This feed has no posts loaded yet, but the progress dialog still opens and then closes
		// by itself.
		shadowOf(Looper.getMainLooper()).idle();
		ProgressDialog nothingYet = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertTrue(nothingYet.isShowing());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertFalse(nothingYet.isShowing());
	}

	/** Jobs 12 to 15 need a login: logged out there is no comment field, vote button or reply area, and own tags are refused. */
	@Test
	public void loggedOutDetail() {
		open(overview(true, null), 9);
		View row = comments(6).getChildAt(0);
		// Logged out, the send area and the like button are hidden outright.
		assertEquals(View.GONE, on(R.id.commentSendLayout).getVisibility());
		assertEquals(View.GONE, on(R.id.detailedButtonLike).getVisibility());
		row.performClick();
		assertEquals(View.GONE, row.findViewById(R.id.layoutCommentExpand).getVisibility());
		on(R.id.detailedTextViewDetailInfo).performClick();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.editTags)).setText("kitten");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("You need to login at first", ShadowToast.getTextOfLatestToast());
		assertFalse(server.requests.toString().contains("tags/add"));
	}

	/** An empty comment is refused, the user is told and the list stays as it was. */
	@Test
	public void emptyCommentRefused() {
		open(overview(true, "bruno"), 9);
		comments(6);
		// Sends with the comment field still empty.
		on(R.id.sendComments).performClick();
		waitFor("refusal", () -> "Could not post your comment".equals(ShadowToast.getTextOfLatestToast()));
		// comments(6) waits again for the count and a laid-out row, so the list must have stayed
		// at six.
		assertEquals(6, comments(6).getAdapter().getCount());
	}
}
