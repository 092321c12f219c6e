package com.midanex.mega;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.view.Window;
import android.support.v4.app.DialogFragment;
import android.widget.ListView;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;

/** Jobs 8 and 9: open a file, download to Downloads, download a folder tree to a picked folder. */
@RunWith(RobolectricTestRunner.class)
public class TransferTest {
	static { TestSupport.server(); }

	/** Uploads bytes through MegaApi.uploadFile (as UploadService does) into the folder. */
	static MegaDocument upload(String name, byte[] data, String parentHash) throws Exception {
		File src = new File(RuntimeEnvironment.getApplication().getFilesDir(), "upload/" + name);
		src.getParentFile().mkdirs();
		Files.write(src.toPath(), data);
		Object[] r = new Object[1];
		MegaApi.uploadFile(-1, ShareInfo.infoFromFile(src), parentHash, new MegaApi.UploadListener() {
			public void onResult(MegaDocument d, MegaError e) { r[0] = e == null ? d : e; }
			public boolean onProgressUpdate(long p) { return true; }
		});
		TestSupport.idleUntil(() -> r[0] != null, TestSupport.TIMEOUT);
		src.delete();
		return (MegaDocument) r[0];
	}

	static MegaDocument folder(String name, String parentHash) {
		Object[] r = new Object[1];
		MegaApi.createFolder(name, parentHash, (d, e) -> r[0] = e == null ? d : e);
		TestSupport.idleUntil(() -> r[0] != null, TestSupport.TIMEOUT);
		return (MegaDocument) r[0];
	}

	static String rootHash() {
		Object[] r = new Object[1];
		FileTreeCache.getTree(RuntimeEnvironment.getApplication(), true, new FileTreeCache.GetTreeListener() {
			public void onResult(FileTree tree, boolean reloaded) { r[0] = tree.getRootHash(); }
			public void onError(MegaError e) { r[0] = e; }
		});
		TestSupport.idleUntil(() -> r[0] != null, TestSupport.TIMEOUT);
		return (String) r[0];
	}

	static byte[] bytes(int size, int seed) {
		byte[] data = new byte[size];
		new Random(seed).nextBytes(data);
		return data;
	}

	/** ManagerActivity started, resumed, with the drive's list loaded. */
	static ManagerActivity manager(Intent intent) {
		rootHash(); // the tree as the server now holds it
		ActivityController<ManagerActivity> c = Robolectric.buildActivity(ManagerActivity.class, intent).setup();
		ListView list = (ListView) c.get().findViewById(R.id.list_view);
		TestSupport.idleUntil(() -> FileTreeCache.isLoaded() && list.getAdapter().getCount() > 0, TestSupport.TIMEOUT);
		return c.get();
	}

	static int position(ManagerActivity activity, String name) {
		ListView list = (ListView) activity.findViewById(R.id.list_view);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (name.equals(((MegaBrowserAdapter) list.getAdapter()).getDocumentAt(i).getName())) {
				return i;
			}
		}
		throw new AssertionError(name + " not listed");
	}

	static MegaDocument document(ManagerActivity activity, int position) {
		return ((MegaBrowserAdapter) ((ListView) activity.findViewById(R.id.list_view)).getAdapter()).getDocumentAt(position);
	}

	/** Delivers the DownloadService starts the app made to one service, as the system would. */
	static void runDownloadServices() {
		ServiceController<DownloadService> service = Robolectric.buildService(DownloadService.class).create();
		Intent intent;
		int id = 0;
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			if (intent.getComponent().getClassName().equals(DownloadService.class.getName())) {
				service.withIntent(intent).startCommand(0, ++id);
			}
		}
	}

	static void waitForFile(File file, byte[] data) {
		TestSupport.idleUntil(() -> file.length() == data.length, TestSupport.TIMEOUT);
		try {
			assertArrayEquals(data, Files.readAllBytes(file.toPath()));
		} catch (java.io.IOException e) {
			throw new AssertionError(e);
		}
	}

	@Test
	public void openFileShowsProgressCachesBytesAndOffersIt_cancelStopsIt() throws Exception {
		TestSupport.loggedInAccount(RuntimeEnvironment.getApplication());
		String root = rootHash();
		byte[] data = bytes(300 * 1024 + 7, 1);
		MegaDocument doc = upload("notes.txt", data, root);
		upload("other.txt", bytes(200 * 1024, 2), root);
		// another app that views or receives any file
		ComponentName viewer = new ComponentName("com.example.viewer", "com.example.viewer.View");
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(viewer);
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addAction(Intent.ACTION_SEND);
		filter.addDataType("*/*");
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(viewer, filter);

		ManagerActivity activity = manager(new Intent());
		ListView list = (ListView) activity.findViewById(R.id.list_view);
		int pos = position(activity, "notes.txt");
		list.performItemClick(list.getChildAt(pos), pos, pos);
		assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("fragment_download"));

		Intent[] chooser = new Intent[1];
		TestSupport.idleUntil(() -> (chooser[0] = shadowOf(activity).getNextStartedActivity()) != null, TestSupport.TIMEOUT);
		assertEquals(Intent.ACTION_CHOOSER, chooser[0].getAction());
		File cached = new File(new File(activity.getCacheDir(), doc.getHash()), "notes.txt");
		assertEquals(cached.getAbsolutePath(), ((Intent) chooser[0].getParcelableExtra(Intent.EXTRA_INTENT)).getData().getPath());
		assertArrayEquals(data, Files.readAllBytes(cached.toPath()));

		// open the other file and cancel it while its data is on the way. The progress dialog's
		// Cancel button dismisses it and delivers onCancel through the looper; that is done here in
		// place, so that the answer to "cancel download?" is queued before the server's answers.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		pos = position(activity, "other.txt");
		list.performItemClick(list.getChildAt(pos), pos, pos);
		DialogFragment progress = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("fragment_download");
		progress.getDialog().dismiss();
		progress.onCancel(progress.getDialog());
		activity.downloadCancelDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestSupport.idle(2000);
		Intent late = shadowOf(activity).getNextStartedActivity();
		assertNull(late);
		assertFalse(activity.task.isDownloading());
		String otherHash = document(activity, pos).getHash();
		assertFalse(new File(new File(activity.getCacheDir(), otherHash), "other.txt").exists());
	}

	@Test
	public void downloadToDownloads() throws Exception {
		TestSupport.loggedInAccount(RuntimeEnvironment.getApplication());
		// over 3.5 MB: two range requests, the second starting at chunk 7 and crossing chunk 8
		byte[] data = bytes(4700 * 1024 + 3, 3);
		upload("movie.bin", data, rootHash());
		ManagerActivity activity = manager(new Intent());
		// "download" on files only offers Download / Download to in a context menu; pick Download
		LinkTest.select(activity, "movie.bin").getMenu().performIdentifierAction(R.id.menu_download, 0);
		activity.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, new RoboMenuItem(0));
		runDownloadServices();
		File target = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "movie.bin");
		waitForFile(target, data);
	}

	@Test
	public void downloadFolderToPickedFolderRecursively() throws Exception {
		TestSupport.loggedInAccount(RuntimeEnvironment.getApplication());
		String root = rootHash();
		MegaDocument photos = folder("Photos", root);
		MegaDocument trips = folder("Trips", photos.getHash());
		byte[] a = bytes(1000, 4), b = bytes(130 * 1024, 5);
		upload("a.bin", a, photos.getHash());
		upload("b.bin", b, trips.getHash());
		ManagerActivity activity = manager(new Intent());
		// "download" on a selection holding a folder goes straight to the folder picker
		LinkTest.select(activity, "Photos").getMenu().performIdentifierAction(R.id.menu_download, 0);

		// the folder picker, opened on a folder of the device, picks it
		Intent pick = shadowOf(activity).getNextStartedActivity();
		assertEquals(FilestorageActivity.class.getName(), pick.getComponent().getClassName());
		File dest = new File(RuntimeEnvironment.getApplication().getFilesDir(), "dest");
		dest.mkdirs();
		Intent opened = new Intent(pick).putExtra(FilestorageActivity.EXTRA_PATH, dest.getAbsolutePath());
		FilestorageActivity picker = Robolectric.buildActivity(FilestorageActivity.class, opened).setup().get();
		picker.findViewById(R.id.filestorage_button).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, shadowOf(picker).getResultIntent());

		runDownloadServices();
		waitForFile(new File(dest, "Photos/a.bin"), a);
		waitForFile(new File(dest, "Photos/Trips/b.bin"), b);
	}
}
