/*
 * Checks that BlurProcessor can blur a RenderScriptFilter's result in place. It is given the
 * filter's own RenderScript context, and the filter's output allocation as both its input and its
 * output. CopyFilter turns the kernel into a plain pixel copy, so before the blur the outline
 * bitmap equals the source and every later change comes from the blur alone. Native graphics mode
 * gives real bitmap pixels to read back.
 */
package com.mobile.bizo.tattoolibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import androidx.renderscript.Allocation;
import androidx.renderscript.RenderScript;
import androidx.renderscript.ScriptC;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BlurProcessorTest {

	/** Copies the input into the output, as a kernel would write its result. */
	private static class CopyFilter extends RenderScriptFilter {
		CopyFilter(Context context, Bitmap input, Bitmap output) {
			super(context, input, output);
		}

		@Override
		public ScriptC createScript(RenderScript renderScript) {
			// An empty anonymous ScriptC is enough because runScript never calls into it.
			return new ScriptC(renderScript) {
			};
		}

		@Override
		public void runScript(float progress, Allocation inputAllocation, Allocation outputAllocation) {
			// Copying the input pixels straight across makes the output identical to the input.
			outputAllocation.writePixels(inputAllocation.readPixels());
		}
	}

	@Test
	public void filterOutputIsBlurredInPlaceThroughSharedAllocations() {
		Context context = RuntimeEnvironment.getApplication();
		Bitmap source = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
		source.eraseColor(Color.WHITE);
		// Columns 0 to 19 become black and columns 20 to 39 stay white, giving a vertical edge
		// between x = 19 and x = 20.
		for (int y = 0; y < 20; y++) {
			for (int x = 0; x < 20; x++) {
				source.setPixel(x, y, Color.BLACK);
			}
		}
		Bitmap outline = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
		RenderScriptFilter filter = new CopyFilter(context, source, outline);
		// as CreateTattooFragment does: the blur reads and writes the filter's output allocation
		BlurProcessor blur = new BlurProcessor(context, outline, filter.getRenderScript(), filter.getOutputAllocation(), filter.getOutputAllocation());
		filter.apply(0.5f);
		// Pure black at x = 19 before the blur proves that the copy reached the outline bitmap
		// through the allocation.
		assertEquals(Color.BLACK, outline.getPixel(19, 10));

		blur.blur(5f);
		int edgeDark = Color.red(outline.getPixel(19, 10));
		int edgeLight = Color.red(outline.getPixel(20, 10));
		// A radius 5 blur across the edge pulls both neighbours toward grey. The pixel at x = 19
		// lightens into 61 to 127 and the pixel at x = 20 darkens into 129 to 194, so each one
		// stays on its own side of 128.
		assertTrue("edge " + edgeDark + "/" + edgeLight, edgeDark > 60 && edgeDark < 128 && edgeLight > 128 && edgeLight < 195);
		// Pixels 17 columns away from the edge are beyond the blur's reach and keep their colour.
		assertEquals(Color.BLACK, outline.getPixel(2, 10));
		assertEquals(Color.WHITE, outline.getPixel(37, 10));
		// The source is still black, so the blur wrote only to the output allocation.
		assertEquals(Color.BLACK, source.getPixel(19, 10));
	}
}
