// Stand-in for AppLovin's com.applovin.sdk.AppLovinAd (the ad passed to listeners).
package com.applovin.sdk;

public interface AppLovinAd {
}
