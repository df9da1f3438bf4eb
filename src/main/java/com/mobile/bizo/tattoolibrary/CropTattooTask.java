/*
 * Saves a user-made tattoo in the background. The requested area of the image is copied into an
 * ARGB_8888 bitmap, the mask of the same area is applied so that only masked pixels survive, and
 * the result is written as a PNG to a new file from PicturesManager. setBuffer may hand in a
 * bitmap that obtainBitmap reconfigures instead of allocating a new one. saveToFile recycles only
 * bitmaps it created itself, and doInBackground reports success only when a file was produced.
 */
package com.mobile.bizo.tattoolibrary;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;

import com.mobile.bizo.common.Log;

import java.io.File;
import java.io.IOException;

/**
 * Crops the tattoo image, cuts it out with the mask and writes the result as a PNG file.
 */
public class CropTattooTask extends BaseLoadTask {
	/**
	 * area holds left, top, right and bottom as fractions of the image size, not pixels;
	 * saveToFile turns them into a pixel rectangle.
	 */
	public static class CropParams {
		public final Bitmap image;
		public final Bitmap mask;

		public final RectF area;

		public CropParams(Bitmap image, Bitmap mask, RectF area) {
			super();
			this.image = image;
			this.mask = mask;
			this.area = area;
		}
	}

	/**
	 * Optional buffer owned by the caller; it may be reconfigured in place, but this task never
	 * recycles it.
	 */
	protected Bitmap reusableBitmap;

	protected CropParams request;

	public CropTattooTask(Context context, CropParams request) {
		super(context, context.getString(R.string.save_wait));
		this.request = request;
	}
	
	/**
	 * Must be set before the task runs to have any effect; with no buffer, every save allocates a
	 * new bitmap.
	 */
	public void setBuffer(Bitmap reusableBitmap) {
		this.reusableBitmap = reusableBitmap;
	}

	@Override
	protected Void doInBackground(Void... nil) {
		// savedFile is null whenever compression failed.
		File savedFile = saveToFile(request);

		// The payload is the saved file, or null when saving failed.
		result = new TaskResult(true, savedFile != null, savedFile == null ? "Error while saving tattoo" : null);
		result.setPayload(savedFile);

		return null;
	}

	protected File saveToFile(CropParams request) {
		int imgW = request.image.getWidth();
		int imgH = request.image.getHeight();

		// The area holds fractions of the image size, so left 0.25 on an 800 px wide image gives x
		// = 200; the int casts truncate.
		Rect cropRect = new Rect((int) (request.area.left * imgW), (int) (request.area.top * imgH), (int) (request.area.right * imgW),
				(int) (request.area.bottom * imgH));

		// This local result shadows the task's result field. It is the output bitmap, which may be
		// the reused buffer at a reduced size.
		Bitmap result = obtainBitmap(cropRect);

		// Draw cropped image
		Rect resultRect = new Rect(0, 0, result.getWidth(), result.getHeight());

		Canvas canvas = new Canvas(result);
		canvas.drawBitmap(request.image, cropRect, resultRect, null);

		// Draw mask
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		// DST_IN keeps the drawn image only where the mask has alpha. The same cropRect is used
		// for the mask, so the mask is expected to match the image's size.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
		canvas.drawBitmap(request.mask, cropRect, resultRect, paint);

		// Save output to the file

		File output = PicturesManager.newCustomTattooFile(context);

		try {
			// PNG keeps the alpha channel produced by the mask.
			SaveImageTask.compressToFile(context, result, output, Bitmap.CompressFormat.PNG, false);
		} catch (IOException e) {
			Log.e("CreateTattooSaveTask", "Failed to save tattoo", e);
			// We should clean here half-saved file if there is one that cannot be used
			output.delete();
			// A null output makes doInBackground report failure.
			output = null;
		}
		
        try {
            // Detaches the canvas before the bitmap may be recycled; any error here is ignored.
            canvas.setBitmap(null);
        } catch (Throwable e) {
        }

		// The reusable bitmap belongs to the caller and is never recycled here.
		if (result != reusableBitmap) {
			result.recycle();
		}

		return output;
	}

	@TargetApi(Build.VERSION_CODES.KITKAT) 
	protected Bitmap obtainBitmap(Rect cropRect) {
		// With no buffer set, the code goes straight to allocating a bitmap of exactly the crop
		// size.
		Bitmap result = this.reusableBitmap;
		if (result != null) {
			// getAllocationByteCount and reconfigure need KITKAT; older versions always get a new
			// bitmap.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				// Calculate how big bitmap we can reuse to avoid scaling
				int reusableSizeInBytes = result.getAllocationByteCount();
				// Assume that reusable bitmap is ARGB_8888 (4 bytes per pixel)
				int reusablePixelCount = reusableSizeInBytes / 4;

				// How much more pixels can we "use" than cropped bitmap has
				double ratio = reusablePixelCount * 1F / (cropRect.width() * 1F * cropRect.height());
				// Capped at 1 so the reused bitmap is never larger than the crop.
				if (ratio > 1) {
					ratio = 1;
				}
				
				// Scaling both sides by the square root keeps the pixel count within the
				// allocation. For example, 1,000,000 reusable pixels and a 2000x1000 crop give
				// ratio 0.5, about 0.707, so 1414x707.
				double sqrtRatio = Math.sqrt(ratio);

				try {
					this.reusableBitmap.reconfigure((int) (sqrtRatio * cropRect.width()), (int) (sqrtRatio * cropRect.height()),
							Bitmap.Config.ARGB_8888);

					result = this.reusableBitmap;
				} catch (IllegalArgumentException e) {
					Log.e("CreateTattooSaveTask", "Failed to use save bitmap", e); // We got some bitmap but its not big enough
					// The buffer is left as it is, and a new bitmap is made below; saveToFile
					// recycles that bitmap after saving because it is not the buffer.
					result = null;
				}
			} else {
				// Below KITKAT, the buffer is ignored and a crop-sized bitmap is always allocated.
				result = null;
			}
		}

		if (result == null) {
			// This throws if the crop has zero width or height.
			result = Bitmap.createBitmap(cropRect.width(), cropRect.height(), Bitmap.Config.ARGB_8888);
		}

		return result;
	}
}
