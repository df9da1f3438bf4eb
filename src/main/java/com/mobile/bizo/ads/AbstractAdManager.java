/*
 * Supplies no-op defaults so that an IAdManager implementation only overrides what it needs;
 * isAdsEnabled is the gate that AdManager checks before it shows an ad or waits for one.
 */
package com.mobile.bizo.ads;

/**
 * Base of the fullscreen ad managers. Ads are enabled unless a subclass says otherwise; the
 * lifecycle methods and onAdLoaded do nothing here.
 */
public abstract class AbstractAdManager implements IAdManager {

	protected boolean isAdsEnabled() {
		return true;
	}

	/**
	 * Called by subclasses when an ad has finished loading.
	 */
	protected void onAdLoaded() {
	}

	public void onPause() {
	}

	public void onResume() {
	}

	public void onDestroy() {
	}
}
