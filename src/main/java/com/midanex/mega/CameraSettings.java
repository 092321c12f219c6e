/*
 * Preference screen for automatic camera upload, plus static readers that other code uses to query
 * the same settings. onCreate finishes at once without stored credentials; otherwise it loads the
 * screen from Preferences.FILE and registers for changes. Picking a source opens
 * FilestorageActivity, and picking a destination opens UploadActivity. onActivityResult stores
 * what they return, and onWindowFocusChanged refreshes the on-screen labels afterwards. Any stored
 * change and the back key start CameraSyncService.
 */
package com.midanex.mega;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class CameraSettings extends PinPreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener, Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {
    /**
     * These key strings tie the screen's XML preferences to the static readers below; renaming one
     * orphans values already stored under the old key.
     */
    public static String KEY_SYNC = "camera_sync", KEY_TYPE="camera_sync_type", KEY_FOLDER_NAME="camera_sync_folder_name", KEY_FOLDER_HASH="camera_sync_folder_hash", KEY_WIFI="camera_sync_wifi", KEY_CHARGING="camera_sync_charging", KEY_SOURCE="camera_sync_source";
    public static String KEY_TYPE_PHOTOS="photos",  KEY_TYPE_VIDEOS="videos",  KEY_TYPE_BOTH="both";
    /**
     * An empty folder name or source means "not chosen"; getFolderName and getSource compare
     * against these to detect that.
     */
    public static String KEY_FOLDER_NAME_DEFAULT="", KEY_SOURCE_DEFAULT = "";
    public static boolean KEY_WIFI_DEFAULT=true, KEY_CHARGING_DEFAULT=false, KEY_SYNC_DEFAULT=false;
    public static String KEY_TYPE_DEFAULT=KEY_TYPE_PHOTOS;
   
    /**
     * The request codes let onActivityResult tell the destination picker's result from the source
     * picker's.
     */
    private static int REQUEST_DESTINATION_CODE = 1, REQUEST_SOURCE_CODE = 2;
    ListPreference type;
    Preference folderPref, enablePref, sourcePref;
    /**
     * Set when a picked source has no DCIM folder; the error dialog is deferred to
     * onWindowFocusChanged, after the picker has closed.
     */
    boolean alertBadSource=false;
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    if (Preferences.getCredentials(this)==null) {
	    	this.finish();
	    } else {
	    	PreferenceManager prefs = getPreferenceManager();
	    	prefs.setSharedPreferencesName(Preferences.FILE);
	    	addPreferencesFromResource(R.xml.camera_settings);
	    	getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	    
	    	folderPref = findPreference(KEY_FOLDER_NAME);
	    	sourcePref = findPreference(KEY_SOURCE);
	    	enablePref = findPreference(KEY_SYNC);
	    	type = (ListPreference) findPreference(KEY_TYPE);
	    	
	    	folderPref.setOnPreferenceClickListener(this);
	    	sourcePref.setOnPreferenceClickListener(this);
	    	// Only the enable switch gets a change listener, so onPreferenceChange sees only sync
	    	// toggles.
	    	enablePref.setOnPreferenceChangeListener(this);
	    }
	}

	@Override
	public boolean onPreferenceChange(Preference pref, Object newVal) {
		// While no destination is stored, any toggle is vetoed and the destination picker opens
		// instead; onActivityResult checks the switch once a folder hash comes back.
		String name = getFolderName();
		if (name.equals(KEY_FOLDER_NAME_DEFAULT)) {
			onPreferenceClick(null); //show folder selection dialog, too
			return false;
		}
		return true;
	}

	@Override
	public boolean onPreferenceClick(Preference pref) {
		// A null pref, as passed from onPreferenceChange, or any key other than the source takes
		// the destination branch.
		if (pref!=null && pref.getKey().equals(KEY_SOURCE)) {
			Intent pickFolder = new Intent(this, FilestorageActivity.class);
			pickFolder.setAction(FilestorageActivity.Mode.PICK_FOLDER.getAction());
			pickFolder.putExtra(FilestorageActivity.EXTRA_BUTTON_PREFIX, getString(R.string.settings_camera_sync_from));
            this.startActivityForResult(pickFolder, REQUEST_SOURCE_CODE);
            
		}
		else {
			Intent selectIntent = new Intent(this, UploadActivity.class);
			selectIntent.setAction(UploadActivity.ACTION_PICK_FOR_CAMERA);
			startActivityForResult(selectIntent, REQUEST_DESTINATION_CODE);
		}
		return true;
	}
	
	private String getFolderName() {
		String name = getPreferenceManager().getSharedPreferences().getString(KEY_FOLDER_NAME, KEY_FOLDER_NAME_DEFAULT);
		return name;
	}
	
	private void updateFolderName(String to) {
		// The label is looked up in the activity's views by id, so it is updated only when that
		// row is currently laid out.
		TextView name = (TextView) this.findViewById(R.id.file_name);
		if (name!=null) {
			name.setText(to.equals(KEY_FOLDER_NAME_DEFAULT) ? getString(R.string.settings_camera_not_set) : to);
		}
	}
	
    @Override
    @SuppressLint("NewApi")
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	        if (requestCode == REQUEST_DESTINATION_CODE && resultCode == Activity.RESULT_OK) {
	            // Settings are saved only when a hash is returned; a missing name defaults to "/".
	            // The label is still updated even when nothing was saved.
	            String folderHash = data.getStringExtra("CAMERA_TO_HASH");
	            String folderName = data.getStringExtra("CAMERA_TO_NAME");
	            if (folderName == null) {
	            	folderName = "/";
	            }
	            if (folderHash != null) {
	                SharedPreferences.Editor editor = getPreferenceManager().getSharedPreferences().edit();
	                editor.putString(KEY_FOLDER_NAME, folderName);
	                editor.putString(KEY_FOLDER_HASH, folderHash);
	                editor.commit();
	                // The enable row may be a checkbox or a switch preference depending on the XML
	                // loaded, so it is cast to whichever it is before checking it.
	                if (enablePref instanceof CheckBoxPreference) {
	                	((CheckBoxPreference) enablePref).setChecked(true);
	                }
	                else {
	                	((SwitchPreference) enablePref).setChecked(true);
	                }
	            }
	            updateFolderName(folderName);
	        }
	        else if (requestCode == REQUEST_SOURCE_CODE && resultCode == Activity.RESULT_OK) {
	        	File folder = new File(data.getStringExtra(FilestorageActivity.EXTRA_PATH));
	        	
	            //sanity check
	        	boolean valid = false;
	        	// Accepts a folder named DCIM, a folder whose parent is DCIM (the parent is kept),
	        	// or one holding a DCIM child. For example /sdcard/DCIM/Camera becomes
	        	// /sdcard/DCIM, and /sdcard becomes /sdcard/DCIM if it exists. The parent is
	        	// tested before the child.
	        	if (!folder.getName().equals(Environment.DIRECTORY_DCIM)) {
	        		 File dcim = new File(folder, Environment.DIRECTORY_DCIM);
	        		 File up = folder.getParentFile();
	        		 if (up != null && up.getName().equals(Environment.DIRECTORY_DCIM)) {
	        			 folder = up;
	        			 valid = true;
	        		 }
	        		 else if (dcim.exists()) {
	        			 folder = dcim;
	        			 valid = true;
	        		 }
	        	}
	        	else {
	        		 valid = true;
	        	}
	        	if (valid) {
	        		SharedPreferences.Editor editor = getPreferenceManager().getSharedPreferences().edit();
	        		editor.putString(KEY_SOURCE, folder.getAbsolutePath());
	                editor.commit();
	                updateSource(folder.getAbsolutePath());
	        	}
	        	else {
	        		alertBadSource = true;
	        	}
	        }
    }
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Labels are refreshed on every focus gain, which covers returning from either picker.
		if (hasFocus) {
			updateFolderName(getFolderName());
			updateSource(CameraSettings.getSource(this));
			updateUploadType(type.getEntry().toString());
			if (alertBadSource) {
				alertBadSource = false;
				Util.getErrorAlertDialog(getString(R.string.settings_camera_error_from), false, this).show();
			}
		}
	}

	private void updateSource(String source) {
		sourcePref.setSummary(source);
	}

	private void updateUploadType(String string) {
		TextView tv = (TextView) this.findViewById(R.id.preference_type);
		if (tv != null) {
			tv.setText(string);
		}
		
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// The service is started on every stored change, whatever the key.
		this.startService(new Intent(this, CameraSyncService.class));
	    Preference p = findPreference(key);
	    // Only list preferences get their label refreshed, using the chosen entry's display text
	    // rather than its stored value.
	    if (p instanceof ListPreference) {
	    	ListPreference lp= ((ListPreference) p);
	    	updateUploadType(lp.getEntry().toString());
	    }

	}
	
	public static boolean isEnabled(Context ctx) {
        SharedPreferences prefs = Preferences.getPreferences(ctx);
        boolean toRet = prefs.getBoolean(KEY_SYNC, KEY_SYNC_DEFAULT);
        return toRet;
    }     

	public static boolean isWifiOnly(Context ctx) {
        SharedPreferences prefs = Preferences.getPreferences(ctx);
        boolean toRet = prefs.getBoolean(KEY_WIFI, KEY_WIFI_DEFAULT);
        return toRet;
    }     
    
	public static boolean isChargingOnly(Context ctx) {
        SharedPreferences prefs = Preferences.getPreferences(ctx);
        boolean toRet = prefs.getBoolean(KEY_CHARGING, KEY_CHARGING_DEFAULT);
        return toRet;
    }     
    
	public static boolean shouldUploadPhotos(Context ctx) {
        SharedPreferences prefs = Preferences.getPreferences(ctx);
        String str = prefs.getString(KEY_TYPE, KEY_TYPE_DEFAULT);
        // "both" counts for photos and for videos; a stored value matching none of the three makes
        // both methods return false.
        return str.equals(KEY_TYPE_PHOTOS) || str.equals(KEY_TYPE_BOTH);
    }
    
	public static boolean shouldUploadVideos(Context ctx) {
        SharedPreferences prefs = Preferences.getPreferences(ctx);
        String str = prefs.getString(KEY_TYPE, KEY_TYPE_DEFAULT);
        return str.equals(KEY_TYPE_VIDEOS) || str.equals(KEY_TYPE_BOTH);
    }
    
	public static String getFolderHash(Context ctx) {
        SharedPreferences prefs = Preferences.getPreferences(ctx);
        // Returns null until a destination has been picked and saved.
        String toRet = prefs.getString(KEY_FOLDER_HASH, null);
        return toRet;
    }
    
	public static String getSource(Context ctx) {
        SharedPreferences prefs = Preferences.getPreferences(ctx);
        String toRet = prefs.getString(KEY_SOURCE, KEY_SOURCE_DEFAULT);
        // An empty stored source falls back to the computed default, so callers always get a path.
        if (toRet.equals(KEY_SOURCE_DEFAULT)) {
        	toRet = getDefaultSource();
        }
        return toRet;
    }
    @SuppressLint("SdCardPath")
	private static String getDefaultSource() {
    	// Only one candidate is tried: external_sd/DCIM under external storage, used if it exists
    	// and is readable. Otherwise the method returns storage/DCIM without checking that it
    	// exists.
    	File storage = Environment.getExternalStorageDirectory();
    	List<File> options = new ArrayList<File>(5);
    	options.add(new File(new File(storage, "external_sd"), Environment.DIRECTORY_DCIM));
    	for (File path : options) {
    		if (path.exists() && path.canRead()) {
    			for (String child: path.list()) {
    				log("child "+ child);
    			}
    			return path.getAbsolutePath();
    		}
    	}
    	return new File(storage, Environment.DIRECTORY_DCIM).getAbsolutePath();
    }
    
    @Override
    public void onBackPressed() {
    	// The sync service is also started on leaving, after the default back handling.
    	super.onBackPressed();
    	log("starting service");
    	this.startService(new Intent(this, CameraSyncService.class));
    }

    private static void log(String msg) {
    	Util.log("CameraSettings", msg);
    }
}
