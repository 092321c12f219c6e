/*
 * Covers the camera upload settings screen and one full run of CameraSyncService against the
 * server. The settings test clicks preferences, answers the activities they start with hand-made
 * results, and reads back what CameraSettings stored. The sync test writes files under a private
 * DCIM tree, sets the preferences directly, and calls sync. sync starts the service, waits for it
 * to stop itself, reloads the tree and lists the target folder.
 */
package com.midanex.mega;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** Camera sync settings, and camera sync itself. */
@RunWith(RobolectricTestRunner.class)
public class CameraSyncTest {
	static { TestSupport.server(); }

	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void syncOnWithoutFolderOpensPicker_pickedFolderStored_sourceOutsideDcimRefused() {
		TestSupport.loggedInAccount(app);
		ActivityController<CameraSettings> controller = Robolectric.buildActivity(CameraSettings.class).setup();
		CameraSettings settings = controller.get();

		// Turning sync on with no target folder starts the folder picker, and sync stays off until
		// a folder comes back.
		TestSupport.clickPreference(settings, CameraSettings.KEY_SYNC);
		ShadowActivity.IntentForResult request = shadowOf(settings).getNextStartedActivityForResult();
		assertFalse(CameraSettings.isEnabled(app));
		assertEquals(UploadActivity.ACTION_PICK_FOR_CAMERA, request.intent.getAction());
		// The result carries the folder hash and name under CAMERA_TO_HASH and CAMERA_TO_NAME, and
		// RESULT_OK with them turns sync on.
		Intent picked = new Intent().putExtra("CAMERA_TO_HASH", "fOlDeRhA").putExtra("CAMERA_TO_NAME", "Camera uploads");
		shadowOf(settings).receiveResult(request.intent, Activity.RESULT_OK, picked);
		assertTrue(CameraSettings.isEnabled(app));
		assertEquals("fOlDeRhA", CameraSettings.getFolderHash(app));

		TestSupport.clickPreference(settings, CameraSettings.KEY_SOURCE);
		request = shadowOf(settings).getNextStartedActivityForResult();
		assertEquals(FilestorageActivity.Mode.PICK_FOLDER.getAction(), request.intent.getAction());
		// Music lies outside DCIM, so choosing it as the source must be refused and the stored
		// source left unchanged.
		File music = new File(Environment.getExternalStorageDirectory(), "Music");
		music.mkdirs();
		shadowOf(settings).receiveResult(request.intent, Activity.RESULT_OK, new Intent().putExtra(FilestorageActivity.EXTRA_PATH, music.getPath()));
		// Window focus is given back as on returning from the picker, and the error alert is
		// checked only after that.
		controller.windowFocusChanged(true);
		assertEquals(app.getString(R.string.settings_camera_error_from), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertNotEquals(music.getAbsolutePath(), CameraSettings.getSource(app));
	}

	/** One CameraSyncService start run to its end; the names in the folder as the server has them. */
	static List<String> sync(String folderHash) {
		// startCommand(0, 1) passes no flags and start id 1. The run lasts until the service stops
		// itself, and the tree is reloaded afterwards because the uploads changed the server.
		ServiceController<CameraSyncService> service = Robolectric.buildService(CameraSyncService.class).create().startCommand(0, 1);
		TestSupport.idleUntil(() -> shadowOf(service.get()).isStoppedBySelf(), TestSupport.TIMEOUT);
		TestSupport.reloadTree();
		List<String> names = TestSupport.names(FileTreeCache.getLoaded().getChildren(folderHash));
		// Sorting makes the comparison independent of upload order.
		Collections.sort(names);
		return names;
	}

	@Test
	public void syncUploadsNewPhotosOnce_notAgain_nothingWhenOff() throws Exception {
		TestSupport.loggedInAccount(app);
		String folder = TestSupport.createFolder("Camera uploads", TestSupport.rootHash()).getHash();
		// A new directory per run, named with nanoTime, so every run starts with only the files
		// written below.
		File dcim = new File(app.getFilesDir(), "sd" + System.nanoTime() + "/DCIM");
		// The nested folder under Camera checks that subfolders are walked. The .thumbnails file
		// and clip.mp4 must be skipped, since only a.jpg and b.png arrive.
		new File(dcim, "Camera/2024").mkdirs();
		new File(dcim, ".thumbnails").mkdirs();
		Files.write(new File(dcim, "Camera/a.jpg").toPath(), TestSupport.randomBytes(5000, 1));
		Files.write(new File(dcim, "Camera/2024/b.png").toPath(), TestSupport.randomBytes(300, 2));
		Files.write(new File(dcim, "Camera/clip.mp4").toPath(), TestSupport.randomBytes(300, 3));
		Files.write(new File(dcim, ".thumbnails/t.jpg").toPath(), TestSupport.randomBytes(30, 4));
		Preferences.getPreferences(app).edit().putBoolean(CameraSettings.KEY_SYNC, true)
				.putString(CameraSettings.KEY_FOLDER_HASH, folder).putString(CameraSettings.KEY_FOLDER_NAME, "Camera uploads")
				.putString(CameraSettings.KEY_SOURCE, dcim.getPath()).putBoolean(CameraSettings.KEY_WIFI, false).commit();

		// The second run uploads nothing new, so the same two names remain and no duplicate
		// appears.
		assertEquals(List.of("a.jpg", "b.png"), sync(folder));
		assertEquals(List.of("a.jpg", "b.png"), sync(folder));

		Files.write(new File(dcim, "Camera/c.jpg").toPath(), TestSupport.randomBytes(40, 5));
		// With sync off, the new c.jpg stays local; once sync is back on, only c.jpg is added.
		Preferences.getPreferences(app).edit().putBoolean(CameraSettings.KEY_SYNC, false).commit();
		assertEquals(List.of("a.jpg", "b.png"), sync(folder));
		Preferences.getPreferences(app).edit().putBoolean(CameraSettings.KEY_SYNC, true).commit();
		assertEquals(List.of("a.jpg", "b.png", "c.jpg"), sync(folder));
	}
}
