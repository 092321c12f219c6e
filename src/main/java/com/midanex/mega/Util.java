/*
 * Static helpers with no shared state other than DEBUG. The error dialog variants all go through
 * getCustomAlertBuilder, and createProgress(int) resolves its string and defers to
 * createProgress(String). isLocalTemp is the one rule that ShareInfo's temp copies and
 * UploadService's cleanup share, so any change to the share_ folder naming must be made here as
 * well.
 */
package com.midanex.mega;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.text.format.Formatter;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class Util {

	/**
	 * Public and non-final, so it can be reassigned; it starts from the build's debug flag.
	 */
	public static boolean DEBUG = BuildConfig.DEBUG;

	public static final String PACKAGE_NAME = "com.midanex.mega";

	public static void log(String origin, String message) {
		// Nothing is logged unless DEBUG is set.
		if (DEBUG) {
			Log.d(origin, message);
		}
	}

	/*
	 * A builder with the title, and with the message and/or the view when given.
	 */
	public static AlertDialog.Builder getCustomAlertBuilder(Activity activity, String title, String message, View view) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		if (title != null) {
			builder.setTitle(title);
		}
		if (message != null) {
			builder.setMessage(message);
		}
		if (view != null) {
			builder.setView(view);
		}
		return builder;
	}

	/*
	 * A dialog showing the message with an OK button that, when finish is set, also closes the
	 * activity.
	 */
	public static AlertDialog getErrorAlertDialog(String message, final boolean finish, final Activity activity) {
		AlertDialog.Builder builder = getCustomAlertBuilder(activity, activity.getString(R.string.util_error_title), message, null);
		builder.setPositiveButton(activity.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				if (finish) {
					activity.finish();
				}
			}
		});
		// Not cancelable, so OK is the only way out, which is what lets the finish variant always
		// close the activity.
		builder.setCancelable(false);
		return builder.create();
	}

	public static AlertDialog getErrorAlertDialog(MegaError error, Activity activity) {
		return getErrorAlertDialog(error.getMessage(activity), false, activity);
	}

	public static AlertDialog getErrorAlertDialogFinish(MegaError error, Activity activity) {
		return getErrorAlertDialog(error.getMessage(activity), true, activity);
	}

	public static ProgressDialog createProgress(Context context, String message) {
		ProgressDialog progress = new ProgressDialog(context);
		progress.setMessage(message);
		// Neither Back nor a touch outside dismisses it, so callers must dismiss it in their
		// callbacks.
		progress.setCancelable(false);
		progress.setCanceledOnTouchOutside(false);
		return progress;
	}

	public static ProgressDialog createProgress(Context context, int stringResId) {
		return createProgress(context, context.getString(stringResId));
	}

	public static void showToast(Context context, int message) {
		Toast.makeText(context, message, Toast.LENGTH_LONG).show();
	}

	public static void openUrl(Context context, String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		context.startActivity(intent);
	}

	/*
	 * Makes the browser fragments refresh their lists; force reloads the tree from the server.
	 */
	public static void sendBroadcastIntentRefresh(Context context, boolean force) {
		Intent intent = new Intent("MEGA.REFRESH_FILES");
		intent.putExtra("force", force);
		context.sendBroadcast(intent);
	}

	/** Whether the active network is a connected Wi-Fi network */
	public static boolean isOnWifi(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	public static byte[] concat(byte[] first, byte[] second) {
		// For example, 3 bytes and 2 bytes give 5 bytes, with first's bytes followed by second's.
		byte[] result = new byte[first.length + second.length];
		System.arraycopy(first, 0, result, 0, first.length);
		System.arraycopy(second, 0, result, first.length, second.length);
		return result;
	}

	public static byte[] readFile(File file) throws IOException {
		// Precondition: the file's size must fit in an int, because the buffer is sized from it.
		byte[] data = new byte[(int) file.length()];
		FileInputStream in = new FileInputStream(file);
		try {
			int read = 0;
			// read can return fewer bytes than asked for, so the loop continues until the buffer
			// is full.
			while (read < data.length) {
				int r = in.read(data, read, data.length - read);
				// A file that shrank after length() was read ends the stream early and fails here.
				if (r < 0) {
					throw new IOException("unexpected end of " + file);
				}
				read += r;
			}
		} finally {
			in.close();
		}
		return data;
	}

	public static void deleteRecursive(File file) {
		if (file.isDirectory()) {
			File[] children = file.listFiles();
			if (children != null) {
				for (File child : children) {
					deleteRecursive(child);
				}
			}
		}
		// Children are deleted first because File.delete only removes an empty directory; failures
		// are ignored.
		file.delete();
	}

	/*
	 * AES (ECB, PKCS5 padding) of data of any length; the key length picks AES-128/192/256.
	 */
	public static byte[] aes_encrypt(byte[] key, byte[] clear) throws Exception {
		// The output length rounds up to the next multiple of 16 bytes, with a whole extra block
		// when the input is already aligned: 20 bytes give 32, and 16 bytes also give 32.
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
		return cipher.doFinal(clear);
	}

	public static byte[] aes_decrypt(byte[] key, byte[] encrypted) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		// Throws when the input is not a whole number of 16-byte blocks or its padding is invalid.
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
		return cipher.doFinal(encrypted);
	}

	/*
	 * "1.2 MB of 3.4 MB"
	 */
	public static String getProgressSize(Context context, long progress, long size) {
		return Formatter.formatFileSize(context, progress) + " " + context.getString(R.string.general_x_of_x)
				+ " " + Formatter.formatFileSize(context, size);
	}

	@SuppressLint("NewApi")
	public static void setViewAlpha(View view, float alpha) {
		// Honeycomb and later set the alpha on the view; older versions fake it with a zero-length
		// animation that is kept after it ends.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			view.setAlpha(alpha);
		} else {
			AlphaAnimation animation = new AlphaAnimation(alpha, alpha);
			animation.setDuration(0);
			animation.setFillAfter(true);
			view.startAnimation(animation);
		}
	}

	/*
	 * Whether the file is a temporary copy in one of the app's "share_" folders (getDir, so in
	 * the app's data dir), the ones CleanupService deletes.
	 */
	public static boolean isLocalTemp(Context context, File file) {
		// The data dir's absolute path, which each candidate share folder's parent is compared
		// against.
		String appDirs = new File(context.getApplicationInfo().dataDir).getAbsolutePath();
		for (File parent = file.getAbsoluteFile().getParentFile(); parent != null; parent = parent.getParentFile()) {
			// For example, getDir("share_123") creates app_share_123 in the data dir, so for
			// <data>/app_share_123/a.txt the first parent matches and its parent is the data dir;
			// a share_ folder anywhere else fails.
			if (parent.getName().matches(".*share_\\w+")
					&& parent.getParentFile() != null
					&& parent.getParentFile().getAbsolutePath().equals(appDirs)) {
				return true;
			}
		}
		return false;
	}
}
