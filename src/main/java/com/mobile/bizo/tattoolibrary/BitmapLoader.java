package com.mobile.bizo.tattoolibrary;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Class loads bitmaps in internal background thread.
 */
public class BitmapLoader {

	public static interface SampleSizeCalculator {

		/**
		 * 
		 * @param width Width of original bitmap image.
		 * @param height Height of original bitmap image.
		 * @return Bitmap sample size (integer)
		 */
		public int getSampleSize(int width, int height);

	}

	private static class FixedSampleSizeCalculator implements SampleSizeCalculator {

		public final int sampleSize;

		public FixedSampleSizeCalculator(int sampleSize) {
			this.sampleSize = sampleSize;
		}

		@Override
		public int getSampleSize(int width, int height) {
			return sampleSize;
		}

	};

	/**
	 * Callback object which is used when bitmap load action is completed.
	 * 
	 */
	public static interface LoadCallback {

		/**
		 * Executed on the worker thread when bitmap was loaded successfully.
		 * 
		 * @param object Source object for decoded bitmap. Can be a File, asset filename
		 *            (String), Uri or stream image name.
		 * @param bitmap Loaded bitmap.
		 */
		public void onLoaded(Object object, Bitmap bitmap);

		/**
		 * Executed on the worker thread when there was an error during data loading.
		 * 
		 * @param object Source object for decoded bitmap. Can be a File, asset filename
		 *            (String), Uri or stream image name.
		 * @param ex Exception which occurred during loading.
		 */
		public void onError(Object object, Exception ex);

		/**
		 * Executed on the worker thread before bitmap data is loaded.<br>
		 * Callback can cancel any further task with returning false from this method.
		 * 
		 * @param object Source object for decoded bitmap. Can be a File, asset filename
		 *            (String), Uri or stream image name.
		 * @return true if file should be loaded, false stops any further action.
		 */
		public boolean shouldLoad(Object object);

	}

	protected Context context;

	protected ExecutorService executor;

	protected BitmapCache cache;

	protected SampleSizeCalculator sizeCalculator;

	/**
	 * The executor has a single thread, so loads run one at a time in submission order. Every
	 * callback runs on that worker thread. The default sample size of 1 decodes at full
	 * resolution.
	 */
	public BitmapLoader(Context context, int cacheSizeInBytes) {
		this.context = context;
		this.cache = new BitmapCache(cacheSizeInBytes);
		this.executor = Executors.newSingleThreadExecutor();
		setSampleSize(1);
	}

	/**
	 * The same sample size is used for every image regardless of its dimensions.
	 */
	public void setSampleSize(int sampleSize) {
		this.sizeCalculator = new FixedSampleSizeCalculator(sampleSize);
	}

	public void setSampleSizeCalculator(SampleSizeCalculator sizeCalculator) {
		this.sizeCalculator = sizeCalculator;
	}

	public void loadFile(final File file, final LoadCallback callback) {
		loadFile(file, null, callback);
	}

	/**
	 * tag is passed on to decodeFile and not otherwise used here. If decoding returns no bitmap
	 * without an exception, onError is called with a null exception. If shouldLoad returns false,
	 * no callback follows.
	 */
	public void loadFile(final File file, final Object tag, final LoadCallback callback) {
		executor.submit(new Runnable() {
			public void run() {
				if(callback.shouldLoad(file)) {
					Bitmap bitmap = null;
					IOException ex = null;
					try {
						bitmap = decodeFile(file, tag);
					} catch(IOException e) {
						ex = e;
					}
					if(bitmap != null) {
						callback.onLoaded(file, bitmap);
					} else {
						callback.onError(file, ex);
					}
				}
			}
		});
	}

	public void loadAsset(final String assetFileName, final LoadCallback callback) {
		loadAsset(assetFileName, null, callback);
	}

	public void loadAsset(final String assetFileName, final Object tag, final LoadCallback callback) {
		executor.submit(new Runnable() {
			public void run() {
				if(callback.shouldLoad(assetFileName)) {
					try {
						Bitmap bitmap = decodeAsset(assetFileName, tag);
						callback.onLoaded(assetFileName, bitmap);
					} catch(IOException ex) {
						callback.onError(assetFileName, ex);
					}
				}
			}
		});

	}

	public void loadUri(final Uri uri, final LoadCallback callback) {
		loadUri(uri, null, callback);
	}

	public void loadUri(final Uri uri, final Object tag, final LoadCallback callback) {

		executor.submit(new Runnable() {

			public void run() {
				if(callback.shouldLoad(uri)) {
					try {
						Bitmap bitmap = decodeUri(uri, tag);
						callback.onLoaded(uri, bitmap);
					} catch(IOException ex) {
						callback.onError(uri, ex);
					}
				}
			}
		});
	}

	public void loadStream(final InputStream is, final String imageName, final LoadCallback callback) {
		loadStream(is, imageName, null, callback);
	}

	public void loadStream(final InputStream is, final String imageName, final Object tag, final LoadCallback callback) {
		executor.submit(new Runnable() {

			public void run() {
				if(callback.shouldLoad(imageName)) {
					try {
						Bitmap bitmap = decodeStream(is, imageName, tag);
						callback.onLoaded(imageName, bitmap);
					} catch(IOException ex) {
						callback.onError(imageName, ex);
					}
				}
			}
		});
	}

	/**
	 * Decoding takes two passes. The first reads only the bounds, so the calculator sees the real
	 * dimensions. For example, 4000x3000 with sample size 4 decodes to 1000x750. The result is
	 * cached under the File object.
	 */
	protected Bitmap decodeFile(File file, Object tag) throws IOException {
		Bitmap bitmap = getCachedBitmap(file);
		if(bitmap == null) {
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(file.getAbsolutePath(), opts);
			opts.inSampleSize = sizeCalculator.getSampleSize(opts.outWidth, opts.outHeight);
			opts.inJustDecodeBounds = false;
			bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), opts);
			putCachedBitmap(file, bitmap);
		}
		return bitmap;
	}

	protected Bitmap decodeAsset(String assetFile, Object tag) throws IOException {
		Bitmap bitmap = getCachedBitmap(assetFile);
		if(bitmap == null) {
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inJustDecodeBounds = true;
			InputStream is = null;
			// As in decodeUri, the asset is opened again for the real decode, and each stream is
			// closed.
			try {
				is = context.getAssets().open(assetFile);
				BitmapFactory.decodeStream(is, null, opts);
			} finally {
				if(is != null) {
					try {
						is.close();
					} catch(Exception ex) {
					}
				}
			}
			opts.inSampleSize = sizeCalculator.getSampleSize(opts.outWidth, opts.outHeight);
			opts.inJustDecodeBounds = false;
			try {
				is = context.getAssets().open(assetFile);
				bitmap = BitmapFactory.decodeStream(is, null, opts);
			} finally {
				if(is != null) {
					try {
						is.close();
					} catch(Exception ex) {
					}
				}
			}
			putCachedBitmap(assetFile, bitmap);
		}
		return bitmap;
	}

	protected Bitmap decodeUri(Uri uri, Object tag) throws IOException {
		Bitmap bitmap = getCachedBitmap(uri);
		if(bitmap == null) {
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inJustDecodeBounds = true;
			InputStream is = null;
			// The bounds pass consumes the stream, so the Uri is opened again for the real decode.
			// Each stream is closed whether or not decoding succeeds.
			try {
				is = context.getContentResolver().openInputStream(uri);
				BitmapFactory.decodeStream(is, null, opts);
			} finally {
				if(is != null) {
					try {
						is.close();
					} catch(Exception ex) {
					}
				}
			}
			opts.inSampleSize = sizeCalculator.getSampleSize(opts.outWidth, opts.outHeight);
			opts.inJustDecodeBounds = false;
			try {
				is = context.getContentResolver().openInputStream(uri);
				bitmap = BitmapFactory.decodeStream(is, null, opts);
			} finally {
				if(is != null) {
					try {
						is.close();
					} catch(Exception ex) {
					}
				}
			}
			putCachedBitmap(uri, bitmap);
		}
		return bitmap;
	}

	/**
	 * key serves both as the cache key and as the name reported to callbacks. The stream cannot be
	 * opened again, so it is marked before the bounds pass and reset for the real decode.
	 */
	protected Bitmap decodeStream(InputStream is, Object key, Object tag) throws IOException {
		Bitmap bitmap = getCachedBitmap(key);
		if(bitmap == null) {
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inJustDecodeBounds = true;
			if(!is.markSupported()) {
				is = new BufferedInputStream(is);
			}
			is.mark(Integer.MAX_VALUE);
			BitmapFactory.decodeStream(is, null, opts);
			opts.inSampleSize = sizeCalculator.getSampleSize(opts.outWidth, opts.outHeight);
			opts.inJustDecodeBounds = false;
			is.reset();
			bitmap = BitmapFactory.decodeStream(is, null, opts);
			putCachedBitmap(key, bitmap);
		}
		return bitmap;
	}

	/**
	 * Lookups use the source object itself as the key. Equal File, Uri or String values share one
	 * entry.
	 */
	public Bitmap getCachedBitmap(Object key) {
		return cache.get(key);
	}

	protected void putCachedBitmap(Object key, Bitmap bitmap) {
		if(bitmap != null) {
			cache.put(key, bitmap);
		}
	}

	public void clearCache() {
		cache.evictAll();
	}

	/**
	 * Drops the loads still queued and interrupts the running one. Later loads run on a new
	 * worker thread.
	 */
	public void cancel() {
		executor.shutdownNow();
		executor = Executors.newSingleThreadExecutor();
	}

	/**
	 * Does nothing by default; subclasses may override it.
	 * 
	 * @param bitmap Loaded/decoded bitmap.
	 */
	public void onBitmapReady(Bitmap bitmap) {
	}

}
