/*
 * Static access to the pro and ads state kept in a private preferences file, plus fixed photo
 * limits and the folder for extra tattoo images. isFullVersion ORs the two purchase flags, and
 * every pro, ads and promotion check below returns that same value, so changing it changes them
 * all. ImageCacheHolder reaches the thumbnail cache held by ThumbnailLoader.
 */
package com.mobile.bizo.tattoolibrary;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;

/**
 * Pro version and ads state, kept in preferences. The full version (one-time purchase) and the
 * subscription are stored apart, and either one makes the user pro: no ads, locked tattoos open,
 * no promotions. Both are off until a purchase is recorded.
 */
public class AdSettings {

	private static final String PREFS_NAME = "AdSettings";
	private static final String PREF_FULL_VERSION = "fullVersion";
	private static final String PREF_SUBSCRIPTION_FULL_VERSION = "subscriptionFullVersion";
	private static final String PREF_CAMERA_STARTED_TIME = "cameraStartedTime";

	private static final String GFX_DIRECTORY = "gfx";

	/**
	 * A photo file smaller than this (in bytes) is not taken without asking.
	 */
	private static final long MIN_PHOTO_SIZE = 10 * 1024;
	/**
	 * The largest photo loaded into the editor, in pixels.
	 */
	private static final int MAX_PHOTO_SIZE = 2048 * 2048;

	private static SharedPreferences getPrefs(Context context) {
		return context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	public static boolean isFullVersion(Context context) {
		SharedPreferences prefs = getPrefs(context);
		// Either purchase is enough; a missing key reads as false, so a new install is not pro.
		return prefs.getBoolean(PREF_FULL_VERSION, false) || prefs.getBoolean(PREF_SUBSCRIPTION_FULL_VERSION, false);
	}

	public static void setFullVersion(Context context, boolean value) {
		// commit writes at once, so the checks below see the change immediately.
		getPrefs(context).edit().putBoolean(PREF_FULL_VERSION, value).commit();
	}

	public static void setSubscriptionFullVersion(Context context, boolean value) {
		getPrefs(context).edit().putBoolean(PREF_SUBSCRIPTION_FULL_VERSION, value).commit();
	}

	public static boolean isPro(Context context) {
		return isFullVersion(context);
	}

	public static boolean isProUnlocked(Context context) {
		return isFullVersion(context);
	}

	public static boolean isAdFree(Context context) {
		return isFullVersion(context);
	}

	public static boolean areAdsHidden(Context context) {
		return isFullVersion(context);
	}

	public static boolean areAdsDisabled(Context context) {
		return isFullVersion(context);
	}

	public static boolean isPromotionBlocked(Context context) {
		return isFullVersion(context);
	}

	public static String getPlusOneUrl(Context context) {
		return "https://play.google.com/store/apps/details?id=" + context.getPackageName();
	}

	/**
	 * Folder of the downloaded extra tattoos' images.
	 */
	public static File getGfxDirectory(Context context) {
		File dir = new File(context.getFilesDir(), GFX_DIRECTORY);
		// The folder is created on each call when it is missing, so callers can write into it
		// directly.
		dir.mkdirs();
		return dir;
	}

	public static long getImageSize(File file) {
		// Gives 0 for a file that does not exist.
		return file.length();
	}

	public static long getMinPhotoSize(Context context) {
		return MIN_PHOTO_SIZE;
	}

	public static int getMaxPhotoSize(Context context) {
		return MAX_PHOTO_SIZE;
	}

	public static void markCameraStarted(Context context) {
		// Stores the current time in epoch milliseconds and replaces any earlier value.
		getPrefs(context).edit().putLong(PREF_CAMERA_STARTED_TIME, System.currentTimeMillis()).commit();
	}

	/**
	 * Gives access to the thumbnail cache that every ThumbnailLoader shares.
	 */
	public static class ImageCacheHolder {

		/**
		 * Empties the cache; its bitmaps are recycled, so call it only when no view shows them.
		 */
		public static void clear() {
			// The cache is a static field of ThumbnailLoader; a null cache is skipped.
			BitmapCache cache = ThumbnailLoader.cache;
			if (cache != null) {
				cache.evictAll();
			}
		}
	}
}
