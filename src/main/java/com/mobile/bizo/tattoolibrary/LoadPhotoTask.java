/*
 * Loads an image from a content Uri in the background. It decodes the image downsampled to a pixel
 * budget, converts it to ARGB_8888 when its config is null, and pairs it with an empty ARGB_8888
 * mask of the same size. decodeBitmap makes two passes over freshly opened streams: bounds first,
 * then the sampled decode. doInBackground wraps the outcome in a TaskResult whose payload is
 * always a LoadPhotoResult.
 */
package com.mobile.bizo.tattoolibrary;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;

import com.mobile.bizo.common.BitmapHelper;
import com.mobile.bizo.common.Log;

import java.io.FileNotFoundException;
import java.io.InputStream;

public class LoadPhotoTask extends BaseLoadTask {

	/**
	 * Within this class only the product of the two limits is used, as the default pixel budget,
	 * so neither side is bounded on its own.
	 */
	public static final int MAX_WIDTH = 1280;
    public static final int MAX_HEIGHT = 540;
	/**
	 * 1280 × 540 = 691,200 pixels. The product fits in an int.
	 */
	public static final long DEFAULT_MAX_PIXELS = MAX_WIDTH * MAX_HEIGHT;

	protected Uri imageUri;

    /**
     * Pixel budget for the sampled decode; the two-argument constructor sets it to
     * DEFAULT_MAX_PIXELS.
     */
    protected long maxPixels;

	public LoadPhotoTask(Context context, Uri imageUri) {
		this(context, imageUri, DEFAULT_MAX_PIXELS);
	}

    public LoadPhotoTask(Context context, Uri imageUri, long maxPixels) {
        super(context, context.getString(R.string.loading_wait));
        this.imageUri = imageUri;
        this.maxPixels = maxPixels;
    }

	/**
	 * NewApi is suppressed because reconfigure is only reached behind the KITKAT check below.
	 */
	@SuppressLint("NewApi")
	private Bitmap decodeBitmap() throws FileNotFoundException {
        // read the image bounds only
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // inScaled is off so the image is not density-scaled. The pixel limit then applies to the
        // real size.
        opts.inScaled = false;
        opts.inJustDecodeBounds = true;
        // The first pass only fills outWidth and outHeight. The stream is consumed, so the real
        // decode opens a new one. Each stream is closed after its pass; a close failure, or a null
        // stream, is ignored.
        InputStream stream = context.getContentResolver().openInputStream(imageUri);
        try {
            BitmapFactory.decodeStream(stream, null, opts);
        } finally {
            try {
                stream.close();
            } catch (Exception e) {
            }
        }

        // Cleared so that the second pass returns pixels. The same opts object keeps inScaled
        // false and carries the new sample size.
        opts.inJustDecodeBounds = false;

        // decode with a sample size that keeps the image within the pixel limit
        opts.inSampleSize = BitmapHelper.getMaxSizeSampleSize(opts.outWidth, opts.outHeight, maxPixels);

        Bitmap decodedBitmap;
        stream = context.getContentResolver().openInputStream(imageUri);
        try {
            // decodeStream returns null when the data cannot be decoded, which doInBackground
            // reports as a failure.
            decodedBitmap = BitmapFactory.decodeStream(stream, null, opts);
        } finally {
            try {
                stream.close();
            } catch (Exception e) {
            }
        }

        // A null config means a format without a standard config. The bitmap is converted to
        // ARGB_8888, in place if possible.
        if(decodedBitmap != null && decodedBitmap.getConfig() == null) {
            Log.i("CreateTattooLoadTask", "bitmap config null");
            boolean done = false;
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                try {
                    // reconfigure throws on an immutable bitmap. That case falls back to the copy
                    // below.
                    decodedBitmap.reconfigure(decodedBitmap.getWidth(), decodedBitmap.getHeight(), Bitmap.Config.ARGB_8888);
                    done = true;
                } catch(Throwable t) {
                    // Can't reconfigure bitmap
                    Log.i("CreateTattooLoadTask", "bitmap reconfigure failed");
                }
            } else {
                Log.i("CreateTattooLoadTask", "bitmap reconfigure not available");
            }

            if(!done) {
                // The copy replaces the original, which is recycled and must not be used after
                // this.
                Bitmap copy = decodedBitmap.copy(Bitmap.Config.ARGB_8888, false);
                decodedBitmap.recycle();
                decodedBitmap = copy;
            }
        }

        return decodedBitmap;
	}

	@Override
	protected Void doInBackground(Void... params) {
		// Both start as null, so any failure leaves null bitmaps in the payload.
		Bitmap originalBitmap = null;
		Bitmap maskBitmap = null;

        try {
        	originalBitmap = decodeBitmap();

        	// blank bitmap with the same size as the decoded one
        	if(originalBitmap != null) {
                // A blank ARGB_8888 bitmap of the same size. It is passed on as
                // LoadPhotoResult.mask.
                maskBitmap = Bitmap.createBitmap(
                        originalBitmap.getWidth(), 
                        originalBitmap.getHeight(), 
                        Bitmap.Config.ARGB_8888);
        	}
        } catch(FileNotFoundException e) {
        	// Only FileNotFoundException is caught here; any other exception from the resolver or
        	// the decoder propagates out of doInBackground.
        	Log.e("CreateTattooLoadTask", "loading failed", e);
        }

        boolean decoded = originalBitmap != null;
        // The payload is set even on failure, with null bitmaps. The error text is only set when
        // decoding failed.
        result = new TaskResult(true, decoded, decoded ? null : "Error while decoding bitmap");
        // This task always passes its source Uri as saveUri and sets recycleBitmaps to true.
        result.setPayload(new LoadPhotoResult(originalBitmap, maskBitmap, imageUri, true));

		return null;
	}

	public static class LoadPhotoResult {
		public final Bitmap photo;
		public final Bitmap mask;
		public final Uri saveUri;
        public final boolean recycleBitmaps;

        public LoadPhotoResult(Bitmap photo, Bitmap mask, Uri saveUri, boolean recycleBitmaps) {
            this.photo = photo;
            this.mask = mask;
            this.saveUri = saveUri;
            this.recycleBitmaps = recycleBitmaps;
        }
	}

}
