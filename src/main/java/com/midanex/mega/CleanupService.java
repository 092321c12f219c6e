/*
 * Removes stale files from app storage: cache entries older than a day, "share_" entries beside
 * the app's private directories older than three hours, and thumbnails older than ten minutes.
 * runIfNecessary starts the service at most once per five minutes per process, using the static
 * lastRun time. The intent service then runs onHandleIntent on its worker thread. Thumbnail
 * cleanup runs only when FileTreeCache already holds a loaded tree.
 */
package com.midanex.mega;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import java.io.File;

public class CleanupService extends IntentService {

	/**
	 * Millis of the last start request; starting at zero makes the first call always start the
	 * service.
	 */
	private static long lastRun = 0;

	public CleanupService() { super("MegaCleanupService"); }

	@Override
	protected void onHandleIntent(Intent intent) {
		log("cleaning up!");

		File cacheFolder = getCacheDir();
		long now = System.currentTimeMillis();

		for(File f: cacheFolder.listFiles()) {
			// 1000 * 60 * 60 * 24 is 86,400,000 ms; the l suffix keeps the product a long.
			if(now - f.lastModified() > 1000l * 60 * 60 * 24) { // 24 hours
				if(f.isDirectory()){
					Util.deleteRecursive(f);
				}else{
					f.delete();
				}
			}
		}

		File tmpDir = getDir("tmp", MODE_PRIVATE);
		// getDir creates "app_tmp" in the app data directory, so its parent holds the sibling app
		// directories scanned here.
		for(File f: tmpDir.getParentFile().listFiles()){
			// matches needs the whole name to fit, so the name must end in "share_" plus word
			// characters, e.g. "app_share_abc".
			if(f.getName().matches(".*share_\\w+")){
				long age = f.lastModified();
				if(now - age > 1000l * 60 * 60 * 3){ // 3 hours
					Util.deleteRecursive(f);
				}
			}
		}

		clearThumbnails();
	}

	private void clearThumbnails(){
		FileTree fileTree = FileTreeCache.getLoaded();
		if(fileTree != null){
			onFileTree(fileTree);
		}
	}

	private void onFileTree(FileTree fileTree){
		log("on file tree");
		long now = System.currentTimeMillis();
		File thumbnails = ThumbnailService.getThumbFolder(this);
		if(thumbnails.exists()) {
			for (File pic : thumbnails.listFiles()) {
				String fileName = pic.getName();
				long age = pic.lastModified();
				// Any name containing a dot, including ".tmp", is removed after ten minutes
				// (600,000 ms) without checking the tree.
				if((fileName.endsWith(".tmp") || fileName.contains(".")) && now - age > 1000l * 60 * 10){ // 10 mins
					pic.delete();
				} else if (fileTree.getDocumentByHash(pic.getName()) == null && now - age > 1000l * 60 * 10){
					ThumbnailService.thumbnailCache.remove(fileName);
					pic.delete();
				}
			}
		}
	}

	private static void log(String message){
		Util.log("CleanupService", message);
	}

	public static void runIfNecessary(Context context){
		long now = System.currentTimeMillis();
		if(now - lastRun > 1000l * 60 * 5){ // 5 mins
			log("should start");
			lastRun = now;
			context.startService(new Intent(context, CleanupService.class));
		}
		else{
			log("no need");
		}
	}

}
