/*
 * setInfo must run before the dialog is shown, because onCreateDialog reads the document from the
 * static fields. Import sends the document hash, key and at to MegaApi.importFile with parentHash
 * as the target folder; Download hands the document and url to the host's task. Cancel only closes
 * the dialog.
 */
package com.midanex.mega;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.text.format.Formatter;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Shows the name and size of a file behind a link, and imports it into the open folder or
 * downloads it from the link's url. The host must be ManagerActivity. The link's details are
 * static, as in DownloadDialog, so a dialog recreated by the system shows the last ones set.
 */
public class ImportDialog extends DialogFragment {
	
	private static MegaDocument document;
	private static String parentHash;
	private static String url;
	private static byte[] key;
	private static String at;
	
	/**
	 * The fragment framework recreates dialogs through this public no-argument constructor.
	 */
	public ImportDialog() {
		
	}
	
	public void setInfo(MegaDocument document, String parentHash, String url, byte[] key, String at) {
		ImportDialog.document = document;
		ImportDialog.parentHash = parentHash;
		ImportDialog.url = url;
		ImportDialog.key = key;
		ImportDialog.at = at;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Inflated without a parent because the builder adopts the view as the dialog's content.
		View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_import, null, false);
		((ImageView) view.findViewById(R.id.import_image)).setImageResource(document.getMimeType().getIconResourceId());
		((TextView) view.findViewById(R.id.import_name)).setText(document.getName());
		((TextView) view.findViewById(R.id.import_size)).setText(Formatter.formatFileSize(getActivity(), document.getSize()));
		
		AlertDialog.Builder builder = Util.getCustomAlertBuilder(getActivity(), getString(R.string.import_dialog_title), null, view);
		builder.setPositiveButton(R.string.import_dialog_import, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				importFile();
			}
		});
		builder.setNeutralButton(R.string.context_download, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				ManagerActivity activity = (ManagerActivity) getActivity();
				activity.task.download(document, ManagerActivity.ACTION_DOWNLOAD, url, null);
			}
		});
		builder.setNegativeButton(android.R.string.cancel, null);
		return builder.create();
	}
	
	/**
	 * On success the drive's lists are refreshed from the server, which now holds the file.
	 */
	private void importFile() {
		// The activity is captured now because the dialog is already closed when the answer
		// arrives, and getActivity may then return null.
		final FragmentActivity activity = getActivity();
		final ProgressDialog progress = Util.createProgress(activity, getString(R.string.general_loading));
		progress.show();
		log("import " + document.getHash() + " into " + parentHash);
		MegaApi.importFile(document.getHash(), key, at, parentHash, new MegaApi.GenericObjectListener() {
			@Override
			public void onResult(Object result, MegaError error) {
				// dismiss throws IllegalArgumentException when the progress window is no longer
				// attached, for example after the activity was closed; that case is ignored.
				try {
					progress.dismiss();
				} catch (IllegalArgumentException e) {}
				
				if (error != null) {
					Util.getErrorAlertDialog(error, activity).show();
				} else {
					Util.showToast(activity, R.string.import_dialog_done);
					Util.sendBroadcastIntentRefresh(activity, true);
				}
			}
		});
	}
	
	private static void log(String log) {
		Util.log("ImportDialog", log);
	}
}
