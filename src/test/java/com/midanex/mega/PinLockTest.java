/*
 * Drives the pin lock end to end under Robolectric against the local API server that the static
 * block starts. One test checks that logging out from ManagerActivity still works after
 * PinLockSettings has run through its whole lifecycle. The other enables a pin, then pushes
 * MegaApi.lastPause back past PinUtil.TIMEOUT so that the next resume of a settings screen starts
 * PinLockActivity. It then checks a wrong code, the right code, a resume inside the timeout and
 * the lock screen's logout button.
 */
package com.midanex.mega;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The pin lock */
@RunWith(RobolectricTestRunner.class)
public class PinLockTest {

	static {
		// This must run before any app class loads, so that the app's API URL already points at
		// the local server.
		TestSupport.server();
	}

	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Takes the next started intent off the activity's shadow and asserts its target class. When
	 * nothing was started, null is compared with the expected name and the assertion fails, so
	 * callers may use the returned intent without a null check.
	 */
	private static Intent started(Activity activity, Class<?> expected) {
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(expected.getName(), next == null ? null : next.getComponent().getClassName());
		return next;
	}

	@Test
	public void logOutAfterThePinSettingsWereOpened() {
		TestSupport.loggedInAccount(app);
		// The settings screen is created and torn down completely before the manager starts, so
		// the logout below runs after it.
		Robolectric.buildActivity(PinLockSettings.class).setup().pause().stop().destroy();
		ManagerActivity manager = Robolectric.buildActivity(ManagerActivity.class).setup().get();
		shadowOf(manager).clickMenuItem(R.id.menu_logout);
		assertNull(Preferences.getCredentials(app));
		started(manager, LoginActivity.class);
	}

	@Test
	public void pinScreenAfterTheTimeout() {
		TestSupport.loggedInAccount(app);
		Preferences.getPreferences(app).edit().putBoolean(PinLockSettings.KEY_ENABLED, true)
				.putString(PinLockSettings.KEY_CODE, "4321").commit();
		PinLockSettings.updatePin(app);
		// The pause is set one second beyond PinUtil.TIMEOUT, so the elapsed time is past the
		// timeout whichever way the boundary is compared.
		long longAgo = System.currentTimeMillis() - PinUtil.TIMEOUT - 1000;
		MegaApi.lastPause = longAgo;

		ActivityController<Preferences> settings = Robolectric.buildActivity(Preferences.class).setup();
		Intent lock = started(settings.get(), PinLockActivity.class);
		PinLockActivity pin = Robolectric.buildActivity(PinLockActivity.class, lock).setup().get();
		EditText code = (EditText) pin.findViewById(R.id.pin_code);
		code.setText("1111");
		TestSupport.clickText(pin, R.string.pin_lock_unlock);
		assertEquals(app.getString(R.string.pin_lock_incorrect), code.getError());
		assertFalse(pin.isFinishing());
		code.setText("4321");
		TestSupport.clickText(pin, R.string.pin_lock_unlock);
		assertTrue(pin.isFinishing());

		// back within the timeout: no pin screen
		settings.pause().resume();
		// The pause and resume came within milliseconds of each other, so no lock screen may be
		// started.
		assertNull(shadowOf(settings.get()).getNextStartedActivity());

		settings.pause();
		// lastPause is set back between pause and resume, after anything the pause itself records,
		// so that this resume counts as coming after the timeout.
		MegaApi.lastPause = longAgo;
		settings.resume();
		pin = Robolectric.buildActivity(PinLockActivity.class, started(settings.get(), PinLockActivity.class)).setup().get();
		// The lock screen's logout must clear the saved credentials and go on to LoginActivity.
		TestSupport.clickText(pin, R.string.pin_lock_logout);
		assertNull(Preferences.getCredentials(app));
		started(pin, LoginActivity.class);
	}
}
