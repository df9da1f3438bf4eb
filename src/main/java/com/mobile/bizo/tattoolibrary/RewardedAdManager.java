/*
 * Wraps one AppLovin rewarded interstitial. It preloads on construction, shows the ad with the
 * caller's reward listener when one is ready, and preloads the next ad each time a shown ad is
 * hidden. Load results are only logged.
 */
package com.mobile.bizo.tattoolibrary;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.applovin.adview.AppLovinIncentivizedInterstitial;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdRewardListener;

public class RewardedAdManager {

    private AppLovinIncentivizedInterstitial rewardedAd;

    public RewardedAdManager(Context context) {
        rewardedAd = AppLovinIncentivizedInterstitial.create(context);
        preloadAd();
    }

    /**
     * Returns false without starting a new preload when no ad is ready, so it relies on an earlier
     * preload finishing.
     */
    public boolean showRewardedAd(Activity activity, AppLovinAdRewardListener listener) {
        if (isAdReady()) {
            rewardedAd.show(activity, listener, null, new AppLovinAdDisplayListener() {
                @Override
                public void adDisplayed(AppLovinAd ad) {
                }

                @Override
                public void adHidden(AppLovinAd ad) {
                    // Starts the next load as soon as the shown ad closes, so a later call can
                    // find an ad ready.
                    preloadAd();
                }
            });
            return true;
        } else {
            return false;
        }
    }

    public boolean isAdReady() {
        return rewardedAd.isAdReadyToDisplay();
    }

    protected void preloadAd() {
        rewardedAd.preload(new AppLovinAdLoadListener() {
            @Override
            public void adReceived(AppLovinAd applovinAd) {
                Log.e("test", "adReceived");
            }

            @Override
            public void failedToReceiveAd(int errorCode) {
                Log.e("test", "failedToReceiveAd, error=" + errorCode);
            }
        });
    }

    public void dismissAd() {
        rewardedAd.dismiss();
    }
}
