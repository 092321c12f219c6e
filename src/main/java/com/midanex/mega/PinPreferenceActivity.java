/*
 * The same lock hooks as PinActivity, for preference screens: PinUtil.resume runs after the
 * superclass resumes, and PinUtil.update runs before it pauses.
 */
package com.midanex.mega;

import com.actionbarsherlock.app.SherlockPreferenceActivity;

/**
 * Shows the pin screen when the app comes back after PinUtil.TIMEOUT with a pin set.
 */
public class PinPreferenceActivity extends SherlockPreferenceActivity {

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
