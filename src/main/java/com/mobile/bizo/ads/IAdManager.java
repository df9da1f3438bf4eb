/*
 * The contract shared by fullscreen ad sources: check readiness, start a load, or show with or
 * without event callbacks; AdManager implements it through AbstractAdManager.
 */
package com.mobile.bizo.ads;

/**
 * A source of fullscreen ads. AdCallback events name the manager they come from.
 */
public interface IAdManager {

	boolean isAdReady();

	/**
	 * Starts loading an ad; returns whether a load was started.
	 */
	boolean loadAd();

	/**
	 * Shows without any events, which is the same as passing a null callback.
	 */
	boolean showFullscreenAd();

	/**
	 * Returns whether an ad is being shown. The callback hears of the opening and closing, or of
	 * why nothing was shown.
	 */
	boolean showFullscreenAd(AdCallback callback);
}
