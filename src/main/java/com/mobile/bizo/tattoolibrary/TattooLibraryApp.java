/*
 * Application class for the tattoo apps. onCreate sets up the logger and the locale font set, and
 * then either an optional background AdsManager in the main process or a separate WebView
 * directory in other processes. Many other members are lazily built, synchronized single instances
 * (rewarded ad manager, picture cache, config managers, analytics tracker, users-content
 * database). Others are hooks that return fixed defaults. Several base hooks throw
 * NotImplementedException, so the features that call them fail unless an app class overrides them.
 */
package com.mobile.bizo.tattoolibrary;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Build;
import android.text.TextUtils;
import android.webkit.WebView;

import androidx.renderscript.RenderScript;

import com.facebook.ads.AudienceNetworkAds;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.mobile.bizo.adbutton.AdButtonData;
import com.mobile.bizo.ads.AdManager;
import com.mobile.bizo.ads.AdsWindowActivity;
import com.mobile.bizo.common.AppLibraryApp;
import com.mobile.bizo.common.ConfigDataManager;
import com.mobile.bizo.common.Log;
import com.mobile.bizo.common.LoggerSP;
import com.mobile.bizo.common.Util;
import com.mobile.bizo.content.ContentHelper;
import com.mobile.bizo.promotion.PromotionContentHelper;
import com.mobile.bizo.promotion.PromotionData;
import com.mobile.bizo.tattoolibrary.social.UsersContentDatabase;
import com.mobile.bizo.tattoolibrary.social.UsersContentPhoto;
import com.mobile.bizo.tattoolibrary.social.UsersContentStore;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.acra.ACRA;
import org.acra.config.CoreConfigurationBuilder;

public class TattooLibraryApp extends AppLibraryApp {
	
	/**
	 * Shared by the logger from createLogger and by configureACRA, so crash reports also carry the
	 * logger's stored preferences.
	 */
	protected static final String PREFERENCES_NAME = "loggerPreferences";

	protected LoggerSP logger;
	
	protected LocaleFont fontSet;
	
	/**
	 * Null until checkRenderScriptSupport has probed once; it then holds the cached outcome.
	 */
	protected Boolean renderScriptSupported;
	
	protected AdManager bannerAds;
	protected AdManager fullscreenAds;
	protected AdManager rewardedAds;
	protected InterstitialAdManager promoManager;
	protected PicturesManager cacheManager;
	protected UsersContentDatabase usersContentDatabase;
	protected ConfigDataManager usersContentConfig;
	protected TattooConfigDataManager extraTattoosDataManager;

	protected Tracker analyticsTracker;
	
	protected AdsManager backgroundService;
	
	public String getAppName() {
		return getString(getApplicationInfo().labelRes);
	}
	
	public String getTermsOfUseUrl() {
		return "https://" + HOMECLOUD_IP + "/public/tattoo_terms_of_use.html";
	}
	
	protected String[] getConfigListAddresses() {
		// Calling this on the base throws, as with the other NotImplementedException hooks;
		// isAnalyticsConfigured depends on exactly this throw to detect a missing tracking id.
		throw new NotImplementedException();
	}
	
	public String getShareText() {
		throw new NotImplementedException();
	}
	
	public LoggerSP getLogger() {
		return logger;
	}
	
	public String[] getProWindowInfoAds() {
		return new String[] { getString(R.string.pro_window_info_ads) };
	}
	
	public long[] getTimeIntervals() {
		// The intervals are 1, 6 and 21 days.
		return new long[] {RateNotificationManager.ONE_DAY_MILLIS, 6 * RateNotificationManager.ONE_DAY_MILLIS, 21 * RateNotificationManager.ONE_DAY_MILLIS};
	}
	
	public String getServiceAppId() {
		return "YOUR_APP_ID";
	}

	public String getApplicationKey() {
		throw new NotImplementedException();
	}

	public boolean isPromoEnabled() {
		throw new NotImplementedException();
	}

	public boolean hasPublisherId() {
		// Only a non-empty promo key counts, and the base getPromoKey returns null, so this is
		// false unless overridden.
		return !TextUtils.isEmpty(getPromoKey());
	}

	public String getPublisherKey() {
		throw new NotImplementedException();
	}
	
	public String getPromotionVersion() {
		PromotionContentHelper contentHelper = getPromotionContentHelper();
		PromotionData data = getPromotionData();
		
		// The promotion SKU is used only if the helper and the data exist, the data is valid, and
		// the helper's date is still before the data's end date. The base returns null for both,
		// so the default is pro_version.
		boolean hasBeenUpdated = contentHelper != null && data != null && data.isValid() && contentHelper.getDate(this).before(data.getEndDate());
		if(hasBeenUpdated) {
			return data.getSku();
		} else {
			return "pro_version";
		}
	}
	
	protected String getAdPlacement() {
		throw new NotImplementedException();
	}
	
	public synchronized AdManager getAdManager() {
		// Built once on the first call; synchronization keeps concurrent callers from creating two
		// managers, and the override reports ads as always enabled.
		if (rewardedAds == null) {
			rewardedAds = new AdManager(getApplicationContext(), getAdPlacement()) {
				
				@Override
				protected boolean isAdsEnabled() {
					return true;
				}
			};
		}
		
		return rewardedAds;
	}
	
	public synchronized PicturesManager getCacheManager() {
		if (cacheManager == null) {
			// Same lazy, synchronized pattern; the gfx download rules below also read this
			// manager's bundled names.
			cacheManager = new PicturesManager(getApplicationContext());
		}
		
		return cacheManager;
	}
	
	public String[] getExtraLists() {
		throw new NotImplementedException();		
	}
	
	protected String[] getSecondaryConfigListAddresses() {
		throw new NotImplementedException();
	}
	
	public String getFacebookInterstitialPlacement() {
		throw new NotImplementedException();
	}
	
	public boolean hasExtraConfig() {
		// The base getExtraConfigKey returns null, so this is false unless overridden.
		return getExtraConfigKey() != null;
	}
	
	protected ConfigDataManager.ConfigListsAddresses createConfigListsAddresses() {
		return new ConfigDataManager.ConfigListsAddresses(getConfigListAddresses(), getSecondaryConfigListAddresses());
	}
	
	public synchronized TattooConfigDataManager getExtraTattoosDataManager() {
		if (extraTattoosDataManager == null) {
			ConfigDataManager.ConfigListsAddresses addresses = createConfigListsAddresses();
			extraTattoosDataManager = new TattooConfigDataManager(getApplicationContext(), addresses, "extraTattoos");
			// The gfx download goes to the ads gfx directory with three overrides. A file whose
			// name is among the bundled names counts as up to date without connecting. Download
			// errors on entries with a category or tag key return true instead of the default
			// handling. The stored path is recorded under gfx_filepath.
			extraTattoosDataManager.getAdditionalDownloadConfigurations().add(new ConfigDataManager.AdditionalDataDownloadConfiguration("gfx", AdSettings.getGfxDirectory(getApplicationContext()), true) {
				@Override
				public boolean isExistingFileUpToDateBeforeConnection(File file, String url, Map<String, String> properties) {
					String name = properties.get("name");
					if(name != null && getCacheManager().getBundledNames().contains(name)) {
						return true;
					}
					return super.isExistingFileUpToDateBeforeConnection(file, url, properties);
				}
				@Override
				public boolean onDownloadingError(Map<String, String> properties) {
					if (properties.containsKey("categorykey")|| properties.containsKey("tagkey")) {
						return true;
					}
					return super.onDownloadingError(properties);
				}
				@Override
				public String getDownloadFilePersistanceLabel() {
					return "gfx_filepath";
				};
			});
		}
		return extraTattoosDataManager;
	}

	/**
	 * Custom entries are put before the silent report so they are attached to it, and removed
	 * afterwards so later reports do not carry them.
	 */
	public void reportException(final Throwable th, final Map<String, String> map) {
		// With a null map a plain silent report is sent with no custom data.
		if (map != null) {
			for (Map.Entry<String, String> e : map.entrySet()) {
				ACRA.getErrorReporter().putCustomData(e.getKey(), e.getValue());
			}
		}
		ACRA.getErrorReporter().handleSilentException(th);
		if (map != null) {
			for (String key : map.keySet()) {
				ACRA.getErrorReporter().removeCustomData(key);
			}
		}
	}
	
	public synchronized Tracker getAnalyticsTracker() {
		if (analyticsTracker == null) {
			// Built on first use. On the base the tracking id getter throws, so this fails unless
			// an app overrides it.
			analyticsTracker = GoogleAnalytics.getInstance(this).newTracker(getAnalyticsTrackingId());
		}
		
		return analyticsTracker;
	}
	
	protected LoggerSP createLogger() {
		return new LoggerSP(getApplicationContext(), PREFERENCES_NAME, 200);
	}
	
	protected String getAnalyticsTrackingId() {
		throw new NotImplementedException();
	}
	
	public Intent createMainActivityIntent() {
		return new Intent(getApplicationContext(), MainActivity.class);
	}
	
	/**
	 * Returns the locale dependent font set.
	 * @return locale dependent font set
	 */
	public LocaleFont getFontSet() {
		return fontSet;
	}
	
	@Override
	protected CoreConfigurationBuilder configureACRA() {
		return configureACRAFormUri()
	            .setAdditionalSharedPreferences(PREFERENCES_NAME);
	}
	
	protected LocaleFont createFontSet() {
		String boldAppFont = "new_rocker.ttf";
		String[] boldFontsLocales = {"af", "sq", "eu", "be", "bs", "br", "ca", "ch", "ny", "hr", "cs", "da", "nl", 
				"en", "eo", "et", "fo", "fi", "fr", "fy", "gl", "de", "hu", "is", "it", "lv", "mg", "mt", "nn",
				"nb", "pl", "pt", "ro", "sr", "sk", "es", "sv", "tr", "cy"};
		// If building the set from the asset font throws a RuntimeException, Typeface.DEFAULT is
		// used with the same locale list.
		try{
			return new LocaleFont(this, boldAppFont, boldFontsLocales);
		}
		catch (RuntimeException exception){
			return new LocaleFont(Typeface.DEFAULT, boldFontsLocales);
		}
		
	}
	
	public synchronized UsersContentDatabase getUsersContentDatabase(){
		// An open instance is reused. A non-null but closed one has close called before a fresh
		// instance replaces it, and the fresh instance must pass upgradeDatabase.
		if (usersContentDatabase != null && usersContentDatabase.isOpen()) return usersContentDatabase;
		
		if(usersContentDatabase != null) usersContentDatabase.close();
		
		usersContentDatabase = new UsersContentDatabase(getApplicationContext());
		try {
			usersContentDatabase.upgradeDatabase();
		} catch (Throwable e) {
			Log.e("TattooMainActivity", "Opening usersContentDBManager has failed", e);
			// Returns null when the upgrade fails, so callers must handle null. The failed instance
			// is closed and dropped, so the next call tries again.
			usersContentDatabase.close();
			usersContentDatabase = null;
			return null;
		}
		return usersContentDatabase;
	}
	
	public AdsManager getBackgroundService() {
		return backgroundService;
	}
	
	public String getUsersContentServerUrl() {
		return "http://" + HOMECLOUD_IP + "/users";
	}

	public UsersContentStore getUsersContentStore() {
		// A new store is built on every call from whatever the database getter returns, which is
		// null when opening failed.
		return new UsersContentStore(getUsersContentDatabase());
	}

	public synchronized ConfigDataManager getUsersContentConfig(){
		if(usersContentConfig == null){
			// Created with an empty config list address array.
			usersContentConfig = new ConfigDataManager(getApplicationContext(), new String[]{}, "usersContent");
		}
		return usersContentConfig;
	}

	/**
	 * Returns true if the main process service is enabled and has been created
	 * @return
	 */
	public boolean isServiceReady() {
		return isMainProcessServiceEnabled() && getBackgroundService() != null;
	}

	public boolean isAnalyticsConfigured() {
		try {
			// The returned id is ignored; only whether the getter throws matters, so an override
			// that returns null still counts as configured.
			getAnalyticsTrackingId();
			
			return true;
		} catch (NotImplementedException e) {
			// Ignore
		}
		
		return false;
	}

	public boolean canUseRenderScriptForPro() {
		// Short-circuits, so RenderScript is probed only when the pro feature is on, which the
		// base never reports.
		return isProFeatureEnabled() && checkRenderScriptSupport();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created first so onCreate can log through it and getLogger is non-null afterwards, e.g.
		// for SaveImageTask's error path.
		logger = createLogger();
		logger.log("TattooApp onCreate");
		
		// Set here before any activity starts, since callers such as TattooMoreAppsActivity use
		// getFontSet without a null check.
		fontSet = createFontSet();
		
		try {
			// A failure to initialize the ad SDK is only logged, so the app still starts.
			AudienceNetworkAds.initialize(getApplicationContext());
		} catch (Throwable th) {
			Log.e("TattooLibraryApp", "Failed to initialize Audience Network Ads", th);
		}
		
		if(Util.isMainProcess(getApplicationContext())) {
			if(isMainProcessServiceEnabled()) {
				// isMainProcessServiceEnabled is false on the base, so backgroundService stays
				// null and isServiceReady is false unless an app enables the service.
				backgroundService = new AdsManager(this);
			}
		} else {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
				String processName = Util.getProcessName(this);
				
				if (TextUtils.isEmpty(processName)) {
					processName = "unknown_process";
				}

				// From Android P onward processes may not share a WebView data directory, so each
				// secondary process gets its own suffix; an empty process name falls back to
				// unknown_process.
				WebView.setDataDirectorySuffix(processName);
			}
		}
	}
	
	protected boolean checkRenderScriptSupport() {
		if (renderScriptSupported == null) {			
			RenderScript rs = null;
			try {
				// The probe runs at most once per cached outcome; the RenderScript context exists
				// only to test support and is destroyed in finally.
				rs = RenderScript.create(this);
				renderScriptSupported = true;
			} catch (Throwable e) {
				Log.e("TattooLibraryApp", "Renderscript not supported!", e);
				renderScriptSupported = false;
			} finally {
				try {
					// rs is still null when create threw, and the resulting exception is swallowed
					// along with any real destroy failure.
					rs.destroy();
				} catch (Throwable ignored) {}
			}
		}
		
		return renderScriptSupported;
	}

	public boolean isMainProcessServiceEnabled() {
		return false;
	}

	public RenderScriptFilter createThresholdFilter(Context context, Bitmap inputBitmap, Bitmap outputBitmap) {
		return null;
	}
	
	public ContentHelper createExtraTattoosContentHelper() {
		return new ExtraTattoosContentHelper();
	}

	protected boolean isProFeatureEnabled() {
		return false;
	}
	
	public String getSaveFullscreenPlacement() {
		return "SaveFullscreen";
	}
	
	public String getShareBannerPlacement() {
		return "ShareBanner";
	}
	
	public String getExtraPlacement() {
		return null;
	}
	
	public String getResultPhotoBannerPlacement() {
		return "ResultPhotoBanner";
	}
	
	public String getGalleryBannerPlacement() {
		return "GalleryBanner";
	}
	
	public String getUsersContentBannerPlacement() {
		return "UsersContentBanner";
	}
	
	public String getGalleryFullscreenPlacement() {
		return "GalleryFullscreen";
	}

	public String getMenuBannerPlacement() {
		return "MenuBanner";
	}

	public String getMenuFullscreenPlacement() {
		return "MenuFullscreen";
	}

	public void onUsersContentLoaded(List<UsersContentPhoto> list) {}
	
	public int getGridColumnCount() {
		return 3;
	}
	
	@Override
	protected boolean isAppAdButtonEnabled() {
		return true;
	}
	
	public String getRewardedVideoPlacement() {
		return "TattooUnlockRewardedVideo";
	}
	
	public boolean isAdsAllowed() {
		return true;
	}
	
	public String getFullVersionSku() {
		return "FULLVERSION";
	}
	public String getOptionalId() {
		return null;
	}
	public boolean isTattooChooserEnabled() {
		return false;
	}
	public boolean isFeatureTwoEnabled() {
		return true;
	}
	public boolean isSimpleMethodEnabled() {
		return false;
	}
	public boolean isPromotionNotificationEnabled() {
		return true;
	}
	public boolean isFeatureFiveEnabled() {
		return false;
	}
	public String getShareNativeAdUnitId() {
		return null;
	}
	public boolean isTattooFirstEnabled() {
		return false;
	}
	public boolean isFeatureSevenEnabled() {
		return false;
	}
	public String getAdMobAppId() {
		return null;
	}

	public String getPrivacyPolicyUrl2() {
		return null;
	}

	public String getGalleryAdUnitId() {
		return null;
	}

	public String getMoreAppsUrl() {
		return null;
	}

	public String getGalleryAdultAdUnitId() {
		return null;
	}

	public String getFacebookPageId() {
		return null;
	}

	public String getMenuAdUnitId() {
		return null;
	}

	public String getInstagramHandle() {
		return null;
	}

	public String getMenuAdultAdUnitId() {
		return null;
	}

	public String getResultPhotoGoogleBannerId() {
		return null;
	}

	public String getResultPhotoFacebookPlacement() {
		return null;
	}
	
	public String getShareAdultAdUnitId() {
		return null;
	}
	
	public String getShareFullscreenPlacement() {
		return null;
	}

	public String getShareFacebookPlacement() {
		return null;
	}

	public String getPromoKey() {
		return null;
	}

	public String getRewardedVideoAdUnitId() {
		return null;
	}

	public String getUsersContentFacebookPlacement() {
		return null;
	}

	public String getOptionalKey() {
		return null;
	}

	public String getExtraConfigKey() {
		return null;
	}

	public boolean isUsersContentEnabled() {
		return false;
	}

	public boolean isTattooReportEnabled() {
		return false;
	}

	public boolean isDebugMode() {
		return false;
	}

	public boolean isAnalyticsEnabled() {
		return isAnalyticsConfigured();
	}

	public String getLicenseKey() {
		return null;
	}

	public String getPrivacyPolicyUrl() {
		return "https://" + HOMECLOUD_IP + "/public/tattoo_privacy_policy.html";
	}

	public String getAdsOrderConfigName() {
		return "adsOrder";
	}

	/**
	 * This and the following id getters reuse one of three fixed placement names: menu banner,
	 * gallery banner or users-content banner.
	 */
	public String getBannerAdUnitId() {
		return getMenuBannerPlacement();
	}

	public String getMenuFacebookPlacement() {
		return getMenuBannerPlacement();
	}

	public String getMenuGoogleBannerId() {
		return getMenuBannerPlacement();
	}

	public String getGalleryNativePlacement() {
		return getGalleryBannerPlacement();
	}

	public String getFacebookBannerId() {
		return getGalleryBannerPlacement();
	}

	public String getGalleryGoogleBannerId() {
		return getGalleryBannerPlacement();
	}

	public String getPrimaryBannerId() {
		return getUsersContentBannerPlacement();
	}

	public String getSecondaryBannerId() {
		return getUsersContentBannerPlacement();
	}

	public String getTertiaryBannerId() {
		return getUsersContentBannerPlacement();
	}

	/**
	 * A random app of the downloaded ads-window list; until the list has arrived, this app itself.
	 */
	public AdButtonData getRandomAppAdButtonData() {
		List<Map<String, String>> apps = AdsWindowActivity.getDataManager(this).fromSharedPreferences();
		// On an empty list the button uses getMoreAppsUrl, which is null on the base, with this
		// app's name and icon.
		if (apps.isEmpty()) {
			return new AdButtonData(getMoreAppsUrl(), getAppName(), null, R.drawable.icon);
		}
		// Each stored app is equally likely; its image comes from the file path saved under the
		// KEY_IMAGE entry, and the icon resource is passed as well.
		Map<String, String> app = apps.get(new Random().nextInt(apps.size()));
		return new AdButtonData(app.get("url"), app.get("title"), app.get(AdsWindowActivity.KEY_IMAGE + "_filepath"), R.drawable.icon);
	}

	public PromotionContentHelper getPromotionContentHelper() {
		// The base has no promotion helper or data, which makes getPromotionVersion return
		// pro_version.
		return null;
	}

	public PromotionData getPromotionData() {
		return null;
	}
}
