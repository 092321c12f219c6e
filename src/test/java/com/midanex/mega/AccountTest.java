/*
 * Drives the account and upgrade screens under Robolectric against the server that
 * TestSupport.server() provides, and checks the figures shown against what the tests put on the
 * server. Each test first stores an account through TestSupport, then builds the activity and
 * polls with idleUntil, because the screens fill in only after their server calls finish. The
 * upgrade test follows the chain from the account screen's button to UpgradeActivity and then to
 * the outgoing view intent. It reads each started intent from the Robolectric shadow rather than
 * launching it.
 */
package com.midanex.mega;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.format.Formatter;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {
	/** The stand-in server's quota for every account */
	static final long QUOTA = 50L << 30;

	static {
		// Runs once when the class loads, so the server is set up before the first test in this
		// class.
		TestSupport.server();
	}

	private final Application app = RuntimeEnvironment.getApplication();

	private AccountActivity accountScreen() {
		AccountActivity activity = Robolectric.buildActivity(AccountActivity.class).setup().get();
		TextView total = (TextView) activity.findViewById(R.id.total_space);
		// The test treats a non-empty total as the sign that the account data has arrived, and
		// every other field is read only after this wait.
		TestSupport.idleUntil(() -> total.getText().length() > 0, TestSupport.TIMEOUT);
		return activity;
	}

	private String text(AccountActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void accountScreenShowsWhatTheServerHolds() throws IOException {
		UserCredentials credentials = TestSupport.loggedInAccount(app);
		int size = 70000;
		// With one 70000-byte file, the used figure must be formatFileSize(70000) and the free
		// figure formatFileSize(QUOTA - 70000).
		TestSupport.uploadToRoot("held.bin", TestSupport.randomBytes(size, 1));

		AccountActivity activity = accountScreen();
		assertEquals(credentials.getEmail(), text(activity, R.id.email));
		assertEquals(Formatter.formatFileSize(app, QUOTA), text(activity, R.id.total_space));
		assertEquals(Formatter.formatFileSize(app, size), text(activity, R.id.used_space));
		assertEquals(Formatter.formatFileSize(app, QUOTA - size), text(activity, R.id.free_space));
		// An account with no purchased plan keeps the upgrade button visible and shows the
		// account_free drawable.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.upgrade).getVisibility());
		ImageView image = (ImageView) activity.findViewById(R.id.account_image);
		assertEquals(R.drawable.account_free, shadowOf(image.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void upgradeOpensThePayPageAndTheAccountStaysFree() {
		TestSupport.loggedInAccount(app);
		AccountActivity account = accountScreen();
		account.findViewById(R.id.upgrade).performClick();
		Intent started = shadowOf(account).getNextStartedActivity();
		assertEquals(UpgradeActivity.class.getName(), started.getComponent().getClassName());

		UpgradeActivity upgrade = Robolectric.buildActivity(UpgradeActivity.class, started).setup().get();
		ListView plans = (ListView) upgrade.findViewById(R.id.upgrade_plans);
		// The plan list gets its adapter only once the plans have been fetched, so the count is
		// checked after waiting for it.
		TestSupport.idleUntil(() -> plans.getAdapter() != null, TestSupport.TIMEOUT);
		assertEquals(4, plans.getAdapter().getCount());
		assertTrue(plans.getAdapter().getItem(2).toString().contains("19.99"));

		// Position 2 is the plan whose label holds 19.99, as checked just above. The started
		// intent is caught in a one-element array because the lambda can only assign through an
		// effectively final reference.
		plans.performItemClick(null, 2, 2);
		Intent[] view = new Intent[1];
		TestSupport.idleUntil(() -> (view[0] = shadowOf(upgrade).getNextStartedActivity()) != null, TestSupport.TIMEOUT);
		assertEquals(Intent.ACTION_VIEW, view[0].getAction());
		Uri page = view[0].getData();
		assertEquals("Pl2mAAAA", page.getQueryParameter("item_number"));
		assertEquals("19.99", page.getQueryParameter("amount"));
		assertEquals("EUR", page.getQueryParameter("currency_code"));
		assertNotNull(page.getQueryParameter("invoice"));

		// Opening the pay page changes nothing on the server, so a freshly built account screen
		// still offers the upgrade.
		AccountActivity after = accountScreen();
		assertEquals(View.VISIBLE, after.findViewById(R.id.upgrade).getVisibility());
	}

	@Test
	public void upgradeShowsTheErrorWhenThePlansCannotBeHad() {
		Preferences.clearCredentials(app); // no session and nothing to log in with
		UpgradeActivity upgrade = Robolectric.buildActivity(UpgradeActivity.class).setup().get();
		AlertDialog[] shown = new AlertDialog[1];
		// The loop skips the progress dialog shown while loading. Because instanceof is false for
		// null, the first test alone would pass with no dialog at all; the null check after it
		// keeps the wait going until a dialog exists.
		TestSupport.idleUntil(() -> !((shown[0] = ShadowAlertDialog.getLatestAlertDialog()) instanceof ProgressDialog)
				&& shown[0] != null, TestSupport.TIMEOUT);
		AlertDialog dialog = shown[0];
		// With no stored credentials the plans request fails with NOENT, and that error's message
		// is what the dialog must show. Pressing its positive button must then close the activity.
		assertEquals(MegaError.NOENT.getMessage(app), shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.idleUntil(upgrade::isFinishing, TestSupport.TIMEOUT);
	}
}
