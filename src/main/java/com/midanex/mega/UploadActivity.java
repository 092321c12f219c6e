/*
 * onCreate puts the fragment in folders-only mode, disables the button and, for a move, disables
 * the documents being moved. Each folder change the fragment reports then updates the action bar
 * and re-enables the button. Up and Back go to the fragment first, and a button click packs the
 * folder on screen into the result and finishes.
 */
package com.midanex.mega;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.actionbarsherlock.view.MenuItem;

import java.util.ArrayList;

/**
 * Folder picker over the cloud drive. MegaBrowserFragment shows folders only (simple mode) and
 * the button picks the folder on screen.
 * ACTION_PICK_MOVE_FOLDER: the documents in MOVE_FROM can't be opened or picked; the result holds
 * them as MOVE_HASHES and the picked folder as MOVE_TO.
 * ACTION_PICK_FOR_CAMERA: the result holds the folder as CAMERA_TO_HASH and its name as
 * CAMERA_TO_NAME (null for the root).
 */
public class UploadActivity extends PinFragmentActivity implements MegaBrowserFragment.FileBrowserOnFolderChange, View.OnClickListener {
	
	public static String ACTION_PICK_MOVE_FOLDER = "ACTION_PICK_MOVE_FOLDER";
	public static String ACTION_PICK_FOR_CAMERA = "ACTION_PICK_FOR_CAMERA";
	
	private MegaBrowserFragment fragment;
	private Button button;
	/**
	 * Null unless the activity was started for a move; in that case it is both the disabled set
	 * and the result's MOVE_HASHES.
	 */
	private ArrayList<String> moveFrom;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_upload);
		
		fragment = (MegaBrowserFragment) getSupportFragmentManager().findFragmentById(R.id.upload_browser_fragment);
		// Without credentials the fragment has already logged out and finished this activity.
		if (isFinishing()) {
			return;
		}
		fragment.setSimple(true);
		
		button = (Button) findViewById(R.id.upload_select_button);
		button.setOnClickListener(this);
		// Stays off until onFolderChange reports a real folder.
		button.setEnabled(false);
		
		if (ACTION_PICK_MOVE_FOLDER.equals(getIntent().getAction())) {
			moveFrom = getIntent().getStringArrayListExtra("MOVE_FROM");
			fragment.disableNodes(moveFrom);
			button.setText(R.string.upload_activity_move_here);
		} else {
			button.setText(R.string.upload_activity_select_folder);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Refreshes the listing every time the screen comes back.
		fragment.refresh(false);
	}
	
	@Override
	public void onFolderChange(MegaDocument folder, String hash, boolean search, boolean isRoot) {
		getSupportActionBar().setDisplayHomeAsUpEnabled(!isRoot);
		getSupportActionBar().setTitle(isRoot ? getString(R.string.manager_activity) : folder.getName());
		// A null folder leaves nothing to pick, so the button is turned off.
		button.setEnabled(folder != null);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			fragment.upPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onBackPressed() {
		// The activity closes only when the fragment reports that it did not handle Back.
		if (!fragment.backPressed()) {
			super.onBackPressed();
		}
	}
	
	@Override
	public void onClick(View v) {
		// The parent hash is the folder now on screen, which is the one the button picks.
		String hash = fragment.getParentHash();
		Intent result = new Intent();
		if (ACTION_PICK_MOVE_FOLDER.equals(getIntent().getAction())) {
			log("move to " + hash);
			result.putStringArrayListExtra("MOVE_HASHES", moveFrom);
			result.putExtra("MOVE_TO", hash);
		} else {
			// The camera result needs a name, so the folder is looked up in the loaded tree.
			MegaDocument folder = FileTreeCache.getLoaded().getDocumentByHash(hash);
			result.putExtra("CAMERA_TO_HASH", hash);
			result.putExtra("CAMERA_TO_NAME", folder.getName());
		}
		setResult(RESULT_OK, result);
		finish();
	}
	
	private static void log(String log) {
		Util.log("UploadActivity", log);
	}
}
