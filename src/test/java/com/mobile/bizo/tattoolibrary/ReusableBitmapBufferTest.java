/*
 * Checks that ReusableBitmapBuffer, sized 40 x 30, hands out a free bitmap distinct from the
 * excluded secondary bitmap and of the requested 20 x 10 size.
 */
package com.mobile.bizo.tattoolibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReusableBitmapBufferTest {

	@Test
	public void freeBitmapIsNeverTheExcludedOneAndTakesTheAskedSize() {
		ReusableBitmapBuffer buffer = new ReusableBitmapBuffer(40, 30);
		Bitmap busy = buffer.getSecondaryBitmap();
		Bitmap free = buffer.getFreeBitmap(20, 10, busy);
		assertNotSame(busy, free);
		assertEquals(20, free.getWidth());
		assertEquals(10, free.getHeight());
	}
}
