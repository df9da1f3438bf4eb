/*
 * Checks that BitmapPool hands back recycled bitmaps before allocating new ones, and that
 * recycleAllItems returns every bitmap it has handed out.
 */
package com.mobile.bizo.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import android.graphics.Bitmap;

import com.mobile.bizo.tattoolibrary.BitmapPool;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class AllRecyclableGenericPoolTest {

	@Test
	public void recycledItemsAreReused() {
		BitmapPool pool = new BitmapPool(8, 6, 2);
		Bitmap first = pool.obtainPoolItem();
		Bitmap second = pool.obtainPoolItem();
		assertNotSame(first, second);
		assertEquals(8, first.getWidth());

		pool.recyclePoolItem(first);
		// A recycled bitmap is the next one obtained, rather than a new allocation.
		assertSame(first, pool.obtainPoolItem());

		// a third one is allocated, then all three come back at once
		Bitmap third = pool.obtainPoolItem();
		pool.recycleAllItems();
		Set<Bitmap> obtained = new HashSet<Bitmap>();
		for (int i = 0; i < 3; i++) {
			// Compared as sets, because the order in which recycled items come back is not
			// checked.
			obtained.add(pool.obtainPoolItem());
		}
		Set<Bitmap> expected = new HashSet<Bitmap>();
		expected.add(first);
		expected.add(second);
		expected.add(third);
		assertEquals(expected, obtained);
	}
}
