package org.quarorex;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.widget.GridView;
import android.widget.PopupMenu;

import java.io.File;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.quarorex.stubs.ApiStandIn;
import org.quarorex.ui.programm.ProgrammOverviewActivity;
import org.quarorex.util.files.FileCacheManager;
import org.quarorex.util.network.HttpSessionManager;
import org.quarorex.util.network.Network;
import org.quarorex.webservice.lib.R;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowStatFs;

/**
 * Starts the API stand-in on the sample data, points the app at it and gives the device free
 * space; the app itself starts as the manifest says.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	protected ApiStandIn server;

	@Before
	public void startDevice() throws Exception {
		server = new ApiStandIn(new File("stubs/api/sample.json"), new File("stubs/api/media"));
		server.start(0);
		System.setProperty(Network.SERVER_PROPERTY, server.base());
		prepareDevice();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** The device's part: free space, and no app singletons left from an earlier test. */
	public static void prepareDevice() throws Exception {
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
		ShadowStatFs.registerStats(RuntimeEnvironment.getApplication().getFilesDir(), 100000, 100000, 100000);
		clearStatic(FileCacheManager.class, "mThis");
		clearStatic(HttpSessionManager.class, "instance");
	}

	static void clearStatic(Class<?> type, String name) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, null);
	}

	/** Runs the main looper until the condition holds, while the app's threads work. */
	public static void waitFor(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Launches the overview and waits for the grid's first posts. */
	public static ProgrammOverviewActivity startOverview() {
		ActivityController<ProgrammOverviewActivity> controller = Robolectric.buildActivity(ProgrammOverviewActivity.class).setup();
		ProgrammOverviewActivity activity = controller.get();
		waitFor("the grid", () -> grid(activity).getAdapter() != null && grid(activity).getAdapter().getCount() > 0);
		return activity;
	}

	public static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	/** As after an earlier start: disclaimer accepted, welcome page seen. */
	public static void seenFirstStart() {
		prefs().edit()
				.putBoolean("disclaimer.isAccepted", true).putBoolean("2.7.6.0", false).commit();
	}

	/** Credentials saved by an earlier login, so the start logs in silently. */
	public static void savedLogin(String name, String password) {
		prefs().edit()
				.putString("username", name).putString("password", password).commit();
	}

	/** The options menu as a user opens it: created, then prepared. */
	public static Menu menu(Activity activity) {
		Menu menu = new PopupMenu(activity, activity.getWindow().getDecorView()).getMenu();
		activity.onCreateOptionsMenu(menu);
		activity.onPrepareOptionsMenu(menu);
		return menu;
	}

	/** Chooses an options-menu entry as a user does. */
	public static void chooseMenu(Activity activity, int itemId) {
		activity.onOptionsItemSelected(menu(activity).findItem(itemId));
	}

	/** Launches the activity that the given one started last. */
	public static <T extends Activity> T followIntent(Activity from, Class<T> type) {
		waitFor("the started activity", () -> shadowOf(from).peekNextStartedActivity() != null);
		Intent intent = shadowOf(from).getNextStartedActivity();
		T activity = Robolectric.buildActivity(type, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	public static GridView grid(ProgrammOverviewActivity activity) {
		return (GridView) activity.findViewById(R.id.gridView);
	}
}
