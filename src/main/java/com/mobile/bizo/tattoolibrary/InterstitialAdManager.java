/*
 * Wraps an Audience Network interstitial as an ad manager. The constructor starts the first load.
 * loadAd lets only one load run at a time: it destroys the previous ad and builds a new one whose
 * listener forwards events to the stored callback. The listener clears the loading flag on load,
 * error or dismissal, and a dismissal starts the next load at once. showFullscreenAd reports
 * disabled or unready states to the caller, starting a reload when no ad is ready.
 */
package com.mobile.bizo.tattoolibrary;

import android.content.Context;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.mobile.bizo.ads.AbstractAdManager;
import com.mobile.bizo.ads.AdCallback;

public class InterstitialAdManager extends AbstractAdManager {
	private AdCallback callback;
	private boolean loading;
	protected Context context;
	protected InterstitialAd interstitialAd;
	protected String adPlacementId;

	/**
	 * @param adUnitId - Audience Network placement id
	 */
	public InterstitialAdManager(Context context, String adUnitId) {
		this.context = context;
        this.adPlacementId = adUnitId;
		loadAd();
	}
	
	@Override
	public boolean isAdReady() {
		try {
			// Any Throwable from the ad object counts as not ready.
			return interstitialAd.isAdLoaded();
		} catch (Throwable e) {
			return false;
		}
	}

	@Override
	public synchronized boolean loadAd() {
		// The flag, together with synchronized, keeps a second load from starting while one is
		// running; in that case the method returns false.
		if (!loading) {
			loading = true;
			if(interstitialAd != null) {
				interstitialAd.destroy();
			}
			interstitialAd = new InterstitialAd(context, adPlacementId);
			InterstitialAd.InterstitialLoadAdConfig loadAdConfig = interstitialAd.buildLoadAdConfig().withAdListener(new InterstitialAdListener() {
				@Override
				public void onAdLoaded(Ad ad) {
					loading = false;
					InterstitialAdManager.this.onAdLoaded();
				}

				@Override
				public void onError(Ad ad, AdError adError) {
					// Clearing the flag lets a later call retry the load.
					loading = false;
					if(callback != null) {
						callback.onAdFailedToLoad(InterstitialAdManager.this);
					}
				}

				@Override
				public void onInterstitialDismissed(Ad ad) {
					loading = false;
					if(callback != null) {
						callback.onAdClosed(InterstitialAdManager.this);
					}
					// Each dismissal fetches a fresh ad, so one is usually ready for the next
					// show.
					loadAd();
				}

				@Override
				public void onInterstitialDisplayed(Ad ad) {
					if(callback != null) {
						callback.onAdOpened(InterstitialAdManager.this);
					}
				}

				@Override
				public void onAdClicked(Ad ad) {}

				@Override
				public void onLoggingImpression(Ad ad) {}
			}).build();
			interstitialAd.loadAd(loadAdConfig);
			return true;
		} else {
			return false;
		}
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
			if(!loading) {
				loadAd();
			}
			return false;
		}
		// Stored before show, because the listener reads this field when the ad opens or closes.
		this.callback = callback;
		return interstitialAd.show();
	}
}
