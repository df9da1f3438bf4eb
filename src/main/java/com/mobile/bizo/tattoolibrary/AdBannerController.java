/*
 * Connects one named AATKit banner placement to a host ViewGroup. The constructor looks the
 * placement up, or creates it, and registers this object with the AdsManager dispatcher, which
 * forwards the placement's callbacks here. loadAd and resume move the placement view into the
 * container and start auto reload; pause stops it. aatkitHaveAd and aatkitNoAd can show or hide
 * the container, and destroy unregisters the controller and drops the container.
 */
package com.mobile.bizo.tattoolibrary;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.intentsoftware.addapptr.AATKit;
import com.intentsoftware.addapptr.BannerPlacementLayout;
import com.intentsoftware.addapptr.PlacementSize;
import com.intentsoftware.addapptr.ad.VASTAdData;

public class AdBannerController implements AATKit.Delegate {
	protected int placementId;
	protected ViewGroup container;
	/**
	 * When false, aatkitHaveAd and aatkitNoAd leave the container's visibility untouched; only the
	 * four-argument constructor sets it.
	 */
	protected boolean showContainer;

	/**
	 * Passes showContainer false, so ad results never toggle the container's visibility.
	 */
	public AdBannerController(Context context, String name, ViewGroup container) {
		this(context, name, container, false);
	}

	/**
	 * A view may have only one parent, so it is removed from its current parent first; Android's
	 * addView throws IllegalStateException for a view that still has a parent.
	 */
	protected void detachFromParent(View view) {
		ViewGroup parent = (ViewGroup) view.getParent();
		if (parent != null) {
			parent.removeView(view);
		}
	}

	public void attachBannerView() {
		// Moves the placement view from its current parent into the container.
		View view = AATKit.getPlacementView(placementId);
		detachFromParent(view);
		if (container != null) {
			container.addView(view);
		}
	}

	/**
	 * The application object must be a TattooLibraryApp, or this cast throws ClassCastException.
	 */
	protected AdsManager getAdsManager(Context context) {
		return ((TattooLibraryApp) context.getApplicationContext()).getBackgroundService();
	}

	@Override
	public void aatkitHaveAd(int placementId) {
		// Events for any other placement id are ignored.
		if (this.placementId == placementId) {
			if (container != null && showContainer) {
				container.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public void aatkitNoAd(int placementId) {
		if (this.placementId == placementId) {
			if (container != null && showContainer) {
				container.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * After this, loadAd and attachBannerView no longer add the view anywhere and the dispatcher
	 * stops forwarding to this object; auto reload is not stopped here, pause does that.
	 */
	public void destroy(Context context) {
		getAdsManager(context).removeDelegate(placementId);
		this.container = null;
	}

	/**
	 * Stops the placement's auto reload while the host is paused.
	 */
	public void pause() {
		AATKit.stopPlacementAutoReload(placementId);
	}

	/**
	 * Attaches the banner to the container and starts its auto reload.
	 */
	public void resume() {
		loadAd();
	}

	public void loadAd() {
		View view = AATKit.getPlacementView(placementId);
		// Without a container the view is left where it is, but auto reload still starts.
		if (container != null) {
			detachFromParent(view);
			container.addView(view);
		}
		AATKit.startPlacementAutoReload(placementId);
	}

	public AdBannerController(Context context, String name, ViewGroup container, boolean showContainer) {
		// A lookup result of -1 leads to a new 320x53 banner placement created under this name;
		// otherwise the existing placement is reused.
		this.placementId = AATKit.getPlacmentIdForName(name);
		if (placementId == -1) {
			placementId = AATKit.createPlacement(name, PlacementSize.Banner320x53);
		}
		AdsManager adsManager = getAdsManager(context);
		// Replaces any delegate registered earlier for the same placement id, so only the latest
		// controller receives its callbacks.
		adsManager.setDelegate(placementId, this);
		this.container = container;
		this.showContainer = showContainer;
	}

	// section - AATKit.Delegate dummy methods
	@Override
	public void aatkitHaveAdForPlacementWithBannerView(int placementId, BannerPlacementLayout layout) {

	}

	@Override
	public void aatkitHaveVASTAd(int placementId, VASTAdData data) {
	}

	@Override
	public void aatkitObtainedAdRules(boolean obtained) {
	}

	@Override
	public void aatkitPauseForAd(int placementId) {
	}

	@Override
	public void aatkitResumeAfterAd(int placementId) {
	}

	@Override
	public void aatkitShowingEmpty(int placementId) {
	}

	@Override
	public void aatkitUnknownBundleId() {
	}

	@Override
	public void aatkitUserEarnedIncentive(int placementId) {
	}

	// section end
}
