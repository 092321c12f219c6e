/*
 * Tests sharing file and folder links from the manager and opening links back into the import
 * dialog, under Robolectric against the server. shareLink and enterLink drive the same menus a
 * user would, while parse calls the private parseDownloadUrl by reflection to check a produced
 * link. Dialog state is polled: importDialog waits for the fragment tagged fragment_import, and
 * errorShown waits for a visible alert whose message differs from the previous one, so two errors
 * in a row can be told apart.
 */
package com.midanex.mega;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.app.DialogFragment;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Method;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import com.actionbarsherlock.view.ActionMode;

/** File and folder links, and import from a link. */
@RunWith(RobolectricTestRunner.class)
public class LinkTest {
	static { TestSupport.server(); }

	/** "Get link" in the action mode of the selected item; returns the link shared. */
	static String shareLink(ManagerActivity activity, String name) throws Exception {
		ActionMode mode = TestSupport.longPress(activity, name);
		assertTrue(mode.getMenu().findItem(R.id.menu_share_link).isVisible());
		mode.getMenu().performIdentifierAction(R.id.menu_share_link, 0);
		// The link arrives wrapped in a chooser whose inner EXTRA_INTENT is the ACTION_SEND
		// carrying the link as text.
		Intent share = TestSupport.awaitStartedActivity(activity).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		return share.getStringExtra(Intent.EXTRA_TEXT);
	}

	/** The app's own check of a typed link (ManagerActivity.parseDownloadUrl): handle and key, or null. */
	static String[] parse(ManagerActivity activity, String link) throws Exception {
		Method parse = ManagerActivity.class.getDeclaredMethod("parseDownloadUrl", String.class);
		parse.setAccessible(true);
		// A null result means the link was rejected, and the caller's assertNotNull then fails
		// with the link as its message.
		return (String[]) parse.invoke(activity, link);
	}

	static DialogFragment importDialog(ManagerActivity activity) {
		DialogFragment[] dialog = new DialogFragment[1];
		// The fragment appears only once loading finishes, so it is polled for by tag.
		TestSupport.idleUntil(() -> (dialog[0] = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("fragment_import")) != null, TestSupport.TIMEOUT);
		return dialog[0];
	}

	/** The menu's "download from link" dialog, with the link typed in and Open pressed. */
	static void enterLink(ManagerActivity activity, String link) {
		shadowOf(activity).clickMenuItem(R.id.menu_download_from_link);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText(link);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	static String errorShown(String before) {
		String[] message = new String[1];
		TestSupport.idleUntil(() -> {
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			// Progress dialogs are skipped. The message must also differ from the one passed in,
			// or a stale error would end the wait at once.
			boolean error = dialog != null && dialog.isShowing() && !(dialog instanceof android.app.ProgressDialog);
			message[0] = error && shadowOf(dialog).getMessage() != null ? "" + shadowOf(dialog).getMessage() : null;
			return message[0] != null && !message[0].equals(before);
		}, TestSupport.TIMEOUT);
		return message[0];
	}

	@Test
	public void fileAndFolderLinksAreShared_andTheFileLinkOpensIntoImport() throws Exception {
		TestSupport.loggedInAccount(RuntimeEnvironment.getApplication());
		String root = TestSupport.rootHash();
		byte[] data = TestSupport.randomBytes(5000, 7);
		TestSupport.upload("report.pdf", data, root);
		MegaDocument folder = TestSupport.createFolder("Shared", root);
		TestSupport.upload("inside.txt", TestSupport.randomBytes(10, 8), folder.getHash());
		ManagerActivity activity = TestSupport.startManagerOnServerTree();

		String fileLink = shareLink(activity, "report.pdf");
		assertNotNull(fileLink, parse(activity, fileLink));
		// base is everything up to and including the '#' of "#!", quoted so that characters like
		// '.' and '?' match literally. A file link then continues with "!handle!key" and a folder
		// link with "F!handle!key".
		String base = Pattern.quote(fileLink.substring(0, fileLink.indexOf("#!") + 1));
		assertTrue(fileLink, fileLink.matches(base + "!.+!.+"));
		String folderLink = shareLink(activity, "Shared");
		assertTrue(folderLink, folderLink.matches(base + "F!.+!.+"));

		// another user opens the file link: it reaches the drive as ACTION_OPEN_MEGA_LINK
		TestSupport.loggedInAccount(RuntimeEnvironment.getApplication());
		Intent open = new Intent(ManagerActivity.ACTION_OPEN_MEGA_LINK, Uri.parse(fileLink));
		ManagerActivity other = TestSupport.startManagerOnEmptyDrive(open);
		DialogFragment dialog = importDialog(other);
		assertEquals("report.pdf", ((TextView) dialog.getDialog().findViewById(R.id.import_name)).getText().toString());
		((AlertDialog) dialog.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ListView list = TestSupport.fileList(other);
		TestSupport.idleUntil(() -> list.getAdapter().getCount() == 1, TestSupport.TIMEOUT);
		MegaDocument imported = TestSupport.documentAt(other, 0);
		assertEquals("report.pdf", imported.getName());
		assertEquals(data.length, imported.getSize());
	}

	@Test
	public void linkDialog_badLinksShowErrors_goodLinkShowsImportAndDownloads() throws Exception {
		TestSupport.loggedInAccount(RuntimeEnvironment.getApplication());
		// 140 × 1024 = 143,360 bytes.
		byte[] data = TestSupport.randomBytes(140 * 1024, 9);
		String link = TestSupport.fileLink("song.mp3", data);
		ManagerActivity activity = TestSupport.startManagerOnServerTree();

		// Cutting at the last '!' drops the key, which the app rejects with the incorrect-link
		// message.
		enterLink(activity, link.substring(0, link.lastIndexOf('!'))); // no key
		String error = errorShown(null);
		assertEquals(activity.getString(R.string.manager_download_from_link_incorrect), error);
		// well formed, but no such file on the server
		enterLink(activity, link.substring(0, link.indexOf("#!") + 2) + "NoSuchFi" + link.substring(link.lastIndexOf('!')));
		assertEquals(MegaError.NOENT.getMessage(activity), errorShown(error));

		enterLink(activity, link);
		DialogFragment dialog = importDialog(activity);
		assertEquals("song.mp3", ((TextView) dialog.getDialog().findViewById(R.id.import_name)).getText().toString());
		((AlertDialog) dialog.getDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		TestSupport.waitForFile(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "song.mp3"), data);
	}
}
