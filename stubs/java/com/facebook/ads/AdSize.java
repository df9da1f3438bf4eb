// Stand-in for Facebook Audience Network's com.facebook.ads.AdSize; the size this project uses.
package com.facebook.ads;

public enum AdSize {
	BANNER_HEIGHT_50
}
