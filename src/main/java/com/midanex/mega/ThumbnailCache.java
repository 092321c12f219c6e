/*
 * Holds up to 70 thumbnail bitmaps in an LRU cache, counted by entry since no size function is
 * set, and separately remembers keys whose thumbnail is null, so containsKey reports them as known
 * while get still returns null.
 */
package com.midanex.mega;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

import java.util.HashSet;
import java.util.Set;

public class ThumbnailCache {

	private static class LruThumbnailCache extends LruCache<String, Bitmap> {
		
		public LruThumbnailCache(int maxSize) {
			super(maxSize);
		}
	}
	
	LruThumbnailCache cache;
	Set<String> nulls = new HashSet<String>();
	
	public ThumbnailCache() {
		cache = new LruThumbnailCache(70);
	}
	
	public void put(String key, Bitmap value) {
		if (value == null) {
			nulls.add(key);
		} else {		
			cache.put(key, value);
		}
	}
	
	public void remove(String key) {
		nulls.remove(key);
		cache.remove(key);
	}
	
	public Bitmap get(String key) {
		return cache.get(key);
	}
	
	public boolean containsKey(String key) {
		return cache.get(key) != null || nulls.contains(key);
	}
	
}
