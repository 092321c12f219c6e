/*
 * Walks the sign-in paths: the start screen, registration form checks, confirming a new account
 * from its link, logging in with right and wrong passwords, and logging out. Every test starts
 * logged out through the @Before step. The server keeps the confirmation links it sends, so a test
 * can read one back with lastConfirmationLink and open it as a view intent. Alerts are awaited by
 * polling for a showing dialog that isn't a progress dialog, and are then dismissed. Started
 * activities are read from Robolectric's shadow instead of being launched.
 */
package com.midanex.mega;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Start, register, confirm, log in, log out */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	static {
		TestSupport.server();
	}

	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void loggedOut() {
		// Clears stored credentials so each test begins at the login form, whatever the previous
		// test left behind.
		Preferences.clearCredentials(app);
	}

	static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	static CharSequence error(Activity activity, int id) {
		return ((EditText) activity.findViewById(id)).getError();
	}

	/** Waits for an alert (not a progress dialog) and returns its message */
	static String awaitAlert() {
		TestSupport.idleUntil(() -> {
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			return dialog != null && !(dialog instanceof ProgressDialog) && dialog.isShowing();
		}, TestSupport.TIMEOUT);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		String message = shadowOf(dialog).getMessage().toString();
		// Dismissing makes isShowing false, so the next awaitAlert waits for a new alert instead
		// of returning this one again.
		dialog.dismiss();
		return message;
	}

	private static String startedClass(Activity activity) {
		Intent next = shadowOf(activity).getNextStartedActivity();
		// Null when nothing was started. getNextStartedActivity consumes the intent, so a second
		// call sees the one after it.
		return next == null ? null : next.getComponent().getClassName();
	}

	@Test
	public void startShowsTheFormOrTheDriveWithAFileLink() throws Exception {
		TestSupport.loggedInAccount(app);
		// A link is made while logged in and the credentials are then cleared, so the first launch
		// shows the login form.
		String link = TestSupport.fileLink("a.txt", TestSupport.randomBytes(10, 1));
		Preferences.clearCredentials(app);
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		assertEquals(View.VISIBLE, login.findViewById(R.id.email).getVisibility());
		assertNotNull(login.findViewById(R.id.password));
		assertFalse(login.isFinishing());

		// With credentials stored, a view intent carrying a file link skips the form:
		// LoginActivity forwards the link to ManagerActivity as ACTION_OPEN_MEGA_LINK and
		// finishes.
		Preferences.saveCredentials(app, new UserCredentials("someone@example.com", "key", "hash"));
		Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
		login = Robolectric.buildActivity(LoginActivity.class, view).setup().get();
		Intent next = shadowOf(login).getNextStartedActivity();
		assertEquals(ManagerActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(ManagerActivity.ACTION_OPEN_MEGA_LINK, next.getAction());
		assertEquals(link, next.getDataString());
		assertTrue(login.isFinishing());
	}

	@Test
	public void registerFormChecks() {
		RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		// Submitting the empty form sets an error on each of the three required fields.
		TestSupport.clickText(register, R.string.register_create_account);
		assertEquals(app.getString(R.string.error_enter_username), error(register, R.id.username));
		assertEquals(app.getString(R.string.error_enter_email), error(register, R.id.email));
		assertEquals(app.getString(R.string.error_enter_password), error(register, R.id.password));

		type(register, R.id.username, "Test User");
		type(register, R.id.email, "not an address");
		// The email has no valid form and "abc" is too short, so both fields get errors while the
		// name passes.
		type(register, R.id.password, "abc");
		TestSupport.clickText(register, R.string.register_create_account);
		assertEquals(app.getString(R.string.error_invalid_email), error(register, R.id.email));
		assertEquals(app.getString(R.string.error_short_password), error(register, R.id.password));

		type(register, R.id.email, "new@example.com");
		type(register, R.id.password, "abcdef");
		// The passwords differ by one letter, so only the confirmation field is flagged.
		type(register, R.id.password_confirm, "abcdeg");
		TestSupport.clickText(register, R.string.register_create_account);
		assertEquals(app.getString(R.string.error_passwords_dont_match), error(register, R.id.password_confirm));

		type(register, R.id.password_confirm, "abcdef");
		TestSupport.clickText(register, R.string.register_create_account);
		// Every field now passes but the terms box is unchecked, so an alert asks for it and no
		// confirmation link exists for the address.
		assertEquals(app.getString(R.string.register_no_terms), awaitAlert());
		assertNull(TestSupport.server().lastConfirmationLink("new@example.com"));
	}

	@Test
	public void registerThenConfirmFromTheLink() {
		String email = TestSupport.newEmail();
		RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		type(register, R.id.username, "Test User");
		type(register, R.id.email, email);
		type(register, R.id.password, TestSupport.PASSWORD);
		type(register, R.id.password_confirm, TestSupport.PASSWORD);
		((CheckBox) register.findViewById(R.id.agree_with_terms)).setChecked(true);
		TestSupport.clickText(register, R.string.register_create_account);
		assertEquals(app.getString(R.string.register_confirm), awaitAlert());
		// The server holds a confirmation link for the new address. Opening it in LoginActivity
		// fills in the email asynchronously, hence the wait below.
		String link = TestSupport.server().lastConfirmationLink(email);
		assertNotNull(link);

		Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, view).setup().get();
		EditText emailView = (EditText) login.findViewById(R.id.email);
		TestSupport.idleUntil(() -> emailView.getText().length() > 0, TestSupport.TIMEOUT);
		assertEquals(email, emailView.getText().toString());

		type(login, R.id.password, "wrong password");
		login.findViewById(R.id.login_button).performClick();
		// On the confirmation path a bad password gives login_wrong_password, while the plain
		// login test expects login_wrong_credentials; either way nothing is stored.
		assertEquals(app.getString(R.string.login_wrong_password), awaitAlert());
		assertNull(Preferences.getCredentials(app));

		type(login, R.id.password, TestSupport.PASSWORD);
		login.findViewById(R.id.login_button).performClick();
		TestSupport.idleUntil(login::isFinishing, TestSupport.TIMEOUT);
		assertEquals(ManagerActivity.class.getName(), startedClass(login));
		assertEquals(email, Preferences.getCredentials(app).getEmail());
	}

	@Test
	public void confirmWhileAnotherAccountIsStoredOpensTheNewDrive() {
		String email = TestSupport.newEmail();
		String link = TestSupport.register(email);
		TestSupport.loggedInAccount(app);
		TestSupport.createFolder("Old", TestSupport.rootHash());
		// The old account's folder is loaded into the tree first, so an empty list later shows
		// that the new account's drive replaced it.
		TestSupport.reloadTree();

		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup().get();
		EditText emailView = (EditText) login.findViewById(R.id.email);
		TestSupport.idleUntil(() -> emailView.getText().length() > 0, TestSupport.TIMEOUT);
		type(login, R.id.password, TestSupport.PASSWORD);
		login.findViewById(R.id.login_button).performClick();
		TestSupport.idleUntil(login::isFinishing, TestSupport.TIMEOUT);
		assertEquals(email, Preferences.getCredentials(app).getEmail());
		ManagerActivity manager = TestSupport.startManagerOnEmptyDrive(new Intent());
		assertEquals(0, TestSupport.fileList(manager).getAdapter().getCount());
	}

	@Test
	public void logInRightAndWrong() {
		UserCredentials account = TestSupport.confirmedAccount();
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// Pressing login with nothing typed flags the email field without any alert.
		login.findViewById(R.id.login_button).performClick();
		assertEquals(app.getString(R.string.error_enter_email), error(login, R.id.email));

		type(login, R.id.email, account.getEmail());
		type(login, R.id.password, "wrong password");
		login.findViewById(R.id.login_button).performClick();
		assertEquals(app.getString(R.string.login_wrong_credentials), awaitAlert());
		assertFalse(login.isFinishing());
		assertNull(Preferences.getCredentials(app));

		type(login, R.id.password, TestSupport.PASSWORD);
		login.findViewById(R.id.login_button).performClick();
		TestSupport.idleUntil(login::isFinishing, TestSupport.TIMEOUT);
		assertEquals(ManagerActivity.class.getName(), startedClass(login));
		UserCredentials kept = Preferences.getCredentials(app);
		// Email and both keys must reach storage unchanged from the confirmed account.
		assertEquals(account.getEmail(), kept.getEmail());
		assertEquals(account.getPrivateKey(), kept.getPrivateKey());
		assertEquals(account.getPublicKey(), kept.getPublicKey());
	}

	@Test
	public void logOutFromTheMenu() {
		TestSupport.loggedInAccount(app);
		ManagerActivity manager = Robolectric.buildActivity(ManagerActivity.class).setup().get();
		TestSupport.idle(200);
		shadowOf(manager).clickMenuItem(R.id.menu_logout);
		assertNull(Preferences.getCredentials(app));
		// Logout clears both the stored credentials and the static MegaApi.credentials.
		assertNull(MegaApi.credentials);
		// peek reads the intent without consuming it, so startedClass below still finds the same
		// one.
		Intent login = shadowOf(manager).peekNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), startedClass(manager));
		// a new task, so that clearing the task leaves no screen of the account behind
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, login.getFlags() & (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
		assertTrue(manager.isFinishing());
	}
}
