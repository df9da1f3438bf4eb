// Stand-in for Facebook Audience Network's com.facebook.ads.AdSize; the size this project uses, in
// dp (width -1: the full width, as the SDK's).
package com.facebook.ads;

public enum AdSize {
	BANNER_HEIGHT_50(-1, 50);

	final int width;
	final int height;

	AdSize(int width, int height) {
		this.width = width;
		this.height = height;
	}
}
