/*
 * These tests cover the thumbnail path for an image opened from the drive list, plus the screen
 * holding its two switches. Opening the image puts its downloaded copy in
 * ThumbnailService.documentLocalFiles. The started service then writes the thumbnail file, sets
 * the node's thumbnail attribute on the server, and shows the bitmap in the list row. The second
 * half of the first test clears every local trace, so a fresh service start can only fetch the
 * thumbnail from the server. ThumbnailService's static fields are shared across tests, so
 * openImage resets or fills them before each run.
 */
package com.midanex.mega;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.graphics.drawable.BitmapDrawable;
import android.preference.CheckBoxPreference;
import android.widget.ImageView;
import android.widget.ListView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Thumbnails made, uploaded, shown and fetched back; the ThumbnailSettings screen. */
@RunWith(RobolectricTestRunner.class)
public class ThumbnailTest {
	static { TestSupport.server(); }

	/**
	 * Reloads the tree first, so the returned document carries the server's current attributes
	 * rather than those cached when the list was built.
	 */
	static MegaDocument onServer(String hash) {
		TestSupport.reloadTree();
		return FileTreeCache.getLoaded().getDocumentByHash(hash);
	}

	private ManagerActivity activity;
	private MegaDocument photo;

	/** Uploads an image and opens it from the drive's list; returns where its thumbnail goes. */
	private File openImage() throws Exception {
		TestSupport.loggedInAccount(RuntimeEnvironment.getApplication());
		// thumbDir is static and would otherwise carry a folder from an earlier test in the same
		// JVM into this activity's run.
		ThumbnailService.thumbDir = null;
		BufferedImage image = new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB);
		image.setRGB(10, 10, 0xff0000);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		photo = TestSupport.upload("photo.png", png.toByteArray(), TestSupport.rootHash());
		activity = TestSupport.startManagerOnServerTree();
		ListView list = TestSupport.fileList(activity);
		int pos = TestSupport.position(activity, "photo.png");
		// The row starts without a thumbnail, so a later showsThumbnail returning true proves the
		// service set it.
		assertFalse(showsThumbnail(list, pos));

		// opening the image hands the downloaded copy to ThumbnailService
		list.performItemClick(list.getChildAt(pos), pos, pos);
		// The service runs only after the map holds this hash; started earlier, it would find no
		// downloaded copy to make a thumbnail from.
		TestSupport.idleUntil(() -> ThumbnailService.documentLocalFiles.containsKey(photo.getHash()), TestSupport.TIMEOUT);
		TestSupport.runStartedServices(ThumbnailService.class);
		return new File(ThumbnailService.getThumbFolder(activity), photo.getHash());
	}

	/** Makes a connected Wi-Fi network the active one (the host's default is mobile data). */
	private static void onWifi() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// The arguments are detailed state, network type, subtype, availability and state, giving
		// an available, connected Wi-Fi network.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
	}

	@Test
	public void openedImageGetsThumbnailMadeUploadedAndShown_thenFetchedFromServer() throws Exception {
		onWifi();
		File thumb = openImage();
		ListView list = TestSupport.fileList(activity);
		int pos = TestSupport.position(activity, "photo.png");
		// The file may exist before it is written, so the wait is on a nonzero length rather than
		// on existence.
		TestSupport.idleUntil(() -> thumb.length() > 0, TestSupport.TIMEOUT);
		byte[] made = Files.readAllBytes(thumb.toPath());
		// uploaded: the server's node now carries the thumbnail attribute
		TestSupport.idleUntil(() -> onServer(photo.getHash()).getThumbInfo() != null, TestSupport.TIMEOUT);
		// shown in the list in place of the type icon
		TestSupport.idleUntil(() -> showsThumbnail(list, pos), TestSupport.TIMEOUT);
		// the image read and the thumbnail written are closed again
		assertEquals(List.of(), openFiles(photo.getHash()));

		// a device without the local copies fetches the thumbnail from the server
		Util.deleteRecursive(new File(activity.getCacheDir(), photo.getHash()));
		// The cached copy, the local-file map, the thumbnail file and the memory cache are all
		// cleared, so none of them can feed the new service.
		ThumbnailService.documentLocalFiles.clear();
		thumb.delete();
		ThumbnailService.thumbnailCache.remove(photo.getHash());
		// A freshly built service gets start id 1, as on a device that never opened the image.
		Robolectric.buildService(ThumbnailService.class).create().startCommand(0, 1);
		TestSupport.idleUntil(() -> thumb.length() > 0, TestSupport.TIMEOUT);
		byte[] fetched = Files.readAllBytes(thumb.toPath());
		// The fetched file is the made thumbnail padded up to a multiple of 16 bytes; for example,
		// a 1000-byte thumbnail gives (1015 / 16) * 16 = 1008 bytes back, and its first 1000 bytes
		// must match.
		assertEquals((made.length + 15) / 16 * 16, fetched.length);
		assertArrayEquals(made, Arrays.copyOf(fetched, made.length));
	}

	@Test
	public void noThumbnailWithoutWifiWhenWifiOnly_orWhenThumbnailsAreOff() throws Exception {
		File thumb = openImage(); // Wi-Fi only (the default) on mobile data
		// No thumbnail is awaited here, so the test idles for a fixed time and then checks that
		// none appeared.
		TestSupport.idle(1500);
		assertFalse(thumb.exists());

		onWifi();
		// Wi-Fi is now active, so turning thumbnails off is the only reason left for the second
		// run to make nothing.
		Preferences.getPreferences(activity).edit().putBoolean(ThumbnailSettings.KEY_THUMBNAIL, false).commit();
		Robolectric.buildService(ThumbnailService.class).create().startCommand(0, 1);
		TestSupport.idle(1500);
		assertFalse(thumb.exists());
	}

	@Test
	public void settingsOpenThumbnailScreenWhichKeepsItsSwitches() {
		TestSupport.loggedInAccount(RuntimeEnvironment.getApplication());
		Preferences settings = Robolectric.buildActivity(Preferences.class).setup().get();
		TestSupport.clickPreference(settings, "display_thumbnail_settings");
		Intent open = shadowOf(settings).getNextStartedActivity();
		assertEquals(ThumbnailSettings.class.getName(), open.getComponent().getClassName());

		ThumbnailSettings screen = Robolectric.buildActivity(ThumbnailSettings.class, open).setup().get();
		// Both switches are on by default.
		assertTrue(ThumbnailSettings.isEnabled(screen));
		assertTrue(ThumbnailSettings.isWifiOnly(screen));
		TestSupport.clickPreference(screen, ThumbnailSettings.KEY_THUMBNAIL);
		// Turning thumbnails off leaves the Wi-Fi-only switch as it was.
		assertFalse(ThumbnailSettings.isEnabled(screen));
		assertTrue(ThumbnailSettings.isWifiOnly(screen));
		TestSupport.clickPreference(screen, ThumbnailSettings.KEY_THUMBNAIL_WIFI);
		assertFalse(ThumbnailSettings.isWifiOnly(screen));

		// A new screen built from the same intent reads the saved preferences, showing that both
		// unchecked states were stored.
		ThumbnailSettings again = Robolectric.buildActivity(ThumbnailSettings.class, open).setup().get();
		assertFalse(((CheckBoxPreference) again.findPreference(ThumbnailSettings.KEY_THUMBNAIL)).isChecked());
		assertFalse(((CheckBoxPreference) again.findPreference(ThumbnailSettings.KEY_THUMBNAIL_WIFI)).isChecked());
	}

	/** The paths naming the document that the process holds open. */
	static List<String> openFiles(String hash) {
		List<String> open = new ArrayList<String>();
		// Each entry under /proc/self/fd is a symbolic link to what the descriptor refers to, so
		// this check needs a Linux host.
		for (File fd : new File("/proc/self/fd").listFiles()) {
			try {
				String path = Files.readSymbolicLink(fd.toPath()).toString();
				// A descriptor can close between the listing and the read; that read throws, and
				// the descriptor is left out.
				if (path.contains(hash)) open.add(path);
			} catch (IOException closedMeanwhile) {
			}
		}
		return open;
	}

	/** The row's image is a bitmap set by the app, not the type icon loaded from resources. */
	static boolean showsThumbnail(ListView list, int pos) {
		android.graphics.drawable.Drawable image = ((ImageView) list.getChildAt(pos).findViewById(R.id.file_image)).getDrawable();
		// Type icons are created from a resource id, so a bitmap with no resource id (zero or
		// below) must have been set from a thumbnail.
		return image instanceof BitmapDrawable && shadowOf(image).getCreatedFromResId() <= 0;
	}
}
