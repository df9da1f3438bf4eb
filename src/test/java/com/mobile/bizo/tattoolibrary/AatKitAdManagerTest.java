/*
 * Robolectric tests for the AATKit ad classes: one fullscreen placement driven through
 * AatKitAdManager and two banner placements driven through AdBannerController. Each test builds a
 * bare Activity and makes the lifecycle calls the ad code is given in use, onResume or resume
 * before anything is shown and pause and destroy at the end. It idles the main looper so that
 * posted callbacks have run before the assertions read their effects. The banner tests check where
 * the placement view ends up and whether its container is shown.
 */
package com.mobile.bizo.tattoolibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import com.intentsoftware.addapptr.AATKit;
import com.mobile.bizo.ads.AdCallback;
import com.mobile.bizo.ads.IAdManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AatKitAdManagerTest {

	@Test
	public void fullscreenAdOpensAndClosesThroughTheAdsServiceAndReloads() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		final List<String> events = new ArrayList<String>();
		AatKitAdManager manager = new AatKitAdManager(activity, "MenuFullscreen");
		manager.onResume();
		// Loading is finished by work posted to the main looper, so isAdReady would still be false
		// without this idle.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(manager.isAdReady());

		assertTrue(manager.showFullscreenAd(new AdCallback() {
			@Override
			public void onAdOpened(IAdManager m) {
				events.add("opened");
			}

			@Override
			public void onAdClosed(IAdManager m) {
				events.add("closed");
			}
		}));
		// Idling runs the posted open and close callbacks. Comparing the whole list also proves
		// their order and that neither one fired twice.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("[opened, closed]", events.toString());
		int placementId = AATKit.getPlacmentIdForName("MenuFullscreen");
		// The app's background service must hold no payload for this placement once the ad has
		// closed.
		assertNull(((TattooLibraryApp) activity.getApplication()).getBackgroundService().getPayload(placementId));
		// Ready again straight after the close, without another onResume, so the manager reloads
		// on its own.
		assertTrue(manager.isAdReady());
	}

	@Test
	public void bannerIsAttachedOnResumeAndItsContainerShownWhenAnAdArrives() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		FrameLayout container = new FrameLayout(activity);
		// Starting the container as GONE is what lets the visibility check below prove that the
		// controller showed it.
		container.setVisibility(View.GONE);
		AdBannerController banner = new AdBannerController(activity, "MenuBanner", container, true);
		banner.resume();
		shadowOf(Looper.getMainLooper()).idle();
		assertSame(AATKit.getPlacementView(AATKit.getPlacmentIdForName("MenuBanner")), container.getChildAt(0));
		assertEquals(View.VISIBLE, container.getVisibility());
		// Pause comes before destroy, in the same order an activity passes through them.
		banner.pause();
		banner.destroy(activity);
	}

	@Test
	public void attachBannerViewMovesThePlacementViewIntoTheContainer() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		FrameLayout container = new FrameLayout(activity);
		AdBannerController banner = new AdBannerController(activity, "ShareBanner", container, false);
		View view = AATKit.getPlacementView(AATKit.getPlacmentIdForName("ShareBanner"));
		FrameLayout previous = new FrameLayout(activity);
		// Giving the view another parent first checks that attachBannerView detaches it. Android
		// throws IllegalStateException when a view that already has a parent is added elsewhere.
		previous.addView(view);
		banner.attachBannerView();
		assertEquals(0, previous.getChildCount());
		assertSame(view, container.getChildAt(0));
		banner.destroy(activity);
	}
}
