/*
 * Downloads files one at a time in a started service. Each start intent carries a file's name,
 * size, hash, key and an optional save path; it is queued, added to the batch totals, and
 * processQueue starts it only when no other download is running. A file goes to the public
 * Downloads folder under a free numbered name, or to the given path, and must resolve inside that
 * folder. Failed downloads are retried with growing delays before the queue moves on. An ongoing
 * foreground notification shows batch progress, and tapping it sends ACTION_CANCEL back here. When
 * the queue empties, a final notification may be shown and the service stops itself.
 */
package com.midanex.mega;

import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.text.format.Formatter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedList;

public class DownloadService extends Service{

	/**
	 * Intent extra keys. If EXTRA_PATH is absent, the file is saved to the public Downloads
	 * folder.
	 */
	public static String EXTRA_NAME = "DOCUMENT_NAME";
	public static String EXTRA_SIZE = "DOCUMENT_SIZE";
	public static String EXTRA_HASH = "DOCUMENT_HASH";
	public static String EXTRA_KEY = "DOCUMENT_KEY";
	public static String EXTRA_PATH = "SAVE_PATH";
	
	/**
	 * Action of the intent that the progress notification sends back to this service to cancel.
	 */
	private static String ACTION_CANCEL =  "CANCEL_DOWNLOAD";
	
	private LinkedList<Intent> intentQueue;
	/**
	 * True from onHandleIntent until onDownloadComplete(), so only one download runs at a time.
	 */
	private boolean isProcessingIntent;
	
	/**
	 * The batch totals only grow while this service instance lives; they are reset in onCreate.
	 */
	private int totalCount = 0;
	private int totalSaveToDownloads = 0;
	private int successCount = 0;
	private long totalSize = 0;
	private long downloadedSize = 0;
	
	private MegaError lastError = null;
	
	private boolean isForeground = false;
	/**
	 * The progress notification and the final notifications share this id, so the final one
	 * replaces the progress one.
	 */
	private int notificationId = 2;
	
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
		downloadedSize = 0;
		lastError = null;
		isForeground = false;
		canceled = false;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		log("onStartCommand");
		
		if (intent.getAction() != null && intent.getAction().equals(ACTION_CANCEL)){
			cancel();
		}
		else{
			intentQueue.add(intent);
			totalCount++;
			 
			// Uses the size declared in the intent, or 0 if it is missing.
			totalSize += intent.getLongExtra(EXTRA_SIZE, 0);
			
			// Does nothing while a download is running; the intent then waits in the queue.
			processQueue();
			
			updateProgressNotification(downloadedSize);
		}
		
		// If the process is killed, the system redelivers the last intent when it restarts the
		// service.
		return START_REDELIVER_INTENT;
	}
	
	private void processQueue(){
		log("processQueue");
		if (isProcessingIntent == false){
			// pollFirst returns null on an empty queue, which ends the batch.
			Intent intent = intentQueue.pollFirst();
			if (intent == null){
				onQueueComplete();
			}
			else{
				onHandleIntent(intent, 0);
			}
		}
	}
	
	protected void handleIntentDelayed(final Intent intent, final int tryCount) {
		// The Runnable runs on the looper of the thread calling this method, after 3 s times the
		// try count, e.g. 6000 ms for try 2.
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
				
		updateProgressNotification(downloadedSize);
		// Credentials are reloaded into the shared MegaApi field before every attempt, retries
		// included.
		MegaApi.credentials = Preferences.getCredentials(this);
		
		String hash = intent.getStringExtra(EXTRA_HASH);
		long size = intent.getLongExtra(EXTRA_SIZE, 0);
		String name = intent.getStringExtra(EXTRA_NAME);
		MegaDocument file = MegaDocument.getFile(name, hash, null, size, 0, null, null);
		file.setKey(intent.getStringExtra(EXTRA_KEY));

		final File tempFile = getFile(file, intent);
		
		if (tempFile == null){
			lastError = MegaError.IO_PROBLEM;
			onDownloadComplete();
			return;
		}
				
		downloadFile(intent, file, tempFile, tryCount);
		
	}
	
	private File getFile(MegaDocument megaDocument, Intent intent){
		File file;
		File dir;
		boolean save_downloads = !intent.hasExtra(EXTRA_PATH);
		
		if (save_downloads){
			dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
			int num = 0;
			while(true){
				// The first candidate is the plain name, then "2_name", "3_name" and so on, until
				// a name is free.
				String fileName = num == 0 ? megaDocument.getName() : (num+1) + "_" + megaDocument.getName();
				file = new File(dir, fileName);
				if (!file.exists()){
					break;
				}
				num++;
			}
		}
		else{
			dir = new File(intent.getStringExtra(EXTRA_PATH));
			file = new File(dir, megaDocument.getName());
		}
		log("save to " + file.getAbsolutePath());
		
		// Rejects a name that resolves outside the folder, e.g. "../x". The caller then records
		// IO_PROBLEM and moves on.
		if (!isInsideDir(dir, file)){
			return null;
		}
		
		try {
			// Creates the file empty if it does not exist yet. If it already exists, the false
			// return is ignored; an IOException yields null.
			file.createNewFile();
		} catch (IOException e) {
			file = null;
		}
		
		return file;
	}
	
	private static boolean isInsideDir(File dir, File file){
		try {
			String base = dir.getCanonicalPath();
			String path = file.getCanonicalPath();
			// Appending the separator keeps a sibling such as ".../Download2/x" from matching the
			// base ".../Download".
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return path.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}
	
	private void downloadFile(final Intent intent, final MegaDocument document, final File file, final int tryCount){
		FileOutputStream out;
		try {
			out = new FileOutputStream(file);
		} catch (FileNotFoundException e) {
			lastError = MegaError.IO_PROBLEM;
			onDownloadComplete();
			return;
		}
		
		MegaApi.downloadFile(-1, document, out, new MegaApi.DownloadListener() {
			
			@Override
			public boolean onProgressUpdate(long downloaded) {
				
				if (canceled){
					file.delete();
					return false;
				}
				
				// Batch progress is the bytes of all finished files plus the bytes received for
				// this file so far.
				updateProgressNotification(downloadedSize + downloaded);
				
				return true;
			}
			
			@Override
			public void onDownload(MegaError error) {
				try {
					out.close();
				} catch (IOException e) { }
				// After a cancel, the queue is not advanced, because cancel() has already stopped
				// the service.
				if (canceled){
					file.delete();
				}
				else if (error == null){
					// downloadedSize only grows by whole completed files.
					downloadedSize += document.getSize();
					DownloadService.this.onDownloadComplete(file, document, intent);
					
					ThumbnailService.addLocalFile(DownloadService.this, document, file);
				}
				else{
					// A retry has been scheduled: isProcessingIntent stays true so the queue
					// waits, and getFile recreates the file on the next attempt.
					if (DownloadService.this.onFailure(intent, error, tryCount)){
						file.delete();
					}
					else{
						file.delete();
						DownloadService.this.onDownloadComplete();
					}					
				}
			}
		});
	}
	
	private void cancel(){
		log("cancel!");
		canceled = true;
		// Drops the pending intents; the current download sees the canceled flag on its next
		// progress update.
		intentQueue = new LinkedList<Intent>();
		stopForeground(true);
		stopSelf();
	}
	
	private boolean onFailure(Intent intent, MegaError error, int tryCount){
		log("onFailure " + tryCount);
		
		// With tries counted from 0, attempts 0, 1 and 2 each schedule a retry, and a failure on
		// try 3 gives up, so each file gets four attempts in all.
		if (tryCount > 2){
			return false;
		}
		
		lastError = error;
		handleIntentDelayed(intent, tryCount+1);
		return true;
	}
	
	private void onDownloadComplete(){
		log("onDownloadComplete");
		isProcessingIntent = false;
		processQueue();
	}
	
	@SuppressLint("NewApi")
	private void onDownloadComplete(File file, MegaDocument doc, Intent intent){
		log("onFileCopied");
		
		// A file saved to Downloads is registered with the system DownloadManager so that it shows
		// in the system's downloads list, and it is counted in totalSaveToDownloads.
		boolean save_downloads = !intent.hasExtra(EXTRA_PATH);
		
		if (save_downloads){
			totalSaveToDownloads++;
			DownloadManager dm =  (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
			dm.addCompletedDownload(file.getName(), getString(R.string.app_name), true, doc.getMimeType().getType(), file.getAbsolutePath(), file.length(), true);
		}
		
		successCount++;
		onDownloadComplete();
	}
	
	private void onQueueComplete() {
		log("onQueueComplete");
		stopForeground(true);
		log("Stopping foreground!");
		
		log("stopping service!1");
		// With no successes, the failure notification is shown. The success notification is shown
		// only if at least one file went to a custom path, e.g. 3 successes that all went to
		// Downloads show none here.
		if (successCount == 0){	
			log("stopping service!2");
			showCompleteFailNotification();
		}
		else if (successCount > totalSaveToDownloads){
			log("stopping service!");
			showCompleteSuccessNotification();
		}
		
		log("stopping service!");
		stopSelf();
	}
	
	private void updateNotification(Notification notification){
		log("updateNotification");
		NotificationManager notifManager= (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notifManager.notify(notificationId, notification);
	}
	
	private void updateProgressNotification(long progress){
		log("updateProgressNotification");
		
		// e.g. 3 MB done of a 12 MB batch gives 25.
		int progressPercent = (int) Math.round((double) progress / totalSize * 100);		 		
		log(progressPercent + " " + progress + " " + totalSize);
		
		// The current download has already left the queue, so this is its 1-based position, e.g. a
		// total of 3 with 1 still queued gives file 2.
		int indexFile = totalCount - intentQueue.size();
		
		String contentTitle = getString(R.string.download_downloading) + " " + indexFile + " ";
		
		if (totalCount == 1){
			contentTitle += getResources().getQuantityString(R.plurals.general_num_files, 1);
		}
		else{			
			contentTitle +=  getString(R.string.general_x_of_x)	+ " " + totalCount + " " + getResources().getQuantityString(R.plurals.general_num_files, totalCount);
		}
				
		Intent intent = new Intent(this, this.getClass());
		intent.setAction(ACTION_CANCEL);
		String progressSize = Util.getProgressSize(this, progress, totalSize);
				
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
    		.setSmallIcon(R.drawable.ic_stat_notify_download)
    		.setContentIntent(PendingIntent.getService(this, 0, intent, 0))
    		.setOngoing(true)
    		.setContentTitle(contentTitle)			
    		.setContentInfo(progressSize)
    		.setContentText(getString(R.string.download_touch_to_cancel));
		
		// The first update puts the service in the foreground; later ones just replace the
		// notification.
		if (isForeground == false){
			//Display the notification and place the service in the foreground
			log("starting foreground!");
			startForeground(notificationId, mBuilder.getNotification());
			isForeground = true;
		}
		else{
			updateNotification(mBuilder.getNotification());
		}
	}
	
	private void showCompleteFailNotification(){
		log("showCompleteFailNotification");
		
		String contentText = getString(R.string.download_failed);
		String subText = "";
		// If no error was recorded, the message falls back to a server connection problem.
		if (lastError == null){
			lastError = MegaError.SERVER_CONNECTION_PROBLEM;
		}
		subText = lastError.getMessage(this);
		
		Intent intent = new Intent(this, ManagerActivity.class);
		
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
			.setSmallIcon(R.drawable.ic_stat_notify_download)
			.setContentIntent(PendingIntent.getActivity(this, 0, intent, 0))
			.setAutoCancel(true)
			.setContentTitle(contentText)			
			.setContentText(subText);
		
		updateNotification(mBuilder.getNotification());
	}
	
	private void showCompleteSuccessNotification(){
		log("showCompleteSuccessNotification");
		
		// Only the files that arrived count, not the failed ones of the batch.
		String ticker = successCount + " " +  getResources().getQuantityString(R.plurals.general_num_files, successCount) + " " + getString(R.string.download_downloaded);
		// downloadedSize holds the summed declared sizes of the files that finished.
		String contentText = getString(R.string.general_total_size) + " " + Formatter.formatFileSize(this, downloadedSize);
		
		Intent intent = new Intent(this, ManagerActivity.class);
		
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
		.setSmallIcon(R.drawable.ic_stat_notify_download)
		.setContentIntent(PendingIntent.getActivity(this, 0, intent, 0))
		.setAutoCancel(true)
		.setTicker(ticker)
		.setContentTitle(ticker)			
		.setContentText(contentText);
		
		updateNotification(mBuilder.getNotification());
	}
	
	public static void log(String log){
		Util.log("DownloadService", log);
	}
}
