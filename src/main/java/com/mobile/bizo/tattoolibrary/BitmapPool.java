/*
 * Hands out reusable ARGB_8888 bitmaps, all of the width and height fixed at construction, and can
 * allocate a batch of them up front.
 */
package com.mobile.bizo.tattoolibrary;

import android.graphics.Bitmap;

import com.mobile.bizo.common.AllRecyclableGenericPool;

/**
 * Generic pool of ARGB_8888 Bitmap objects of a fixed size.
 */
public class BitmapPool extends AllRecyclableGenericPool<Bitmap> {
	protected int width, height;
	
	public BitmapPool(int width, int height) {
		this(width, height, 0);
	}

	public int getByteSize() {
		// Four bytes per ARGB_8888 pixel: 100 by 50 gives 20000.
		int byteSize = width * height * 4;
		return byteSize;
	}

	public BitmapPool(int width, int height, int batchSize) {
		super(0);
		this.width = width;
		this.height = height;
		// Runs only after the fields are set, because each allocation reads width and height.
		if(batchSize > 0)
			batchAllocatePoolItems(batchSize);
	}
	
	@Override
	protected Bitmap onAllocatePoolItem() {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		
		return bitmap;
	}
	
}
