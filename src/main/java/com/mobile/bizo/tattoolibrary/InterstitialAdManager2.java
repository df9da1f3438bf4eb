/*
 * Shows AppLovin interstitial ads through the app's AbstractAdManager interface and reports
 * outcomes to an optional AdCallback. Nothing is loaded here: loadAd always returns false, and
 * readiness comes from the SDK's state for the activity.
 */
package com.mobile.bizo.tattoolibrary;

import android.app.Activity;

import com.applovin.adview.AppLovinInterstitialAd;
import com.applovin.adview.AppLovinInterstitialAdDialog;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinSdk;
import com.mobile.bizo.ads.AbstractAdManager;
import com.mobile.bizo.ads.AdCallback;

public class InterstitialAdManager2 extends AbstractAdManager {
    protected Activity activity;
    
    public InterstitialAdManager2(Activity activity) {
        this.activity = activity;
    }
    
    @Override
    public boolean isAdReady() {
        return AppLovinInterstitialAd.isAdReadyToDisplay(activity);

    }

    @Override
    public boolean showFullscreenAd() {
        return showFullscreenAd(null);
    }

    /**
     * Returns false when ads are disabled or no ad is ready, reporting the reason to the callback
     * if one is given. Otherwise it creates a new dialog for the activity, forwards display and
     * hide events to onAdOpened and onAdClosed, shows the ad and returns true.
     */
    @Override
    public boolean showFullscreenAd(final AdCallback adCallback) {
        if (!isAdsEnabled()) {
            if (adCallback != null) {
                adCallback.onAdsDisabled(this);
            }
            return false;
        }

        AppLovinInterstitialAdDialog interstitialAd = AppLovinInterstitialAd.create(AppLovinSdk.getInstance(activity), activity);
        if (!interstitialAd.isAdReadyToDisplay()) {
            if (adCallback != null) {
                adCallback.onAdFailedToLoad(this);
            }
            return false;
        }

        // The listener is attached before show(), so the display event reaches the callback.
        interstitialAd.setAdDisplayListener(new AppLovinAdDisplayListener() {
            @Override
            public void adHidden(AppLovinAd applovinAd) {
                if (adCallback != null) {
                    adCallback.onAdClosed(InterstitialAdManager2.this);
                }
            }

            @Override
            public void adDisplayed(AppLovinAd applovinAd) {
                if (adCallback != null) {
                    adCallback.onAdOpened(InterstitialAdManager2.this);
                }
            }
        });

        // Now we just show the ad.
        interstitialAd.show();

        return true;
    }

    @Override
    public boolean loadAd() {
        return false;
    }
}
