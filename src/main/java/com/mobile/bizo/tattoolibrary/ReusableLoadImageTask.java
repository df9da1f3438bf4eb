/*
 * Loads an image into caller-supplied bitmaps instead of allocating new ones, then can apply EXIF
 * orientation, rotation and target scaling through a temporary bitmap with the same allocation.
 * doInBackground resolves the uri, checks that its bounds can be read, decodes into bitmap with
 * tempBitmap, transforms it, and stores a LoadedImage result. If loading or transforming throws,
 * the task logs and runs the superclass's own loading instead. It works either with a
 * ReusableBitmapBuffer, whose second bitmap is reshaped after a transform, or with two separate
 * bitmaps.
 */
package com.mobile.bizo.tattoolibrary;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Build;

import com.mobile.bizo.common.BitmapHelper;
import com.mobile.bizo.common.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Image loading task allowing to reuse provided bitmap buffers
 */
public class ReusableLoadImageTask extends LoadImageTask {

    /**
     * Null when the two-bitmap constructor is used. In that mode no buffer is reshaped after a
     * transform.
     */
    protected ReusableBitmapBuffer reusableBuffer;
    protected Bitmap bitmap;
    protected Bitmap tempBitmap;
    /**
     * When false, the decoded image is kept without orientation, rotation or scaling.
     */
    protected boolean transform = true;

    public ReusableLoadImageTask(Uri src, Context context,
            ReusableBitmapBuffer reusableBuffer) {
        super(src, context, true);
        this.reusableBuffer = reusableBuffer;
        this.bitmap = reusableBuffer.getPrimaryBitmap();
        this.tempBitmap = reusableBuffer.getSecondaryBitmap();
    }
    
    /**
     * Caller-owned bitmaps are never recycled by this task.
     */
    public ReusableLoadImageTask(Uri src, Context context, Bitmap bitmap, Bitmap tempBitmap) {
        super(src, context, false);
        this.bitmap = bitmap;
        this.tempBitmap = tempBitmap;
    }
    
    /** Checks if can be decoded by bitmap Factory. */
    public static boolean isImageDecodable(Context context, Uri imageUri) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            // Reads bounds only, so no pixel memory is allocated. The stream is closed after use.
            InputStream stream = LoadImageTask.openContentStream(context, imageUri);
            BitmapFactory.decodeStream(stream, null, options);
            try {
                stream.close();
            } catch (Exception e) {
                // a close failure, or a null stream, leaves the answer as read
            }

            // BitmapFactory sets outWidth and outHeight to -1 when the header cannot be decoded,
            // so non-negative values mean the bounds were read.
            return options.outHeight >= 0 && options.outWidth >= 0;
        } catch (IOException e) {
            return false;
        }
    }

    public void setTransform(boolean transform) {
        this.transform = transform;
    }
    
    public static boolean isSupported() {
        // Bitmap.reconfigure and getAllocationByteCount, used by the transform, need API 19
        // (KitKat).
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    /**
     * The buffers are shared with later loads, so they are left as they are. The superclass load
     * runs instead.
     */
    protected Void onLoadFailed(Exception e, String message, Void... params) {
        Log.e("ReusableLoadImageTask", message, e);
        return super.doInBackground(params);
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void transformBitmap(Bitmap bitmap, Uri uri, Bitmap tempBitmap) throws IOException, IllegalArgumentException {
        // Both bitmaps must have equal allocations, because tempBitmap is reshaped to the result
        // size and bitmap is then reshaped to match it.
        if (bitmap.getAllocationByteCount() != tempBitmap.getAllocationByteCount())
            throw new IllegalArgumentException("tempBitmap should have the same size as transformed one");
        
        RectF rect = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());

        Matrix matrix = readExifMatrix(context, uri, bitmap);

        if (rotationAngle != null) {
            matrix.postRotate(rotationAngle.degrees);
        }

        // Maps the source rect through the orientation and rotation to get the rotated bounds,
        // then scales each axis so those bounds equal targetSize. For example, 400x300 rotated 90
        // degrees gives 300x400, and a 600x800 target scales both axes by 2.
        if (targetSize != null) {
            matrix.mapRect(rect);
            matrix.postScale(
                    targetSize.x / rect.width(),
                    targetSize.y / rect.height());
        }

        // The bounds are recomputed after scaling. Their left and top then shift the drawing so
        // the transformed image starts at the origin, since rotation can move it into negative
        // coordinates.
        rect.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
        matrix.mapRect(rect);

        // With a target size, the exact target dimensions are used rather than the rounded bounds.
        int width = targetSize != null ? targetSize.x : Math.round(rect.width());
        int height = targetSize != null ? targetSize.y : Math.round(rect.height());

        tempBitmap.reconfigure(width, height, this.bitmap.getConfig());
        
        Canvas canvas;
        {
            canvas = new Canvas(tempBitmap);
            // The reused buffer still holds old pixels, so it is cleared. Any area the image does
            // not cover stays transparent.
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            canvas.translate(-rect.left, -rect.top);

            canvas.concat(matrix);
            canvas.drawBitmap(bitmap, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()), null);
            // Detaches the canvas from tempBitmap before the bitmaps are reshaped and drawn again.
            canvas.setBitmap(null);
        }

        this.bitmap.reconfigure(width, height, this.bitmap.getConfig());
        
        {
            // Now only copy tempBitmap to buffer
            canvas = new Canvas(this.bitmap);
            canvas.drawBitmap(tempBitmap, new Matrix(), null);
            canvas.setBitmap(null);
        }
    }
    
    @Override
    protected Void doInBackground(Void... params) {
        // Both early failures store an unsuccessful result and leave the bitmaps untouched.
        Uri uri = resolveUri(sourceUri);
        if (uri == null) {
            result = createResult(true, false, context.getString(R.string.loading_error), null);
            return null;
        }

        if (!isImageDecodable(context, uri)) {
            result = createResult(true, false, context.getString(R.string.loading_error), null);
            return null;
        }

        try {
            BitmapHelper.loadBitmap(context, uri, bitmap, tempBitmap);
        } catch (Exception e) {
            return onLoadFailed(e, "reusableLoading failed", params);
        }

        if (transform) {
            try {
                transformBitmap(bitmap, uri, tempBitmap);
                
                if (reusableBuffer != null) {
                    // Reshapes the buffer's secondary bitmap to the new primary size with the
                    // dimensions swapped, ready for the next use.
                    reusableBuffer.reconfigureForSwap();
                }
            } catch (Exception e) {
                return onLoadFailed(e, "reusableTransforming failed", params);
            }
        }

        Log.i("test", "loaded bitmap width=" + bitmap.getWidth() + ", height=" + bitmap.getHeight());
        
        // In buffer mode the result's pair is the buffer itself. In two-bitmap mode a new
        // BitmapPair, which allocates a second bitmap, is made only when applyEffect is set;
        // otherwise the pair is null.
        BitmapPair savedBitmapPair = reusableBuffer;
        
        if (savedBitmapPair == null && applyEffect)
            savedBitmapPair = new BitmapPair(bitmap);
        
        File savedPhotoCopy = null;
        // The copy file is included only when savePhotoCopy returns true.
        if (savePhotoCopy(uri)) {
            savedPhotoCopy = photoCopyFile;
        }
        
        result = createResult(true, true, null, new LoadedImage(bitmap, savedBitmapPair, savedPhotoCopy));
        return null;
    }

}
