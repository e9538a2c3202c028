/*
 * Robolectric tests that drive failure and edge cases: a refused login, a comment after logout, a
 * vote while the server is stopped, the start-up disclaimer, search-history deduplication and how
 * the media view picks its child. The tests inherit the server, preferences and activity helpers
 * from AppTestBase, and they call waitFor until asynchronous work has settled before they assert.
 * The media checks share two private helpers. media copies a sample file into the cache directory
 * under a chosen name and loads it into a new view. shown turns the view's media type and child
 * classes into one string, so a single assertEquals can compare them.
 */
package org.quarorex;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.quarorex.api.ProgrammSearchApi;
import org.quarorex.api.ProgrammUserApi;
import org.quarorex.api.objects.ProItem;
import org.quarorex.api.webservice.WebServiceSearchApi.ItemLikeStatus;
import org.quarorex.api.webservice.WebServiceUserApi;
import org.quarorex.app.WebserviceApplication;
import org.quarorex.ui.programm.ProgrammOverviewActivity;
import org.quarorex.ui.webservice.activities.Detailed3Activity;
import org.quarorex.ui.webservice.views.AnimatedTouchableMediaView;
import org.quarorex.ui.webservice.views.DetailedWebServiceItemFragment;
import org.quarorex.util.CommentPostRunnable;
import org.quarorex.util.network.Network;
import org.quarorex.webservice.lib.R;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class ErrorPathsTest extends AppTestBase {

	/** A wrong password keeps the user logged out and shows "Cannot log you in!". */
	@Test
	public void wrongPasswordIsRefused() {
		seenFirstStart();
		ProgrammOverviewActivity activity = startOverview();
		chooseMenu(activity, R.id.menu_login);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// The login dialog's view holds the user name field at index 0 and the password field at
		// index 1, so the casts and setText calls depend on that layout order.
		ViewGroup fields = (ViewGroup) shadowOf(dialog).getView();
		((EditText) fields.getChildAt(0)).setText("alma");
		((EditText) fields.getChildAt(1)).setText("wrong");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The toast text is compared character for character, so any change to the message string
		// makes this wait fail.
		waitFor("the toast", () -> "Cannot log you in! Do you have an account? Internet problems? :-(".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(WebServiceUserApi.getInstance(activity.application).isLoggedIn());
		// The recorded request shows the app really sent a login attempt before it refused the
		// user.
		assertTrue(server.requests.toString().contains("POST /pr0gramm.com/api/user/login"));
		// After a failed login, no password may be stored in the preferences.
		assertNull(prefs().getString("password", null));
	}

	/** After logout a comment is not posted and never reaches the stand-in. */
	@Test
	public void commentAfterLogoutIsNotPosted() {
		// No activity is started in this test, so Network and the user api are set up by hand
		// before the search api is created.
		WebserviceApplication app = (WebserviceApplication) RuntimeEnvironment.getApplication();
		Network.init(app);
		ProgrammUserApi.createOnce(app);
		assertTrue(ProgrammUserApi.getInstance().login("bruno", "bruno-pass"));
		ProgrammUserApi.getInstance().logout();
		ProItem item = new ProItem();
		item.setId("3");
		// A one-element array lets the anonymous callback set a flag that the waitFor lambda can
		// read, because captured locals must be effectively final.
		boolean[] ran = { false };
		CommentPostRunnable done = new CommentPostRunnable() {
			@Override
			public void run() {
				ran[0] = true;
			}
		};
		ProgrammSearchApi.createInstance(app, "*", ProgrammSearchApi.SafeForMode.SFW, false).postComment(item, null, "hello", done);
		// The wait only ends when run() is called, so the callback must fire even when the post is
		// refused.
		waitFor("the post's answer", () -> ran[0]);
		assertFalse(done.isSuccessful());
		assertTrue(item.getComments().isEmpty());
		// The server never saw a comment request, so the refusal happened before any network call.
		assertFalse(server.requests.toString().contains("/api/comments/post"));
	}

	/** A vote that cannot be sent shows "Internet error" and keeps the like status. */
	@Test
	public void failedVoteKeepsLikeStatus() {
		seenFirstStart();
		savedLogin("alma", "alma-pass");
		ProgrammOverviewActivity overview = startOverview();
		GridView grid = grid(overview);
		waitFor("the cells", () -> grid.getChildCount() > 0);
		grid.performItemClick(grid.getChildAt(0), 0, grid.getItemIdAtPosition(0));
		Detailed3Activity detail = followIntent(overview, Detailed3Activity.class);
		// getActiveFragment is static, so the identity check against detail stops a fragment left
		// over from an earlier activity from passing the wait.
		waitFor("the item page", () -> DetailedWebServiceItemFragment.getActiveFragment() != null
				&& DetailedWebServiceItemFragment.getActiveFragment().getActivity() == detail
				&& DetailedWebServiceItemFragment.getActiveFragment().getView() != null);
		View like = DetailedWebServiceItemFragment.getActiveFragment().getView().findViewById(R.id.detailedButtonLike);
		assertEquals(View.VISIBLE, like.getVisibility());
		// The server is stopped only after the item page has loaded, so the vote request is the
		// call that fails.
		server.stop();
		like.performLongClick();
		waitFor("the toast", () -> "Internet error".equals(ShadowToast.getTextOfLatestToast()));
		// The status is still Neutral, so a failed vote changes nothing locally.
		assertEquals(ItemLikeStatus.Neutral, detail.getSearchApi().getItem(0).getLikeStatus());
	}

	/** Jobs 1 and 21: the disclaimer shows at start and cannot be cancelled; once accepted it stays away. */
	@Test
	public void disclaimerShownUntilAccepted() {
		prefs().edit().putBoolean("2.7.6.0", false).commit();
		startOverview();
		AlertDialog disclaimer = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Zustimmen", disclaimer.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		assertFalse(shadowOf(disclaimer).isCancelable());
		disclaimer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("the answer", () -> prefs().getBoolean("disclaimer.isAccepted", false));
		// The number of dialogs shown so far is saved so the second start can be checked for new
		// dialogs: an unchanged count means the accepted disclaimer did not open again.
		int shown = ShadowDialog.getShownDialogs().size();
		startOverview();
		assertEquals(shown, ShadowDialog.getShownDialogs().size());
	}

	/** The search history keeps each query once and ignores blank input. */
	@Test
	public void searchHistoryKeepsQueriesOnceAndIgnoresBlank() {
		seenFirstStart();
		ProgrammOverviewActivity activity = startOverview();
		// "cat" and " cat " must become a single history entry and "   " must add nothing, so the
		// stored history ends as "cat,dog".
		for (String query : new String[] { "cat", " cat ", "   ", "dog" }) {
			chooseMenu(activity, R.id.menu_search);
			AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
			((TextView) shadowOf(dialog).getView()).setText(query);
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			// Because the condition is always true, this wait returns on its first check and does
			// not wait for any particular result.
			waitFor("the search", () -> true);
		}
		assertEquals("cat,dog", prefs().getString("searchHistory", ""));
		List<String> searches = new ArrayList<>();
		// Every started activity intent is drained. The blank query starts none, so three searches
		// remain. " cat " arrives as "cat", which shows the query is trimmed.
		for (Intent intent; (intent = shadowOf(activity).getNextStartedActivity()) != null;) {
			searches.add(intent.getStringExtra("query"));
		}
		// The queries are sorted so the assertion does not depend on the order in which the
		// searches started.
		Collections.sort(searches);
		assertEquals("[cat, cat, dog]", searches.toString());
	}

	/** The media view picks its child by file: video for .webm (error view when unplayable), GIF or still image, a web view for a too tall image, none without an extension or file; a reused view swaps its child. */
	@Test
	public void mediaViewChoosesChildByFile() throws Exception {
		AnimatedTouchableMediaView video = media("p14.webm", "clip.webm");
		assertEquals("VIDEO VideoView", shown(video));
		// The VideoView's error listener is called directly, which simulates a playback failure
		// without playing anything.
		shadowOf((VideoView) video.getChildAt(0)).getOnErrorListener().onError(null, 1, 0);
		assertEquals(AnimatedTouchableMediaView.MediaType.ERROR, video.getMediaType());
		assertEquals("Sorry, Android cannot play this video.", ((TextView) video.findViewById(R.id.textViewMsg)).getText().toString());
		assertEquals("IMAGE AnimatedTouchableImageView GifDrawable", shown(media("p07.gif", "anim.gif")));
		// The name "still.webm.png" shows that only the last extension counts, so a PNG is shown
		// as a still image.
		assertEquals("IMAGE AnimatedTouchableImageView BitmapDrawable", shown(media("p01.png", "still.webm.png")));
		assertEquals("WEBVIEW WebView", shown(media("p21.png", "tall.png")));
		assertEquals("null -", shown(media("p01.png", "noextension")));
		// A name that is only an extension, like a name with none, produces no media type and no
		// child.
		assertEquals("null -", shown(media("p14.webm", ".webm")));
		WebserviceApplication app = (WebserviceApplication) RuntimeEnvironment.getApplication();
		AnimatedTouchableMediaView none = new AnimatedTouchableMediaView(app);
		none.setMediaFile(null, () -> {}, app);
		assertEquals("null -", shown(none));
		// The same view is loaded a second time. A child count of 1 afterwards shows that the
		// image child was replaced, not kept next to the video.
		AnimatedTouchableMediaView reused = media("p01.png", "still.png");
		reused.setMediaFile(new File(app.getCacheDir(), "clip.webm"), () -> {}, app);
		assertEquals("VIDEO VideoView", shown(reused));
		assertEquals(1, reused.getChildCount());
	}

	/**
	 * Copies a sample from stubs/api/media/img into the cache under name, because the view chooses
	 * its child from the file name. It then loads the file and returns the view.
	 */
	private static AnimatedTouchableMediaView media(String source, String name) throws Exception {
		WebserviceApplication app = (WebserviceApplication) RuntimeEnvironment.getApplication();
		File file = new File(app.getCacheDir(), name);
		Files.copy(new File("stubs/api/media/img", source).toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		AnimatedTouchableMediaView view = new AnimatedTouchableMediaView(app);
		boolean[] ready = { false };
		view.setMediaFile(file, () -> ready[0] = true, app);
		// The ready callback must have run by the time setMediaFile returns exactly when a child
		// was added. The file name serves as the failure message.
		assertEquals(name, view.getChildCount() > 0, ready[0]);
		return view;
	}

	/**
	 * Describes the last child as "<type> <class>", adding the drawable class for an ImageView,
	 * e.g. "IMAGE AnimatedTouchableImageView GifDrawable". With no child and no type it gives
	 * "null -".
	 */
	private static String shown(AnimatedTouchableMediaView view) {
		View child = view.getChildCount() == 0 ? null : view.getChildAt(view.getChildCount() - 1);
		String shown = view.getMediaType() + " " + (child == null ? "-" : child.getClass().getSimpleName());
		if (child instanceof ImageView) {
			Object drawable = ((ImageView) child).getDrawable();
			shown += " " + (drawable == null ? null : drawable.getClass().getSimpleName());
		}
		return shown;
	}

}
