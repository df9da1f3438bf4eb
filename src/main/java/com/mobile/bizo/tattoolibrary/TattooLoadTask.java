/*
 * Loads a tattoo bitmap from a TattooSource in the background, optionally downsampled and blurred,
 * and stores it back on the source. loadBitmapWithOptions first tries to decode into a pooled
 * bitmap using MainActivity's tattoo cache and shared buffer. If that fails for any reason, the
 * item goes back to the pool and the code falls back to a two-pass BitmapFactory decode.
 * doInBackground wraps the outcome in a TaskResult with the source as payload.
 */
package com.mobile.bizo.tattoolibrary;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.util.Log;

import androidx.renderscript.Allocation;
import androidx.renderscript.Element;
import androidx.renderscript.RSRuntimeException;
import androidx.renderscript.RenderScript;
import androidx.renderscript.ScriptIntrinsicBlur;

import com.mobile.bizo.common.BitmapHelper;
import com.mobile.bizo.common.NotAvailableException;

import java.io.IOException;
import java.io.InputStream;

public class TattooLoadTask extends BaseLoadTask {
    private TattooSource source;
    
    /**
     * Static, so setBlurRadius affects every later load. A value of 0 or below turns blur off.
     */
    private static float blurRadius = 1.0f;

    public TattooLoadTask(Context context, TattooSource source) {
        super(context, context.getString(R.string.loading_wait));
        this.source = source;
    }
    
    public static void setBlurRadius(float blurRadius) {
		TattooLoadTask.blurRadius = blurRadius;
	}
    
    public static float getBlurRadius() {
		return TattooLoadTask.blurRadius;
	}

    /**
     * Reports blur as unavailable on ARMv5 and ARMv6 CPUs.
     */
    private static boolean isBlurSupported() {
    	String cpuArch = System.getProperty("os.arch");
    	if(cpuArch.startsWith("armv6") || cpuArch.startsWith("armv5")) {
    		return false;
    	} else {
    		return true;
    	}
    }

    @Override
    protected Void doInBackground(Void... params) {
        boolean loadResult = loadBitmap(context, source);

        // The error message is set only when loading failed.
        result = new TaskResult(true, loadResult, loadResult ? null : "Error while decoding bitmap");
        result.setPayload(source);

        return null;
    }

    public static boolean loadBitmap(Context context, TattooSource source) {
    	// Defaults to sampling on and blur on.
    	return loadBitmapWithOptions(context, source, false, true);
    }
    
    public static boolean loadBitmapWithOptions(
    		final Context context, 
    		final TattooSource source, 
    		boolean skipSampling,
    		boolean addBlur) {
    	
    	// Try to use reusable bitmaps
    	if (MainActivity.getTattooCache() != null && MainActivity.getTattooBuffer() != null) {
    		Bitmap target = MainActivity.getTattooCache().obtainPoolItem();
    		try {
    			BitmapHelper.loadBitmap(new BitmapHelper.BitmapStreamObtainer() {
    				@Override
    				public InputStream openBitmapInputStream() throws NotAvailableException, IOException {
    					return source.loadStream(context);
    				}
    			}, target, MainActivity.getTattooBuffer());
    			// The pooled path decodes without computing a sample size, so skipSampling has no
    			// effect on it.
    			if (addBlur) applyBlur(context, target, blurRadius);
    			source.setBitmap(target, false);
    			return true;
    		} catch (Exception e) {
    			// The item goes back to the pool so it is not lost. After reporting the exception,
    			// the code falls through to normal loading.
    			MainActivity.getTattooCache().recyclePoolItem(target);
    			((TattooLibraryApp) context.getApplicationContext()).reportException(e, null);
    			Log.e("TattooLoadTask", "reusableLoading failed", e);
    		}
    	}
    	
    	// Normal loading
        BitmapFactory.Options bmpOptions = new BitmapFactory.Options();
        
        /*
         * Disable scaling (i.e. don't scale based on density).
         */
        bmpOptions.inScaled = false;

        bmpOptions.inJustDecodeBounds = true;
        // This pass reads only the dimensions. The stream is opened again for the real decode
        // because this one has been consumed. Each stream is closed after its pass.
        InputStream stream = source.loadStream(context);
        BitmapFactory.decodeStream(stream, null, bmpOptions);
        closeStream(stream);

        if(skipSampling) {
        	// Decodes at full resolution.
        	bmpOptions.inSampleSize = 1;
        } else {
        	computeSampleSize(context, bmpOptions);
        }

        bmpOptions.inJustDecodeBounds = false;

        stream = source.loadStream(context);
        Bitmap tattooImage = BitmapFactory.decodeStream(stream, null, bmpOptions);
        closeStream(stream);

        // The blur result is ignored, so a failed blur leaves the bitmap unblurred.
        if (addBlur) applyBlur(context, tattooImage, blurRadius);

        // The bitmap is stored even when decoding returned null. The return value tells the caller
        // whether decoding worked.
        source.setBitmap(tattooImage, true);

        return tattooImage != null;
    }

    private static void closeStream(InputStream stream) {
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
            }
        }
    }

    private static boolean applyBlur(Context context, Bitmap bitmap, float radius) {
        // Returns false without blurring when blur is unsupported, the bitmap is null or the
        // radius is not positive.
        if (isBlurSupported() && bitmap != null && radius > 0.0F) {
            RenderScript rs = null; 
            try {
                rs = RenderScript.create(context);

                Allocation tmpIn = Allocation.createFromBitmap(rs, bitmap, Allocation.MipmapControl.MIPMAP_NONE, Allocation.USAGE_SCRIPT);
                Allocation tmpOut = Allocation.createTyped(rs, tmpIn.getType());

                // U8_4 matches the four bytes per pixel of an ARGB_8888 bitmap. The blur writes
                // into a separate allocation, which is then copied back into the same bitmap.
                ScriptIntrinsicBlur blurScript = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
                blurScript.setRadius(radius);
                blurScript.setInput(tmpIn);
                blurScript.forEach(tmpOut);
                tmpOut.copyTo(bitmap);

            } catch (RSRuntimeException e) {
                Log.e("TattooLoadTask", "Blur failed", e);
                return false;
            } finally {
                // Catching Throwable also covers the case where rs is still null because
                // RenderScript.create threw.
                try {
                    rs.destroy();
                } catch (Throwable t) {
                }
            }
            return true;
        } else {
            return false;
        }
    }

    @SuppressWarnings("deprecation")
	private static void computeSampleSize(Context context, BitmapFactory.Options outOptions) {
        int width = outOptions.outWidth;
        int height = outOptions.outHeight;

        // If both sides are non-positive the bounds are unknown, so inSampleSize keeps its
        // default.
        if(width <= 0 && height <= 0) {
            return;
        }


        DisplayMetrics metrics = context.getResources().getDisplayMetrics();

        // The pixel budget is the square of 67% of the shorter screen side.
        float minSide = Math.min(metrics.widthPixels, metrics.heightPixels) * 0.67f;

        float maxPixels = (float) Math.pow(minSide, 2);

        // Example: a 1080x1920 screen gives minSide 723.6 and maxPixels of about 523,597. For a
        // 2000x2000 image the ratio is about 7.64, its square root about 2.76 and log2 about 1.47,
        // which rounds up to 2, so the sample size is 4.
        int pow2SampleSize = (int)Math.pow(2, Math.ceil(log2(Math.sqrt(width * height / maxPixels))));
        // For an image under the budget the exponent is zero or negative. That gives 1 or a
        // fraction that casts to 0, so the value is raised to 1.
        if(pow2SampleSize < 1) pow2SampleSize = 1;

        outOptions.inSampleSize = pow2SampleSize;

        Log.i("test", "tattoo width=" + width + ", height=" + height + ", sampleSize=" + pow2SampleSize);
    }

    private static double log2(double value) {
        return Math.log(value) / Math.log(2.0);
    }

}
