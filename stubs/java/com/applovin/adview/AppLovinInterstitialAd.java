// Stand-in for AppLovin's com.applovin.adview.AppLovinInterstitialAd (old static API); only the
// members this project calls. No network: an interstitial is ready at once; show() reports
// adDisplayed and then adHidden (the ad is closed), posted to the main thread.
package com.applovin.adview;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinSdk;

public final class AppLovinInterstitialAd {
	private AppLovinInterstitialAd() {
	}

	public static boolean isAdReadyToDisplay(Context context) {
		return true;
	}

	public static AppLovinInterstitialAdDialog create(AppLovinSdk sdk, Context context) {
		return new AppLovinInterstitialAdDialog() {
			private final Handler handler = new Handler(Looper.getMainLooper());
			private final AppLovinAd ad = new AppLovinAd() {
			};
			private AppLovinAdDisplayListener listener;

			@Override
			public boolean isAdReadyToDisplay() {
				return true;
			}

			@Override
			public void setAdDisplayListener(AppLovinAdDisplayListener listener) {
				this.listener = listener;
			}

			@Override
			public void show() {
				final AppLovinAdDisplayListener shown = listener;
				// With no display listener set, nothing is shown or posted; the SDK shows the ad
				// whether or not a listener is set.
				if (shown == null) {
					return;
				}
				handler.post(new Runnable() {
					@Override
					public void run() {
						shown.adDisplayed(ad);
					}
				});
				handler.post(new Runnable() {
					@Override
					public void run() {
						shown.adHidden(ad);
					}
				});
			}
		};
	}
}
