// Stand-in for Google Mobile Ads (19.x API) com.google.android.gms.ads.AdRequest; only the members
// this project calls. No ad server: network extras go nowhere.
package com.google.android.gms.ads;

import android.os.Bundle;

public final class AdRequest {
	private AdRequest() {
	}

	public static final class Builder {
		public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle extras) {
			return this;
		}

		public AdRequest build() {
			return new AdRequest();
		}
	}
}
