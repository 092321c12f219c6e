package com.midanex.mega;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

import java.util.ArrayList;
import java.util.List;

public class ThumbnailCache {

	private static class LruThumbnailCache extends LruCache<String, Bitmap> {
		
		public LruThumbnailCache(int maxSize) {
			super(maxSize);
		}
	}
	
	LruThumbnailCache cache;
	List<String> nulls = new ArrayList<String>();
	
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
