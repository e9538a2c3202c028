/*
 * Runs the overview screen under Robolectric with native rendering on a 360x640dp xhdpi display.
 * It waits until the grid has laid out a cell view, then pauses a second. Next it reads the cell
 * count and the first post ids from the activity's api, and only then draws the window into a PNG.
 */
package org.quarorex;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.GridView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.quarorex.ui.programm.ProgrammOverviewActivity;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (README): launches the app as Android does against the API stand-in, prints what the
 * overview shows and saves a screenshot to target/overview.png. Not part of the test run.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp extends AppTestBase {

	@Test
	public void start() throws Exception {
		ProgrammOverviewActivity activity = startOverview();
		GridView grid = grid(activity);
		waitFor("the thumbnails", () -> grid.getChildCount() > 0);
		Thread.sleep(1000);
		waitFor("idle", () -> true);
		StringBuilder ids = new StringBuilder();
		// Takes at most six ids. With 40 cells, min(6, 40) covers positions 0 to 5, while 3 cells
		// give three ids. Only the first id goes without the ", " separator.
		for (int i = 0; i < Math.min(6, grid.getAdapter().getCount()); i++) {
			ids.append(i == 0 ? "" : ", ").append(activity.api.getItem(i).getId());
		}
		System.out.println("title: '" + activity.getTitle() + "' (" + activity.api.getQuery() + ")");
		// getCount is every adapter cell, while getChildCount counts only the views the grid has
		// laid out, so the second can be smaller.
		System.out.println("cells: " + grid.getAdapter().getCount() + ", shown: " + grid.getChildCount());
		System.out.println("first posts: " + ids);
		View decor = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		// The relative path resolves against the working directory, and FileOutputStream throws
		// when the target folder does not exist.
		File png = new File("target/overview.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screenshot: " + png.getAbsolutePath());
	}
}
