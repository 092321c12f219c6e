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

import java.io.File;
import java.io.FileOutputStream;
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

/**
 * The drive's jobs 1-6 through ManagerActivity against the stand-in server: browse, search, new
 * folder, rename, move (UploadActivity picker), trash. Each test fills a new account through
 * MegaApi: the root holds Docs (with Sub, empty, and notes.txt), Empty and photo.jpg.
 */
@RunWith(RobolectricTestRunner.class)
public class BrowseTest {
	static {
		TestSupport.server();
	}

	final Application app = RuntimeEnvironment.getApplication();
	String root, docs;

	@Before
	public void fill() throws IOException {
		TestSupport.loggedInAccount(app);
		root = serverTree().getRootHash();
		docs = mkdir("Docs", root).getHash();
		mkdir("Sub", docs);
		mkdir("Empty", root);
		upload("notes.txt", 300, docs);
		upload("photo.jpg", 5000, root);
	}

	static MegaDocument mkdir(String name, String parent) {
		MegaDocument[] made = new MegaDocument[1];
		MegaApi.createFolder(name, parent, (document, error) -> {
			assertEquals(null, error);
			made[0] = document;
		});
		TestSupport.idleUntil(() -> made[0] != null, TestSupport.TIMEOUT);
		return made[0];
	}

	void upload(String name, int size, String parent) throws IOException {
		File file = new File(app.getCacheDir(), name);
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(new byte[size]);
		}
		MegaDocument[] done = new MegaDocument[1];
		MegaApi.uploadFile(-1, ShareInfo.infoFromFile(file), parent, new MegaApi.UploadListener() {
			public void onResult(MegaDocument document, MegaError error) {
				assertEquals(null, error);
				done[0] = document;
			}
			public boolean onProgressUpdate(long progress) { return true; }
		});
		TestSupport.idleUntil(() -> done[0] != null, TestSupport.TIMEOUT);
		file.delete();
	}

	/** The drive as the server holds it now, read through MegaApi (the app's cache is left alone). */
	static FileTree serverTree() {
		FileTree tree = new FileTree();
		MegaApi.fetchFileTree((json, error) -> {
			assertEquals(null, error);
			try {
				for (int i = 0; i < json.getJSONArray("f").length(); i++) {
					MegaDocument document = MegaApi.processFile(json.getJSONArray("f").getJSONObject(i));
					if (document != null) tree.addDocument(document);
				}
			} catch (org.json.JSONException e) {
				throw new AssertionError(e);
			}
			tree.build();
		});
		TestSupport.idleUntil(() -> tree.getRootHash() != null, TestSupport.TIMEOUT);
		return tree;
	}

	static List<String> names(List<MegaDocument> documents) {
		List<String> names = new ArrayList<String>();
		for (MegaDocument document : documents) names.add(document.getName());
		return names;
	}

	/** Names and descriptions of the rows the list shows, or none while the list is hidden. */
	static List<String> rows(ListView list, boolean withDetails) {
		List<String> rows = new ArrayList<String>();
		if (list.getVisibility() != View.VISIBLE) return rows;
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			String name = ((TextView) row.findViewById(R.id.file_text)).getText().toString();
			rows.add(withDetails ? name + " | " + ((TextView) row.findViewById(R.id.file_description)).getText() : name);
		}
		return rows;
	}

	static ManagerActivity start(ActivityController<ManagerActivity> controller) {
		ManagerActivity activity = controller.setup().get();
		ListView list = (ListView) activity.findViewById(R.id.list_view);
		TestSupport.idleUntil(() -> list.getAdapter().getCount() > 0, TestSupport.TIMEOUT);
		return activity;
	}

	static ListView list(ManagerActivity activity) {
		return (ListView) activity.findViewById(R.id.list_view);
	}

	static String emptyText(ManagerActivity activity) {
		return ((TextView) activity.findViewById(R.id.empty_text)).getText().toString();
	}

	static void click(ListView list, String name) {
		int position = rows(list, false).indexOf(name);
		assertTrue(name + " in " + rows(list, false), position >= 0);
		list.performItemClick(null, position, 0);
	}

	@Test
	public void browseOpensFoldersGoesBackAndReadsTheSavedTree() {
		ActivityController<ManagerActivity> controller = Robolectric.buildActivity(ManagerActivity.class);
		ManagerActivity activity = start(controller);
		ListView list = list(activity);
		Resources res = activity.getResources();
		String docsInfo = "1 " + res.getQuantityString(R.plurals.general_num_folders, 1) + ", 1 "
				+ res.getQuantityString(R.plurals.general_num_files, 1);
		assertEquals(Arrays.asList("Docs | " + docsInfo, "Empty | " + activity.getString(R.string.general_empty),
				"photo.jpg | " + Formatter.formatFileSize(activity, 5000)), rows(list, true));

		click(list, "Docs");
		assertEquals(Arrays.asList("Sub", "notes.txt"), rows(list, false));
		assertEquals("Docs", activity.getSupportActionBar().getTitle());
		click(list, "Sub");
		assertEquals(View.GONE, list.getVisibility());
		assertEquals(activity.getString(R.string.manager_empty_folder), emptyText(activity));
		shadowOf(activity).clickMenuItem(android.R.id.home);
		assertEquals(Arrays.asList("Sub", "notes.txt"), rows(list, false));
		activity.onBackPressed(); // back to Sub
		activity.onBackPressed(); // back to Docs
		activity.onBackPressed(); // back to the root
		assertEquals(Arrays.asList("Docs", "Empty", "photo.jpg"), rows(list, false));
		assertFalse(activity.isFinishing());
		activity.onBackPressed();
		assertTrue(activity.isFinishing());

		// A second start of the app reads the saved copy, even though the server has changed since.
		String saved = "SELECT COUNT(*) FROM filetree";
		int size = FileTreeCache.getLoaded().size();
		TestSupport.idleUntil(() -> android.database.DatabaseUtils.longForQuery(DbHelper.getDb(app), saved, null) == size, TestSupport.TIMEOUT);
		controller.pause().stop().destroy();
		mkdir("Later", root);
		try { // a new process has no tree in memory
			java.lang.reflect.Field tree = FileTreeCache.class.getDeclaredField("tree");
			tree.setAccessible(true);
			tree.set(null, null);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
		activity = start(Robolectric.buildActivity(ManagerActivity.class));
		assertEquals(Arrays.asList("Docs", "Empty", "photo.jpg"), rows(list(activity), false));
		// A refresh fetches the tree anew.
		shadowOf(activity).clickMenuItem(R.id.menu_refresh);
		ListView second = list(activity);
		TestSupport.idleUntil(() -> rows(second, false).contains("Later"), TestSupport.TIMEOUT);
	}

	@Test
	public void searchListsMatchesBelowTheRootOrNothingFound() {
		ActivityController<ManagerActivity> controller = Robolectric.buildActivity(ManagerActivity.class);
		ManagerActivity activity = start(controller);
		controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "O"));
		assertEquals(Arrays.asList("Docs", "notes.txt", "photo.jpg"), rows(list(activity), false));
		controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "nowhere"));
		assertEquals(View.GONE, list(activity).getVisibility());
		assertEquals(activity.getString(R.string.manager_empty_search), emptyText(activity));
	}

	/** Long-presses the first name, ticks the others, and picks the action mode's item id. */
	static void act(ManagerActivity activity, int id, String... names) {
		ListView list = list(activity);
		list.getOnItemLongClickListener().onItemLongClick(list, null, rows(list, false).indexOf(names[0]), 0);
		for (int i = 1; i < names.length; i++) click(list, names[i]);
		MegaBrowserFragment fragment = (MegaBrowserFragment) activity.getSupportFragmentManager().findFragmentById(R.id.file_broser_fragment);
		try {
			java.lang.reflect.Field mode = MegaBrowserFragment.class.getDeclaredField("actionMode");
			mode.setAccessible(true);
			((com.actionbarsherlock.view.ActionMode) mode.get(fragment)).getMenu().performIdentifierAction(id, 0);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** Types into the input of the dialog on screen and presses its positive button. */
	static void enter(String text) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(1)).setText(text);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	static List<String> serverChildren(String hash) {
		FileTree tree = serverTree();
		return names(tree.getChildren(hash == null ? tree.getRootHash() : hash));
	}

	@Test
	public void newFolderIsMadeOnTheServerAndListed() {
		ManagerActivity activity = start(Robolectric.buildActivity(ManagerActivity.class));
		shadowOf(activity).clickMenuItem(R.id.menu_new_folder);
		enter("Fresh");
		TestSupport.idleUntil(() -> rows(list(activity), false).contains("Fresh"), TestSupport.TIMEOUT);
		assertEquals(Arrays.asList("Docs", "Empty", "Fresh", "photo.jpg"), rows(list(activity), false));
		assertEquals(Arrays.asList("Docs", "Empty", "Fresh", "photo.jpg"), serverChildren(null));
	}

	@Test
	public void renameChangesTheNameOnTheServerAndInTheList() {
		ManagerActivity activity = start(Robolectric.buildActivity(ManagerActivity.class));
		act(activity, R.id.menu_rename, "photo.jpg");
		enter("picture.jpg");
		TestSupport.idleUntil(() -> rows(list(activity), false).contains("picture.jpg"), TestSupport.TIMEOUT);
		assertEquals(Arrays.asList("Docs", "Empty", "picture.jpg"), rows(list(activity), false));
		assertEquals(Arrays.asList("Docs", "Empty", "picture.jpg"), serverChildren(null));
	}

	@Test
	public void moveThroughThePickerPutsTheFileInTheFolder() {
		ManagerActivity activity = start(Robolectric.buildActivity(ManagerActivity.class));
		act(activity, R.id.menu_move, "photo.jpg");
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(UploadActivity.class.getName(), started.intent.getComponent().getClassName());

		UploadActivity picker = Robolectric.buildActivity(UploadActivity.class, started.intent).setup().get();
		ListView folders = (ListView) picker.findViewById(R.id.list_view);
		TestSupport.idleUntil(() -> folders.getAdapter().getCount() > 0, TestSupport.TIMEOUT);
		assertEquals(Arrays.asList("Docs", "Empty", "photo.jpg"), rows(folders, false));
		assertFalse(folders.getAdapter().isEnabled(2)); // the file being moved
		click(folders, "Docs");
		assertEquals(Arrays.asList("Sub", "notes.txt"), rows(folders, false));
		picker.findViewById(R.id.upload_select_button).performClick();
		assertTrue(picker.isFinishing());

		shadowOf(activity).receiveResult(started.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		TestSupport.idleUntil(() -> rows(list(activity), false).contains("photo.jpg")
				&& rows(list(activity), false).contains("Sub"), TestSupport.TIMEOUT);
		assertEquals(Arrays.asList("Sub", "notes.txt", "photo.jpg"), rows(list(activity), false));
		assertEquals(Arrays.asList("Sub", "notes.txt", "photo.jpg"), serverChildren(docs));
		assertEquals(Arrays.asList("Docs", "Empty"), serverChildren(null));
	}

	@Test
	public void trashMovesTheSelectionToTheRubbishBin() {
		ManagerActivity activity = start(Robolectric.buildActivity(ManagerActivity.class));
		act(activity, R.id.menu_trash, "Empty", "photo.jpg");
		TestSupport.idleUntil(() -> rows(list(activity), false).equals(Arrays.asList("Docs")), TestSupport.TIMEOUT);
		assertEquals(Arrays.asList("Docs"), serverChildren(null));
		assertEquals(Arrays.asList("Empty", "photo.jpg"), serverChildren(serverTree().getTrashHash()));
	}
}
