/*
 * Checks that tapping the rate notification opens the store page in a new task and sets the rate
 * hide flag. The test registers a fake store activity for the market intent and then calls the
 * receiver directly with an empty intent.
 */
package com.mobile.bizo.tattoolibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.mobile.bizo.rating.RateActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RateNotificationClickReceiverTest {

	@Test
	public void clickOpensTheStorePageAndStopsAskingForARating() {
		Application app = RuntimeEnvironment.getApplication();
		Uri market = Uri.parse("market://details?id=" + app.getPackageName());
		// Registers an activity that resolves the ACTION_VIEW intent for the market URI, so the
		// package manager reports a handler for the store link.
		ResolveInfo store = new ResolveInfo();
		store.activityInfo = new ActivityInfo();
		store.activityInfo.packageName = "store";
		store.activityInfo.name = "StoreActivity";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, market), store);

		new RateNotificationClickReceiver().onReceive(app, new Intent());

		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(market, started.getData());
		// NEW_TASK is required because the activity is started from a receiver context rather than
		// from an activity.
		assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		assertTrue(RateActivity.isHideFlagSet(app));
	}
}
