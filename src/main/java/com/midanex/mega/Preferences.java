/*
 * Combines a settings screen with static helpers over one private preference file holding
 * credentials, download location and file tree cache time. Credentials pass through encrypt and
 * decrypt, which AES-encrypt with the fixed key from getAesKey and Base64-encode the result; any
 * failure turns into null. The download location is picked in a dialog that either clears it,
 * meaning the cache directory, or opens FilestorageActivity to choose a folder. That folder is
 * stored in onActivityResult and shown on the following onResume.
 */
package com.midanex.mega;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;

import java.util.Arrays;

public class Preferences extends PinPreferenceActivity {

	public static String FILE = "prefs_main.xml";
	
	public static String KEY_EMAIL = "email";
	public static String KEY_PASSWORD = "password";
	public static String KEY_PUBLIC_KEY = "public_key";
	public static String KEY_PRIVATE_KEY = "private_key";
	public static String KEY_FILE_TREE_CACHE_TIME = "file_tree_cache_time";
	public static String KEY_DOWNLOAD_LOCATION = "download_location";
	
	private static int REQUEST_DOWNLOAD_FOLDER = 1000;
	
	Preference downloadLocation;
	
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Without stored credentials the screen closes without loading any settings.
		if (getCredentials(this) == null) {
			finish();
		} else {
			PreferenceManager pref = getPreferenceManager();
			// Pointing the manager at FILE makes the preference widgets read and write the same
			// file that getPreferences opens.
			pref.setSharedPreferencesName(FILE);
			
			addPreferencesFromResource(R.xml.general_settings);
			
			Preference cameraSettings = findPreference("display_camera_settings");
			cameraSettings.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				
				@Override
				public boolean onPreferenceClick(Preference preference) {
					Intent cameraSettings = new Intent(Preferences.this, CameraSettings.class);
					startActivity(cameraSettings);
					return true;
				}
			});
			
			Preference pinLockSettings = findPreference("display_pin_lock_settings");
			pinLockSettings.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				
				@Override
				public boolean onPreferenceClick(Preference preference) {
					Intent pinLockSettings = new Intent(Preferences.this, PinLockSettings.class);
					startActivity(pinLockSettings);
					return true;
				}
			});
			
			downloadLocation = findPreference("download_location_settings");
			downloadLocation.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				
				@Override
				public boolean onPreferenceClick(Preference preference) {
					AlertDialog.Builder builder = Util.getCustomAlertBuilder(Preferences.this, getString(R.string.download_location), getString(R.string.download_location_select), null);
					builder.setPositiveButton(getString(R.string.download_location_cache), new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// A null location stands for the app cache directory, as
							// getDownloadLocationPath resolves it.
							Preferences.setDownloadLocation(Preferences.this, null);
							updateDownloadLocation();
						}
					}).setNegativeButton(getString(R.string.download_location_file_system), new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent filestorage = new Intent(Preferences.this, FilestorageActivity.class);
							filestorage.setAction(FilestorageActivity.Mode.PICK_FOLDER.getAction());
							filestorage.putExtra(FilestorageActivity.EXTRA_BUTTON_PREFIX, getString(R.string.download_location_pick_prefix));
							startActivityForResult(filestorage, REQUEST_DOWNLOAD_FOLDER);
						}
					});
					builder.show();
					
					return true;
				}
			});
		}
	}
	
	private void updateDownloadLocation() {
		String download = Preferences.getDownloadLocation(this);
		if (download == null) {
			downloadLocation.setSummary(R.string.download_location_cache);
		} else {
			downloadLocation.setSummary(download);
		}
	}
	
	/**
	 * Every helper goes through this one private file, which is also the file the settings screens
	 * edit.
	 */
	public static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
	}
	
	public static UserCredentials getCredentials(Context context) {
		SharedPreferences prefs = getPreferences(context);
		
		String email = decrypt(prefs.getString(KEY_EMAIL, null));
		String public_key = decrypt(prefs.getString(KEY_PUBLIC_KEY, null));
		String private_key = decrypt(prefs.getString(KEY_PRIVATE_KEY, null));
		
		// A missing key and a value that fails to decrypt both come back as null, so either case
		// yields no credentials.
		if ((email != null) && (public_key != null) && (private_key != null)) {
			return new UserCredentials(email, private_key, public_key);
		}
		
		return null;
	}
	
	public static String getDownloadLocation(Context context) {
		SharedPreferences prefs = getPreferences(context);
		
		return prefs.getString(KEY_DOWNLOAD_LOCATION, null);
	}
	
	public static String getDownloadLocationPath(Context context) {
		String path = Preferences.getDownloadLocation(context);
		if (path == null) {
			// An unset location falls back to the app's cache directory, so callers get a path
			// rather than null.
			path = context.getCacheDir().getAbsolutePath();
		}
		
		return path;
	}
	
	public static void setDownloadLocation(Context context, String downloadLocation) {
		SharedPreferences prefs = getPreferences(context);
        
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(KEY_DOWNLOAD_LOCATION, downloadLocation);
        // commit writes synchronously, so the value is on disk when this returns.
        editor.commit();
	}
	
	public static long getFileTreeCacheTime(Context context) {
		SharedPreferences prefs = getPreferences(context);
		
		return prefs.getLong(KEY_FILE_TREE_CACHE_TIME, 0);
	}
	
	public static void setFileTreeCacheTime(Context context, long cacheTime) {
		SharedPreferences prefs = getPreferences(context);
	
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(KEY_FILE_TREE_CACHE_TIME, cacheTime);
        editor.commit();
	}
	
	public static void saveCredentials(Context context, UserCredentials credentials) {
		SharedPreferences prefs = getPreferences(context);
        
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(KEY_EMAIL, encrypt(credentials.getEmail()));
        editor.putString(KEY_PUBLIC_KEY, encrypt(credentials.getPublicKey()));
        editor.putString(KEY_PRIVATE_KEY, encrypt(credentials.getPrivateKey()));
        editor.commit();
	}
	
	public static void clearCredentials(Context context) {
		SharedPreferences prefs = getPreferences(context);
        
        SharedPreferences.Editor editor = prefs.edit();
        // clear wipes the whole file, not just credentials: the download location, cache time and
        // PIN lock settings stored there go too.
        editor.clear();
        editor.commit();
        
        MegaApi.clearSessionVariables(context);
	}
	
	public static String encrypt(String in) {
		String out = null;
		if (in != null) {
			try {
				// Bytes are taken with the platform default charset, matching the new String call
				// in decrypt; any failure is logged and yields null.
				out = Base64.encodeToString(Util.aes_encrypt(getAesKey(), in.getBytes()), Base64.DEFAULT);
			} catch(Exception ex) {
				log("ee");
				ex.printStackTrace();
			}
		}
		
		return out;
	}
	
	public static String decrypt(String in) {
		String out = null;
		if (in != null) {
			try {
				byte[] encryptedArray = Base64.decode(in, Base64.DEFAULT);
				byte[] decryptedArray = Util.aes_decrypt(getAesKey(), encryptedArray);
				out = new String(decryptedArray);
			} catch (Exception ex) {
				// Bad Base64, a wrong key or a corrupt value all end here and return null without
				// a stack trace.
				log("de");
			}
		}
		
		return out;
	}
	
	private static byte[] getAesKey() {
		String text = "android_id" + "fkvn8 w4y*(NC$G*(G($*GR*(#)*huio4h389$G";
		// Only the first 32 bytes of the fixed text are kept, giving a 256-bit AES key that is the
		// same on every call, so stored values stay readable between runs.
		byte[] hash = Arrays.copyOfRange(text.getBytes(), 0, 32);
		
		return hash;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	
		// Runs after onActivityResult when returning from the folder picker, so a newly chosen
		// folder shows up in the summary.
		updateDownloadLocation();
	}
	
	private static void log(String log) {
		Log.e("pr", log);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_DOWNLOAD_FOLDER) {
			if (resultCode == RESULT_OK) {
				// A cancelled pick or a result without data leaves the previous location
				// unchanged.
				if(data == null){
					return;
				}
				
				String path = data.getStringExtra(FilestorageActivity.EXTRA_PATH);
				Preferences.setDownloadLocation(this, path);
			}
		}
	}
}
