package com.mobile.bizo.tattoolibrary;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Base class for loading thumbnail images. Apart from default loading
 * mechanisms provides also simple caching with {@link BitmapCache}.
 */
public abstract class ThumbnailLoader {
	/**
	 * These values are static and shared by every loader. 192*192 = 36864 pixels is the default
	 * decode budget, and setMaxPixels changes it for all instances.
	 */
	protected static int defaultMaxPixels = 192 * 192;
	protected static BitmapCache cache;
	protected static int maxPixels = defaultMaxPixels;
	protected String label;

	/**
	 * Set bitmap cache shared by all loaders.
	 */
	public static void setCache(BitmapCache cache) {
		ThumbnailLoader.cache = cache;
	}

	protected int getMaxPixels() {
		return maxPixels;
	}

	public static void setMaxPixels(int maxPixels) {
		ThumbnailLoader.maxPixels = maxPixels;
	}

	/**
	 * Loads the bitmap of this resource.
	 */
	public abstract Bitmap load(Context ctx);

	public abstract boolean isFree();

	/**
	 * Text label drawn over this item's thumbnail, or null
	 */
	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	protected static interface BitmapDecoder {
		public Bitmap decode(Context ctx, Object key, BitmapFactory.Options opt)
				throws IOException;
	}

	protected final Bitmap loadResource(Context ctx, final int res) {
		return loadBitmap(ctx, res, new BitmapDecoder() {

			@Override
			public Bitmap decode(Context ctx, Object key, BitmapFactory.Options opt) {
				return BitmapFactory.decodeResource(ctx.getResources(),
						(Integer) key, opt);
			}
		});
	}

	protected final Bitmap loadAsset(Context ctx, final String file) {
		return loadBitmap(ctx, file, new BitmapDecoder() {

			@Override
			public Bitmap decode(Context ctx, Object key, BitmapFactory.Options opt) throws IOException {
				// Each decode call opens its own stream, because the bounds pass consumes the
				// first one, and closes it after use.
				InputStream stream = ctx.getAssets().open((String) key);
				try {
					return BitmapFactory.decodeStream(stream, null, opt);
				} finally {
					stream.close();
				}
			}
		});
	}

	protected final Bitmap loadFile(Context ctx, File file) {
		return loadBitmap(ctx, file, new BitmapDecoder() {
			
			@Override
			public Bitmap decode(Context ctx, Object key, BitmapFactory.Options opt) throws IOException {
				return BitmapFactory.decodeFile(((File) key).getAbsolutePath(), opt);
			}
		});
	}

	/**
	 * A cached bitmap is returned unless it was recycled. Otherwise the source is decoded twice:
	 * first only the bounds to choose inSampleSize, then the pixels. An IOException gives null,
	 * and null is never cached.
	 */
	protected final Bitmap loadBitmap(Context ctx, Object key,
			BitmapDecoder decoder) {
		Bitmap bitmap = getCached(key);
		if (bitmap != null && !bitmap.isRecycled()) {
			return bitmap;
		}
		try {

			BitmapFactory.Options opt = new BitmapFactory.Options();

			opt.inJustDecodeBounds = true;
			decoder.decode(ctx, key, opt);
			calculateSampleSize(opt);
			opt.inJustDecodeBounds = false;

			bitmap = decoder.decode(ctx, key, opt);
		} catch (IOException e) {
			bitmap = null;

			Log.e("Thumbnail", "Error while decoding thumbnail", e);
		}

		if (cache != null && bitmap != null) {
			cache.put(key, bitmap);
		}
		return bitmap;
	}

	/**
	 * Example: 1024x768 = 786432 px; /36864 = 21.3, sqrt 4.62, log2 2.21, ceil 3, so the sample is
	 * 8 and decodes to 128x96. Rounding up keeps the decoded area at or under the budget, and
	 * images already within it get 1.
	 */
	protected void calculateSampleSize(BitmapFactory.Options opt) {
		if (opt.outWidth > 0 || opt.outHeight > 0) {
			// power-of-two sample size keeping the decoded area near getMaxPixels()
			int sampleSize = (int) Math
					.pow(2,
							Math.ceil(log2(Math
									.sqrt((float) (opt.outWidth * opt.outHeight)
											/ getMaxPixels()))));
			opt.inSampleSize = Math.max(1, sampleSize);
			// Density scaling is skipped, so only the sample size sets the decoded size.
			opt.inScaled = false;
		}
	}

	protected double log2(double number) {
		return Math.log(number) / Math.log(2.);
	}

	protected final Bitmap getCached(Object key) {
		// The static field is read once, so the null check and the lookup use the same instance.
		BitmapCache cache = ThumbnailLoader.cache;
		return (cache != null ? cache.get(key) : null);
	}
}
