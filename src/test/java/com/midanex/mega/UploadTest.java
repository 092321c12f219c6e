/*
 * These tests cover uploads started from the manager's Upload menu and the Uploader's error
 * results. pick opens the menu's dialog and returns the picker request it started. The test feeds
 * that request a result, and runUploadService gathers the resulting UploadService starts and runs
 * them to completion before reloading the tree. The uploaded documents are then found with child
 * and fetched back with download to compare bytes. uploadError drives Uploader directly with a
 * listener and returns the MegaError it reports.
 */
package com.midanex.mega;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.DialogFragment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;

/** Upload from another app, and files and folders from the file system. */
@RunWith(RobolectricTestRunner.class)
public class UploadTest {
	static { TestSupport.server(); }

	/** Menu Upload, then the dialog's item; returns the picker request it started. */
	static ShadowActivity.IntentForResult pick(ManagerActivity activity, int item) {
		shadowOf(activity).clickMenuItem(R.id.menu_upload);
		// The dialog is shown through a fragment transaction, so pending transactions are run
		// first or the tag lookup would find nothing.
		activity.getSupportFragmentManager().executePendingTransactions();
		DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("fragment_upload");
		// Item 0 leads to another app's content (REQUEST_CODE_GET) and item 1 to the device's file
		// system (REQUEST_CODE_GET_LOCAL), as the tests below assert.
		shadowOf((AlertDialog) dialog.getDialog()).clickOnItem(item);
		return shadowOf(activity).getNextStartedActivityForResult();
	}

	/** Waits for the activity's UploadService starts and runs them in one service, as the system would. */
	static void runUploadService() {
		List<Intent> starts = new ArrayList<Intent>();
		TestSupport.idleUntil(() -> {
			Intent next;
			// Every queued service start is drained, and starts for other services are dropped, so
			// only the upload intents are kept.
			while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
				if (UploadService.class.getName().equals(next.getComponent().getClassName())) {
					starts.add(next);
				}
			}
			// The wait ends once at least one UploadService start has been seen.
			return !starts.isEmpty();
		}, TestSupport.TIMEOUT);
		// One service instance is created and every start is delivered to it, so starts that
		// arrive together share one running service.
		ServiceController<UploadService> service = Robolectric.buildService(UploadService.class, starts.get(0)).create();
		for (Intent intent : starts) {
			service.withIntent(intent).startCommand(0, 1);
		}
		// The service stopping itself marks the end of all its uploads; only then is the server's
		// tree reloaded.
		TestSupport.idleUntil(() -> shadowOf(service.get()).isStoppedBySelf(), TestSupport.TIMEOUT);
		TestSupport.reloadTree(); // the tree as the server now has it
	}

	static MegaDocument child(String parentHash, String name) {
		for (MegaDocument d : FileTreeCache.getLoaded().getChildren(parentHash)) {
			if (d.getName().equals(name)) {
				return d;
			}
		}
		// A missing name fails the test at once, naming the file, instead of returning null.
		throw new AssertionError(name + " not in the drive");
	}

	/** The document's bytes, downloaded back from the server. */
	static byte[] download(MegaDocument document) throws Exception {
		File file = File.createTempFile("download", ".bin");
		// The listener runs later and a lambda may capture only effectively final locals, so the
		// result is passed through one-element arrays.
		MegaError[] error = new MegaError[1];
		boolean[] done = new boolean[1];
		MegaApi.downloadFile(-1, document, new FileOutputStream(file), new MegaApi.DownloadListener() {
			public void onDownload(MegaError e) { error[0] = e; done[0] = true; }
			public boolean onProgressUpdate(long p) { return true; }
		});
		// The listener sets done on both success and failure, so this wait ends either way, and
		// the next line fails on an error.
		TestSupport.idleUntil(() -> done[0], TestSupport.TIMEOUT);
		assertNull(error[0]);
		return Files.readAllBytes(file.toPath());
	}

	@Test
	public void uploadFromAnotherApp_sameBytesAndShareCopyGone() throws Exception {
		TestSupport.loggedInAccount(RuntimeEnvironment.getApplication());
		String root = TestSupport.rootHash();
		// The seed file gives the root one child; the count of 2 below then means exactly one
		// document was added.
		TestSupport.upload("seed.txt", new byte[] { 1 }, root); // the drive lists something
		TestSupport.reloadTree(); // and knows it
		ManagerActivity activity = TestSupport.startManagerOnServerTree();

		ShadowActivity.IntentForResult request = pick(activity, 0);
		assertEquals(ManagerActivity.REQUEST_CODE_GET, request.requestCode);
		assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) request.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());

		// the other app returns content it serves
		byte[] data = TestSupport.randomBytes(200 * 1024 + 11, 7);
		Uri uri = Uri.parse("content://com.example.gallery/files/report.pdf");
		// The shadow content resolver serves these bytes when the app opens the returned URI.
		shadowOf(activity.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(data));
		shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(uri));
		runUploadService();

		TestSupport.position(activity, "report.pdf"); // listed
		assertEquals(2, FileTreeCache.getLoaded().getChildren(root).size());
		assertArrayEquals(data, download(child(root, "report.pdf")));
		File appDirs = activity.getDir("tmp", 0).getParentFile();
		for (File dir : appDirs.listFiles()) {
			// No directory whose name ends in share_ followed by word characters is left among the
			// app's directories, so the copy made of the shared content was deleted.
			assertFalse(dir.getName(), dir.getName().matches(".*share_\\w+"));
		}
	}

	@Test
	public void uploadFromFileSystem_filesAndFolderTree_unreadableSkipped() throws Exception {
		TestSupport.loggedInAccount(RuntimeEnvironment.getApplication());
		String root = TestSupport.rootHash();
		TestSupport.upload("seed.txt", new byte[] { 1 }, root); // the drive lists something
		TestSupport.reloadTree(); // and knows it
		File local = new File(RuntimeEnvironment.getApplication().getFilesDir(), "picked");
		new File(local, "Album/Trip").mkdirs();
		byte[] a = TestSupport.randomBytes(1000, 1), b = TestSupport.randomBytes(140 * 1024, 2);
		byte[] c = TestSupport.randomBytes(10, 3), d = TestSupport.randomBytes(3000, 4);
		Files.write(new File(local, "a.txt").toPath(), a);
		Files.write(new File(local, "b.bin").toPath(), b);
		Files.write(new File(local, "Album/c.txt").toPath(), c);
		Files.write(new File(local, "Album/Trip/d.jpg").toPath(), d);

		ManagerActivity activity = TestSupport.startManagerOnServerTree();
		ShadowActivity.IntentForResult request = pick(activity, 1);
		assertEquals(ManagerActivity.REQUEST_CODE_GET_LOCAL, request.requestCode);
		assertEquals(FilestorageActivity.class.getName(), request.intent.getComponent().getClassName());

		ArrayList<String> files = new ArrayList<String>(Arrays.asList(new File(local, "a.txt").getPath(),
				new File(local, "b.bin").getPath(), new File(local, "Album").getPath(), new File(local, "gone.txt").getPath())); // the last can't be read
		Intent result = new Intent().putExtra(FilestorageActivity.EXTRA_PATH, local.getPath())
				.putStringArrayListExtra(FilestorageActivity.EXTRA_FILES, files);
		shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, result);
		runUploadService();
		// the last notification counts the files, not the folders made
		NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		// Four files are counted (a.txt, b.bin, c.txt and d.jpg); the Album and Trip folders and
		// the unreadable gone.txt are not.
		assertEquals("4 files uploaded", shadowOf(shadowOf(notifications).getAllNotifications().get(0)).getContentTitle());

		// The root holds seed.txt, a.txt, b.bin and the Album folder: 4 children.
		assertEquals(4, FileTreeCache.getLoaded().getChildren(root).size());
		assertArrayEquals(a, download(child(root, "a.txt")));
		assertArrayEquals(b, download(child(root, "b.bin")));
		String album = child(root, "Album").getHash();
		// Album holds c.txt and the Trip folder.
		assertEquals(2, FileTreeCache.getLoaded().getChildren(album).size());
		assertArrayEquals(c, download(child(album, "c.txt")));
		assertArrayEquals(d, download(child(child(album, "Trip").getHash(), "d.jpg")));
		// Uploading leaves the source files in place.
		assertTrue(new File(local, "a.txt").exists());
	}

	/** Runs the upload and returns the error its listener got. */
	static MegaError uploadError(java.util.function.Consumer<MegaApi.UploadListener> upload) {
		Object[] r = new Object[1];
		upload.accept(new MegaApi.UploadListener() {
			// The slot holds the error on failure and the document on success, so the wait below
			// ends in both cases.
			public void onResult(MegaDocument d, MegaError e) { r[0] = e == null ? d : e; }
			public boolean onProgressUpdate(long p) { return true; }
		});
		TestSupport.idleUntil(() -> r[0] != null, TestSupport.TIMEOUT);
		// A successful upload returns null.
		return r[0] instanceof MegaError ? (MegaError) r[0] : null;
	}

	@Test
	public void uploadStopsWithTheChunksError_orWhenTheFileCantBeReadToTheEnd() throws Exception {
		TestSupport.loggedInAccount(RuntimeEnvironment.getApplication());
		String root = TestSupport.rootHash();
		// an upload address the server no longer knows: its chunks answer "not found"
		String url = TestSupport.server().apiUrl().replace("/cs?", "/ul/expired");
		// The chunk's NOENT reaches the listener unchanged.
		assertEquals(MegaError.NOENT, uploadError(l -> new Uploader(1, new int[6], root, "a.bin", 1000, new ByteArrayInputStream(new byte[1000]), url, l)));

		// the storage fails after 100 bytes: the upload stops there
		InputStream failing = new InputStream() {
			// read returns 0 for the first 100 calls, then throws, so the stream fails well before
			// the declared 1000 bytes.
			int left = 100;
			public int read() throws IOException {
				if (left-- <= 0) throw new IOException("card removed");
				return 0;
			}
		};
		// The read failure reaches the listener as IO_PROBLEM, not as a chunk error from the
		// server.
		assertEquals(MegaError.IO_PROBLEM, uploadError(l -> new Uploader(1, new int[6], root, "card.bin", 1000, failing, url, l)));
	}
}
