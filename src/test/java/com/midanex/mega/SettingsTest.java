/*
 * Checks the settings screens. Each screen closes during create when no credentials are saved. The
 * download location goes from the settings dialog through FilestorageActivity's folder picker into
 * Preferences, is used by the drive's open-file download, and goes back to the cache. The camera
 * and pin lock entries start their screens. Each test logs in a fresh account through TestSupport,
 * taps preferences by key and hands dialog choices and activity results over by hand through
 * Robolectric shadows.
 */
package com.midanex.mega;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.widget.ListView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	static {
		// This runs before app classes load, so the app already points at the local server.
		TestSupport.server();
	}

	private final Application app = RuntimeEnvironment.getApplication();

	/** Finds the row showing a file in a list of files (FilestorageActivity's) and taps it. */
	private static void clickFile(ListView list, File file) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (file.equals(list.getAdapter().getItem(i))) {
				list.performItemClick(null, i, i);
				return;
			}
		}
		throw new AssertionError("not listed: " + file);
	}

	@Test
	public void screensCloseWithoutCredentials() {
		Preferences.clearCredentials(app);
		for (Class<? extends Activity> screen : new Class[] {Preferences.class, CameraSettings.class,
				PinLockSettings.class, ThumbnailSettings.class}) {
			// Only create runs, so the screen must already be finishing from onCreate alone.
			assertTrue(screen.getSimpleName(), Robolectric.buildActivity(screen).create().get().isFinishing());
		}
	}

	@Test
	@SuppressWarnings("deprecation")
	public void downloadLocationFromFilestorageThenCache() throws IOException {
		TestSupport.loggedInAccount(app);
		byte[] data = TestSupport.randomBytes(50000, 1);
		// The file is in the root, so the drive's list shows it later at position 0.
		TestSupport.uploadToRoot("opened.bin", data);
		// A nanoTime name is new on each run, so mkdirs must create it and return true.
		File picked = new File(Environment.getExternalStorageDirectory(), "picked" + System.nanoTime());
		assertTrue(picked.mkdirs());

		ActivityController<Preferences> controller = Robolectric.buildActivity(Preferences.class).setup();
		Preferences settings = controller.get();
		ShadowActivity shadow = shadowOf(settings);
		TestSupport.clickPreference(settings, "download_location_settings");
		// The negative button leads to the folder picker; the positive button, used at the end,
		// goes back to the cache.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
		// The picker starts after the dialog's work is done, so the shadow is polled until a
		// request appears.
		TestSupport.idleUntil(() -> (started[0] = shadow.getNextStartedActivityForResult()) != null, TestSupport.TIMEOUT);
		ShadowActivity.IntentForResult request = started[0];
		assertEquals(FilestorageActivity.Mode.PICK_FOLDER.getAction(), request.intent.getAction());
		assertEquals(FilestorageActivity.class.getName(), request.intent.getComponent().getClassName());

		// The picker is built from the requested intent, so it runs in pick-folder mode.
		FilestorageActivity storage = Robolectric.buildActivity(FilestorageActivity.class, request.intent).setup().get();
		clickFile((ListView) storage.findViewById(R.id.filestorage_list), picked);
		storage.findViewById(R.id.filestorage_button).performClick();
		// Robolectric doesn't pass results between separate controllers, so the picker's result
		// code and intent are delivered to settings by hand.
		shadow.receiveResult(request.intent, shadowOf(storage).getResultCode(), shadowOf(storage).getResultIntent());
		assertEquals(picked.getAbsolutePath(), Preferences.getDownloadLocation(app));
		// The pause and resume make the screen refresh its summary from the saved location.
		controller.pause().resume();
		assertEquals(picked.getAbsolutePath(), settings.findPreference("download_location_settings").getSummary());

		// "open file" in the drive now saves under the picked folder
		ManagerActivity manager = TestSupport.startManager(Robolectric.buildActivity(ManagerActivity.class));
		assertEquals("opened.bin", TestSupport.documentAt(manager, 0).getName());
		TestSupport.fileList(manager).performItemClick(null, 0, 0);
		// A tap on the file starts a download in manager.task; the test waits until it ends.
		TestSupport.idleUntil(() -> !manager.task.isDownloading(), TestSupport.TIMEOUT);
		File saved = manager.task.getDownloadFile();
		// Canonical paths are compared, so that different spellings of the same folder still
		// match.
		assertEquals(new File(picked, "opened.bin").getCanonicalPath(), saved.getCanonicalPath());
		assertArrayEquals(data, Files.readAllBytes(saved.toPath()));

		TestSupport.clickPreference(settings, "download_location_settings");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The positive button resets the location to the cache.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The reset is polled, since the location may clear only after the main looper has run.
		TestSupport.idleUntil(() -> Preferences.getDownloadLocation(app) == null, TestSupport.TIMEOUT);
		assertEquals(app.getString(R.string.download_location_cache), settings.findPreference("download_location_settings").getSummary());
	}

	@Test
	public void cameraAndPinLockEntriesOpenTheirScreens() {
		TestSupport.loggedInAccount(app);
		Preferences settings = Robolectric.buildActivity(Preferences.class).setup().get();
		TestSupport.clickPreference(settings, "display_camera_settings");
		// The tapped entry starts its screen; that screen must stay open when built from the
		// intent while credentials are saved.
		Intent camera = shadowOf(settings).getNextStartedActivity();
		assertEquals(CameraSettings.class.getName(), camera.getComponent().getClassName());
		assertFalse(Robolectric.buildActivity(CameraSettings.class, camera).setup().get().isFinishing());

		TestSupport.clickPreference(settings, "display_pin_lock_settings");
		Intent pin = shadowOf(settings).getNextStartedActivity();
		assertEquals(PinLockSettings.class.getName(), pin.getComponent().getClassName());
		assertFalse(Robolectric.buildActivity(PinLockSettings.class, pin).setup().get().isFinishing());
	}
}
