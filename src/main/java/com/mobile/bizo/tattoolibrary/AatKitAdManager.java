/*
 * Wraps an AATKit fullscreen placement as an ad manager. The constructor finds the placement by
 * name, creating it if absent, and registers this object as its delegate with the app's
 * background-service AdsManager. showFullscreenAd checks that ads are enabled and ready, keeps the
 * callback, shows the placement, and on success stores the callback in AdsManager as a payload
 * keyed by placement id. When the ad closes, aatkitResumeAfterAd takes that payload back and
 * reports onAdClosed. onPause and onResume stop and restart AATKit's auto-reload, and onDestroy
 * unregisters the delegate.
 */
package com.mobile.bizo.tattoolibrary;

import android.content.Context;

import com.intentsoftware.addapptr.AATKit;
import com.intentsoftware.addapptr.BannerPlacementLayout;
import com.intentsoftware.addapptr.PlacementSize;
import com.intentsoftware.addapptr.ad.VASTAdData;
import com.mobile.bizo.ads.AbstractAdManager;
import com.mobile.bizo.ads.AdCallback;

public class AatKitAdManager extends AbstractAdManager implements AATKit.Delegate{
	protected Context context;
	protected int placementId;
	protected AdCallback callback;
	
	public AatKitAdManager(Context context, String placementName) {
		this.context = context;
		
		this.placementId = AATKit.getPlacmentIdForName(placementName);
		// A result of -1 means no placement has this name yet, so a fullscreen placement is
		// created under it.
		if(this.placementId == -1) {
			placementId = AATKit.createPlacement(placementName, PlacementSize.Fullscreen);
		}
		AdsManager adManager = obtainAdManager(context);
		adManager.setDelegate(placementId, this);
	}

	protected AdsManager obtainAdManager(Context context) {
		// The application context must be a TattooLibraryApp, or this cast throws
		// ClassCastException.
		TattooLibraryApp app = (TattooLibraryApp) context.getApplicationContext();
		return app.getBackgroundService();
	}
	
	@Override
	public void aatkitHaveAd(int placementId) { }

	@Override
	public void aatkitNoAd(int placementId) {	}

	@Override
	public void aatkitPauseForAd(int placementId) {
		if(callback != null) {
			callback.onAdOpened(this);
		}		
	}

	@Override
	public void aatkitResumeAfterAd(int placementId) {
		AdCallback backGroundServiceCallback = null;
		if(context != null) {
			AdsManager adManager = obtainAdManager(context);
			// The payload is removed even when the callback field is set, so it does not stay
			// stored after the ad closes; after onDestroy the context is null and this lookup is
			// skipped.
			backGroundServiceCallback = (AdCallback) adManager.removePayload(placementId);
		}
		
		// A callback kept on this instance takes priority over the stored payload.
		if(callback != null) {
			backGroundServiceCallback = callback;
		}
		
		if(backGroundServiceCallback != null) {
			backGroundServiceCallback.onAdClosed(this);
		}
	}

	@Override
	public void aatkitShowingEmpty(int placementId) { }

	@Override
	public void aatkitObtainedAdRules(boolean hasAnyPlacementForAnyPartner) { }

	@Override
	public void aatkitUnknownBundleId() { }

	@Override
	public void aatkitHaveAdForPlacementWithBannerView(int placementId, BannerPlacementLayout layout) { }

	@Override
	public boolean isAdReady() {
		return AATKit.hasAdForPlacement(placementId);
	}

	@Override
	public boolean loadAd() {
		// AATKit reloads the placement automatically
		return false;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		AdsManager adManager = obtainAdManager(context);
		adManager.removeDelegate(placementId);
		// Clearing the context makes later resume events skip the payload lookup.
		context = null;
	}

	@Override
	public void onPause() {
		super.onPause();
		AATKit.stopPlacementAutoReload(placementId);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		AATKit.startPlacementAutoReload(placementId);
	}

	@Override
	public boolean showFullscreenAd() {
		return showFullscreenAd(null);
	}

	@Override
	public boolean showFullscreenAd(AdCallback callback) {
		if (!isAdsEnabled()) {
			if (callback != null) {
				callback.onAdsDisabled(this);
			}
			return false;
		}
		if (!isAdReady()) {
			if (callback != null) {
				callback.onAdFailedToLoad(this);
			}
			return false;
		}
		
		// Stored before showing, so aatkitPauseForAd can report onAdOpened to this callback.
		this.callback = callback;
		
		boolean showed = AATKit.showPlacement(placementId);
		if(showed) {
			AdsManager adManager = obtainAdManager(context);
			// The payload is stored only when the placement was actually shown.
			adManager.setPayload(placementId, callback);
		}
		
		return showed;
	}

	@Override
	public void aatkitHaveVASTAd(int placementId, VASTAdData vastAdData) { }

	@Override
	public void aatkitUserEarnedIncentive(int placementID) { }
}
