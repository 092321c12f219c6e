/*
 * Each start intent names one path and a parent hash. onStartCommand queues it, and processQueue
 * starts it only when nothing is running, so uploads run strictly one at a time. onHandleIntent
 * sends a directory to uploadFolder, which creates it on the server and queues its children, and
 * sends a file to uploadFile; both end in onUploadComplete, which pulls the next intent. Failures
 * are retried through onFailure and handleIntentDelayed while the queue waits. Counters and sizes
 * build up over the service's life and feed both notifications, and the canceled flag makes late
 * callbacks do nothing.
 */
package com.midanex.mega;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.text.format.Formatter;

import java.io.File;
import java.util.LinkedList;

/**
 * Started service that uploads queued files one at a time under a foreground progress
 * notification, as DownloadService downloads. A folder is created on the server and its contents
 * are queued into it. Tapping the notification sends the cancel action back here.
 */
public class UploadService extends Service {

	public static String EXTRA_FILEPATH = "MEGA_FILE_PATH";
	public static String EXTRA_FOLDERPATH = "MEGA_FOLDER_PATH";
	public static String EXTRA_NAME = "MEGA_FILE_NAME";
	public static String EXTRA_SIZE = "MEGA_SIZE";
	public static String EXTRA_PARENT_HASH = "MEGA_PARENT_HASH";

	/**
	 * Private, because only the notification's own tap intent carries this action.
	 */
	private static String ACTION_CANCEL = "CANCEL_UPLOAD";

	private LinkedList<Intent> intentQueue;
	/**
	 * True from onHandleIntent until onUploadComplete, including the wait between retries.
	 */
	private boolean isProcessingIntent;

	/**
	 * Batch counters are reset only in onCreate, so intents added while an upload runs extend the
	 * same batch.
	 */
	private int totalCount = 0;
	private int successCount = 0;
	private long totalSize = 0;
	private long uploadedSize = 0;

	/**
	 * The most recent failure; at the end it decides between the fail and the success
	 * notification.
	 */
	private MegaError lastError = null;

	private boolean isForeground = false;
	/**
	 * One id serves both the progress and the final notification, so the final one takes the same
	 * slot.
	 */
	private int notificationId = 3;

	private boolean canceled;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		log("onCreate");

		intentQueue = new LinkedList<Intent>();
		isProcessingIntent = false;

		totalCount = 0;
		successCount = 0;
		totalSize = 0;
		uploadedSize = 0;
		lastError = null;
		isForeground = false;
		canceled = false;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		log("onStartCommand");

		if (intent.getAction() != null && intent.getAction().equals(ACTION_CANCEL)) {
			cancel();
		} else {
			addToQueue(intent);
			processQueue();
			// Shows or refreshes the progress at once, including for intents queued behind a
			// running upload.
			updateProgressNotification(uploadedSize);
		}

		// Asks the system to redeliver intents if the process is killed while they are still
		// pending.
		return START_REDELIVER_INTENT;
	}

	private void addToQueue(Intent intent) {
		intentQueue.add(intent);
		totalCount++;
		// Folders come without a size and add nothing to the batch total.
		totalSize += intent.getLongExtra(EXTRA_SIZE, 0);
	}

	private void processQueue() {
		log("processQueue");
		// Only one upload runs at a time; the next starts from onUploadComplete.
		if (isProcessingIntent == false) {
			Intent intent = intentQueue.pollFirst();
			if (intent == null) {
				onQueueComplete();
			} else {
				// A fresh intent starts at try 0.
				onHandleIntent(intent, 0);
			}
		}
	}

	protected void handleIntentDelayed(final Intent intent, final int tryCount) {
		// Waits 3 s times the try count: 3, 6 and 9 s for tries 1 to 3.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				onHandleIntent(intent, tryCount);
			}
		}, 3 * tryCount * 1000);
	}

	protected void onHandleIntent(final Intent intent, final int tryCount) {
		log("onHandleIntent");
		isProcessingIntent = true;

		updateProgressNotification(uploadedSize);
		// Reloads the stored login into MegaApi before every attempt, so the service does not
		// depend on an activity having set it.
		MegaApi.credentials = Preferences.getCredentials(this);

		File file = new File(intent.getStringExtra(EXTRA_FILEPATH));
		String parentHash = intent.getStringExtra(EXTRA_PARENT_HASH);

		// A path that is neither a directory nor a readable file goes to uploadFile, which records
		// it as an IO problem.
		if (file.isDirectory()) {
			uploadFolder(intent, file, intent.getStringExtra(EXTRA_NAME), parentHash, tryCount);
		} else {
			uploadFile(intent, file, parentHash, tryCount);
		}
	}

	private void uploadFolder(final Intent intent, final File folder, String name, String parentHash, final int tryCount) {
		log("uploadFolder " + name);
		MegaApi.createFolder(name, parentHash, new MegaApi.CreateFolderListener() {
			@Override
			public void onCreate(MegaDocument document, MegaError error) {
				// After a cancel the callback stops here, so nothing is queued or retried.
				if (canceled) {
					return;
				}
				if (error != null || document == null) {
					// A null document with no error counts as a connection problem, so it can be
					// retried.
					if (!onFailure(intent, error == null ? MegaError.SERVER_CONNECTION_PROBLEM : error, tryCount)) {
						onUploadComplete();
					}
					return;
				}
				addToTree(document);

				// The folder's contents go into the new folder, subfolders in turn the same way.
				File[] children = folder.listFiles();
				if (children != null) {
					for (File child : children) {
						Intent childIntent = new Intent(UploadService.this, UploadService.class);
						childIntent.putExtra(EXTRA_FILEPATH, child.getAbsolutePath());
						childIntent.putExtra(EXTRA_NAME, child.getName());
						childIntent.putExtra(EXTRA_PARENT_HASH, document.getHash());
						if (child.isFile()) {
							childIntent.putExtra(EXTRA_SIZE, child.length());
						}
						// Children go to the back of the queue, so a tree uploads level by level,
						// and totalCount grows as each folder opens.
						addToQueue(childIntent);
					}
				}
				// The folder itself counts as done here; its children run next through
				// processQueue.
				onUploadComplete();
			}
		});
	}

	private void uploadFile(final Intent intent, final File file, final String parentHash, final int tryCount) {
		final ShareInfo info = ShareInfo.infoFromFile(file);
		// An unreadable file is skipped with IO_PROBLEM recorded and no retries.
		if (info == null) {
			log("cannot read " + file.getAbsolutePath());
			lastError = MegaError.IO_PROBLEM;
			removeTemp(file);
			onUploadComplete();
			return;
		}

		MegaApi.uploadFile(-1, info, parentHash, new MegaApi.UploadListener() {

			@Override
			public boolean onProgressUpdate(long progress) {
				if (canceled) {
					return false;
				}
				// Progress is the bytes of earlier files plus this file's bytes so far: for
				// example, 5 MB done and 1 MB sent shows 6 MB.
				updateProgressNotification(uploadedSize + progress);
				return true;
			}

			@Override
			public void onResult(MegaDocument document, MegaError error) {
				if (canceled) {
					removeTemp(file);
					return;
				}
				if (error == null) {
					// uploadedSize grows only on success, so a failed file's bytes never count as
					// uploaded.
					uploadedSize += info.getSize();
					successCount++;
					addToTree(document);
					// An image's copy is kept for its thumbnail; ThumbnailService deletes a
					// temporary one once it is read.
					if (document == null || !ThumbnailService.addLocalFile(UploadService.this, document, file)) {
						removeTemp(file);
					}
					onUploadComplete();
				} else if (!onFailure(intent, error, tryCount)) {
					removeTemp(file);
					onUploadComplete();
				}
			}
		});
	}

	/**
	 * Puts a new document into the loaded tree so the lists show it without a reload; with no
	 * document or no tree the lists reload from the server.
	 */
	private void addToTree(MegaDocument document) {
		FileTree fileTree = FileTreeCache.getLoaded();
		if (document != null && fileTree != null) {
			fileTree.addDocument(document);
			FileTreeCache.build(this);
			Util.sendBroadcastIntentRefresh(this, false);
		} else {
			Util.sendBroadcastIntentRefresh(this, true);
		}
	}

	/**
	 * Deletes a temporary share_ copy, and the share_ folders it leaves empty. Other files are
	 * left alone.
	 */
	private void removeTemp(File file) {
		if (Util.isLocalTemp(this, file)) {
			log("deleting temporary " + file.getName());
			file.delete();
			// A folder is temporary when a file inside it would be.
			File dir = file.getParentFile();
			// Climbs from the file's folder while each level is a temporary folder, deleting it
			// only when empty. With the copy app_share_123/a.txt, app_share_123 is deleted if
			// empty; its parent, the data dir, then fails the test and the loop stops.
			while (dir != null && Util.isLocalTemp(this, new File(dir, "x"))) {
				String[] left = dir.list();
				if (left == null || left.length > 0 || !dir.delete()) {
					break;
				}
				dir = dir.getParentFile();
			}
		}
	}

	private void cancel() {
		log("cancel!");
		canceled = true;
		// Replacing the queue drops the pending intents; the running upload sees canceled in its
		// callbacks.
		intentQueue = new LinkedList<Intent>();
		stopForeground(true);
		stopSelf();
	}

	private boolean onFailure(Intent intent, MegaError error, int tryCount) {
		log("onFailure " + tryCount);
		lastError = error;
		// Tries 0 to 3 make four attempts in all; a failure at try 3 gives up and lets the queue
		// move on.
		if (tryCount > 2) {
			return false;
		}
		handleIntentDelayed(intent, tryCount + 1);
		return true;
	}

	private void onUploadComplete() {
		log("onUploadComplete");
		isProcessingIntent = false;
		processQueue();
	}

	private void onQueueComplete() {
		log("onQueueComplete");
		// Removes the progress notification before the final one is posted under the same id.
		stopForeground(true);
		// Only files count: a batch of folders alone that were all made is no failure.
		if (successCount == 0 && lastError != null) {
			showCompleteFailNotification();
		} else {
			showCompleteSuccessNotification();
		}
		stopSelf();
	}

	private void updateNotification(Notification notification) {
		NotificationManager notifManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		notifManager.notify(notificationId, notification);
	}

	private void updateProgressNotification(long progress) {
		// The item being uploaded is already dequeued: 3 total with 1 queued shows item 2.
		int indexFile = totalCount - intentQueue.size();

		String contentTitle = getString(R.string.upload_uploading) + " " + indexFile + " ";
		if (totalCount == 1) {
			contentTitle += getResources().getQuantityString(R.plurals.general_num_files, 1);
		} else {
			contentTitle += getString(R.string.general_x_of_x) + " " + totalCount + " " + getResources().getQuantityString(R.plurals.general_num_files, totalCount);
		}

		Intent intent = new Intent(this, this.getClass());
		intent.setAction(ACTION_CANCEL);
		String progressSize = Util.getProgressSize(this, progress, totalSize);

		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
			.setSmallIcon(R.drawable.ic_stat_notify_upload)
			.setContentIntent(PendingIntent.getService(this, 0, intent, 0))
			.setOngoing(true)
			.setContentTitle(contentTitle)
			.setContentInfo(progressSize)
			.setContentText(getString(R.string.upload_touch_to_cancel));

		// The first progress update makes the service foreground; later ones only replace the
		// notification.
		if (isForeground == false) {
			startForeground(notificationId, mBuilder.getNotification());
			isForeground = true;
		} else {
			updateNotification(mBuilder.getNotification());
		}
	}

	private void showCompleteFailNotification() {
		log("showCompleteFailNotification");

		Intent intent = new Intent(this, ManagerActivity.class);
		// lastError is non-null here, because onQueueComplete takes this path only when it is set.
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
			.setSmallIcon(R.drawable.ic_stat_notify_upload)
			.setContentIntent(PendingIntent.getActivity(this, 0, intent, 0))
			.setAutoCancel(true)
			.setContentTitle(getString(R.string.upload_failed))
			.setContentText(lastError.getMessage(this));

		updateNotification(mBuilder.getNotification());
	}

	private void showCompleteSuccessNotification() {
		log("showCompleteSuccessNotification");
		String ticker = successCount + " " + getResources().getQuantityString(R.plurals.general_num_files, successCount) + " " + getString(R.string.upload_uploaded);
		// totalSize is the sum of all queued file sizes, whether or not each upload succeeded.
		String contentText = getString(R.string.general_total_size) + " " + Formatter.formatFileSize(this, totalSize);

		Intent intent = new Intent(this, ManagerActivity.class);
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
			.setSmallIcon(R.drawable.ic_stat_notify_upload)
			.setContentIntent(PendingIntent.getActivity(this, 0, intent, 0))
			.setAutoCancel(true)
			.setTicker(ticker)
			.setContentTitle(ticker)
			.setContentText(contentText);

		updateNotification(mBuilder.getNotification());
	}

	public static void log(String log) {
		Util.log("UploadService", log);
	}
}
