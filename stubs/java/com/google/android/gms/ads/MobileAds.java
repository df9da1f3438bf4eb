// Stand-in for Google Mobile Ads (19.x API) com.google.android.gms.ads.MobileAds; only the members
// this project calls. Nothing to start: no network.
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.reward.RewardedVideoAd;

public final class MobileAds {
	private static RewardedVideoAd rewardedVideoAd;

	private MobileAds() {
	}

	/**
	 * This does nothing here; the SDK starts its ad adapters on this call.
	 */
	public static void initialize(Context context, String applicationCode) {
	}

	/** One rewarded video ad per process, like the SDK's. */
	public static synchronized RewardedVideoAd getRewardedVideoAdInstance(Context context) {
		if (rewardedVideoAd == null) {
			rewardedVideoAd = new RewardedVideoAd();
		}
		return rewardedVideoAd;
	}
}
