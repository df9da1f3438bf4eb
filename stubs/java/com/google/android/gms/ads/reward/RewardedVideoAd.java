// Stand-in for Google Mobile Ads (19.x API) com.google.android.gms.ads.reward.RewardedVideoAd;
// only the members this project calls. No network: loadAd reports onRewardedVideoAdLoaded at once;
// show() reports, in the SDK's order, onRewardedVideoAdOpened, onRewardedVideoStarted,
// onRewardedVideoCompleted, onRewarded (one reward) and onRewardedVideoAdClosed, posted to the
// main thread.
package com.google.android.gms.ads.reward;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;

public class RewardedVideoAd {
	private final Handler handler = new Handler(Looper.getMainLooper());
	private RewardedVideoAdListener listener;
	private boolean loaded;

	public void setRewardedVideoAdListener(RewardedVideoAdListener listener) {
		this.listener = listener;
	}

	/**
	 * Both arguments are ignored and the ad always loads, so onRewardedVideoAdFailedToLoad is
	 * never called.
	 */
	public void loadAd(String adUnitId, AdRequest request) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				loaded = true;
				if (listener != null) {
					listener.onRewardedVideoAdLoaded();
				}
			}
		});
	}

	public boolean isLoaded() {
		return loaded;
	}

	public void show() {
		if (!loaded) {
			return;
		}
		loaded = false;
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.onRewardedVideoAdOpened();
					listener.onRewardedVideoStarted();
					listener.onRewardedVideoCompleted();
					listener.onRewarded(new RewardItem() {
						@Override
						public String getType() {
							return "reward";
						}

						@Override
						public int getAmount() {
							return 1;
						}
					});
				}
			}
		});
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.onRewardedVideoAdClosed();
				}
			}
		});
	}

	/**
	 * Pause and resume do nothing here, and destroy only drops the listener.
	 */
	public void pause(Context context) {
	}

	public void resume(Context context) {
	}

	public void destroy(Context context) {
		listener = null;
	}
}
