/*
 * Tests BitmapHelper's decoding into existing bitmaps with native graphics. The generated PNGs are
 * blue on the left half and red on the right, so orientation and scaling can be checked by
 * sampling pixels. The tests cover reuse of a pooled bitmap, scaling through a temporary bitmap,
 * and the sample-size rule for a pixel limit.
 */
package com.mobile.bizo.common;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BitmapHelperTest {

	/**
	 * Encodes the PNG once and returns an obtainer that opens a new stream over those bytes on
	 * every call, so each call gives an unread stream.
	 */
	private static BitmapHelper.BitmapStreamObtainer pngOf(int width, int height) {
		Bitmap image = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		image.eraseColor(Color.RED);
		for (int x = 0; x < width / 2; x++) {
			for (int y = 0; y < height; y++) {
				image.setPixel(x, y, Color.BLUE);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		image.compress(Bitmap.CompressFormat.PNG, 100, out);
		final byte[] png = out.toByteArray();
		return new BitmapHelper.BitmapStreamObtainer() {
			@Override
			public InputStream openBitmapInputStream() {
				return new ByteArrayInputStream(png);
			}
		};
	}

	@Test
	public void decodesIntoTheGivenBitmapSampledToItsAllocation() throws Exception {
		// the pooled bitmap is reused for a smaller image, then for one too big for it
		Bitmap pooled = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);

		BitmapHelper.loadBitmap(pngOf(20, 10), pooled);
		// The 40x40 bitmap takes the image's own 20x10 size.
		assertEquals(20, pooled.getWidth());
		assertEquals(10, pooled.getHeight());
		assertEquals(Color.BLUE, pooled.getPixel(2, 5));
		assertEquals(Color.RED, pooled.getPixel(17, 5));

		BitmapHelper.loadBitmap(pngOf(160, 80), pooled);
		// 160x80 (12800 px) exceeds the 1600 px allocation; sampling by 2 still gives 3200 px, so
		// sampling by 4 gives 40x20 = 800 px.
		assertEquals(40, pooled.getWidth());
		assertEquals(20, pooled.getHeight());
		assertEquals(Color.BLUE, pooled.getPixel(5, 5));
		assertEquals(Color.RED, pooled.getPixel(35, 5));
	}

	@Test
	public void scalesThroughTheTempBitmapToFillTheDestination() throws Exception {
		Bitmap dst = Bitmap.createBitmap(50, 30, Bitmap.Config.ARGB_8888);
		Bitmap temp = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
		// 80x40 does not fit 1500 pixels; sampling by 2 would give only 40x20
		BitmapHelper.loadBitmap(pngOf(80, 40), dst, temp);
		// 54x27 keeps the 2:1 ratio within 50x30 = 1500 pixels, since 54 * 27 = 1458.
		assertEquals(54, dst.getWidth());
		assertEquals(27, dst.getHeight());
		assertEquals(Color.BLUE, dst.getPixel(2, dst.getHeight() / 2));
		assertEquals(Color.RED, dst.getPixel(dst.getWidth() - 3, dst.getHeight() / 2));
	}

	@Test
	public void sampleSizeKeepsWithinThePixelLimit() {
		// The expected sample sizes are powers of two: 101x100 exceeds 10000 and needs 2;
		// 4000x3000 at 2 is still 3,000,000, and at 4 it is 1000x750.
		assertEquals(1, BitmapHelper.getMaxSizeSampleSize(100, 100, 10000));
		assertEquals(2, BitmapHelper.getMaxSizeSampleSize(101, 100, 10000));
		assertEquals(4, BitmapHelper.getMaxSizeSampleSize(4000, 3000, 1000000));
	}
}
