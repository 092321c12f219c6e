/*
 * Collects username, email, password and confirmation, validates them all at once, then registers
 * in two steps. First a background HashTask derives keys from the lowercased, trimmed email and
 * the password; its result then triggers MegaApi.registerUser. A non-cancelable progress dialog
 * covers both steps and is dismissed only in the registration callback. On success a confirmation
 * dialog leads to LoginActivity; on failure an error dialog appears, with a specific message when
 * the email already exists.
 */
package com.midanex.mega;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;

import java.util.Locale;
import java.util.regex.Matcher;

public class RegisterActivity extends SherlockActivity {

	private EditText emailView;
	private EditText passwordView;
	private EditText passwordConfirmView;
	private EditText usernameView;
	private CheckBox agreeWithTerms;
	
	private AlertDialog agreeWithTermsDialog;
	private ProgressDialog progress;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);
	    
		emailView = (EditText) findViewById(R.id.email);
		passwordView = (EditText) findViewById(R.id.password);
		passwordConfirmView = (EditText) findViewById(R.id.password_confirm);
		usernameView = (EditText) findViewById(R.id.username);
		agreeWithTerms = (CheckBox) findViewById(R.id.agree_with_terms);
		// Built once here and reused each time validation finds the terms box unchecked.
		agreeWithTermsDialog = Util.getErrorAlertDialog(getString(R.string.register_no_terms), false, this);
		
		TextView terms = (TextView) findViewById(R.id.terms);
		terms.setText(R.string.register_terms_of_service);
		terms.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String url = "http://g.static.mega.co.nz/pages/terms.html";
				Util.openUrl(RegisterActivity.this, url);
			}
		});
		
		passwordConfirmView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					submitForm();
					return true;
				}
				
				return false;
			}
		});
		
		progress = new ProgressDialog(this);
		progress.setMessage(getString(R.string.register_creating_account));
		// Not cancelable, so the user cannot dismiss it while key derivation and registration run.
		progress.setCancelable(false);
		progress.setCanceledOnTouchOutside(false);
	}
	
	private void submitForm() {
		log("submit form!");
		if (validateForm()) {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(emailView.getWindowToken(), 0);
			progress.show();
			
			// Key derivation runs off the main thread; args[0] is the email and args[1] the
			// password, in that order.
			new HashTask().execute(emailView.getText().toString().toLowerCase(Locale.ENGLISH).trim(), passwordView.getText().toString());
		}
	}

	/**
	 * Derives the key pair in the background; the array it returns holds two strings.
	 */
	private class HashTask extends AsyncTask<String, Void, String[]> {
		@Override
		protected String[] doInBackground(String... args) {
			String[] result = MegaApi.generatePasswordKey(args[0], args[1]);
			return result;
		}
		
		@Override
		protected void onPostExecute(String[] result) {
			// Runs on the main thread; result[0] is passed as the private key and result[1] as the
			// public key.
			onKeysGenerated(result[0], result[1]);
		}
	}
	
	private void onKeysGenerated(String privateKey, String publicKey) {
		MegaApi.registerUser(usernameView.getText().toString(), emailView.getText().toString().toLowerCase(Locale.ENGLISH), passwordView.getText().toString(), new MegaApi.GenericListener() {
			
			@Override
			public void onResult(MegaError error) {
				progress.dismiss();
				
				// A null error means success.
				if (error == null) {
					onRegister();
				} else {
					String message = error.getMessage(RegisterActivity.this);
					// Only the EXIST error replaces the generic message with one saying the email
					// is already registered.
					if (error == MegaError.EXIST) {
						message = getString(R.string.error_email_registered);
					}
					
					AlertDialog errorDialog = Util.getErrorAlertDialog(message, false, RegisterActivity.this);
					errorDialog.show();
				}
			}
		});
	}
	
	private void onRegister() {
		DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				Intent login = new Intent(RegisterActivity.this, LoginActivity.class);
				startActivity(login);
			}
		};
		
		String title = getString(R.string.register_confirm_title);
		String content = getString(R.string.register_confirm);
		// Setting cancelable to false forces use of the OK button, so the user always passes
		// through to the login screen.
		AlertDialog.Builder alert = 
		Util.getCustomAlertBuilder(this, title, content, null)
   		.setPositiveButton(getString(android.R.string.ok), onClickListener).setCancelable(false);

		alert.show();
	}
	
	private boolean validateForm() {
		// All four checks run before any result is used, so every invalid field shows its error
		// together, and setError with null clears errors left from a previous attempt.
		String emailError = getEmailError();
		String passwordError = getPasswordError();
		String usernameError = getUsernameError();
		String passwordConfirmError = getPasswordConfirmError();
		
		usernameView.setError(usernameError);
		emailView.setError(emailError);
		passwordView.setError(passwordError);
		passwordConfirmView.setError(passwordConfirmError);
		
		// Focus goes to the first invalid field in screen order; the terms dialog appears only
		// once every field passes.
		if (usernameError != null) {
			usernameView.requestFocus();
		} else if (emailError != null) {
			emailView.requestFocus();
		} else if (passwordError != null) {
			passwordView.requestFocus();
		} else if (passwordConfirmError != null) {
			passwordConfirmView.requestFocus();
		} else if (!agreeWithTerms.isChecked()) {
			agreeWithTermsDialog.show();
		} else {
			return true;
		}
		
		return false;
	}
	
	private String getEmailError() {
		String value = emailView.getText().toString();
		if (value.length() == 0) {
			return getString(R.string.error_enter_email);
		}
		
		// Uses the platform email pattern on the raw text, so leading or trailing spaces fail here
		// even though the submitted value is trimmed later.
		Matcher matcher = Patterns.EMAIL_ADDRESS.matcher(value);
		if (!matcher.matches()) {
			return getString(R.string.error_invalid_email);
		}
		
		return null;
	}
	
	private String getUsernameError() {
		String value = usernameView.getText().toString();
		if (value.length() == 0) {
			return getString(R.string.error_enter_username);
		}
		
		return null;
	}
	
	private String getPasswordError() {
		String value = passwordView.getText().toString();
		if (value.length() == 0) {
			return getString(R.string.error_enter_password);
		}
		
		// Example: a four-character password such as abcd gets the short-password error, while
		// five characters pass.
		if (value.length() < 5) {
			return getString(R.string.error_short_password);
		}
		
		return null;
	}
	
	private String getPasswordConfirmError() {
		String password = passwordView.getText().toString();
		String passwordConfirm = passwordConfirmView.getText().toString();
		// Compares raw text; when both fields are empty this passes, but the empty password
		// already fails getPasswordError.
		if (!password.equals(passwordConfirm)) {
			return getString(R.string.error_passwords_dont_match);
		}
		
		return null;
	}
	
	public void onRegisterClick(View view) {
		submitForm();
	}
	
	public void onLoginClick(View view) {
		Intent login = new Intent(this, LoginActivity.class);
		startActivity(login);
	}
	
	public static void log(String log) {
		Util.log("register", log);
	}
}
