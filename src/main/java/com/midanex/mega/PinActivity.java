/*
 * Base activity for plain screens that lock. PinUtil.resume runs after the superclass has resumed,
 * and PinUtil.update stamps the time before the superclass pauses, so leaving any subclass starts
 * the timeout.
 */
package com.midanex.mega;

import com.actionbarsherlock.app.SherlockActivity;

/**
 * Shows the pin screen when the app comes back after PinUtil.TIMEOUT with a pin set.
 */
public class PinActivity extends SherlockActivity {

	@Override
	protected void onResume() {
		super.onResume();
		PinUtil.resume(this);
	}

	@Override
	protected void onPause() {
		PinUtil.update();
		super.onPause();
	}
}
