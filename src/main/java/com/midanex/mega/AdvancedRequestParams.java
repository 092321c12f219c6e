/*
 * Builds a loopj request body from either a raw string or a byte array, in place of the usual form
 * parameters. getEntity prefers plainPost over bytePost. Byte data is served through
 * ProgressInputStream, whose reads report the running byte total to the listener.
 */
package com.midanex.mega;

import android.util.Log;

import com.loopj.android.http.RequestParams;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import org.apache.http.HttpEntity;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.entity.StringEntity;

// Used to attach arbitrary data to HTTP requests sent through the
// loopj library, while giving updates on progress. The stream returns -1 once
// all data has been read, with progress updates after every read.
public class AdvancedRequestParams extends RequestParams {
	public static interface ProgressUpdateListener {
		public void onProgressUpdate(long current);
	}

	String plainPost = null;
	byte bytePost[] = null;
	ProgressUpdateListener listener;
	public void setProgressUpdateListener(ProgressUpdateListener listener) {
		this.listener = listener;
	}

	public void setPlainPost(String s){
		plainPost=s;
	}
	
	public void setBytePost(byte data[]) {
		bytePost = data;
	}

	private class ProgressInputStream extends InputStream {
		byte data[];
		long position=0;
		long totalLength=0;
		
		public ProgressInputStream(byte data[]) {
			this.data = data;
			totalLength = data.length;
		}

        @Override 
        public int read(byte[] b){
            // Bulk reads are funnelled into the ranged read so progress is reported in one place.
            return read(b, 0, b.length);
        }
        
        
		@Override
		public int read(byte[] b, int start,
				int len) {
			// Example: with 10 bytes, position 8 and len 4, remaining is 2, so 2 bytes are copied,
			// position becomes 10 and the listener gets 10. The next call returns -1.
			long remaining = totalLength-position;
			if (remaining == 0||remaining<0) { // nothing left to read
				return -1;
			}
			if (remaining < len) { 
				len = (int)remaining;
			}
			System.arraycopy(data, (int)position, b, start, len);
			this.position += len;
			
			// The listener is read from the outer object on each call, so one set after the entity
			// is built still receives updates.
			if (listener!=null) {
				listener.onProgressUpdate(position);
			}

			
            return len;
		}

        // single-byte reads are not supported
        @Override
        public int read() throws IOException {
            throw new java.lang.UnsupportedOperationException();
        }

	}
	
	@Override
	public HttpEntity getEntity() {
		
		if (plainPost != null) {
			StringEntity toRet;
			try {
				toRet = new StringEntity(plainPost);
				return toRet;
			} catch (UnsupportedEncodingException e) {
				// If string encoding fails, control falls through to the default entity built from
				// ordinary parameters.
				Log.e("advrp", "enc");
			}
		}
		else if (this.bytePost != null) {
			// The declared content length is the full array length, matching the bytes the stream
			// yields before -1.
			return new InputStreamEntity(new ProgressInputStream(bytePost), bytePost.length);
		}
	
		return super.getEntity();
	}
}
