/*
 * Holds two bitmaps so an effect can read one while writing the other: the bitmap it was given and
 * a second one built from it. getFreeBitmap picks whichever of the two matches a requested size
 * and is not the one being used. recycle frees both, and after that the getters return null.
 */
package com.mobile.bizo.tattoolibrary;

import android.graphics.Bitmap;

/** Container for pair of bitmaps for applying effect*/
public class BitmapPair {
    private Bitmap primaryBitmap, secondaryBitmap;
    
    /**
     * When the size already matches, this returns a mutable copy, falling back to ARGB_8888 when
     * the source has no config. Otherwise it returns an unfiltered scaled bitmap. Subclasses
     * override it to allocate a blank bitmap instead.
     */
    protected Bitmap createSizedCopy(Bitmap bitmap, int width, int height) {
        if (width == bitmap.getWidth() && height == bitmap.getHeight()) {
            return bitmap.copy(bitmap.getConfig() != null ? bitmap.getConfig() : Bitmap.Config.ARGB_8888, true);
        } else {
            return Bitmap.createScaledBitmap(bitmap, width, height, false);
        }
    }
    
    public BitmapPair(Bitmap initialBitmap) {
        primaryBitmap = initialBitmap;
        // Width and height are passed swapped, so a 300x400 input yields a 400x300 second bitmap.
        // Only a square input gets a true same-size pixel copy.
        secondaryBitmap = createSizedCopy(initialBitmap, initialBitmap.getHeight(), initialBitmap.getWidth());
    }

    public Bitmap getSecondaryBitmap() {
        return secondaryBitmap;
    }

    public void recycle() {
        if (primaryBitmap != null) {
            primaryBitmap.recycle();
            primaryBitmap = null;
        }
        if (secondaryBitmap != null) {
            secondaryBitmap.recycle();
            secondaryBitmap = null;
        }
    }

    public Bitmap getPrimaryBitmap() {
        return primaryBitmap;
    }

    /**
     * The primary bitmap is checked first, so when both match and neither is excluded the primary
     * wins. The result is null when neither matches. After recycle both fields are null, so this
     * call then throws a NullPointerException.
     */
    public Bitmap getFreeBitmap(int width, int height, Bitmap exclusion) {
        Bitmap result = null;
        
        if (width == primaryBitmap.getWidth() && height == primaryBitmap.getHeight() && primaryBitmap != exclusion)
            result = primaryBitmap;
        else if (width == secondaryBitmap.getWidth() && height == secondaryBitmap.getHeight() && secondaryBitmap != exclusion)
            result = secondaryBitmap;
        
        return result;
    }
}
