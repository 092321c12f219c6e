/*
 * Static helpers shared by the Pin activities: update stamps the clock on each pause, and resume
 * compares the current time against that stamp.
 */
package com.midanex.mega;

import android.app.Activity;
import android.content.Intent;

/**
 * The pin lock's clock: MegaApi.lastPause holds when an activity of the app last paused (or the
 * pin was last entered). An activity resumed later than TIMEOUT after it shows PinLockActivity
 * when a pin is set.
 */
public class PinUtil {

	public static long TIMEOUT = 30 * 1000; // 30 seconds

	/*
	 * Marks the app as unlocked now
	 */
	public static void update() {
		MegaApi.lastPause = System.currentTimeMillis();
	}

	public static void resume(Activity activity) {
		String pin = PinLockSettings.getPinCode(activity);
		// An empty pin means no lock, however long the app was away.
		if (pin.length() == 0) {
			return;
		}
		// Paused at 0 ms and resumed at 30001 ms, the screen locks; at exactly 30000 ms it does
		// not, because the test is strictly greater.
		if (System.currentTimeMillis() - MegaApi.lastPause > TIMEOUT) {
			log("locked");
			Intent intent = new Intent(activity, PinLockActivity.class);
			activity.startActivity(intent);
		}
	}

	private static void log(String message) {
		Util.log("PinUtil", message);
	}
}
