/*
 * Blurs a bitmap in place with RenderScript's intrinsic blur. The constructor builds, or accepts,
 * a RenderScript context, an input allocation filled from the bitmap, an output allocation of the
 * same type, and a four-channel blur script. Each blur call runs the script and writes the pixels
 * back into that bitmap. release tears everything down, so blur must not be called after it.
 */
package com.mobile.bizo.tattoolibrary;

import android.content.Context;
import android.graphics.Bitmap;

import androidx.renderscript.Allocation;
import androidx.renderscript.Element;
import androidx.renderscript.RenderScript;
import androidx.renderscript.ScriptIntrinsicBlur;

public class BlurProcessor {
    private Bitmap bitmap;
    private ScriptIntrinsicBlur blurScript;
    private Allocation inputAllocation;
    private Allocation outputAllocation;
    private RenderScript renderScript;
    /**
     * Passing nulls makes the five-argument constructor create the context and both allocations
     * itself.
     */
    public BlurProcessor(Context context, Bitmap bitmapToProcess) {
        this(context,bitmapToProcess,null,null,null);
    }

    public void blur(float blurRadius) {
        blurScript.setRadius(blurRadius);
        blurScript.setInput(inputAllocation);
        blurScript.forEach(outputAllocation);
        // Writes into the bitmap given to the constructor. The input allocation is not refilled
        // here, so each call blurs the same input.
        outputAllocation.copyTo(bitmap);
    }

    public BlurProcessor(Context context, Bitmap bitmapToProcess,RenderScript renderScript, Allocation inputAllocation, Allocation outputAllocation) {
        this.bitmap = bitmapToProcess;
        this.renderScript = renderScript==null?RenderScript.create(context):renderScript;
        this.inputAllocation = inputAllocation==null?Allocation.createFromBitmap(this.renderScript, bitmapToProcess):inputAllocation;
        // Reuses the input's Type, so the output has the bitmap's size and element layout and
        // copyTo can fill the bitmap.
        this.outputAllocation = outputAllocation==null?Allocation.createTyped(this.renderScript, this.inputAllocation.getType()):outputAllocation;
        this.blurScript = ScriptIntrinsicBlur.create(this.renderScript, Element.U8_4(this.renderScript));
    }

    /**
     * Destroys objects passed into the constructor too, so callers that share them lose them here.
     * Each destroy sits in its own try, so one failure does not skip the rest.
     */
    public void release() {
        bitmap = null;
        try {
            blurScript.destroy();
        } catch (Exception ignore){}

        try {
            outputAllocation.destroy();
        } catch (Exception ignore){}

        try {
            inputAllocation.destroy();
        } catch (Exception ignore){}

        try {
            renderScript.destroy();
        } catch (Exception ignore){}
    }
}
