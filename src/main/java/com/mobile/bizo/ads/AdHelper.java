/*
 * Entry point for showing an interstitial from an activity; it only guards against a missing
 * manager and hands everything else to showFullscreenAd.
 */
package com.mobile.bizo.ads;

import android.app.Activity;

public class AdHelper {

	/**
	 * Same as the three-argument form with no callback, so no events are reported to anyone.
	 */
	public static boolean showFirstAvailableAd(AbstractAdManager manager, Activity activity) {
		return showFirstAvailableAd(null, manager, activity);
	}

	/**
	 * Shows the manager's fullscreen ad when it has one. Returns whether an ad is being shown; only
	 * then does the callback hear of its closing. A null manager shows nothing.
	 */
	public static boolean showFirstAvailableAd(AdCallback callback, AbstractAdManager manager, Activity activity) {
		if (manager == null) {
			return false;
		}
		return manager.showFullscreenAd(callback);
	}
}
