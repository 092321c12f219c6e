/*
 * Builds cache files, share_ directories, another app directory and thumbnails with chosen ages,
 * runs CleanupService once until it stops itself, and checks which ones survived. The ages sit on
 * both sides of each cut-off: 25 against 23 hours for cache entries, 4 against 2 hours for share_
 * copies, and 11 against 5 minutes for thumbnails of unknown hashes and for .tmp files.
 */
package com.midanex.mega;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** CleanupService removes old cache files, old share_ copies and stale thumbnails. */
@RunWith(RobolectricTestRunner.class)
public class CleanupTest {
	static { TestSupport.server(); }

	/**
	 * In milliseconds, MINUTE is 60,000 and HOUR is 3,600,000.
	 */
	static final long MINUTE = 60 * 1000L, HOUR = 60 * MINUTE;

	static File make(File file, long age, boolean dir) throws Exception {
		if (dir) {
			file.mkdirs();
			Files.write(new File(file, "content").toPath(), new byte[] {1});
		} else {
			Files.write(file.toPath(), new byte[] {1});
		}
		// Backdates the modification time by age. The assert fails the test if the file system
		// refuses, since every rule checked here is age-based.
		assertTrue(file.setLastModified(System.currentTimeMillis() - age));
		return file;
	}

	@Test
	public void deletesWhatItsRulesCallOldAndKeepsTheRest() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		TestSupport.loggedInAccount(context);
		// Its hash names a thumbnail that must be kept even at 48 hours, because the loaded tree
		// still holds this document.
		MegaDocument photo = TestSupport.uploadToRoot("photo.jpg", TestSupport.randomBytes(100, 1)); // the loaded tree knows it
		File cache = context.getCacheDir();
		File oldDownload = make(new File(cache, "oldHash"), 25 * HOUR, true);
		File oldFile = make(new File(cache, "old.bin"), 25 * HOUR, false);
		File recentFile = make(new File(cache, "recent.bin"), 23 * HOUR, false);
		File oldShare = make(context.getDir("share_old", 0), 4 * HOUR, true);
		File recentShare = make(context.getDir("share_new", 0), 2 * HOUR, true);
		// A directory without the share_ prefix must be kept even at 100 hours.
		File otherDir = make(context.getDir("other", 0), 100 * HOUR, true);
		// Clearing the static field makes getThumbFolder work the folder out again for this
		// context.
		ThumbnailService.thumbDir = null;
		File thumbs = ThumbnailService.getThumbFolder(context);
		File knownThumb = make(new File(thumbs, photo.getHash()), 48 * HOUR, false);
		File goneThumb = make(new File(thumbs, "GoneHash"), 11 * MINUTE, false);
		File newGoneThumb = make(new File(thumbs, "NewHash"), 5 * MINUTE, false);
		File oldTmp = make(new File(thumbs, "x.tmp"), 11 * MINUTE, false);
		File newTmp = make(new File(thumbs, "y.tmp"), 5 * MINUTE, false);

		CleanupService service = Robolectric.buildService(CleanupService.class).create().startCommand(0, 1).get();
		TestSupport.idleUntil(() -> shadowOf(service).isStoppedBySelf(), TestSupport.TIMEOUT);

		for (File gone : new File[] {oldDownload, oldFile, oldShare, goneThumb, oldTmp}) {
			assertFalse(gone.getName(), gone.exists());
		}
		for (File kept : new File[] {recentFile, recentShare, otherDir, knownThumb, newGoneThumb, newTmp}) {
			assertTrue(kept.getName(), kept.exists());
		}
	}
}
