/*
 * Uploads a stream as a series of encrypted chunks, with up to availableThreads chunks in progress
 * at once. updateQueue hands chunk indexes to EncryptorTask, which reads them from the shared
 * stream one at a time on a worker thread and encrypts them. onEncrypted then posts each chunk to
 * the upload URL at its start offset and retries on failure. Each successful post frees a slot and
 * calls updateQueue again; once every chunk is posted, the per-chunk MACs and the last long server
 * reply go to MegaApi.uploadComplete.
 */
package com.midanex.mega;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.util.SparseArray;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class Uploader {

	private String tmpHash;
	/**
	 * Pipeline slots; a non-positive constructor value keeps the default of 4.
	 */
	private int availableThreads = 4;
	private int nextChunkToRead = 0;
	/**
	 * Index of the last chunk whose stream read has finished, or -1 before any; it gates the next
	 * read.
	 */
	private int totalReadChunks = -1;
	private int totalChunks;
	private int totalUploadedChunks = 0;
	private boolean canceled = false;
	private SparseArray<byte[]> macs = new SparseArray<byte[]>();
	/**
	 * Bytes sent per chunk; a finished chunk keeps its full length here, so totals go on counting
	 * it.
	 */
	private SparseArray<Long> chunkProgress = new SparseArray<Long>();
	private Handler handler;
	private int[] ulKey;
	private String parentHash;
	private String name;
	private InputStream stream;
	private String url;
	private MegaApi.UploadListener listener;
	private long size;

	/**
	 * Must run on a thread with a Looper, because new Handler() binds to it. If totalChunks is
	 * zero, the updateQueue call goes straight to onUploadComplete.
	 */
	Uploader(int availableThreads, int[] ulKey,String parentHash,String name,long size,InputStream stream,String url,MegaApi.UploadListener listener) {
        if(availableThreads > 0) this.availableThreads = availableThreads;
	    this.ulKey = ulKey;
	    this.parentHash = parentHash;
	    this.listener = listener;
	    this.size = size;
	    this.name = name;
	    this.url = url;
	    this.stream = stream;
		handler = new Handler();
		totalChunks = Downloader.getTotalChunks(size);
		updateQueue();
	}

	/**
	 * Every callback checks canceled first, and clearing the handler drops pending retries and
	 * delayed reports. This does not call listener.onResult.
	 */
	private void cancel() {
		canceled = true;
		handler.removeCallbacksAndMessages(null);
	}
	
	long lastUpdate = 0;
	
	/**
	 * Sums all stored values, e.g. chunk 0 at 300 and chunk 1 at 200 report 500. A false return
	 * from the listener cancels the upload.
	 */
	private void updateProgress(int chunk,long progress) {
        if(canceled) return;
		chunkProgress.put(chunk,progress);

		long now = System.currentTimeMillis();
		if(now - lastUpdate >= 300) {
            lastUpdate = now;
			int nsize = chunkProgress.size();
			long total = 0;
			for(int i=0;i<nsize;i++) {
                try {
                    total += chunkProgress.valueAt(i);
                } catch (NullPointerException npe) {
                    log("strange null exception onUpdateProgress");
                }
			}
			if(!listener.onProgressUpdate(total)) {
				cancel();
			}
		} else {
			// Throttled: report the accumulated progress a bit later
			handler.removeCallbacks(progressUpdater);
			handler.postDelayed(progressUpdater, 100);
		}
	}
	
	Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			// Key -1 with value 0 adds nothing to the sum; it only re-runs the report with the
			// stored totals.
			updateProgress(-1,0);
		}
	};
	
	@SuppressLint("NewApi")
	private void updateQueue() {
		if(canceled) return;

		// Checked before the slot and read gates, so the last successful post leads to completion.
		if(totalUploadedChunks == totalChunks) {
			onUploadComplete();
			return;
		}

		if(availableThreads == 0) return;
		if(nextChunkToRead == totalChunks) return;
		// Chunks are read from the stream one at a time, in order
		if(nextChunkToRead - 1 != totalReadChunks) return;

		// The slot is held until this chunk's post succeeds.
		availableThreads--;

		TaskParams params = new TaskParams();
		params.chunk = nextChunkToRead;
		EncryptorTask encryptorTask = new EncryptorTask();
		// From Honeycomb on, execute runs tasks serially, so the thread pool executor lets several
		// chunks encrypt at the same time.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) encryptorTask.execute(params);
		else	encryptorTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
		nextChunkToRead++;
		// Example: after chunk 0 starts, nextChunkToRead is 1 and totalReadChunks is -1, so the
		// read gate stops this call.
		updateQueue();
	}
	
	private void onEncrypted(final byte[] decrypted,final int chunk,final int tryCount) {
        if(canceled) return;

		// Attempts use tryCount 0, 1 and 2 with retry delays of 0, 1000 and 2000 ms, so a chunk is
		// posted at most three times.
		if(tryCount > 2) {
			complete(null,MegaError.SERVER_CONNECTION_PROBLEM);
			return;
		}
		final long[] chunkBoundaries = Downloader.getChunkBoundaries(chunk, size);

		AdvancedRequestParams requestParams = new AdvancedRequestParams();
		requestParams.setBytePost(decrypted);
		  requestParams.setProgressUpdateListener(new AdvancedRequestParams.ProgressUpdateListener() {
			
			@Override
			public void onProgressUpdate(long progress) {
				updateProgress(chunk, progress);
			}
		});
		  
		final String requesturl = url+"/"+chunkBoundaries[0];
		AsyncHttpClient client = new AsyncHttpClient();
		client.post(requesturl, requestParams, new AsyncHttpResponseHandler() {
			    @Override
			    public void onSuccess(final String serverResponse) {
			    	if(serverResponse == null || canceled) return;
			    	if(serverResponse.length() > 0) {
                        if(serverResponse.length()>5) {
                            // An empty reply counts as success. Later long replies overwrite this
                            // one, and uploadComplete gets the last one.
                            tmpHash = serverResponse;
                        } else {
                            log("ERROR: "+serverResponse);
                            // A short answer is the chunk's error code: the upload stops with it.
                            MegaError error = MegaError.UNKNOWN_ERROR;
                            try {
                                error = MegaError.getErrorByCode(Integer.valueOf(serverResponse));
                            } catch (NumberFormatException nfe) { }
                            complete(null, error);
                            return;
                        }
			    	}
			    	// Chunk boundaries are inclusive, so bytes 0 to 99 count as 100.
			    	updateProgress(chunk, (chunkBoundaries[1]-chunkBoundaries[0])+1);
			    	totalUploadedChunks++;
			    	availableThreads++;
			    	updateQueue();
			    }

			    @Override
			    public void onFailure(Throwable e,String errorResponse) {
                    if(canceled) return;
			    	handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							onEncrypted(decrypted,chunk,tryCount+1);
						}
					}, tryCount*1000);

			    }
		});
	}
	
	private void complete(MegaDocument document,MegaError error) {
		listener.onResult(document, error);
		handler.removeCallbacksAndMessages(null);
		cancel();
	}
	
	private void onUploadComplete() {
		MegaApi.uploadComplete(ulKey, macs, parentHash, name, tmpHash, new MegaApi.GenericObjectListener() {
			
			@Override
			public void onResult(Object object, MegaError error) {
				MegaDocument document = (MegaDocument)object;
				complete(document,error);
			}
		});
	}
	
	private class EncryptorTask extends AsyncTask<TaskParams, Void, TaskParams> {
        @Override
        protected TaskParams doInBackground(TaskParams... params) {
            long maxRead = Downloader.getChunkMaxSize(params[0].chunk);
            byte[] data = readStream(stream,maxRead);
            // Runs onProgressUpdate on the main thread, which marks the read done so the next
            // chunk can be read while this one encrypts.
            publishProgress();
            // A failed read leaves data null, and onPostExecute stops the upload.
            if(data == null) return params[0];
            // Returns the ciphertext in res[0] and the chunk MAC in res[1], using the upload key
            // and the chunk's start offset.
            byte[][] res = Downloader.encryptFile(data, MegaHelper.intToByte(ulKey), Downloader.getChunkStart(params[0].chunk));
            params[0].data = res[0];
            params[0].mac = res[1];
            return params[0];
        }

        @Override
        protected void onProgressUpdate(Void... progress) {
        	totalReadChunks++;
        	updateQueue();
        }

        @Override
        protected void onPostExecute(final TaskParams result) {
        	if(canceled) return;
        	if(result.data == null) {
        		complete(null, MegaError.IO_PROBLEM);
        		return;
        	}
        	// SparseArray.append is fastest for increasing keys but still places chunks that
        	// finish out of order.
        	macs.append(result.chunk, result.mac);
        	progressUpdater.run();
        	onEncrypted(result.data,result.chunk,0);
        }
        
        /**
         * Stops at max bytes or at the end of the stream; a stream that ends early gives a shorter
         * array.
         */
        private byte[] readStream(InputStream is, long max)
		{
        	ByteArrayOutputStream buffer = new ByteArrayOutputStream();

            int nRead;
            long totalRead = 0;
            byte[] data = new byte[16384];

            try {
            	// Never asks for more than the bytes left in the chunk, so it takes no bytes that
            	// belong to the next chunk.
            	while ((nRead = is.read(data, 0, (int)Math.min(data.length, max-totalRead))) != -1) {
            		buffer.write(data, 0, nRead);
            		totalRead+= nRead;
            		if(max == totalRead) break;
            	}
            	buffer.flush();
            } catch (IOException e) {
				e.printStackTrace();
				// A chunk read only in part must not be uploaded as the whole chunk.
				return null;
			}

            return buffer.toByteArray();
		}

    }
 
    /**
     * data stays null when the read fails, and onPostExecute treats that as an IO_PROBLEM.
     */
    private static class TaskParams {
        public int chunk;
        public byte[] data;
        public byte[] mac;
    }

    private void log(String message) {
	    Util.log("Uploader", message);
    }
}
