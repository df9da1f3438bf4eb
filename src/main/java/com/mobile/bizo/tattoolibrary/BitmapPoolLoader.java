/*
 * Decodes images from content URIs, assets and files into a bitmap the caller supplies as the
 * destination, handing BitmapHelper a second, reusable bitmap as well. Each source is wrapped in a
 * BitmapStreamObtainer and funnelled through decodeBitmap, which turns any decoding failure into
 * an IOException. Decoding from a raw InputStream is refused, and the cache hook is left empty.
 */
package com.mobile.bizo.tattoolibrary;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import com.mobile.bizo.common.BitmapHelper;
import com.mobile.bizo.common.BitmapHelper.BitmapStreamObtainer;
import com.mobile.bizo.common.NotAvailableException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Extends {@link BitmapLoader} by adding of second bitmap which is used as
 * possibly reusable memory for bitmap caches. This class do not caches
 * bitmaps!!!
 */
public class BitmapPoolLoader extends BitmapLoader {
	protected Bitmap reusableBitmap;

	/**
	 * Decodes into the destination bitmap, offering reusableBitmap to the
	 * helper. Any failure is rethrown as IOException.
	 */
	protected Bitmap decodeBitmap(BitmapStreamObtainer obtainer, Object destination) throws IOException {
		// The cast happens outside the try, so a destination that is not a Bitmap throws
		// ClassCastException rather than IOException.
		Bitmap dst = (Bitmap) destination;
		try {
			BitmapHelper.loadBitmap(obtainer, dst, reusableBitmap);
		} catch (Exception e) {
			throw new IOException("BitmapPoolAsyncLoader.getBitmap has failed", e);
		}
		return dst;
	}

	public BitmapPoolLoader(Context context, Bitmap reusableBitmap) {
		super(context, 1);
		// The same reusable bitmap is passed to every decode this loader performs.
		this.reusableBitmap = reusableBitmap;
	}

	@Override
	protected Bitmap decodeStream(InputStream stream, Object key, Object destination) throws IOException {
		// The exception is unchecked, so callers that catch only IOException will not catch it.
		throw new RuntimeException("BitmapPoolAsyncLoader does not support getBitmap from InputStream");
	}

	@Override
	protected Bitmap decodeUri(final Uri uri, Object destination) throws IOException {
		return decodeBitmap(new BitmapStreamObtainer() {

			@Override
			public InputStream openBitmapInputStream() throws NotAvailableException, IOException {
				return context.getContentResolver().openInputStream(uri);
			}
		}, destination);
	}

	@Override
	protected Bitmap decodeAsset(final String assetPath, Object destination) throws IOException {
		return decodeBitmap(new BitmapStreamObtainer() {

			@Override
			public InputStream openBitmapInputStream() throws NotAvailableException, IOException {
				return context.getAssets().open(assetPath);
			}
		}, destination);
	}

	@Override
	protected Bitmap decodeFile(File file, Object destination) throws IOException {
		// Files are turned into file URIs and opened through the content resolver, sharing the
		// decodeUri path.
		return decodeUri(Uri.fromFile(file), destination);
	}

	@Override
	protected void putCachedBitmap(Object input, Bitmap result) {
	}
}
