/*
 * Shows thumbnail preferences kept in the shared Preferences.FILE store, and offers static readers
 * isEnabled and isWifiOnly, which default to true when a key is unset. Leaving with back starts
 * ThumbnailService so it can act on the current settings.
 */
package com.midanex.mega;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

/**
 * Thumbnail preferences activity.
 */
public class ThumbnailSettings extends PreferenceActivity {
	public static String KEY_THUMBNAIL = "settings_thumbnails"; 
	public static String KEY_THUMBNAIL_WIFI = "settings_thumbnails_wifi";

	public static boolean KEY_THUMBNAIL_DEFAULT = true;
	public static boolean KEY_THUMBNAIL_WIFI_DEFAULT = true;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
				
		// Without saved credentials the screen closes at once. Otherwise the store name is set
		// before the XML is loaded, so its preferences read and write Preferences.FILE rather than
		// the default file.
		if (Preferences.getCredentials(this) == null) {
			this.finish();
		}
		else {
			PreferenceManager mgr = getPreferenceManager();
			mgr.setSharedPreferencesName(Preferences.FILE);
			addPreferencesFromResource(R.xml.thumbnail_settings);
		}
	}
	
	public static boolean isEnabled(Context context) {
		SharedPreferences preferences = Preferences.getPreferences(context);
		return preferences.getBoolean(KEY_THUMBNAIL, KEY_THUMBNAIL_DEFAULT);
	}
	
	public static boolean isWifiOnly(Context context) {
		SharedPreferences preferences = Preferences.getPreferences(context);
		return preferences.getBoolean(KEY_THUMBNAIL_WIFI, KEY_THUMBNAIL_WIFI_DEFAULT);
	}
	
	/**
	 * The service is started before super.onBackPressed finishes the activity.
	 */
	@Override 
	public void onBackPressed() {		
		startService(new Intent(this, ThumbnailService.class));
		super.onBackPressed();
	}
}
