/*
 * onCreateDialog builds a two-item list. A tap starts the matching picker from the host activity
 * and then dismisses the dialog, leaving the result to that activity.
 */
package com.midanex.mega;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * The Upload menu's dialog: content from another app (ACTION_GET_CONTENT, REQUEST_CODE_GET) or
 * files and folders from FilestorageActivity (REQUEST_CODE_GET_LOCAL). The pickers are started
 * from the activity, not the fragment, so the request codes reach ManagerActivity.onActivityResult
 * unchanged.
 */
public class UploadHereDialog extends DialogFragment {

	/**
	 * An empty public constructor, which the fragment framework needs in order to recreate the
	 * dialog.
	 */
	public UploadHereDialog() {
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		String[] items = { getString(R.string.upload_from_app), getString(R.string.upload_from_filesystem) };

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.upload_here_title);
		builder.setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Activity activity = getActivity();
				// Item 0 is the other-app choice and item 1 the device file browser, in the order
				// of items above.
				if (which == 0) {
					Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
					intent.setType("*/*");
					// The openable category limits the chooser to content that can be read as a
					// stream.
					intent.addCategory(Intent.CATEGORY_OPENABLE);
					activity.startActivityForResult(Intent.createChooser(intent, getString(R.string.upload_from_app)), ManagerActivity.REQUEST_CODE_GET);
				} else {
					Intent intent = new Intent(FilestorageActivity.Mode.PICK_FILE.getAction());
					// The picker's confirm button is labelled with the upload text.
					intent.putExtra(FilestorageActivity.EXTRA_BUTTON_PREFIX, getString(R.string.upload_button));
					intent.setClass(activity, FilestorageActivity.class);
					activity.startActivityForResult(intent, ManagerActivity.REQUEST_CODE_GET_LOCAL);
				}
				dismiss();
			}
		});
		builder.setNegativeButton(android.R.string.cancel, null);
		return builder.create();
	}
}
