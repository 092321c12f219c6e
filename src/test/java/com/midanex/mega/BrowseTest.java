/*
 * Exercises the file manager screen end to end: listing and navigating folders, search, creating,
 * renaming, moving and trashing. Each result is checked both in the on-screen list and in the tree
 * fetched back from the server. The @Before step builds the same small tree for every test, and
 * the static helpers turn the ListView into plain lists of names, so expectations read as lists.
 * Actions go through the paths a user takes: menu items, the long-press action mode, the text
 * dialog, and the folder picker activity, whose result is fed back by hand. Waits use
 * TestSupport.idleUntil because server replies arrive asynchronously.
 */
package com.midanex.mega;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.SearchManager;
import android.content.Intent;
import android.content.res.Resources;
import android.text.format.Formatter;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import com.actionbarsherlock.view.ActionMode;

/**
 * The drive through ManagerActivity against the stand-in server: browse, search, new
 * folder, rename, move (UploadActivity picker), trash. Each test fills a new account through
 * MegaApi: the root holds Docs (with Sub, empty, and notes.txt), Empty and photo.jpg.
 */
@RunWith(RobolectricTestRunner.class)
public class BrowseTest {
	static {
		TestSupport.server();
	}

	final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Hashes of the account's root and of Docs, set by fill before each test; serverChildren and
	 * the move test use them to read the server side.
	 */
	String root, docs;

	@Before
	public void fill() throws IOException {
		TestSupport.loggedInAccount(app);
		root = TestSupport.serverTree().getRootHash();
		docs = TestSupport.createFolder("Docs", root).getHash();
		TestSupport.createFolder("Sub", docs);
		TestSupport.createFolder("Empty", root);
		// notes.txt and photo.jpg are zero-filled because only their sizes matter; photo.jpg's
		// 5000 bytes shows up in its row description.
		TestSupport.upload("notes.txt", new byte[300], docs);
		TestSupport.upload("photo.jpg", new byte[5000], root);
	}

	/** Names and descriptions of the rows the list shows, or none while the list is hidden. */
	static List<String> rows(ListView list, boolean withDetails) {
		List<String> rows = new ArrayList<String>();
		// A hidden list means the empty-folder or no-results text is showing, so that state comes
		// back as an empty list and callers check the empty text separately.
		if (list.getVisibility() != View.VISIBLE) return rows;
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Each row is built from the adapter rather than taken from the laid-out children, so
			// rows outside the visible area are included too.
			View row = list.getAdapter().getView(i, null, list);
			String name = ((TextView) row.findViewById(R.id.file_text)).getText().toString();
			rows.add(withDetails ? name + " | " + ((TextView) row.findViewById(R.id.file_description)).getText() : name);
		}
		return rows;
	}

	static String emptyText(ManagerActivity activity) {
		return ((TextView) activity.findViewById(R.id.empty_text)).getText().toString();
	}

	static void click(ListView list, String name) {
		// Matching is by exact name. When the name is absent, the assertion message lists the
		// names that are there; with a null view and id 0, the position is the only meaningful
		// argument to the click.
		int position = rows(list, false).indexOf(name);
		assertTrue(name + " in " + rows(list, false), position >= 0);
		list.performItemClick(null, position, 0);
	}

	@Test
	public void browseOpensFoldersGoesBackAndReadsTheSavedTree() {
		ActivityController<ManagerActivity> controller = Robolectric.buildActivity(ManagerActivity.class);
		ManagerActivity activity = TestSupport.startManager(controller);
		ListView list = TestSupport.fileList(activity);
		Resources res = activity.getResources();
		// Docs holds one folder (Sub) and one file (notes.txt), so its description joins the
		// quantity strings for 1 as "1 <folders>, 1 <files>". An empty folder shows general_empty
		// instead, and a file shows its formatted size.
		String docsInfo = "1 " + res.getQuantityString(R.plurals.general_num_folders, 1) + ", 1 "
				+ res.getQuantityString(R.plurals.general_num_files, 1);
		assertEquals(Arrays.asList("Docs | " + docsInfo, "Empty | " + activity.getString(R.string.general_empty),
				"photo.jpg | " + Formatter.formatFileSize(activity, 5000)), rows(list, true));

		click(list, "Docs");
		assertEquals(Arrays.asList("Sub", "notes.txt"), rows(list, false));
		assertEquals("Docs", activity.getSupportActionBar().getTitle());
		click(list, "Sub");
		// Sub is empty, so the list is hidden and the empty-folder text takes its place.
		assertEquals(View.GONE, list.getVisibility());
		assertEquals(activity.getString(R.string.manager_empty_folder), emptyText(activity));
		// The action bar's home item goes up one level, from Sub back to Docs.
		shadowOf(activity).clickMenuItem(android.R.id.home);
		assertEquals(Arrays.asList("Sub", "notes.txt"), rows(list, false));
		// Back retraces the visited history, including the step made by home, rather than going up
		// the tree, so it takes three presses to reach the root.
		activity.onBackPressed(); // back to Sub
		activity.onBackPressed(); // back to Docs
		activity.onBackPressed(); // back to the root
		assertEquals(Arrays.asList("Docs", "Empty", "photo.jpg"), rows(list, false));
		assertFalse(activity.isFinishing());
		// At the root, back finishes the activity instead of navigating.
		activity.onBackPressed();
		assertTrue(activity.isFinishing());

		// A second start of the app reads the saved copy, even though the server has changed since.
		String saved = "SELECT COUNT(*) FROM filetree";
		// Waits until the database table holds as many rows as the tree in memory, so the saved
		// copy is complete before the activity is destroyed and the in-memory tree is dropped.
		int size = FileTreeCache.getLoaded().size();
		TestSupport.idleUntil(() -> android.database.DatabaseUtils.longForQuery(DbHelper.getDb(app), saved, null) == size, TestSupport.TIMEOUT);
		controller.pause().stop().destroy();
		// This folder is added only on the server after the save, so its absence from the next
		// list proves that the list was read from the database.
		TestSupport.createFolder("Later", root);
		try { // a new process has no tree in memory
			// Clearing the private static field by reflection acts as a new process start; without
			// it, the next start would simply reuse the tree still held in memory.
			java.lang.reflect.Field tree = FileTreeCache.class.getDeclaredField("tree");
			tree.setAccessible(true);
			tree.set(null, null);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
		activity = TestSupport.startManager(Robolectric.buildActivity(ManagerActivity.class));
		assertEquals(Arrays.asList("Docs", "Empty", "photo.jpg"), rows(TestSupport.fileList(activity), false));
		// A refresh fetches the tree anew.
		shadowOf(activity).clickMenuItem(R.id.menu_refresh);
		// The refresh answer arrives asynchronously, so the test polls until the folder added on
		// the server appears.
		ListView second = TestSupport.fileList(activity);
		TestSupport.idleUntil(() -> rows(second, false).contains("Later"), TestSupport.TIMEOUT);
	}

	@Test
	public void searchListsMatchesBelowTheRootOrNothingFound() {
		ActivityController<ManagerActivity> controller = Robolectric.buildActivity(ManagerActivity.class);
		ManagerActivity activity = TestSupport.startManager(controller);
		// newIntent delivers a search to the running activity. The query "O" matches Docs,
		// notes.txt and photo.jpg but not Empty or Sub, which shows that matching ignores case and
		// reaches files below the root.
		controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "O"));
		assertEquals(Arrays.asList("Docs", "notes.txt", "photo.jpg"), rows(TestSupport.fileList(activity), false));
		controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "nowhere"));
		assertEquals(View.GONE, TestSupport.fileList(activity).getVisibility());
		assertEquals(activity.getString(R.string.manager_empty_search), emptyText(activity));
	}

	/** Long-presses the first name, ticks the others, and picks the action mode's item id. */
	static void act(ManagerActivity activity, int id, String... names) {
		// The long press starts the action mode with the first name selected; later clicks while
		// the mode is open add to the selection.
		ActionMode mode = TestSupport.longPress(activity, names[0]);
		for (int i = 1; i < names.length; i++) click(TestSupport.fileList(activity), names[i]);
		mode.getMenu().performIdentifierAction(id, 0);
	}

	/** Types into the input of the dialog on screen and presses its positive button. */
	static void enter(String text) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(1)).setText(text);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	static List<String> serverChildren(String hash) {
		FileTree tree = TestSupport.serverTree();
		// A null hash means the root.
		return TestSupport.names(tree.getChildren(hash == null ? tree.getRootHash() : hash));
	}

	@Test
	public void newFolderIsMadeOnTheServerAndListed() {
		ManagerActivity activity = TestSupport.startManager(Robolectric.buildActivity(ManagerActivity.class));
		shadowOf(activity).clickMenuItem(R.id.menu_new_folder);
		enter("Fresh");
		TestSupport.idleUntil(() -> rows(TestSupport.fileList(activity), false).contains("Fresh"), TestSupport.TIMEOUT);
		// Fresh sorts between Empty and photo.jpg, both on screen and in the server's listing.
		assertEquals(Arrays.asList("Docs", "Empty", "Fresh", "photo.jpg"), rows(TestSupport.fileList(activity), false));
		assertEquals(Arrays.asList("Docs", "Empty", "Fresh", "photo.jpg"), serverChildren(null));
	}

	@Test
	public void renameChangesTheNameOnTheServerAndInTheList() {
		ManagerActivity activity = TestSupport.startManager(Robolectric.buildActivity(ManagerActivity.class));
		act(activity, R.id.menu_rename, "photo.jpg");
		enter("picture.jpg");
		TestSupport.idleUntil(() -> rows(TestSupport.fileList(activity), false).contains("picture.jpg"), TestSupport.TIMEOUT);
		assertEquals(Arrays.asList("Docs", "Empty", "picture.jpg"), rows(TestSupport.fileList(activity), false));
		assertEquals(Arrays.asList("Docs", "Empty", "picture.jpg"), serverChildren(null));
	}

	@Test
	public void moveThroughThePickerPutsTheFileInTheFolder() {
		ManagerActivity activity = TestSupport.startManager(Robolectric.buildActivity(ManagerActivity.class));
		act(activity, R.id.menu_move, "photo.jpg");
		// Move opens UploadActivity for a result instead of acting at once; the test runs that
		// picker itself and hands its result back.
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(UploadActivity.class.getName(), started.intent.getComponent().getClassName());

		UploadActivity picker = Robolectric.buildActivity(UploadActivity.class, started.intent).setup().get();
		ListView folders = (ListView) picker.findViewById(R.id.list_view);
		TestSupport.idleUntil(() -> folders.getAdapter().getCount() > 0, TestSupport.TIMEOUT);
		assertEquals(Arrays.asList("Docs", "Empty", "photo.jpg"), rows(folders, false));
		// Row 2 is photo.jpg, the item being moved, and the picker must disable it so it can't be
		// chosen as the target.
		assertFalse(folders.getAdapter().isEnabled(2)); // the file being moved
		click(folders, "Docs");
		assertEquals(Arrays.asList("Sub", "notes.txt"), rows(folders, false));
		// The select button picks the folder currently shown in the picker, Docs, not a tapped
		// row.
		picker.findViewById(R.id.upload_select_button).performClick();
		assertTrue(picker.isFinishing());

		// Robolectric does not deliver the picker's result on its own, so it is passed to the
		// manager by hand with the code and intent the picker set.
		shadowOf(activity).receiveResult(started.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		// After the move the manager lists Docs, the destination, so the wait needs both the moved
		// file and Sub to be present.
		TestSupport.idleUntil(() -> rows(TestSupport.fileList(activity), false).contains("photo.jpg")
				&& rows(TestSupport.fileList(activity), false).contains("Sub"), TestSupport.TIMEOUT);
		assertEquals(Arrays.asList("Sub", "notes.txt", "photo.jpg"), rows(TestSupport.fileList(activity), false));
		assertEquals(Arrays.asList("Sub", "notes.txt", "photo.jpg"), serverChildren(docs));
		assertEquals(Arrays.asList("Docs", "Empty"), serverChildren(null));
	}

	@Test
	public void trashMovesTheSelectionToTheRubbishBin() {
		ActivityController<ManagerActivity> controller = Robolectric.buildActivity(ManagerActivity.class);
		ManagerActivity activity = TestSupport.startManager(controller);
		// Two items are selected and trashed in one action; the server must then list them under
		// the trash hash and only Docs under the root.
		act(activity, R.id.menu_trash, "Empty", "photo.jpg");
		TestSupport.idleUntil(() -> rows(TestSupport.fileList(activity), false).equals(Arrays.asList("Docs")), TestSupport.TIMEOUT);
		assertEquals(Arrays.asList("Docs"), serverChildren(null));
		assertEquals(Arrays.asList("Empty", "photo.jpg"), serverChildren(TestSupport.serverTree().getTrashHash()));

		// the screen goes (turned, closed) before the answer: the refresh still goes out
		act(activity, R.id.menu_trash, "Docs");
		// Destroying the activity right after the request checks that the refresh broadcast is
		// still sent when no screen is left to get the reply.
		controller.pause().stop().destroy();
		// Earlier broadcasts are cleared first, so the one awaited can only come from this second
		// trash action.
		shadowOf(app).clearBroadcastIntents();
		TestSupport.idleUntil(() -> !shadowOf(app).getBroadcastIntents().isEmpty(), TestSupport.TIMEOUT);
		// The first broadcast after the clear must be the refresh-files action.
		assertEquals("MEGA.REFRESH_FILES", shadowOf(app).getBroadcastIntents().get(0).getAction());
	}
}
