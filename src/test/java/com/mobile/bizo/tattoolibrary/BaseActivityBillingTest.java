/*
 * Checks that buyPro on MainActivity grants the full version only when IabHelper holds a test
 * purchase for the app's promotion version. Both tests idle the main looper so that the billing
 * callbacks run. They then read the outcome from two places: AdSettings.isFullVersion, and
 * isItemUnlocked on a tattoo that is not free.
 */
package com.mobile.bizo.tattoolibrary;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Looper;

import com.android.vending.billing.util.IabHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;

@RunWith(RobolectricTestRunner.class)
public class BaseActivityBillingTest {

	/** A tattoo of a category's pro folder: not free, so locked until pro. */
	private final TattooSource proTattoo = new TattooSource("rose", false, 1, false, true) {
		@Override
		public InputStream loadStream(Context context) {
			// The lock check does not need an image, so both loaders return null.
			return null;
		}

		@Override
		public Bitmap load(Context context) {
			return null;
		}
	};

	@After
	public void tearDown() {
		// Test purchases are static state on IabHelper. Clearing them keeps one test's purchase
		// from unlocking pro in the next test.
		IabHelper.clearTestPurchases();
	}

	@Test
	public void storeLeavesTheUserUnpaidAndProTattoosLocked() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		activity.buyPro();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(AdSettings.isFullVersion(activity));
		assertFalse(activity.isItemUnlocked(proTattoo));
	}

	@Test
	public void purchaseSetByTheTestUnlocksPro() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The purchase uses the promotion version as its item id. It must be added before buyPro
		// so that the purchase flow finds it.
		IabHelper.addTestPurchase(IabHelper.ITEM_TYPE_INAPP, activity.getTattooApp().getPromotionVersion());
		activity.buyPro();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(AdSettings.isFullVersion(activity));
		assertTrue(activity.isItemUnlocked(proTattoo));
	}
}
