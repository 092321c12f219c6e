/*
 * onCreate sorts the intent data into confirmCode or fileLink, and skips the form entirely when
 * credentials are stored and no confirmation is pending. Submitting validates the form, and
 * HashTask then derives the two keys off the main thread. Its result goes to login, or first to
 * confirm when a code is set. A successful login stores the credentials and opens ManagerActivity,
 * carrying any file link. One ProgressDialog field serves every step and is dismissed on each
 * outcome.
 */
package com.midanex.mega;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The launcher. With stored credentials it goes on to ManagerActivity; else it logs the user in.
 * It also takes a confirmation link (".../#confirm<code>": confirms the new account with its
 * password, then logs in) and a file link (passed on to ManagerActivity as ACTION_OPEN_MEGA_LINK
 * once logged in; ManagerActivity opens the links of the form parseDownloadUrl accepts).
 */
public class LoginActivity extends SherlockActivity {

	/**
	 * Data ending in "#confirmAbC123" gives the code "AbC123"; a trailing "/" or "?" after the
	 * code prevents a match, and the data is then kept as a file link.
	 */
	private static final Pattern CONFIRM_LINK = Pattern.compile("^.*#confirm([^/?#]+)$");

	private EditText emailView;
	private EditText passwordView;
	private Button loginButton;
	private TextView confirmInfo;
	private ProgressDialog progress;

	/** The code of a confirmation link, null when logging in normally */
	private String confirmCode;
	/** A file link to open once logged in */
	private String fileLink;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		String data = getIntent().getDataString();
		if (data != null) {
			Matcher matcher = CONFIRM_LINK.matcher(data);
			if (matcher.matches()) {
				confirmCode = matcher.group(1);
			} else {
				fileLink = data;
			}
		}

		// A confirmation link always shows the form, even with a stored login, because confirming
		// needs the new account's password.
		if (confirmCode == null && Preferences.getCredentials(this) != null) {
			openManager();
			return;
		}

		setContentView(R.layout.activity_login);
		emailView = (EditText) findViewById(R.id.email);
		passwordView = (EditText) findViewById(R.id.password);
		loginButton = (Button) findViewById(R.id.login_button);
		confirmInfo = (TextView) findViewById(R.id.login_confirm_info);

		passwordView.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					submitForm();
					return true;
				}
				return false;
			}
		});
		loginButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				submitForm();
			}
		});
		findViewById(R.id.login_register).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(LoginActivity.this, RegisterActivity.class));
			}
		});

		if (confirmCode != null) {
			loadConfirmEmail();
		}
	}

	/*
	 * Asks the server which account the confirmation code belongs to, and shows its e-mail
	 */
	private void loadConfirmEmail() {
		// The e-mail field is locked because it is filled in with the account that the code
		// belongs to.
		emailView.setEnabled(false);
		loginButton.setText(R.string.login_confirm_button);
		findViewById(R.id.login_register).setVisibility(View.GONE);
		progress = Util.createProgress(this, R.string.login_checking_link);
		progress.show();
		MegaApi.confirmAccount(null, null, confirmCode, true, new MegaApi.GenericObjectListener() {

			@Override
			public void onResult(Object email, MegaError error) {
				progress.dismiss();
				if (error != null) {
					Util.getErrorAlertDialogFinish(error, LoginActivity.this).show();
					return;
				}
				emailView.setText((String) email);
				confirmInfo.setText(getString(R.string.login_confirm_info, email));
				confirmInfo.setVisibility(View.VISIBLE);
				passwordView.requestFocus();
			}
		});
	}

	private void submitForm() {
		if (!validateForm()) {
			return;
		}
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// Hides the keyboard so it does not cover the progress dialog or a later error alert.
		imm.hideSoftInputFromWindow(emailView.getWindowToken(), 0);

		progress = Util.createProgress(this, confirmCode == null ? R.string.login_logging_in : R.string.login_confirming);
		progress.show();

		// Lower-cased with a fixed locale and trimmed, so differently cased input with stray
		// spaces derives the same key; the password is used exactly as typed.
		String email = emailView.getText().toString().toLowerCase(Locale.ENGLISH).trim();
		new HashTask().execute(email, passwordView.getText().toString());
	}

	private class HashTask extends AsyncTask<String, Void, String[]> {
		private String email;
		private String password;

		@Override
		protected String[] doInBackground(String... args) {
			// Kept in fields because onPostExecute needs the e-mail and, when confirming, the
			// password.
			email = args[0];
			password = args[1];
			return MegaApi.generatePasswordKey(email, password);
		}

		@Override
		protected void onPostExecute(String[] keys) {
			UserCredentials credentials = new UserCredentials(email, keys[0], keys[1]);
			if (confirmCode == null) {
				login(credentials);
			} else {
				confirm(credentials, password);
			}
		}
	}

	private void confirm(final UserCredentials credentials, String password) {
		MegaApi.confirmAccount(credentials.getEmail(), password, confirmCode, false, new MegaApi.GenericObjectListener() {

			@Override
			public void onResult(Object result, MegaError error) {
				if (error != null) {
					onError(error, R.string.login_wrong_password);
				} else {
					// Any stored login is dropped first, so only the newly confirmed account's
					// credentials get saved.
					Preferences.clearCredentials(LoginActivity.this);
					login(credentials);
				}
			}
		});
	}

	private void login(final UserCredentials credentials) {
		MegaApi.login(credentials, new MegaApi.GenericListener() {

			@Override
			public void onResult(MegaError error) {
				if (error != null) {
					MegaApi.credentials = null;
					onError(error, R.string.login_wrong_credentials);
					return;
				}
				progress.dismiss();
				// Saved only after the server accepts them, so the next launch goes straight to
				// the manager from onCreate.
				Preferences.saveCredentials(LoginActivity.this, credentials);
				openManager();
			}
		}, 0);
	}

	/*
	 * Shows the error, notFoundMessage for the server's "not found" (a wrong password)
	 */
	private void onError(MegaError error, int notFoundMessage) {
		log("error " + error);
		progress.dismiss();
		String message = error == MegaError.NOENT ? getString(notFoundMessage) : error.getMessage(this);
		Util.getErrorAlertDialog(message, false, this).show();
		passwordView.requestFocus();
	}

	private void openManager() {
		Intent intent = new Intent(this, ManagerActivity.class);
		if (fileLink != null) {
			intent.setAction(ManagerActivity.ACTION_OPEN_MEGA_LINK);
			intent.setData(Uri.parse(fileLink));
		}
		startActivity(intent);
		// Finishing removes the login screen from the back stack, so Back in the manager does not
		// return here.
		finish();
	}

	private boolean validateForm() {
		String emailError = getEmailError();
		String passwordError = getPasswordError();

		emailView.setError(emailError);
		passwordView.setError(passwordError);

		// Focus goes to the first field in error, the e-mail before the password, while both
		// errors are shown at once.
		if (emailError != null) {
			emailView.requestFocus();
		} else if (passwordError != null) {
			passwordView.requestFocus();
		} else {
			return true;
		}
		return false;
	}

	private String getEmailError() {
		String value = emailView.getText().toString().trim();
		if (value.length() == 0) {
			return getString(R.string.error_enter_email);
		}
		// Tested against the platform's e-mail pattern after trimming, like the value that
		// submitForm sends.
		if (!Patterns.EMAIL_ADDRESS.matcher(value).matches()) {
			return getString(R.string.error_invalid_email);
		}
		return null;
	}

	private String getPasswordError() {
		// Only emptiness is checked; any non-empty password is accepted here.
		if (passwordView.getText().length() == 0) {
			return getString(R.string.error_enter_password);
		}
		return null;
	}

	public static void log(String log) {
		Util.log("LoginActivity", log);
	}
}
