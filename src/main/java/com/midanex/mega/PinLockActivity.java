/*
 * Blocks access behind a PIN screen. The typed code is compared with PinLockSettings.getPinCode,
 * and the keyboard's Done action and the enter button share one submit path. Only a match calls
 * PinUtil.update and closes the screen. Back presses are swallowed, so the only other way out is
 * logout.
 */
package com.midanex.mega;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;

public class PinLockActivity extends SherlockActivity {

	EditText codeView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pin_lock);
		
		codeView = (EditText) findViewById(R.id.pin_code);
		codeView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					submitForm();
					return true;
				}
				
				return false;
			}
		});
	}
	
	public void onEnterClick(View view) {
		log("onEnterClick");
		submitForm();
	}
	
	private void submitForm() {
		String code = codeView.getText().toString();
		String realCode = PinLockSettings.getPinCode(this);
		
		// When the lock is disabled the stored code is empty, so an empty field also matches here.
		if (realCode.equals(code)) {
			// Finish the pin lock activity and allow the user access to the app
			PinUtil.update();
			finish();
		} else {
			codeView.setError(getString(R.string.pin_lock_incorrect));
			codeView.requestFocus();
		}
	}
	public void onLogoutClick(View view) {
		ManagerActivity.logout(this);
	}
	
	@Override
	public void onBackPressed() {

	}
	
	public static void log(String message) {
		Util.log("PinLockActivity", message);
	}
	
}
