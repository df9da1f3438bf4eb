/*
 * Ad manager whose ads are enabled only when the base class allows them and the user is also
 * marked as adult.
 */
package com.mobile.bizo.tattoolibrary;

import android.content.Context;

import com.mobile.bizo.ads.AdManager;
import com.mobile.bizo.common.AppLibraryActivity;

/**
 * AdMob fullscreen ads that are shown to adult users only.
 */
public class AdultAdManager extends AdManager {

	public AdultAdManager(Context context, String adUnitId) {
		super(context, adUnitId);
	}

	@Override
	protected boolean isAdsEnabled() {
		return super.isAdsEnabled() && AppLibraryActivity.isUserAdult(context);
	}
}
