/*
 * Wraps a readable local file as a title, a size and fresh input streams for the uploader. Files
 * already on the device go through infoFromFile. A picked file or content URI goes through
 * processIntent, which copies it with copyUri and copy into a new per-call folder and then wraps
 * the copy the same way. On any failure the caller gets null, and the folder made for the copy is
 * deleted.
 */
package com.midanex.mega;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A local file to upload. Content picked in another app is first copied into a "share_" folder of
 * the app (getDir), which Util.isLocalTemp recognises and CleanupService removes when old.
 */
public class ShareInfo {

	private String title;
	private long size;
	private File file;

	private ShareInfo(File file) {
		this.file = file;
		this.title = file.getName();
		// Title and size are read once here, so a later change to the file on disk is not
		// reflected in them.
		this.size = file.length();
	}

	public String getTitle() {
		return title;
	}

	public long getSize() {
		return size;
	}

	public String getFileAbsolutePath() {
		return file.getAbsolutePath();
	}

	/**
	 * A new stream on each call, so a retried upload reads the file from its start.
	 */
	public InputStream getInputStream() {
		try {
			return new FileInputStream(file);
		} catch (FileNotFoundException e) {
			log("cannot open " + file.getAbsolutePath());
			// Callers must handle null: a file that cannot be opened gives no stream, only a log
			// line.
			return null;
		}
	}

	/**
	 * Null for anything but a readable file.
	 */
	public static ShareInfo infoFromFile(File file) {
		if (file == null || !file.isFile() || !file.canRead()) {
			return null;
		}
		return new ShareInfo(file);
	}

	/**
	 * Copies the content an ACTION_GET_CONTENT result names (its data) into a new "share_"
	 * folder. Runs off the UI thread. Null when it can't be read.
	 */
	public static List<ShareInfo> processIntent(Intent intent, Context context) {
		Uri uri = intent.getData();
		if (uri == null) {
			log("nothing to process");
			return null;
		}

		// The millisecond stamp gives each call its own folder, so two picks with the same file
		// name don't collide.
		File shareDir = context.getDir("share_" + System.currentTimeMillis(), Context.MODE_PRIVATE);
		ShareInfo info = copyUri(context, uri, shareDir);
		if (info == null) {
			// Removes the empty or partly written folder so that no stray copy is left behind.
			Util.deleteRecursive(shareDir);
			return null;
		}
		List<ShareInfo> result = new ArrayList<ShareInfo>();
		result.add(info);
		return result;
	}

	private static ShareInfo copyUri(Context context, Uri uri, File shareDir) {
		log("processing " + uri);
		String name = null;
		InputStream in = null;
		try {
			// A file URI is read straight from its path and keeps that file's name.
			if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
				File source = new File(uri.getPath());
				name = source.getName();
				in = new FileInputStream(source);
			} else if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
				ContentResolver resolver = context.getContentResolver();
				Cursor cursor = null;
				try {
					// The display name is best effort; a provider whose query fails only costs the
					// nicer name.
					cursor = resolver.query(uri, new String[] { OpenableColumns.DISPLAY_NAME }, null, null, null);
					if (cursor != null && cursor.moveToFirst()) {
						name = cursor.getString(0);
					}
				} catch (Exception e) {
					log("no display name for " + uri);
				} finally {
					if (cursor != null) {
						cursor.close();
					}
				}
				if (name == null) {
					name = uri.getLastPathSegment();
				}
				in = resolver.openInputStream(uri);
			}
			// Any other scheme leaves in null, and so does a resolver that opens nothing; both
			// count as unreadable.
			if (in == null) {
				return null;
			}

			File copy = new File(shareDir, name);
			// copy closes the output stream itself; the input stream is closed in the finally
			// below.
			copy(in, new FileOutputStream(copy));
			return infoFromFile(copy);
		} catch (IOException e) {
			log("cannot copy " + uri + ": " + e.getMessage());
			return null;
		} catch (SecurityException e) {
			log("no permission for " + uri);
			return null;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		try {
			byte[] buffer = new byte[16384];
			int read;
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
		} finally {
			out.close();
		}
	}

	private static void log(String message) {
		Util.log("ShareInfo", message);
	}
}
