package com.mobile.bizo.common;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;

import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes images into existing bitmaps instead of allocating new ones. The destination is
 * reconfigured to the decoded size, which is sampled down until it fits the destination's
 * allocation. The stream is opened twice: once for the bounds, once for the pixels.
 */
public class BitmapHelper {

	public interface BitmapStreamObtainer {
		InputStream openBitmapInputStream() throws NotAvailableException, IOException;
	}

	/**
	 * The smallest power of two sample size that gives at most maxPixels pixels.
	 */
	public static int getMaxSizeSampleSize(int width, int height, long maxPixels) {
		int sampleSize = 1;
		while (sampledSize(width, sampleSize) * (long) sampledSize(height, sampleSize) > maxPixels
				&& (sampledSize(width, sampleSize) > 1 || sampledSize(height, sampleSize) > 1)) {
			sampleSize *= 2;
		}
		return sampleSize;
	}

	/**
	 * Decodes into dst, sampled down to fit dst's allocation.
	 */
	@TargetApi(Build.VERSION_CODES.KITKAT)
	public static void loadBitmap(BitmapStreamObtainer obtainer, Bitmap dst) throws NotAvailableException, IOException {
		BitmapFactory.Options bounds = decodeBounds(obtainer);
		decodeInto(obtainer, dst, getMaxSizeSampleSize(bounds.outWidth, bounds.outHeight, getPixelCapacity(dst)));
	}

	/**
	 * Decodes into dst. When power of two sampling would waste dst's capacity, the image is
	 * decoded into temp first and drawn scaled into dst (so the result is as big as dst's
	 * allocation allows, with the image's proportions). temp's pixels are overwritten.
	 */
	@TargetApi(Build.VERSION_CODES.KITKAT)
	public static void loadBitmap(BitmapStreamObtainer obtainer, Bitmap dst, Bitmap temp) throws NotAvailableException, IOException {
		if (temp == null || temp == dst) {
			loadBitmap(obtainer, dst);
			return;
		}
		BitmapFactory.Options bounds = decodeBounds(obtainer);
		long dstCapacity = getPixelCapacity(dst);
		int dstSampleSize = getMaxSizeSampleSize(bounds.outWidth, bounds.outHeight, dstCapacity);
		if (dstSampleSize == 1) {
			decodeInto(obtainer, dst, 1);
			return;
		}
		int tempSampleSize = getMaxSizeSampleSize(bounds.outWidth, bounds.outHeight, getPixelCapacity(temp));
		if (tempSampleSize >= dstSampleSize) {
			decodeInto(obtainer, dst, dstSampleSize);
			return;
		}
		decodeInto(obtainer, temp, tempSampleSize);
		// the biggest size of the image's proportions that fits dst's allocation
		double scale = Math.sqrt(dstCapacity / ((double) temp.getWidth() * temp.getHeight()));
		int width = Math.max(1, (int) Math.floor(temp.getWidth() * scale));
		int height = Math.max(1, (int) Math.floor(temp.getHeight() * scale));
		dst.reconfigure(width, height, dst.getConfig());
		Canvas canvas = new Canvas(dst);
		canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
		canvas.drawBitmap(temp, new Rect(0, 0, temp.getWidth(), temp.getHeight()), new Rect(0, 0, width, height),
				new Paint(Paint.FILTER_BITMAP_FLAG));
		canvas.setBitmap(null);
	}

	public static void loadBitmap(final Context context, final Uri uri, Bitmap dst, Bitmap temp) throws NotAvailableException, IOException {
		loadBitmap(new BitmapStreamObtainer() {
			@Override
			public InputStream openBitmapInputStream() throws NotAvailableException, IOException {
				InputStream stream = context.getContentResolver().openInputStream(uri);
				if (stream == null) {
					throw new NotAvailableException("No stream for " + uri);
				}
				return stream;
			}
		}, dst, temp);
	}

	protected static BitmapFactory.Options decodeBounds(BitmapStreamObtainer obtainer) throws NotAvailableException, IOException {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		InputStream stream = obtainer.openBitmapInputStream();
		try {
			BitmapFactory.decodeStream(stream, null, options);
		} finally {
			stream.close();
		}
		if (options.outWidth <= 0 || options.outHeight <= 0) {
			throw new IOException("Not a decodable image");
		}
		return options;
	}

	@TargetApi(Build.VERSION_CODES.KITKAT)
	protected static void decodeInto(BitmapStreamObtainer obtainer, Bitmap dst, int sampleSize) throws NotAvailableException, IOException {
		if (dst == null || !dst.isMutable() || dst.isRecycled()) {
			throw new IllegalArgumentException("The destination bitmap must be mutable and not recycled");
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = sampleSize;
		options.inMutable = true;
		options.inBitmap = dst;
		options.inPreferredConfig = dst.getConfig();
		Bitmap result;
		InputStream stream = obtainer.openBitmapInputStream();
		try {
			result = BitmapFactory.decodeStream(stream, null, options);
		} finally {
			stream.close();
		}
		if (result != dst) {
			if (result != null) {
				result.recycle();
			}
			throw new IOException("Decoding into the given bitmap has failed");
		}
	}

	protected static long getPixelCapacity(Bitmap bitmap) {
		return bitmap.getAllocationByteCount() / getBytesPerPixel(bitmap.getConfig());
	}

	protected static int getBytesPerPixel(Bitmap.Config config) {
		if (config == Bitmap.Config.ALPHA_8) {
			return 1;
		}
		if (config == Bitmap.Config.RGB_565 || config == Bitmap.Config.ARGB_4444) {
			return 2;
		}
		if (config == Bitmap.Config.RGBA_F16) {
			return 8;
		}
		return 4;
	}

	private static int sampledSize(int size, int sampleSize) {
		return (size + sampleSize - 1) / sampleSize;
	}
}
