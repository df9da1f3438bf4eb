/*
 * A BitmapPair whose two ARGB_8888 bitmaps are allocated once and reused across loads by changing
 * their dimensions instead of allocating new ones. recycle is disabled so the buffers outlive each
 * use, and getFreeBitmap always returns one of the two, resized when needed.
 */
package com.mobile.bizo.tattoolibrary;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.os.Build;

/** Container for pair of bitmaps for applying effect*/
public class ReusableBitmapBuffer extends BitmapPair {
    
    protected static Bitmap createBitmap(int width, int height) {
        return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    }
    
    /** Recycle does nothing. */
    @Override
    public void recycle() {
    }
    
    public ReusableBitmapBuffer(int width, int height) {
        super(createBitmap(width, height));
    }

    @Override
    protected Bitmap createSizedCopy(Bitmap bitmap, int width, int height) {
        // Ignores the source pixels and returns a blank bitmap. Because the superclass constructor
        // swaps the sizes, the second bitmap is height x width.
        return createBitmap(width, height);
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public void reconfigureForSwap() {
        // Gives the secondary bitmap the primary's dimensions swapped. For example, a 300x400
        // primary makes the secondary 400x300.
        getSecondaryBitmap().reconfigure(getPrimaryBitmap().getHeight(), getPrimaryBitmap().getWidth(), getPrimaryBitmap().getConfig());
    }
    
    @Override
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public Bitmap getFreeBitmap(int width, int height, Bitmap exclusion) {
        // Prefers the secondary bitmap unless it is the excluded one. Bitmap.reconfigure throws
        // IllegalArgumentException when the new size needs more bytes than the bitmap's
        // allocation.
        Bitmap result = getSecondaryBitmap();

        if (exclusion == result)
            result = getPrimaryBitmap();

        // reconfigure bitmap size if needed
        if (result.getWidth() != width || result.getHeight() != height) {
            result.reconfigure(width, height, result.getConfig());
        }
        
        return result;
    }
}
