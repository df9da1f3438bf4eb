/*
 * Hooks with empty bodies: a subclass overrides only the events it cares about, and each hook
 * receives the manager that raised it.
 */
package com.mobile.bizo.ads;

/**
 * Events of one showFullscreenAd call. Every method does nothing unless overridden.
 */
public class AdCallback {

	public void onAdFailedToLoad(IAdManager manager) {
	}

	public void onAdOpened(IAdManager manager) {
	}

	public void onAdClosed(IAdManager manager) {
	}

	public void onAdsDisabled(IAdManager manager) {
	}
}
