/*
 * Runs file downloads for a ManagerActivity that can be detached and re-attached. It keeps one
 * DownloadInfo record per download in a list, and every getter and cancel() act only on the last
 * entry. download() appends a record, and startDownload() picks a local target file from the
 * intent action, opens a stream and hands it to Downloader or MegaApi.downloadFile with a
 * listener. The listener updates the record's progress, downloading and sharing flags. When an
 * activity is attached, it also refreshes the activity's progress and calls shareFile on success.
 * Every target path goes through checkInside, so a path outside its base ends the download like
 * any other I/O failure.
 */
package com.midanex.mega;

import android.os.Environment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedList;

public class ManagerTask {

	/**
	 * Null while detached; each UI call below checks it first, so a download keeps running without
	 * an activity.
	 */
	ManagerActivity activity;

	/**
	 * Grows by one entry per download() and is not trimmed here; only the last entry is ever read.
	 */
	LinkedList<DownloadInfo> downloadInfo;

	/**
	 * Set by the first attach() only; later attaches keep the first cache folder.
	 */
	File cacheDir;
	/**
	 * Re-read from Preferences on every attach(); when null, general downloads go into a per-hash
	 * folder under cacheDir.
	 */
	String downloadLocation;
	
	public ManagerTask(ManagerActivity activity) {
		this.attach(activity);
		downloadInfo = new LinkedList<DownloadInfo>();
	}

	public boolean isActive() {
		return (activity != null);
	}
	
	public void download(MegaDocument file, String intentAction, String url, String localPath) {
		if(isActive()) {
			activity.updateDownloadProgress(file);
		}
		log("download");
		
		// Added before the transfer starts, so the getters report this download even if
		// startDownload fails at once.
		this.downloadInfo.add(new DownloadInfo(file, intentAction));
		DownloadInfo info = this.downloadInfo.getLast();
		
		startDownload(file, info, url, localPath);
	}
	
	private void startDownload(MegaDocument file, final DownloadInfo info, String downloadUrl, String localPath) {
		log("start download");
		try {
			if(info.intentAction.equals(ManagerActivity.ACTION_DOWNLOAD_TO)) {
                File downloadDirDevice = new File(localPath);
                            
                // Tries the bare name, then 2_name, 3_name and so on: i = 0 keeps the name and i =
                // 1 gives the prefix 2_. The loop ends only at the first name that does not exist
                // yet.
                for (int i = 0; ; i++) {
                    String fileName = (i == 0) ? file.getName() : (i+1) + "_" + file.getName();
                    File targetFile = new File(downloadDirDevice, fileName);
                    // Throws IOException if the name resolves outside the chosen folder, for
                    // example a name containing ../.
                    checkInside(downloadDirDevice, targetFile);
                    if (!targetFile.exists()) {
                    	info.file = targetFile;
                    	// Creates the empty file so the chosen name is taken before the stream
                    	// opens.
                    	info.file.createNewFile();
                        break;
                    }
                }
				
			} else if(info.intentAction.equals(ManagerActivity.ACTION_DOWNLOAD)) {
				log("action download");
                File downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                File targetFile;

                for (int i = 0; ; i++) {
                    String fileName = (i == 0) ? file.getName() : (i+1) + "_" + file.getName();
                    targetFile = new File(downloadDir, fileName);
                    checkInside(downloadDir, targetFile);
                    if (!targetFile.exists()) {
                        break;
                    }
                }
                
                // The loop leaves targetFile at the first free name, which is created empty here.
                info.file = targetFile;
                info.file.createNewFile();
			} else {
				log("general action");
				// Without a download location the target is cacheDir/<hash>/<name>, and the hash
				// folder is made readable and executable for all users, with its timestamp
				// refreshed.
				if(downloadLocation == null) {
					File dir = checkInside(cacheDir, new File(cacheDir, file.getHash()));
					dir.mkdir();
					dir.setReadable(true, false);
					dir.setExecutable(true, false);
					dir.setLastModified(System.currentTimeMillis());
					info.file = checkInside(dir, new File(dir, file.getName()));
				} else {
					// Mirrors the document's tree path under downloadLocation and creates any
					// missing parent folders.
					String path = FileTreeCache.getLoaded().getPath(file);
					
					info.file = checkInside(new File(downloadLocation), new File(downloadLocation, path));
					info.file.getParentFile().mkdirs();
					
					// Walks up the relative path one parent at a time, making each matching folder
					// readable and executable for all users.
					File parent = new File(path).getParentFile();
					while(parent != null) {
						File p = new File(downloadLocation, parent.getAbsolutePath());
						p.setReadable(true, false);
						p.setExecutable(true, false);
						parent = parent.getParentFile();
					}
				}
				
				// An existing file with exactly the document's size counts as already downloaded
				// and is shared at once with no transfer; a size mismatch deletes it so it is
				// fetched again.
				if(info.file.exists()) {
					if(info.file.length() == file.getSize()) {
						info.sharing = true;
						info.file.deleteOnExit();
						if(activity != null) {
							activity.shareFile(info.file, file, info.intentAction);
						}
						return;
					} else {
						info.file.delete();
					}
				}
				info.file.createNewFile();
				// Marked for deletion when the VM exits, as the reused copy above is.
				info.file.deleteOnExit();
			}
			
			// The second argument false grants read access to all users, not only the owner.
			info.file.setReadable(true, false);
			
			final FileOutputStream finalOut = new FileOutputStream(info.file);
        	final MegaDocument finalDoc = file;
			
			if(activity != null) {
				activity.updateDownloadProgress(finalDoc);
			}
			
			// Set just before the transfer; the listener and cancel() clear it.
			info.downloading = true;
			MegaApi.DownloadListener dl = new MegaApi.DownloadListener() {
				@Override
				public void onDownload(MegaError error) {
					// Called when the transfer ends; a null error means success.
					info.downloading = false;
					if(ManagerTask.this.activity != null) {
						ManagerTask.this.activity.updateDownloadProgress(null);
						if(ManagerTask.this.activity.downloadCancelDialog != null) {
							ManagerTask.this.activity.downloadCancelDialog.dismiss();
						}
					}

					if(error != null) {
						log("error downloading");
						if(ManagerTask.this.activity != null) {
							log("showing dialog");
							Util.getErrorAlertDialog(error, ManagerTask.this.activity).show();
						}
						// On failure the partial file is closed and deleted, and the newest record
						// is cancelled.
						try {
							finalOut.close();
						} catch (IOException e) { }
						info.file.delete();
						cancel();
					} else {
						try {
							info.sharing = true;
							finalOut.close();
							if(ManagerTask.this.activity != null) {
								ManagerTask.this.activity.shareFile(info.file, finalDoc, info.intentAction);
                                ThumbnailService.addLocalFile(activity, finalDoc, info.file);
							}
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
				
				@Override
				public boolean onProgressUpdate(long progress) {
					// cancel() is acted on here, at the next progress callback: the stream is
					// closed, the partial file deleted and false returned instead of true.
					if(info.canceled) {
						try {
							finalOut.close();
						} catch (IOException e) { }
						info.file.delete();
						return false;
					} else {
						info.progress = progress;
						if(ManagerTask.this.activity != null) {
							ManagerTask.this.activity.updateDownloadProgress(finalDoc);
						}
						return true;
					}
				}
			};
			// With a URL the Downloader is used; otherwise MegaApi.downloadFile is called with the
			// document alone.
			if(downloadUrl != null) {
				new Downloader(-1, file, finalOut, downloadUrl, dl);
			} else {
				MegaApi.downloadFile(-1, file, finalOut, dl);
			}
		} catch (FileNotFoundException e) {
			log("File not found!");
			this.cancel();
			if(this.isActive()) {
				Util.getErrorAlertDialog(MegaError.IO_PROBLEM, activity).show();
			}
		} catch (IOException e) {
			log("IO Exception!");
			e.printStackTrace();
			this.cancel();
			if(this.isActive()) {
				Util.getErrorAlertDialog(MegaError.IO_PROBLEM, activity).show();
			}
		}
	}
	
	/**
	 * The newest record, or null before any download has started.
	 */
	private DownloadInfo getInfo() {
		return downloadInfo.size() == 0 ? null : downloadInfo.getLast();
	}
	
	public boolean isDownloading() {
		DownloadInfo info = getInfo();
		return info == null ? false : info.downloading;
	}
	
	public boolean isSharing() {
		DownloadInfo info = getInfo();
		return info == null ? false : info.sharing;
	}
	
	public MegaDocument getDownloadDocument() {
		DownloadInfo info = getInfo();
		return info == null ? null : info.document;
	}
	
	public String getDownloadIntentAction() {
		DownloadInfo info = getInfo();
		return info == null ? null : info.intentAction;
	}
	
	public long getDownloadProgress() {
		DownloadInfo info = getInfo();
		return info == null ? 0 : info.progress;
	}
	
	public File getDownloadFile() {
		DownloadInfo info = getInfo();
		return info == null ? null : info.file;
	}
	
	/**
	 * Only flags the newest record; a running transfer notices the canceled flag at its next
	 * progress callback.
	 */
	public void cancel() {
		DownloadInfo info = getInfo();
		if(info != null) {
			info.canceled = true;
			info.downloading = false;
			info.sharing = false;
			if(isActive()) {
				activity.updateDownloadProgress(null);
			}
		}
	}
	
	public void detach() {
		activity = null;
	}
	
	/**
	 * Needs a non-null activity, since it reads the cache folder and the download location from
	 * it.
	 */
	public void attach(ManagerActivity activity) {
		if(this.cacheDir == null) {
			this.cacheDir = activity.getCacheDir();
		}
		this.downloadLocation = Preferences.getDownloadLocation(activity);
		this.activity = activity;
	}
	
	private void log(String message) {
		Util.log("ManagerTask", message);
	}
	
	/**
	 * Compares canonical paths, so .. and symbolic links are resolved first. A separator is
	 * appended to the base, so with base /a/b the path /a/b/c passes, while /a/bc and /a/b itself
	 * throw.
	 */
	private static File checkInside(File base, File target) throws IOException {
		String basePath = base.getCanonicalPath();
		String targetPath = target.getCanonicalPath();
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		if(!targetPath.startsWith(prefix)) {
			throw new IOException("Path outside of download folder: " + targetPath);
		}
		return target;
	}
	
	/**
	 * Mutable state of one download, shared by startDownload, its listener and the getters.
	 */
	private static class DownloadInfo {
		public DownloadInfo(MegaDocument document, String intentAction) {
			this.document = document;
			this.intentAction = intentAction;
		}
		
		public MegaDocument document;
		public File file;
		public String intentAction;
		public boolean downloading;
		public boolean sharing;
		public boolean canceled;
		public long progress;
	}
}
