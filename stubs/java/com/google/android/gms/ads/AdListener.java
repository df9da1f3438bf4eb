// Stand-in for Google Mobile Ads (19.x API) com.google.android.gms.ads.AdListener: empty defaults.
// Both failure callbacks are offered: the SDK calls onAdFailedToLoad(LoadAdError), whose default
// passes the code on to the older onAdFailedToLoad(int).
package com.google.android.gms.ads;

public abstract class AdListener {
	public void onAdClosed() {
	}

	@Deprecated
	public void onAdFailedToLoad(int errorCode) {
	}

	public void onAdFailedToLoad(LoadAdError error) {
		onAdFailedToLoad(error.getCode());
	}

	public void onAdLeftApplication() {
	}

	public void onAdOpened() {
	}

	public void onAdLoaded() {
	}

	public void onAdClicked() {
	}
}
