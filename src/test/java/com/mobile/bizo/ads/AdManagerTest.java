/*
 * Robolectric tests of AdManager's fullscreen flow. Every callback is recorded in one shared list,
 * so the order of events can be checked once the main looper has run.
 */
package com.mobile.bizo.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AdManagerTest {

	private final List<String> events = new ArrayList<String>();

	/**
	 * onAdLoaded returns false; with that, the first test expects the ad to be opened and closed
	 * after it loads.
	 */
	private AdManager.AdmobCallback recorder() {
		return new AdManager.AdmobCallback() {
			@Override
			public boolean onAdLoaded(IAdManager manager) {
				events.add("loaded");
				return false;
			}

			@Override
			public void onAdOpened(IAdManager manager) {
				events.add("opened");
			}

			@Override
			public void onAdClosed(IAdManager manager) {
				events.add("closed");
			}

			@Override
			public void onAdsDisabled(IAdManager manager) {
				events.add("disabled");
			}

			@Override
			public void onTimeoutReached(IAdManager manager) {
				events.add("timeout");
			}
		};
	}

	@Test
	public void startAdWaitsForTheLoadThenShowsAndReloads() {
		Context context = RuntimeEnvironment.getApplication();
		AdManager manager = new AdManager(context, "start-ad");
		assertFalse(manager.isAdReady());
		manager.showFullscreenAdAsync(3000, recorder());
		// Running the queued main-thread tasks lets the load, the show and the close happen before
		// the checks.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("[loaded, opened, closed]", events.toString());
		// The manager is ready again afterwards, so another ad was loaded after the first one
		// closed.
		assertTrue(manager.isAdReady());
	}

	@Test
	public void disabledAdsAreNeverShown() {
		AdManager manager = new AdManager(RuntimeEnvironment.getApplication(), "pro-user") {
			@Override
			protected boolean isAdsEnabled() {
				return false;
			}
		};
		shadowOf(Looper.getMainLooper()).idle();
		// This call and showFullscreenAdAsync together are expected to produce exactly the two
		// onAdsDisabled events checked below.
		assertFalse(AdHelper.showFirstAvailableAd(recorder(), manager, null));
		manager.showFullscreenAdAsync(3000, recorder());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("[disabled, disabled]", events.toString());
		// With no manager at all nothing is shown; the events list is not checked again after this
		// call.
		assertFalse(AdHelper.showFirstAvailableAd(recorder(), null, null));
	}
}
