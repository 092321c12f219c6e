/*
 * These tests drive the manager activity against the test server for three download paths. Tapping
 * a file downloads it into cacheDir/<hash>/<name> behind a progress fragment and then offers it in
 * a chooser, and cancelling that download leaves no file and no chooser. Picking Download from the
 * context menu starts DownloadService, which writes to the public Downloads folder. Downloading a
 * folder first opens FilestorageActivity, whose result starts DownloadService on the whole tree.
 * The final notification counts only the files that were written.
 */
package com.midanex.mega;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.text.format.Formatter;
import android.view.Window;
import android.support.v4.app.DialogFragment;
import android.widget.ListView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

/** Open a file, download to Downloads, download a folder tree to a picked folder. */
@RunWith(RobolectricTestRunner.class)
public class TransferTest {
	static { TestSupport.server(); }

	@Test
	public void openFileShowsProgressCachesBytesAndOffersIt_cancelStopsIt() throws Exception {
		TestSupport.loggedInAccount(RuntimeEnvironment.getApplication());
		String root = TestSupport.rootHash();
		// The size of 300 KB plus 7 bytes ends in a partial block, so a download that drops
		// trailing bytes would fail the byte comparison.
		byte[] data = TestSupport.randomBytes(300 * 1024 + 7, 1);
		MegaDocument doc = TestSupport.upload("notes.txt", data, root);
		TestSupport.upload("other.txt", TestSupport.randomBytes(200 * 1024, 2), root);
		// another app that views or receives any file
		ComponentName viewer = new ComponentName("com.example.viewer", "com.example.viewer.View");
		// Registering an outside activity for VIEW and SEND of any type gives the chooser a
		// target, so the app's open step has somewhere to send the file.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(viewer);
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addAction(Intent.ACTION_SEND);
		filter.addDataType("*/*");
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(viewer, filter);

		ManagerActivity activity = TestSupport.startManagerOnServerTree();
		ListView list = TestSupport.fileList(activity);
		int pos = TestSupport.position(activity, "notes.txt");
		list.performItemClick(list.getChildAt(pos), pos, pos);
		// The progress fragment is added as soon as the row is clicked, before any data arrives.
		assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("fragment_download"));

		Intent chooser = TestSupport.awaitStartedActivity(activity);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		File cached = new File(new File(activity.getCacheDir(), doc.getHash()), "notes.txt");
		// The chooser wraps the real intent in EXTRA_INTENT, and that intent points at the cached
		// file by its path.
		assertEquals(cached.getAbsolutePath(), ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getData().getPath());
		assertArrayEquals(data, Files.readAllBytes(cached.toPath()));

		// open the other file and cancel it while its data is on the way. The progress dialog's
		// Cancel button dismisses it and delivers onCancel through the looper; that is done here in
		// place, so that the answer to "cancel download?" is queued before the server's answers.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		pos = TestSupport.position(activity, "other.txt");
		list.performItemClick(list.getChildAt(pos), pos, pos);
		DialogFragment progress = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("fragment_download");
		progress.getDialog().dismiss();
		progress.onCancel(progress.getDialog());
		// Confirming "cancel download?" is what stops the task; dismissing the progress dialog
		// alone only asks.
		activity.downloadCancelDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestSupport.idle(2000);
		// After 2 s of idling, no chooser has been started for the cancelled file.
		Intent late = shadowOf(activity).getNextStartedActivity();
		assertNull(late);
		assertFalse(activity.task.isDownloading());
		String otherHash = TestSupport.documentAt(activity, pos).getHash();
		// The cancelled download leaves nothing at its cache path.
		assertFalse(new File(new File(activity.getCacheDir(), otherHash), "other.txt").exists());
	}

	@Test
	public void downloadToDownloads() throws Exception {
		TestSupport.loggedInAccount(RuntimeEnvironment.getApplication());
		// over 3.5 MB: two range requests, the second starting at chunk 7 and crossing chunk 8
		byte[] data = TestSupport.randomBytes(4700 * 1024 + 3, 3);
		TestSupport.upload("movie.bin", data, TestSupport.rootHash());
		ManagerActivity activity = TestSupport.startManagerOnServerTree();
		// "download" on files only offers Download / Download to in a context menu; pick Download
		TestSupport.longPress(activity, "movie.bin").getMenu().performIdentifierAction(R.id.menu_download, 0);
		// The long press only builds the menu; delivering the selection to the activity is what
		// starts DownloadService.
		activity.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, new RoboMenuItem(0));
		TestSupport.runStartedServices(DownloadService.class);
		File target = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "movie.bin");
		// waitForFile checks both that the file exists and that its bytes equal the uploaded data.
		TestSupport.waitForFile(target, data);
	}

	@Test
	public void downloadFolderToPickedFolderRecursively() throws Exception {
		TestSupport.loggedInAccount(RuntimeEnvironment.getApplication());
		String root = TestSupport.rootHash();
		MegaDocument photos = TestSupport.createFolder("Photos", root);
		MegaDocument trips = TestSupport.createFolder("Trips", photos.getHash());
		// Photos holds a.bin and c.bin and the Trips folder, which holds b.bin, so the download
		// must go down two levels.
		byte[] a = TestSupport.randomBytes(1000, 4), b = TestSupport.randomBytes(130 * 1024, 5);
		TestSupport.upload("a.bin", a, photos.getHash());
		TestSupport.upload("b.bin", b, trips.getHash());
		TestSupport.upload("c.bin", new byte[5000], photos.getHash());
		ManagerActivity activity = TestSupport.startManagerOnServerTree();
		// "download" on a selection holding a folder goes straight to the folder picker
		TestSupport.longPress(activity, "Photos").getMenu().performIdentifierAction(R.id.menu_download, 0);

		// the folder picker, opened on a folder of the device, picks it
		Intent pick = shadowOf(activity).getNextStartedActivity();
		assertEquals(FilestorageActivity.class.getName(), pick.getComponent().getClassName());
		File dest = new File(RuntimeEnvironment.getApplication().getFilesDir(), "dest");
		new File(dest, "Photos/c.bin").mkdirs(); // a folder of that name: c.bin can't be written
		// The picker is opened on dest through EXTRA_PATH, and its button returns that folder as
		// the result.
		Intent opened = new Intent(pick).putExtra(FilestorageActivity.EXTRA_PATH, dest.getAbsolutePath());
		FilestorageActivity picker = Robolectric.buildActivity(FilestorageActivity.class, opened).setup().get();
		picker.findViewById(R.id.filestorage_button).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		// The picker's result goes back to the manager, which starts the download.
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, shadowOf(picker).getResultIntent());

		TestSupport.runStartedServices(DownloadService.class);
		TestSupport.waitForFile(new File(dest, "Photos/a.bin"), a);
		// b.bin landing under Photos/Trips shows the folder structure is rebuilt below the picked
		// folder.
		TestSupport.waitForFile(new File(dest, "Photos/Trips/b.bin"), b);
		// the last notification counts the files that arrived, and their size
		NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		// Notification 0 is polled until its title ends with "downloaded", so its text is read
		// only once the download has finished.
		TestSupport.idleUntil(() -> shadowOf(shadowOf(notifications).getAllNotifications().get(0)).getContentTitle().toString().endsWith("downloaded"), TestSupport.TIMEOUT);
		Notification done = shadowOf(notifications).getAllNotifications().get(0);
		// Of three files only a.bin and b.bin could be written, so the count is 2 and the size is
		// 1000 + 133120 = 134120 bytes, formatted for display.
		assertEquals("2 files downloaded", shadowOf(done).getContentTitle());
		assertEquals("Total size: " + Formatter.formatFileSize(activity, a.length + b.length), shadowOf(done).getContentText());
	}
}
