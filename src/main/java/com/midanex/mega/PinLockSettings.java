/*
 * Edits the PIN lock options in the preference file named by Preferences.FILE and keeps a static
 * cached code, PIN_CODE, that other screens read through getPinCode. Any preference change made
 * while this screen is open refreshes the code summary and recomputes the cache. As a result,
 * getPinCode reloads from storage only on first use or after such a change.
 */
package com.midanex.mega;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;

public class PinLockSettings extends PinPreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

	public static String KEY_ENABLED = "settings_pin_lock";
	public static String KEY_CODE = "settings_pin_lock_code";
	private static String KEY_CODE_DEFAULT = "1234";
	
	public static String PIN_CODE = null;
	
	SharedPreferences sharedPreferences;
	EditTextPreference codePreference;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Without saved credentials the screen closes at once; the fields stay null, which
		// onDestroy checks before unregistering.
		if (Preferences.getCredentials(this) == null) {
			finish();
		} else {
			PreferenceManager pref = getPreferenceManager();
			pref.setSharedPreferencesName(Preferences.FILE);
			
			addPreferencesFromResource(R.xml.pin_lock_settings);
			sharedPreferences = pref.getSharedPreferences();
			sharedPreferences.registerOnSharedPreferenceChangeListener(this);
			
			codePreference = (EditTextPreference) pref.findPreference(KEY_CODE);
			codePreference.setDefaultValue(KEY_CODE_DEFAULT);
			codePreference.setSummary(sharedPreferences.getString(KEY_CODE, KEY_CODE_DEFAULT));
			codePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					// Rejecting an empty value keeps a blank code from being stored; returning
					// false leaves the old value in place.
					return ((String)newValue).length() > 0;
				}
			});
		}
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		if (KEY_CODE.equals(key)) {
			String code = sharedPreferences.getString(key, KEY_CODE_DEFAULT);
			codePreference.setSummary(code);
		}
		
		updatePin(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (sharedPreferences != null) {
			sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
		}
	}
	
	public static String getPinCode(Context context) {
		// Null marks a cache not yet filled; a disabled lock caches an empty string, so it is not
		// reloaded again.
		if (PIN_CODE == null) {
			updatePin(context);
		}
		return PIN_CODE;
	}
	
	public static void updatePin(Context context) {
		SharedPreferences prefs = Preferences.getPreferences(context);
		
		// A disabled pin lock is stored as an empty code
		boolean enabled = prefs.getBoolean(KEY_ENABLED, false);
		if (!enabled) {
			PIN_CODE = "";
		} else {
			PIN_CODE = prefs.getString(KEY_CODE, KEY_CODE_DEFAULT);
		}
	}
	
	public void log(String message) {
		Util.log("PinLockSettings", message);
	}

}
