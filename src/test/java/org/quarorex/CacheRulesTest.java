/*
 * Checks the file cache's cleanup by age and by size, its refusal of paths that leave the cache
 * folders, its polling helper, and the relative-date texts. The base class clears the cache
 * singleton and registers free space before each test, and then createCache binds a fresh cache to
 * this test's application. The helpers cached and aged make real files with a chosen size and
 * modification time, so cleanup has real files to judge.
 */
package org.quarorex;

import static org.junit.Assert.*;

import android.preference.PreferenceManager;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.quarorex.api.objects.ProComment;
import org.quarorex.api.objects.ProItem;
import org.quarorex.app.WebserviceApplication;
import org.quarorex.util.date.DateSimplifier;
import org.quarorex.util.files.FileCacheManager;
import org.robolectric.RuntimeEnvironment;

public class CacheRulesTest extends AppTestBase {

	/**
	 * One hour in milliseconds; the helpers give ages in hours and turn them into modification
	 * times with it.
	 */
	private static final long HOUR = 3600000L;

	private WebserviceApplication app;
	private FileCacheManager cache;

	@Before
	public void createCache() {
		app = (WebserviceApplication) RuntimeEnvironment.getApplication();
		// This is called after the base class has set the singleton field to null, so every test
		// gets a new cache instance.
		cache = FileCacheManager.getInstance(app);
	}

	/** Cleanup by age uses the application's days per folder: detail 1, thumbs 2, avatars 7. */
	@Test
	public void cleanupDeletesFilesOlderThanTheirFoldersDays() throws Exception {
		ProComment oldAvatar = new ProComment();
		oldAvatar.setAvatarFilename("old.png");
		ProComment newAvatar = new ProComment();
		newAvatar.setAvatarFilename("new.png");
		// Each file is one hour past its folder's limit: 25 h against one day for detail files, 49
		// h against two days for thumbs, and 169 h against seven days for avatars, where the
		// avatar is only one byte long.
		File[] gone = { cached("old.png", false, 25), cached("old.png", true, 49), aged(cache.getFileForWebServiceComment(oldAvatar).getFile(), 169, 1) };
		// The matching set lies one hour inside each limit, at 23, 47 and 167 hours, so all three
		// must survive.
		File[] kept = { cached("new.png", false, 23), cached("new.png", true, 47), aged(cache.getFileForWebServiceComment(newAvatar).getFile(), 167, 1) };
		cache.cleanup(false);
		for (File file : gone) {
			assertFalse(file.getPath(), file.exists());
		}
		for (File file : kept) {
			assertTrue(file.getPath(), file.exists());
		}
	}

	/** Over the cache-size setting the oldest files go until the rest fits; 0 means no limit. */
	@Test
	public void cleanupBySizeDeletesOldestFirst() throws Exception {
		File oldest = cached("a.png", false, 3);
		File older = cached("b.png", true, 2);
		File newest = cached("c.png", false, 1);
		// This first cleanup runs before any cache-size setting is written, so only age can count,
		// and every file is a few hours old.
		cache.cleanup(false);
		assertTrue(oldest.exists() && older.exists() && newest.exists());
		// A 1 MB limit against three files of 614400 bytes each: removing the 3 h file still
		// leaves 1228800 bytes, which is over 1048576, so the 2 h thumb goes too. Then 614400 fits
		// and the newest file stays, which shows that thumbs and detail files are ranked together
		// by age.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("cacheSizeInMb", "1").commit();
		cache.cleanup(false);
		assertFalse(oldest.exists());
		assertFalse(older.exists());
		assertTrue(newest.exists());
	}

	/** Jobs 16 and 22: cached, shared and saved files stay inside their folders. */
	@Test
	public void pathsStayInsideTheirFolders() throws Exception {
		ProItem escaping = item("..");
		// The name .. would resolve to the parent of the cache folder, so each entry point has to
		// answer null or false.
		assertNull(cache.getFileForWebServiceItem(escaping, false));
		assertNull(cache.getFileForWebServiceItem(escaping, true));
		assertNull(cache.createPublicFileForSharing(escaping));
		assertFalse(cache.saveItemToGallery(escaping));
		ProComment avatar = new ProComment();
		avatar.setAvatarFilename("..");
		assertNull(cache.getFileForWebServiceComment(avatar));
		// The folder of an ordinary item file is the reference root for the next check.
		File root = cache.getFileForWebServiceItem(item("x.png"), false).getFile().getParentFile().getCanonicalFile();
		// A leading ../ is not refused here; the file still has to land in that same folder.
		assertEquals(root, cache.getFileForWebServiceItem(item("../x.png"), false).getFile().getCanonicalFile().getParentFile());
	}

	/** Waiting for a condition ends true when it holds, false when it never does. */
	@Test
	public void waitForEventOrTimeOut() {
		assertTrue(FileCacheManager.waitForEventOrTimeOut(() -> true));
		int[] checks = { 0 };
		// The one-element array lets the lambda count its calls. The condition first holds on the
		// third check, so the wait has to poll and not test only once.
		assertTrue(FileCacheManager.waitForEventOrTimeOut(() -> ++checks[0] == 3));
		// Interrupting the thread inside the condition makes the wait give up and return false.
		assertFalse(FileCacheManager.waitForEventOrTimeOut(() -> {
			Thread.currentThread().interrupt();
			return false;
		}));
		// Clears the interrupt flag so it does not carry over to later tests on this thread.
		Thread.interrupted();
	}

	/** Jobs 10 and 11: ages read as just now, minutes, hours, yesterday, days, months and years; seconds are accepted, the future is not. */
	@Test
	public void dateSimplifierRanges() {
		long now = System.currentTimeMillis();
		long[] agesInMinutes = { 0, 1, 5, 90, 330, 36 * 60, 5 * 1440, 45 * 1440, 100 * 1440, 400 * 1440, 1000 * 1440 };
		String[] texts = { "just now", "a minute ago", "5 minutes ago", "an hour ago", "5 hours ago", "yesterday", "5 days ago",
				"last month", "3 months ago", "last year", "2 years ago" };
		for (int i = 0; i < texts.length; i++) {
			// Twenty extra seconds keep each age a little past its nominal value; for example, age
			// 0 becomes 20 s and must still read just now.
			assertEquals(texts[i], DateSimplifier.getTimeAgo(new Date(now - agesInMinutes[i] * 60000 - 20000)));
		}
		// Dividing by 1000 builds the Date from a value in seconds, which getNiceDateFormat still
		// has to read as 90 minutes ago.
		assertEquals("an hour ago", DateSimplifier.getNiceDateFormat(new Date((now - 90 * 60000) / 1000)));
		assertNull(DateSimplifier.getTimeAgo(new Date(now + HOUR)));
	}

	private File cached(String name, boolean thumb, long ageHours) throws Exception {
		// Each cached item file is 600 KB, so two of them already exceed a 1 MB size setting.
		return aged(cache.getFileForWebServiceItem(item(name), thumb).getFile(), ageHours, 600 * 1024);
	}

	private static File aged(File file, long ageHours, long size) throws Exception {
		try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
			// setLength creates the file, or resizes it, to the given byte count without writing
			// any content.
			out.setLength(size);
		}
		// The result is asserted because a false return would leave the file's current time in
		// place, and the age check would then judge the wrong time.
		assertTrue(file.setLastModified(System.currentTimeMillis() - ageHours * HOUR));
		return file;
	}

	private static ProItem item(String filename) {
		ProItem item = new ProItem();
		item.setId("1");
		item.setImageFilename(filename);
		return item;
	}
}
