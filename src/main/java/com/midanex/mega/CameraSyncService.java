/*
 * A start command checks the preconditions; then a ScanTask reads the sent paths from the database
 * off the main thread and walks the source folder. Its result becomes the queue, and uploadNext
 * sends one file at a time, each upload's callback recording the path and calling uploadNext
 * again. The running flag spans the whole pass and is cleared only by finish, which also stops the
 * service. runIfNecessary is the throttled way to start the service from any Context.
 */
package com.midanex.mega;

import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * Uploads the photos and/or videos of CameraSettings.getSource into CameraSettings.getFolderHash,
 * each file once: the paths sent are kept in the camera_sync table. A pass runs only while sync is
 * on, a destination is set, and the Wi-Fi-only and charging-only settings allow it; a start while a
 * pass runs is ignored.
 */
public class CameraSyncService extends Service {

	/** Starts at 0, so the first runIfNecessary call in a process starts the service. */
	private static long lastRun = 0;

	/**
	 * True from an accepted start until finish, so a second start cannot begin another scan and
	 * upload chain alongside the first.
	 */
	private boolean running;
	private LinkedList<File> queue;
	/**
	 * Read once at the start, so a whole pass uploads into one folder even if the setting changes
	 * meanwhile.
	 */
	private String folderHash;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		log("onStartCommand");
		if (running) {
			log("already running");
		} else if (shouldRun(this)) {
			running = true;
			folderHash = CameraSettings.getFolderHash(this);
			// The uploads go through MegaApi's static credentials, so these are set from the
			// stored ones before the pass begins.
			MegaApi.credentials = Preferences.getCredentials(this);
			new ScanTask().execute(new File(CameraSettings.getSource(this)));
		} else {
			stopSelf(startId);
		}
		// NOT_STICKY means the system does not restart a killed service by itself; a later
		// runIfNecessary call starts it again.
		return START_NOT_STICKY;
	}

	private static boolean shouldRun(Context context) {
		if (Preferences.getCredentials(context) == null || !CameraSettings.isEnabled(context)
				|| CameraSettings.getFolderHash(context) == null) {
			log("sync off or no destination");
			return false;
		}
		if (CameraSettings.isWifiOnly(context) && !Util.isOnWifi(context)) {
			log("no wifi");
			return false;
		}
		if (CameraSettings.isChargingOnly(context)) {
			// Registering a null receiver for the sticky battery broadcast only returns its last
			// intent; EXTRA_PLUGGED is 0 on battery, so a missing intent or a 0 both count as not
			// charging.
			Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
			if (battery == null || battery.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) == 0) {
				log("not charging");
				return false;
			}
		}
		return true;
	}

	private static SQLiteDatabase getDb(Context context) {
		SQLiteDatabase db = DbHelper.getDb(context);
		// The table is created on demand at every access, so the first scan finds it empty and
		// queues every matching file.
		db.execSQL("CREATE TABLE IF NOT EXISTS `camera_sync` (`path` TEXT PRIMARY KEY)");
		return db;
	}

	/**
	 * Sends the next queued file; the pass ends when the queue is empty or an upload fails (the
	 * file is tried again on a later run).
	 */
	private void uploadNext() {
		final File file = queue.pollFirst();
		if (file == null) {
			finish();
			return;
		}
		// A file that yields no ShareInfo is skipped, and the next one is taken at once without
		// recording it.
		ShareInfo info = ShareInfo.infoFromFile(file);
		if (info == null) {
			uploadNext();
			return;
		}
		log("uploading " + file.getName());
		MegaApi.uploadFile(-1, info, folderHash, new MegaApi.UploadListener() {
			@Override
			public boolean onProgressUpdate(long progress) {
				return true;
			}

			@Override
			public void onResult(MegaDocument document, MegaError error) {
				if (error != null) {
					log("upload failed " + error);
					finish();
					return;
				}
				ContentValues values = new ContentValues();
				values.put("path", file.getAbsolutePath());
				// CONFLICT_REPLACE keeps a single row per path even if the same file is sent
				// again.
				getDb(CameraSyncService.this).insertWithOnConflict("camera_sync", null, values, SQLiteDatabase.CONFLICT_REPLACE);

				FileTree fileTree = FileTreeCache.getLoaded();
				if (document != null && fileTree != null) {
					fileTree.addDocument(document);
					FileTreeCache.build(CameraSyncService.this);
					ThumbnailService.addLocalFile(CameraSyncService.this, document, file);
				}
				// The flag is true exactly when the document could not be added to a loaded tree
				// here.
				Util.sendBroadcastIntentRefresh(CameraSyncService.this, document == null || fileTree == null);
				// The next upload starts only inside this callback, so files go strictly one at a
				// time in queue order.
				uploadNext();
			}
		});
	}

	private void finish() {
		log("finish");
		running = false;
		stopSelf();
	}

	/**
	 * Lists the wanted files of the source not sent before. Hidden files and folders
	 * (such as .thumbnails) are skipped.
	 */
	private class ScanTask extends AsyncTask<File, Void, List<File>> {
		private boolean photos, videos;

		@Override
		protected void onPreExecute() {
			photos = CameraSettings.shouldUploadPhotos(CameraSyncService.this);
			videos = CameraSettings.shouldUploadVideos(CameraSyncService.this);
		}

		@Override
		protected List<File> doInBackground(File... params) {
			Set<String> sent = new HashSet<String>();
			Cursor cursor = getDb(CameraSyncService.this).query("camera_sync", new String[] { "path" }, null, null, null, null, null);
			while (cursor.moveToNext()) {
				sent.add(cursor.getString(0));
			}
			cursor.close();

			List<File> found = new ArrayList<File>();
			scan(params[0], sent, found);
			return found;
		}

		private void scan(File folder, Set<String> sent, List<File> found) {
			// listFiles gives null for an unreadable folder, which quietly ends that branch of the
			// walk.
			File[] files = folder.listFiles();
			if (files == null) {
				return;
			}
			for (File file : files) {
				if (file.getName().startsWith(".")) {
					continue;
				}
				if (file.isDirectory()) {
					scan(file, sent, found);
				} else if (!sent.contains(file.getAbsolutePath())) {
					MimeType type = MimeType.typeForName(file.getName());
					// "a.JPG" maps to image/jpeg and is taken when photos are on, "clip.mp4" needs
					// videos on, and "notes.txt" is never taken.
					if ((photos && type.isImage()) || (videos && type.getType().startsWith("video/"))) {
						found.add(file);
					}
				}
			}
		}

		@Override
		protected void onPostExecute(List<File> files) {
			log(files.size() + " new files");
			queue = new LinkedList<File>(files);
			uploadNext();
		}
	}

	private static void log(String message) {
		Util.log("CameraSyncService", message);
	}

	public static void runIfNecessary(Context context) {
		long now = System.currentTimeMillis();
		// At most once per 10 minutes per process; lastRun is set before the start.
		if (now - lastRun > 1000l * 60 * 10) { // 10 mins
			log("should start");
			lastRun = now;
			context.startService(new Intent(context, CameraSyncService.class));
		} else {
			log("no need");
		}
	}
}
