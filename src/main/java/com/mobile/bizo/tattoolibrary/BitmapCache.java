/*
 * Keeps bitmaps in an LRU cache whose size limit is counted in bytes, and recycles each bitmap
 * once the cache drops it.
 */
package com.mobile.bizo.tattoolibrary;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Build;

import androidx.collection.LruCache;

public class BitmapCache extends LruCache<Object, Bitmap> {
	public BitmapCache(int maxSize) {
		super(maxSize);
	}

	@SuppressLint("NewApi")
	@Override
	protected int sizeOf(Object key, Bitmap bitmap) {
		// Sizes are in bytes, so maxSize must be a byte budget; on KitKat and later the allocation
		// count also covers a reused buffer larger than the image.
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			return bitmap.getAllocationByteCount();
		} else {
			return bitmap.getByteCount();
		}
	}

	@Override
	protected void entryRemoved(boolean evicted, Object key, Bitmap oldValue,
			Bitmap newValue) {
		synchronized (BitmapCache.this) {
			// An eviction passes a null newValue and always recycles, while putting the same
			// bitmap again under its key leaves it alive; anyone still holding an evicted bitmap
			// sees it recycled.
			if (newValue != oldValue) {
				oldValue.recycle();
			}
		}
	}
}
