/*
 * Base for effects that run a RenderScript kernel from an input bitmap into an output bitmap. The
 * constructor creates the RenderScript context, wraps both bitmaps in allocations and asks the
 * subclass for its script. apply(progress) runs the subclass's kernel and copies the result back
 * into the output bitmap. release destroys the script, the allocations and the context, so the
 * filter cannot be used after it.
 */
package com.mobile.bizo.tattoolibrary;

import android.content.Context;
import android.graphics.Bitmap;

import androidx.renderscript.Allocation;
import androidx.renderscript.RenderScript;
import androidx.renderscript.ScriptC;

public abstract class RenderScriptFilter {
    private RenderScript renderScript;
    private Allocation inputAllocation;
    private Allocation outputAllocation;
    private ScriptC script;
    private Bitmap outputBitmap;

    public RenderScriptFilter(Context context, Bitmap inputBitmap, Bitmap outputBitmap) {
        this.outputBitmap = outputBitmap;
        renderScript = RenderScript.create(context);
        inputAllocation = Allocation.createFromBitmap(renderScript, inputBitmap);
        outputAllocation = Allocation.createFromBitmap(renderScript, outputBitmap);
        script = createScript(renderScript);
    }
    
    /**
     * Called from the base constructor, before any subclass field initializers run, so it should
     * rely only on the RenderScript it is given.
     */
    public abstract ScriptC createScript(RenderScript renderScript);
    public abstract void runScript(float progress, Allocation inputAllocation, Allocation outputAllocation);
    
    public void apply(float progress) {
        runScript(progress, inputAllocation, outputAllocation);
        
        // The kernel writes to the output allocation, so without this copy the output bitmap would
        // not show the result.
        outputAllocation.copyTo(outputBitmap);
    }

    public Allocation getOutputAllocation() {
        return outputAllocation;
    }

    public RenderScript getRenderScript() {
        return renderScript;
    }
    
    /**
     * Each destroy has its own try, so one failure does not stop the rest. The context is
     * destroyed last, after the objects created from it.
     */
    public void release() {
        outputBitmap = null;
        
        try {
            script.destroy();
        } catch(Exception e) {
        }
        
        try {
            outputAllocation.destroy();
        } catch(Exception e) {
        }
        
        try {
            inputAllocation.destroy();
        } catch(Exception e) {
        } 
        
        try {
            renderScript.destroy();
        } catch(Exception e) {
        } 
    }
    
    
}
