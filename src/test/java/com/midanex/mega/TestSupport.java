/*
 * Helpers shared by the test classes. server() must come first: it starts ApiStubServer on a free
 * port and points the app at it. Every asynchronous call is waited for through idleUntil, which
 * alternates idling Robolectric's main looper with short real sleeps. The account, upload, folder
 * and tree helpers each pass a listener that stores its result in a one-element array, wait on
 * that slot, and turn a MegaError or a timeout into an AssertionError, so tests can use their
 * results directly.
 */
package com.midanex.mega;

import static org.robolectric.Shadows.shadowOf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.view.ActionMode;
import com.midanex.stub.ApiStubServer;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

/**
 * Shared by the tests: the stand-in API server (stubs/) on 127.0.0.1, idling Robolectric's
 * paused main looper until the app's callbacks have arrived, and accounts made through the app's
 * own MegaApi, and the drive's helpers more than one test uses (files and folders made through
 * MegaApi, the tree fetched, ManagerActivity started, its list read). Call {@link #server()} in a static block or @BeforeClass, before any app class loads.
 */
public final class TestSupport {
	/**
	 * Every account gets this password, so tests can derive its keys again with
	 * MegaApi.generatePasswordKey.
	 */
	public static final String PASSWORD = "secret password";
	/**
	 * Milliseconds allowed for each wait on the server or the main looper.
	 */
	public static final long TIMEOUT = 30000;

	/**
	 * Set by the first server() call in each sandbox and reused after that.
	 */
	private static ApiStubServer server;
	/**
	 * Counts the accounts made, so that newEmail never repeats within a sandbox.
	 */
	private static final AtomicInteger accounts = new AtomicInteger();

	private TestSupport() {
	}

	/**
	 * Starts the server once (per Robolectric sandbox: each has its own copy of this class) on a
	 * free port and points the app's mega.api.url at it.
	 */
	public static synchronized ApiStubServer server() {
		// The null check inside a synchronized method lets only the first call start a server.
		if (server == null) {
			try {
				// Port 0 lets the system choose a free port.
				server = new ApiStubServer(0);
			} catch (IOException e) {
				throw new AssertionError("can't start the API server stand-in", e);
			}
			// The property is set before app classes read it; the reflective write below covers a
			// class that loaded earlier.
			System.setProperty("mega.api.url", server.apiUrl());
			// MegaRequester reads the property once; set its copy too in case it loaded earlier
			try {
				// The private static field is set through reflection; if the field isn't found,
				// the resulting AssertionError stops all tests early.
				Field url = MegaRequester.class.getDeclaredField("secure_request_url");
				url.setAccessible(true);
				url.set(null, server.apiUrl());
			} catch (ReflectiveOperationException e) {
				throw new AssertionError(e);
			}
		}
		return server;
	}

	/** Idles the main looper, with short real sleeps, until done or the timeout (then fails). */
	public static void idleUntil(BooleanSupplier done, long timeoutMs) {
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		// The deadline is wall-clock time, since the server answers on real threads.
		long end = System.currentTimeMillis() + timeoutMs;
		while (true) {
			// Runs everything already due before the condition is checked.
			looper.idle();
			if (done.getAsBoolean()) {
				return;
			}
			// The condition is checked before the deadline, so a condition met on the last pass
			// still succeeds.
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("not done after " + timeoutMs + " ms");
			}
			try {
				// The real sleep gives the network threads time to deliver answers to the looper.
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
			// the app's postDelayed work (retries, progress) comes due as real time passes
			looper.idleFor(Duration.ofMillis(10));
		}
	}

	/** Idles the main looper for about ms of real time. */
	public static void idle(long ms) {
		long end = System.currentTimeMillis() + ms;
		// The condition ends the wait after ms; the extra second of timeout keeps idleUntil from
		// failing first.
		idleUntil(() -> System.currentTimeMillis() >= end, ms + 1000);
	}

	public static String newEmail() {
		// The counter keeps addresses apart within a sandbox, and nanoTime keeps them apart across
		// sandboxes that each count from 1.
		return "user" + accounts.incrementAndGet() + "." + System.nanoTime() + "@example.com";
	}

	/** Signs up as RegisterActivity does, with PASSWORD; returns the link of the sign-up mail. */
	public static String register(String email) {
		// Ensures that server is set before lastConfirmationLink is called on it.
		server();
		MegaError[] result = call(done -> MegaApi.registerUser("Test User", email, PASSWORD, error -> done.set(error)));
		if (result[0] != null) {
			throw new AssertionError("registration failed: " + result[0]);
		}
		// The server keeps the link from the last sign-up mail sent to this address.
		return server.lastConfirmationLink(email);
	}

	/** A new account, confirmed with PASSWORD as LoginActivity does, not logged in. */
	public static UserCredentials confirmedAccount() {
		String email = newEmail();
		String link = register(email);
		// The code is everything after "#confirm"; for example, "…#confirmABC" gives "ABC".
		String code = link.substring(link.indexOf("#confirm") + "#confirm".length());
		MegaError[] result = call(done -> MegaApi.confirmAccount(email, PASSWORD, code, false,
				(prod, error) -> done.set(error)));
		if (result[0] != null) {
			throw new AssertionError("confirmation failed: " + result[0]);
		}
		// The keys are derived as a login would derive them and stored as the credentials' second
		// and third values.
		String[] keys = MegaApi.generatePasswordKey(email, PASSWORD);
		return new UserCredentials(email, keys[0], keys[1]);
	}

	/**
	 * A new confirmed account, logged in with MegaApi.login and saved with
	 * Preferences.saveCredentials as LoginActivity does, so that ManagerActivity starts logged in.
	 */
	public static UserCredentials loggedInAccount(Context context) {
		// Cleared first, so a failure below leaves no account from an earlier test saved.
		Preferences.clearCredentials(context);
		UserCredentials credentials = confirmedAccount();
		MegaError[] result = call(done -> MegaApi.login(credentials, error -> done.set(error), 0));
		if (result[0] != null) {
			throw new AssertionError("login failed: " + result[0]);
		}
		// Saved only after the login succeeded.
		Preferences.saveCredentials(context, credentials);
		return credentials;
	}

	/**
	 * Receives the MegaError from a request, or null on success.
	 */
	private interface Done {
		void set(MegaError error);
	}

	/**
	 * A separate called flag is needed because success reports a null error, so waiting on the
	 * result slot alone would time out.
	 */
	private static MegaError[] call(java.util.function.Consumer<Done> request) {
		MegaError[] result = new MegaError[1];
		boolean[] called = new boolean[1];
		request.accept(error -> {
			result[0] = error;
			called[0] = true;
		});
		idleUntil(() -> called[0], TIMEOUT);
		return result;
	}

	public static byte[] randomBytes(int size, int seed) {
		byte[] data = new byte[size];
		new Random(seed).nextBytes(data);
		return data;
	}

	/** Uploads data as the file name through MegaApi.uploadFile (as UploadService does) into the folder. */
	public static MegaDocument upload(String name, byte[] data, String parentHash) throws IOException {
		// A real file is written because ShareInfo.infoFromFile takes a File; it is removed after
		// the upload ends.
		File src = new File(RuntimeEnvironment.getApplication().getFilesDir(), "upload/" + name);
		src.getParentFile().mkdirs();
		Files.write(src.toPath(), data);
		Object[] r = new Object[1];
		MegaApi.uploadFile(-1, ShareInfo.infoFromFile(src), parentHash, new MegaApi.UploadListener() {
			// One slot holds either the document or the error; the instanceof check below tells
			// them apart.
			public void onResult(MegaDocument d, MegaError e) { r[0] = e == null ? d : e; }
			public boolean onProgressUpdate(long p) { return true; }
		});
		idleUntil(() -> r[0] != null, TIMEOUT);
		src.delete();
		if (r[0] instanceof MegaError) {
			throw new AssertionError("upload of " + name + " failed: " + r[0]);
		}
		return (MegaDocument) r[0];
	}

	/** Uploads data into the drive's root, then reloads the tree so that FileTreeCache knows the file. */
	public static MegaDocument uploadToRoot(String name, byte[] data) throws IOException {
		// Reloaded so that FileTreeCache, which ManagerActivity reads, includes the new file.
		MegaDocument document = upload(name, data, rootHash());
		reloadTree();
		return document;
	}

	/** Makes the folder through MegaApi.createFolder. */
	public static MegaDocument createFolder(String name, String parentHash) {
		Object[] r = new Object[1];
		MegaApi.createFolder(name, parentHash, (d, e) -> r[0] = e == null ? d : e);
		idleUntil(() -> r[0] != null, TIMEOUT);
		if (r[0] instanceof MegaError) {
			throw new AssertionError("folder " + name + " not made: " + r[0]);
		}
		return (MegaDocument) r[0];
	}

	/** Fetches the drive's tree from the server again, as a forced refresh does, into FileTreeCache. */
	public static FileTree reloadTree() {
		Object[] r = new Object[1];
		// true forces a fetch from the server instead of reusing the cached tree.
		FileTreeCache.getTree(RuntimeEnvironment.getApplication(), true, new FileTreeCache.GetTreeListener() {
			public void onResult(FileTree tree, boolean reloaded) { r[0] = tree; }
			public void onError(MegaError e) { r[0] = e; }
		});
		idleUntil(() -> r[0] != null, TIMEOUT);
		if (r[0] instanceof MegaError) {
			throw new AssertionError("tree not fetched: " + r[0]);
		}
		return (FileTree) r[0];
	}

	/** The root's hash, from the tree reloaded from the server. */
	public static String rootHash() {
		// Each call fetches the whole tree again.
		return reloadTree().getRootHash();
	}

	/** The drive as the server holds it now, read through MegaApi (the app's cache is left alone). */
	public static FileTree serverTree() {
		FileTree tree = new FileTree();
		MegaError[] error = new MegaError[1];
		MegaApi.fetchFileTree((json, e) -> {
			error[0] = e;
			// On success, error[0] is set to null, so the wait below watches the root hash
			// instead.
			if (e != null) return;
			try {
				for (int i = 0; i < json.getJSONArray("f").length(); i++) {
					// Entries that processFile turns into null are left out of the tree.
					MegaDocument document = MegaApi.processFile(json.getJSONArray("f").getJSONObject(i));
					if (document != null) tree.addDocument(document);
				}
			} catch (org.json.JSONException x) {
				throw new AssertionError(x);
			}
			// build runs after every document is added; the wait below relies on the root hash
			// being set only after that.
			tree.build();
		});
		idleUntil(() -> error[0] != null || tree.getRootHash() != null, TIMEOUT);
		if (error[0] != null) {
			throw new AssertionError("tree not fetched: " + error[0]);
		}
		return tree;
	}

	public static List<String> names(List<MegaDocument> documents) {
		List<String> names = new ArrayList<String>();
		for (MegaDocument document : documents) names.add(document.getName());
		return names;
	}

	/** The link MegaApi.getFileLink makes for a new file in the root. */
	public static String fileLink(String name, byte[] data) throws IOException {
		MegaDocument file = upload(name, data, rootHash());
		String[] link = new String[1];
		// The URL comes back as an Object and is cast to String; the wait ends once it is
		// non-null.
		MegaApi.getFileLink(file, (url, error) -> link[0] = (String) url);
		idleUntil(() -> link[0] != null, TIMEOUT);
		return link[0];
	}

	/** Sets ManagerActivity up and waits until the tree is loaded and the list shows files. */
	public static ManagerActivity startManager(ActivityController<ManagerActivity> controller) {
		ManagerActivity activity = controller.setup().get();
		ListView list = fileList(activity);
		// The wait needs a non-empty list, so a drive with nothing to show would time out;
		// startManagerOnEmptyDrive is for that case.
		idleUntil(() -> FileTreeCache.isLoaded() && list.getAdapter().getCount() > 0, TIMEOUT);
		return activity;
	}

	/** ManagerActivity started on the tree as the server now holds it, with the drive's list loaded. */
	public static ManagerActivity startManagerOnServerTree() {
		// The cache is reloaded first, so the list shows the server's current state.
		reloadTree();
		return startManager(Robolectric.buildActivity(ManagerActivity.class, new Intent()));
	}

	/** ManagerActivity started for a drive that may list nothing: waits for the tree only. */
	public static ManagerActivity startManagerOnEmptyDrive(Intent intent) {
		ManagerActivity activity = Robolectric.buildActivity(ManagerActivity.class, intent).setup().get();
		// Waits for the tree only, since the list may stay empty.
		idleUntil(FileTreeCache::isLoaded, TIMEOUT);
		return activity;
	}

	public static ListView fileList(ManagerActivity activity) {
		return (ListView) activity.findViewById(R.id.list_view);
	}

	/** The position of the file or folder in ManagerActivity's list. */
	public static int position(ManagerActivity activity, String name) {
		ListView list = fileList(activity);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (name.equals(documentAt(activity, i).getName())) {
				return i;
			}
		}
		throw new AssertionError(name + " not listed");
	}

	public static MegaDocument documentAt(ManagerActivity activity, int position) {
		// The list's adapter is cast to MegaBrowserAdapter to get the document behind a row.
		return ((MegaBrowserAdapter) fileList(activity).getAdapter()).getDocumentAt(position);
	}

	/** Long-press on the item: the selection's action mode. */
	public static ActionMode longPress(ManagerActivity activity, String name) {
		ListView list = fileList(activity);
		int pos = position(activity, name);
		// The long-click listener is called directly, with the position used as both child index
		// and id.
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(pos), pos, pos);
		try {
			// actionMode is a private field of MegaBrowserFragment, read by reflection from the
			// fragment with id file_broser_fragment.
			Field field = MegaBrowserFragment.class.getDeclaredField("actionMode");
			field.setAccessible(true);
			return (ActionMode) field.get(activity.getSupportFragmentManager().findFragmentById(R.id.file_broser_fragment));
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** Waits for the next activity the activity starts. */
	public static Intent awaitStartedActivity(Activity activity) {
		Intent[] started = new Intent[1];
		// getNextStartedActivity takes the intent off the queue, so it is kept in the array the
		// moment it appears.
		idleUntil(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null, TIMEOUT);
		return started[0];
	}

	/** Delivers the starts of the service the app made to one instance of it, as the system would. */
	public static void runStartedServices(Class<? extends Service> serviceClass) {
		// One service instance is created once, and every matching start goes to it with
		// increasing start ids: 1, 2 and so on.
		ServiceController<? extends Service> service = Robolectric.buildService(serviceClass).create();
		Intent intent;
		int id = 0;
		// The loop empties the queue of started services; starts of other services are taken off
		// and dropped.
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			if (intent.getComponent().getClassName().equals(serviceClass.getName())) {
				service.withIntent(intent).startCommand(0, ++id);
			}
		}
	}

	/** Waits until the file has data's length, then checks that it holds data. */
	public static void waitForFile(File file, byte[] data) {
		// The length is checked first, so the contents are read only once the file has reached its
		// full size.
		idleUntil(() -> file.length() == data.length, TIMEOUT);
		try {
			assertArrayEquals(data, Files.readAllBytes(file.toPath()));
		} catch (IOException e) {
			throw new AssertionError(e);
		}
	}

	/** A tap on the preference's row in the screen's list. */
	@SuppressWarnings("deprecation")
	public static void clickPreference(PreferenceActivity activity, String key) {
		android.preference.Preference preference = activity.findPreference(key);
		ListView list = activity.getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// The item is compared by identity with the Preference object that findPreference
			// returned.
			if (list.getAdapter().getItem(i) == preference) {
				list.performItemClick(list.getChildAt(i), i, i);
				return;
			}
		}
		throw new AssertionError("no entry " + key);
	}

	/** Clicks the view showing the string resId (buttons without ids). */
	public static void clickText(Activity activity, int resId) {
		// Only a view whose whole text equals the string matches; a longer text containing it does
		// not.
		View view = findText(activity.getWindow().getDecorView(), activity.getString(resId));
		assertNotNull(activity.getString(resId), view);
		view.performClick();
	}

	private static View findText(View view, String text) {
		// The search is depth first, with a parent checked before its children, and the first
		// match wins.
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = findText(((ViewGroup) view).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
