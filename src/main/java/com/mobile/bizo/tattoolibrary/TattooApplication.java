/*
 * Supplies the concrete settings that a TattooLibraryApp subclass must provide. Most are constant
 * answers; a few are derived from the package name or from other placements, and one method is a
 * filter factory.
 */
package com.mobile.bizo.tattoolibrary;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * The application the manifest starts. It gives the getters TattooLibraryApp leaves to a
 * subclass, returns the create-tattoo threshold filter from createThresholdFilter, builds every
 * server address from the server_host setting (HOMECLOUD_IP), and turns on the features whose
 * screens the code offers: the tattoo chooser and downloaded packs (tattoo chooser), the editor
 * method dialog (simple method), the pro subscription offer (promo key), users' content with its
 * account and upload (extra config and the upload buttons that isDebugMode shows), tattoo reports,
 * scene ads from the ads-order list (promo off) and the background ads service.
 */
public class TattooApplication extends TattooLibraryApp {

	@Override
	protected String[] getConfigListAddresses() {
		// A single primary list address. The secondary list below is empty, so no second address
		// is offered.
		return new String[] {"http://" + HOMECLOUD_IP + "/lists/extraTattoos.json"};
	}

	@Override
	protected String[] getSecondaryConfigListAddresses() {
		return new String[0];
	}

	/** The maker's other apps (the promo button's page until the ads-window list has arrived). */
	@Override
	public String getMoreAppsUrl() {
		return "http://" + HOMECLOUD_IP + "/apps/index.html";
	}

	@Override
	public String getShareText() {
		return getString(R.string.share_text);
	}

	@Override
	public boolean isPromoEnabled() {
		return false;
	}

	@Override
	public String getPublisherKey() {
		// Returns null, so callers get no publisher key to use.
		return null;
	}

	/** The pro subscription's SKU: with it the pro offer screen (ProDialogFragment) opens. */
	@Override
	public String getPromoKey() {
		return "pro_subscription";
	}

	@Override
	protected String getAdPlacement() {
		// The general ad placement reuses the rewarded-video placement, and the interstitial
		// placement below reuses the extra placement, so each pair shares one id.
		return getRewardedVideoPlacement();
	}

	@Override
	public String getFacebookInterstitialPlacement() {
		return getExtraPlacement();
	}

	@Override
	protected String getAnalyticsTrackingId() {
		// The package name doubles as the analytics tracking id, so builds with different package
		// names report under different ids.
		return getPackageName();
	}

	@Override
	public boolean isMainProcessServiceEnabled() {
		return true;
	}

	@Override
	public boolean isUsersContentEnabled() {
		return true;
	}

	@Override
	public boolean isTattooReportEnabled() {
		return true;
	}

	@Override
	public boolean isTattooChooserEnabled() {
		return true;
	}

	@Override
	public boolean isSimpleMethodEnabled() {
		return true;
	}

	@Override
	public String getExtraConfigKey() {
		// Names the extra config used for users' content, which isUsersContentEnabled turns on.
		return "usersContent";
	}

	@Override
	public boolean isDebugMode() {
		return true;
	}

	@Override
	public RenderScriptFilter createThresholdFilter(Context context, Bitmap inputBitmap, Bitmap outputBitmap) {
		// Every call builds a new filter on the given bitmaps; ThresholdFilter creates its script
		// while it is being constructed.
		return new ThresholdFilter(context, inputBitmap, outputBitmap);
	}
}
