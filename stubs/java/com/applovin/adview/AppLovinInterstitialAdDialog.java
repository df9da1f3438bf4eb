// Stand-in for AppLovin's com.applovin.adview.AppLovinInterstitialAdDialog; only the members this
// project calls.
package com.applovin.adview;

import com.applovin.sdk.AppLovinAdDisplayListener;

public interface AppLovinInterstitialAdDialog {
	boolean isAdReadyToDisplay();

	void setAdDisplayListener(AppLovinAdDisplayListener listener);

	void show();
}
