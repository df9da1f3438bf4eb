/*
 * Checks that ThresholdFilter makes a mask pixel opaque where the photo pixel is darker than the
 * threshold and transparent elsewhere, using a black, a grey and a white pixel at two thresholds.
 */
package com.mobile.bizo.tattoolibrary;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ThresholdFilterTest {

	@Test
	public void maskKeepsWhatIsDarkerThanTheThreshold() {
		Bitmap photo = Bitmap.createBitmap(3, 1, Bitmap.Config.ARGB_8888);
		photo.setPixel(0, 0, Color.BLACK);
		photo.setPixel(1, 0, Color.rgb(128, 128, 128));
		photo.setPixel(2, 0, Color.WHITE);
		Bitmap mask = Bitmap.createBitmap(3, 1, Bitmap.Config.ARGB_8888);
		ThresholdFilter filter = new ThresholdFilter(RuntimeEnvironment.getApplication(), photo, mask);

		// CreateTattooFragment.applyThreshold passes 1 - bar position
		filter.apply(1f - 0.25f);
		// At threshold 0.75, black (0) and grey (128, about 0.5) are below the threshold and
		// become opaque, while white stays transparent.
		assertEquals(255, Color.alpha(mask.getPixel(0, 0)));
		assertEquals(255, Color.alpha(mask.getPixel(1, 0)));
		assertEquals(0, Color.alpha(mask.getPixel(2, 0)));

		// At threshold 0.25 only black is below the threshold, so grey, at about 0.5, now becomes
		// transparent.
		filter.apply(1f - 0.75f);
		assertEquals(255, Color.alpha(mask.getPixel(0, 0)));
		assertEquals(0, Color.alpha(mask.getPixel(1, 0)));
		assertEquals(0, Color.alpha(mask.getPixel(2, 0)));
		filter.release();
	}
}
