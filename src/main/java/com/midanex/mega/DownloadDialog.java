/*
 * Shows the progress of one download in a dialog built around an inflated layout, with a cancel
 * button. Callers push progress through updateProgress, which stores the document and byte count
 * in static fields and redraws only once the view exists. onCreateDialog inflates the view and
 * draws at once from those stored values, so progress reported before the dialog was shown still
 * appears. Cancelling hands off to the hosting ManagerActivity, which shows its cancel-download
 * dialog.
 */
package com.midanex.mega;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

public class DownloadDialog extends DialogFragment implements TextView.OnEditorActionListener{
	
	private View innerView;
	/**
	 * Static, so the values are shared by every instance: a newly created dialog starts from the
	 * last progress reported to any of them.
	 */
	private static MegaDocument document;
	private static long downloaded;
	
	private EditText mEditText;

	public DownloadDialog() {
				
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
	}
	
	public interface EditNameDialogListener {
		void onFinishEditDialog(String inputText);
	}
	
	/**
	 * Safe to call before the dialog is shown; the values are kept and drawn later by
	 * onCreateDialog.
	 */
	public void updateProgress(MegaDocument document, long downloaded) {
		
		DownloadDialog.document = document;
		DownloadDialog.downloaded = downloaded;
		
		// innerView stays null until onCreateDialog has inflated the layout.
		if (innerView != null){
			setProgress();
		}
	}
	
	private void setProgress() {
		
		if (document != null){
			long size = document.getSize();
			// Percentage rounded to a whole number, e.g. 512 of 2048 bytes gives 0.25 * 100 = 25.
			int progress = (int) Math.round((double) downloaded / (double) size * 100);
			
			ImageView image = (ImageView) innerView.findViewById(R.id.file_image);			
			image.setImageResource(document.getMimeType().getIconResourceId());
			
			TextView fileName = (TextView) innerView.findViewById(R.id.file_name);
			TextView progressPercent = (TextView) innerView.findViewById(R.id.progress_percent);
			TextView progressByte = (TextView) innerView.findViewById(R.id.progress_byte);
						
			progressPercent.setText(progress +"%");
			progressByte.setText(Util.getProgressSize(getActivity(), downloaded, size));
			
						
			ProgressBar progressBar = (ProgressBar) innerView.findViewById(R.id.progress);
			// Maximum and current position both pass through the same conversion against size, so
			// the bar's fill matches the downloaded share.
			progressBar.setMax(Downloader.getIntPosition(size, size));				
			progressBar.setProgress(Downloader.getIntPosition(downloaded, size));
			
			// A document without a name is shown as "unknown".
			fileName.setText(document.getName() == null ? "unknown" : document.getName());
		}
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		innerView = getActivity().getLayoutInflater().inflate(R.layout.download_dialog, null, false);
		setProgress();
		
		String prompt = getString(R.string.download_progress_downloading);
		AlertDialog.Builder builder = Util.getCustomAlertBuilder(getActivity(), prompt, null, innerView);
		
		Dialog dialog = builder
			.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(final DialogInterface dialog, final int which) {
					// Cancelling the dialog, rather than dismissing it, is what triggers onCancel
					// below.
					dialog.cancel();
				}
			})
			.create();
		
		return dialog;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		
		// getActivity returns null once the fragment is detached; in that case only the log line
		// runs.
		ManagerActivity activity = (ManagerActivity) getActivity();
		
		if (activity != null){
			activity.showCancelDownloadDialog();
		}
		
		log("onCacnel");
	}
	
	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// Return input text back to activity through the implemented listener		
		if (EditorInfo.IME_ACTION_DONE == actionId) {
			
			// The host activity must implement EditNameDialogListener, or this cast throws
			// ClassCastException.
			EditNameDialogListener activity = (EditNameDialogListener) getActivity();
			activity.onFinishEditDialog(mEditText.getText().toString());
									
			// Close the dialog and return back to the parent activity
			this.dismiss();
			return true;
		}
		return false;
	}
	
	private void log(String log) {
		Util.log("DownloadDialog", log);
	}
}
