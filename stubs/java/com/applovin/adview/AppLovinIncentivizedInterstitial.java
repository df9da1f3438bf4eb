// Stand-in for AppLovin's com.applovin.adview.AppLovinIncentivizedInterstitial (rewarded video);
// only the members this project calls. No network: preload receives an ad at once; show()
// reports, in the SDK's order, adDisplayed, videoPlaybackBegan, videoPlaybackEnded (fully
// watched), userRewardVerified and adHidden, posted to the main thread.
package com.applovin.adview;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdRewardListener;
import com.applovin.sdk.AppLovinAdVideoPlaybackListener;

import java.util.HashMap;
import java.util.Map;

public class AppLovinIncentivizedInterstitial {
	private final Handler handler = new Handler(Looper.getMainLooper());
	private AppLovinAd ad;
	private AppLovinAdDisplayListener shownDisplayListener;

	private AppLovinIncentivizedInterstitial() {
	}

	public static AppLovinIncentivizedInterstitial create(Context context) {
		return new AppLovinIncentivizedInterstitial();
	}

	public void preload(final AppLovinAdLoadListener listener) {
		final AppLovinAd loaded = new AppLovinAd() {
		};
		ad = loaded;
		if (listener != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					listener.adReceived(loaded);
				}
			});
		}
	}

	public boolean isAdReadyToDisplay() {
		return ad != null;
	}

	public void show(Activity activity, final AppLovinAdRewardListener rewardListener,
					 final AppLovinAdVideoPlaybackListener playbackListener, final AppLovinAdDisplayListener displayListener) {
		final AppLovinAd shown = ad;
		if (shown == null) {
			return;
		}
		ad = null;
		shownDisplayListener = displayListener;
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (displayListener != null) {
					displayListener.adDisplayed(shown);
				}
				if (playbackListener != null) {
					playbackListener.videoPlaybackBegan(shown);
					playbackListener.videoPlaybackEnded(shown, 100d, true);
				}
				if (rewardListener != null) {
					// The reward's currency and amount are fixed values here; the SDK fills them
					// from its server's answer.
					Map<String, String> response = new HashMap<String, String>();
					response.put("currency", "coins");
					response.put("amount", "1");
					rewardListener.userRewardVerified(shown, response);
				}
			}
		});
		handler.post(new Runnable() {
			@Override
			public void run() {
				hide(shown);
			}
		});
	}

	public void dismiss() {
		// nothing stays on screen in the stand-in: a shown ad hides by itself
	}

	private void hide(AppLovinAd shown) {
		AppLovinAdDisplayListener listener = shownDisplayListener;
		shownDisplayListener = null;
		if (listener != null) {
			listener.adHidden(shown);
		}
	}
}
