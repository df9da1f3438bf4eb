/*
 * Checks the colour filters by running each filter's 4x5 colour matrix over a sample colour in
 * plain Java, with the same clamping the renderer uses. It also checks that every filter has a
 * non-empty display name and that there are exactly 26 filters.
 */
package com.mobile.bizo.tattoolibrary;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EffectFilterTest {

	/** Applies the filter's 4x5 matrix to an opaque colour, clamped like the renderer. */
	private static int[] apply(EffectFilter filter, int r, int g, int b) {
		// The array is row-major with five entries per output channel (R, G, B, A, offset), so row
		// r starts at index r * 5; only the three colour rows are read.
		float[] m = filter.getMatrix().getArray();
		int[] out = new int[3];
		for (int row = 0; row < 3; row++) {
			// Alpha is taken as 255 because the colour is opaque, and the fifth entry is added as
			// a plain offset. For NONE, the identity rows give back 200, 100, 50 unchanged.
			float v = m[row * 5] * r + m[row * 5 + 1] * g + m[row * 5 + 2] * b + m[row * 5 + 3] * 255 + m[row * 5 + 4];
			// The value is clamped to 0..255 before rounding. INVERT's expected 55 is 255 - 200,
			// and BLACK_WHITE's all-255 and all-0 results depend on this clamp cutting off values
			// past either end.
			out[row] = Math.round(Math.max(0, Math.min(255, v)));
		}
		return out;
	}

	@Test
	public void matricesMapKnownColours() {
		assertArrayEquals(new int[]{200, 100, 50}, apply(EffectFilter.NONE, 200, 100, 50));
		assertArrayEquals(new int[]{118, 118, 118}, apply(EffectFilter.GRAYSCALE, 200, 100, 50));
		assertArrayEquals(new int[]{55, 155, 205}, apply(EffectFilter.INVERT, 200, 100, 50));
		assertArrayEquals(new int[]{255, 255, 255}, apply(EffectFilter.BLACK_WHITE, 200, 100, 50));
		assertArrayEquals(new int[]{0, 0, 0}, apply(EffectFilter.BLACK_WHITE, 100, 30, 20));
		for (EffectFilter filter : EffectFilter.values()) {
			assertFalse(filter.getDisplayName(RuntimeEnvironment.getApplication()).isEmpty());
		}
		assertEquals(26, EffectFilter.values().length);
	}
}
