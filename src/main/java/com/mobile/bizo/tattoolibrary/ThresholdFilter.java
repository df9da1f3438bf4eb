/*
 * Plugs a threshold kernel into RenderScriptFilter. The superclass constructor asks createScript
 * for the script, which is also kept in a field. Each runScript call then sets the threshold and
 * maps the input allocation onto the output.
 */
package com.mobile.bizo.tattoolibrary;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import androidx.renderscript.Allocation;
import androidx.renderscript.RenderScript;
import androidx.renderscript.ScriptC;

/**
 * The create-tattoo mask: every input pixel darker than the threshold becomes opaque black in the
 * output, every other pixel transparent. CreateTattooFragment passes 1 - bar position, so moving
 * the bar right keeps only darker parts.
 */
public class ThresholdFilter extends RenderScriptFilter {
	private ThresholdScript thresholdScript;

	public ThresholdFilter(Context context, Bitmap inputBitmap, Bitmap outputBitmap) {
		super(context, inputBitmap, outputBitmap);
	}

	@Override
	public ScriptC createScript(RenderScript renderScript) {
		// Runs from the superclass constructor; the field has no initializer, so the value stays.
		thresholdScript = new ThresholdScript(renderScript);
		return thresholdScript;
	}

	@Override
	public void runScript(float progress, Allocation inputAllocation, Allocation outputAllocation) {
		// The threshold has to be set before forEach_root runs, because that method reads it for
		// every pixel.
		thresholdScript.set_threshold(progress);
		thresholdScript.forEach_root(inputAllocation, outputAllocation);
	}

	/**
	 * The kernel: luminance (0..1) below the threshold keeps the pixel.
	 */
	static class ThresholdScript extends ScriptC {
		private float threshold;

		ThresholdScript(RenderScript renderScript) {
			super(renderScript);
		}

		void set_threshold(float threshold) {
			this.threshold = threshold;
		}

		void forEach_root(Allocation in, Allocation out) {
			// All pixels are read at once and written back in one call, so the output allocation
			// must hold as many pixels as the input.
			int[] pixels = in.readPixels();
			for (int i = 0; i < pixels.length; i++) {
				int c = pixels[i];
				// The weights sum to 1, so black gives 0 and white gives about 1. For example,
				// pure red (255, 0, 0) gives 0.299 and is kept only when the threshold is above
				// 0.299. The input alpha is not used.
				float luminance = (0.299f * Color.red(c) + 0.587f * Color.green(c) + 0.114f * Color.blue(c)) / 255f;
				// The comparison is strict, so a threshold of 0 makes every pixel transparent: no
				// luminance falls below 0.
				pixels[i] = luminance < threshold ? Color.BLACK : Color.TRANSPARENT;
			}
			out.writePixels(pixels);
		}
	}
}
