// Stand-in for Facebook Audience Network's com.facebook.ads.AudienceNetworkAds (SDK start-up).
// Nothing to start here.
package com.facebook.ads;

import android.content.Context;

public final class AudienceNetworkAds {
	private AudienceNetworkAds() {
	}

	public static void initialize(Context context) {
	}
}
