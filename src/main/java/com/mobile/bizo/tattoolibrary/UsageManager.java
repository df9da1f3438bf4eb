/*
 * Stores usage flags, counters, dates and lists of tattoo names in one private SharedPreferences
 * file, through static methods that each take a Context. Dates are written as yyyy-MM-dd strings
 * and parsed back into Calendar values by parseDate. Name lists are kept as one semicolon-joined
 * string that splitToSet breaks into an ordered set. Unlocked tattoo names are also held in a
 * static in-memory set, loaded on first use and reloaded after each unlock. Some writers use
 * commit, which writes synchronously, and others use apply, which writes in the background.
 */
package com.mobile.bizo.tattoolibrary;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class UsageManager {
	
	/**
	 * Both writing and parsing use this pattern, so stored dates carry only the day, never the
	 * time.
	 */
	private static final String DATE_PATTERN = "yyyy-MM-dd";
	/**
	 * The cast makes the rest of the product long arithmetic; the value is 86,400,000 ms.
	 */
	private static final long MILLIS_PER_DAY = (long)(24 * 60) * 60 * 1000;
	
	private static final String PREFS_NAME = "UsagePreferences";
	
	private static final String PREF_FULL_VERSION_FROM_SUBSCRIPTION = "fullVersionFromSubscription";
	
	private static final String PREF_SUBSCRIPTION_PRICE = "subscriptionPrice";

	private static final String PREF_SUBSCRIPTION_FREE_TRIAL_USED = "subscriptionFreeTrialUsed";
	
	private static final String PREF_LAST_PRO_REMINDER_DATE = "lastProVersionReminderDate";
	
	/**
	 * Joined with a tattoo name to give one date key per tattoo.
	 */
	private static final String PREF_NEW_TATTOO_INSTALL_DATE_PREFIX = "newTattooInstallDate_";
	
	private static final String PREF_EXTRA_TATTOOS_DOWNLOADED_COUNT = "extraTattoosDownloadedCount";
	private static final String PREF_EXTRA_TATTOOS_DOWNLOADED_DIFF = "extraTattoosDownloadedDiff";
	private static final String PREF_SHOW_EXTRA_TATTOOS_DIALOG = "showExtraTattoosDownloadedDialog";
	
	private static final String PREF_UNLOCKED_TATTOOS = "unlockedTattoos";

	/**
	 * Null until first read. It is only read or rebuilt from methods synchronized on the class.
	 */
	private static Set<String> unlockedTattooCache;
	
	/**
	 * Stored names must not contain this character, or they are read back as several names.
	 */
	private static final String SEPARATOR = ";";
	
	private static final String PREF_PROMOTION_UPDATE_NEEDED = "promotionTattoosUpdateNeeded";
	
	private static final String PREF_PROMOTION_TATTOOS = "promotionTattoos";

	private static final String PREF_LAST_PROMOTION_UPDATE_TIME = "lastPromotionUpdateTime";
	
	private static final String PREF_CONTENT_SYSTEM_GALLERY_DIALOG_SHOWED = "usersContentSystemGalleryDialogShowed";
	
	private static final String PREF_CONTENT_TERMS_DIALOG_SHOWED = "usersContentTermsDialogShowed";
	
	private static final String PREF_LEFT_DRAWER_OPTION_USAGE_COUNT_PREFIX = "leftDrawerOptionUsageCount_";
	
	private static final String PREF_DELETE_UNIQUE_SENT = "usageDeleteUniqueSent";
	
	private static final String PREF_UNDO_ADD_UNIQUE_SENT = "usageUndoAddUniqueSent";

	private static final String PREF_SWITCH_LAYER_UNIQUE_SENT = "usageSwitchLayerUniqueSent";

	private static final String PREF_TATTOO_REPORTED_PREFIX = "tattooReported_";
	
	private static final String PREF_AUTOLOAD_PRO_BUY_HANDLING_NEEDED = "autoloadProBuyHandlingNeeded";

	private static final String PREF_GALLERY_INTERSTITIAL_COUNTER = "galleryInterstitialCounter";
	
	private static final String PREF_TUTORIAL_EVER_SHOWED = "tutorialEverShowed";

	private static final String PREF_SIMPLE_TUTORIAL_EVER_SHOWED = "simpleTutorialEverShowed";
	
	private static final String PREF_TUTORIAL_EVER_SHOWED_UPDATE_DONE = "tutorialEverShowedUpdateDone";
	
	/**
	 * Every accessor below reads and writes this one file.
	 */
	protected static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}
	
	public static int getExtraTattoosDownloadedCount(Context context) {
		return getPreferences(context).getInt(PREF_EXTRA_TATTOOS_DOWNLOADED_COUNT, 0);
	}

	/**
	 * Records the change before storing the new count. With 5 stored and a value of 8, the diff
	 * becomes 3; setting the same value twice leaves a diff of 0.
	 */
	public static void setExtraTattoosDownloadedCount(Context context, int value) {
		int currValue = getExtraTattoosDownloadedCount(context);
		
		setExtraTattoosDownloadedDiff(context, value - currValue);
		
		getPreferences(context).edit().putInt(PREF_EXTRA_TATTOOS_DOWNLOADED_COUNT, value).commit();
	}

	public static int getExtraTattoosDownloadedDiff(Context context) {
		return getPreferences(context).getInt(PREF_EXTRA_TATTOOS_DOWNLOADED_DIFF, 0);
	}
	
	private static void setExtraTattoosDownloadedDiff(Context context, int value) {
		getPreferences(context).edit().putInt(PREF_EXTRA_TATTOOS_DOWNLOADED_DIFF, value).commit();
	}
	
	public static boolean isShowExtraTattoosDownloadedDialog(Context context) {
		return getPreferences(context).getBoolean(PREF_SHOW_EXTRA_TATTOOS_DIALOG, false);
	}
	
	public static void setShowExtraTattoosDownloadedDialog(Context context, boolean value) {
		getPreferences(context).edit().putBoolean(PREF_SHOW_EXTRA_TATTOOS_DIALOG, value).commit();
	}
	
	/**
	 * A missing or empty value gives null, and parseDate also returns null for a string it cannot
	 * parse.
	 */
	private static Calendar getStoredDate(Context context, String prefName) {
		String tmp = getPreferences(context).getString(prefName, "");
		if(tmp.length() > 0) {
			return parseDate(tmp);
		} else {
			return null;
		}
	}
	
	/**
	 * Returns null until a price has been stored.
	 */
	public static String getSubscriptionPrice(Context context) {
		return getPreferences(context).getString(PREF_SUBSCRIPTION_PRICE, null);
	}
	
	public static void setSubscriptionPrice(Context context, String param) {
		getPreferences(context).edit().putString(PREF_SUBSCRIPTION_PRICE, param).apply();
	}

	public static boolean isSubscriptionFreeTrialUsed(Context context) {
		return getPreferences(context).getBoolean(PREF_SUBSCRIPTION_FREE_TRIAL_USED, false);
	}
	
	public static void setSubscriptionFreeTrialUsed(Context context, boolean param) {
		getPreferences(context).edit().putBoolean(PREF_SUBSCRIPTION_FREE_TRIAL_USED, param).apply();
	}
	
	public static boolean isFullVersionFromSubscription(Context context) {
		return getPreferences(context).getBoolean(PREF_FULL_VERSION_FROM_SUBSCRIPTION, false);
	}
	
	public static void setFullVersionFromSubscription(Context context, boolean param) {
		getPreferences(context).edit().putBoolean(PREF_FULL_VERSION_FROM_SUBSCRIPTION, param).apply();
	}
	
	/**
	 * Returns false when no reminder has been recorded. Otherwise it is true when the recorded day
	 * is today or a later day, comparing calendar fields rather than elapsed time.
	 */
	public static boolean isProVersionReminderDue(Context context) {
		Calendar lastRemind = getStoredDate(context, PREF_LAST_PRO_REMINDER_DATE);
		if(lastRemind == null) {
			return false;
		}
		return (compareDays(lastRemind, now()) >= 0);
	}
	
	public static void recordProVersionReminder(Context context) {
		getPreferences(context).edit().putString(PREF_LAST_PRO_REMINDER_DATE, formatDate(now())).commit();
	}
	
	/**
	 * Only tattoos marked new get a date. The first recorded date is kept: existing keys are never
	 * overwritten.
	 */
	public static void recordTattooInstallDates(Context context, List<TattooSource> tattoos) {
		SharedPreferences prefs = getPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		String dateString = formatDate(now());
		for(TattooSource item : tattoos) {
			if(item.isMarkedNew()) {
				String prefKey = PREF_NEW_TATTOO_INSTALL_DATE_PREFIX + item.getName();
				if(!prefs.contains(prefKey)) {
					editor.putString(prefKey, dateString);
				}
			}
		}
		// All the new keys are written together in a single background apply.
		editor.apply();
	}
	
	public static float daysSinceTattooInstall(Context context, String tattooName) {
		String prefKey = PREF_NEW_TATTOO_INSTALL_DATE_PREFIX + tattooName;
		Calendar date = getStoredDate(context, prefKey);
		if(date == null) {
			return 0.0f;
		}		
		// The stored date parses to midnight of its day in the default time zone, so the count
		// starts from that midnight: at 18:00 on the following day the result is 1.75. A tattoo
		// with no stored date gives 0.
		long diffMs = now().getTimeInMillis() - date.getTimeInMillis();
		return ((float)diffMs) / MILLIS_PER_DAY;
	}
	
	private static void loadUnlockedTattoos(Context context) {
		String tmp = getPreferences(context).getString(PREF_UNLOCKED_TATTOOS, "");
		unlockedTattooCache = splitToSet(tmp);
	}
	
	/**
	 * Loads the cache on the first call; later calls answer from memory.
	 */
	public static synchronized boolean isTattooUnlocked(Context context, String tattooName) {
		if(unlockedTattooCache == null) {
			loadUnlockedTattoos(context);
		}
		return unlockedTattooCache.contains(tattooName);
	}
	
	public static synchronized void unlockTattoo(Context context, String tattooName) {
		// Builds on the stored string, not the cache, and appends without checking for an existing
		// entry. Because the cache is a set, a name unlocked twice is still counted once by
		// getUnlockedTattooCount.
		String currValue = getPreferences(context).getString(PREF_UNLOCKED_TATTOOS, "");
		String newValue = currValue + (currValue.length() > 0 ? SEPARATOR : "") + tattooName;
		getPreferences(context).edit().putString(PREF_UNLOCKED_TATTOOS, newValue).commit();
		
		// Rebuilds the cache from the value just committed, so later reads see the new name.
		loadUnlockedTattoos(context);
	}
	
	public static synchronized int getUnlockedTattooCount(Context context) {
		if(unlockedTattooCache == null) {
			loadUnlockedTattoos(context);
		}
		return unlockedTattooCache.size();
	}

	public static boolean isPromotionTattoosUpdateNeeded(Context context) {
		// Defaults to true, so an update counts as needed until false has been stored.
		return getPreferences(context).getBoolean(PREF_PROMOTION_UPDATE_NEEDED, true);
	}
	
	public static void setPromotionTattoosUpdateNeeded(Context context, boolean value) {
		getPreferences(context).edit().putBoolean(PREF_PROMOTION_UPDATE_NEEDED, value).commit();
	}
	
	public static Set<String> getPromotionTattoos(Context context) {
		String allTattoos = getPreferences(context).getString(PREF_PROMOTION_TATTOOS, "");
		return splitToSet(allTattoos);
	}
	
	/**
	 * Joins the names with the separator, then drops the trailing one: names a and b give a;b.
	 * With no names the stored value is empty, which reads back as an empty set.
	 */
	public static void setPromotionTattoos(Context context, String... names) {
		StringBuilder sb = new StringBuilder();
		for(String name : names) {
			sb.append(name);
			sb.append(SEPARATOR);
		}
		if(sb.length() > 0) {
			sb.deleteCharAt(sb.length() - 1);
		}
		getPreferences(context).edit().putString(PREF_PROMOTION_TATTOOS, sb.toString()).commit();
	}
	
	public static long getLastPromotionUpdateTime(Context context) {
		return getPreferences(context).getLong(PREF_LAST_PROMOTION_UPDATE_TIME, 0);
	}

	public static void setLastPromotionUpdateTime(Context context, long value) {
		getPreferences(context).edit().putLong(PREF_LAST_PROMOTION_UPDATE_TIME, value).commit();
	}
	
	public static boolean isUsersContentSystemGalleryDialogShowed(Context context) {
		return getPreferences(context).getBoolean(PREF_CONTENT_SYSTEM_GALLERY_DIALOG_SHOWED, false);
	}
	
	public static void setUsersContentSystemGalleryDialogShowed(Context context, boolean value) {
		getPreferences(context).edit().putBoolean(PREF_CONTENT_SYSTEM_GALLERY_DIALOG_SHOWED, value).commit();
	}
	
	public static boolean isUsersContentTermsDialogShowed(Context context) {
		return getPreferences(context).getBoolean(PREF_CONTENT_TERMS_DIALOG_SHOWED, false);
	}
	
	public static void setUsersContentTermsDialogShowed(Context context, boolean value) {
		getPreferences(context).edit().putBoolean(PREF_CONTENT_TERMS_DIALOG_SHOWED, value).commit();
	}
	
	public static int getLeftDrawerOptionUsage(Context context, OptionElement.OptionType optionType) {
		// Counts are keyed by the enum ordinal, so reordering the OptionType constants would
		// attach stored counts to other options.
		return getPreferences(context).getInt(PREF_LEFT_DRAWER_OPTION_USAGE_COUNT_PREFIX + optionType.ordinal(), 0);
	}
	
	public static void incrementLeftDrawerOptionUsage(Context context, OptionElement.OptionType optionType) {
		int currUsage = getLeftDrawerOptionUsage(context, optionType);
		// A missing count reads as 0, so the first call stores 1.
		int newUsage = currUsage + 1;
		getPreferences(context).edit().putInt(PREF_LEFT_DRAWER_OPTION_USAGE_COUNT_PREFIX + optionType.ordinal(), newUsage).commit();
	}
	
	public static boolean isUsageDeleteUniqueSent(Context context) {
		return getPreferences(context).getBoolean(PREF_DELETE_UNIQUE_SENT, false);
	}
	
	public static void setUsageDeleteUniqueSent(Context context, boolean value) {
		getPreferences(context).edit().putBoolean(PREF_DELETE_UNIQUE_SENT, value).commit();
	}
	
	public static boolean isUsageUndoAddUniqueSent(Context context) {
		return getPreferences(context).getBoolean(PREF_UNDO_ADD_UNIQUE_SENT, false);
	}
	
	public static void setUsageUndoAddUniqueSent(Context context, boolean value) {
		getPreferences(context).edit().putBoolean(PREF_UNDO_ADD_UNIQUE_SENT, value).commit();
	}
	
	public static boolean isUsageSwitchLayerUniqueSent(Context context) {
		return getPreferences(context).getBoolean(PREF_SWITCH_LAYER_UNIQUE_SENT, false);
	}
	
	public static void setUsageSwitchLayerUniqueSent(Context context, boolean value) {
		getPreferences(context).edit().putBoolean(PREF_SWITCH_LAYER_UNIQUE_SENT, value).commit();
	}
	
	public static boolean isTattooReported(Context context, String tattooName) {
		// One flag per tattoo name, false until it is set.
		return getPreferences(context).getBoolean(PREF_TATTOO_REPORTED_PREFIX + tattooName, false);
	}
	
	public static void setTattooReported(Context context, String tattooName, boolean value) {
		getPreferences(context).edit().putBoolean(PREF_TATTOO_REPORTED_PREFIX + tattooName, value).commit();
	}
	
	public static boolean isAutoloadProBuyHandlingNeeded(Context context) {
		return getPreferences(context).getBoolean(PREF_AUTOLOAD_PRO_BUY_HANDLING_NEEDED, false);
	}

	public static void setAutoloadProBuyHandlingNeeded(Context context, boolean value) {
		getPreferences(context).edit().putBoolean(PREF_AUTOLOAD_PRO_BUY_HANDLING_NEEDED, value).commit();
	}
	
	public static long getGalleryInterstitialCounter(Context context){
		// A missing counter reads as 0.
		return getPreferences(context).getLong(PREF_GALLERY_INTERSTITIAL_COUNTER, 0);
	}
	
	public static void incrementGalleryInterstitialCounter(Context context){
		long current = getGalleryInterstitialCounter(context);
		long value = current + 1L;
		getPreferences(context).edit().putLong(PREF_GALLERY_INTERSTITIAL_COUNTER, value).commit();
	}
	
	public static boolean isTutorialEverShowed(Context context){
		return getPreferences(context).getBoolean(PREF_TUTORIAL_EVER_SHOWED, false);
	}
	
	public static void setTutorialEverShowed(Context context, boolean value){
		getPreferences(context).edit().putBoolean(PREF_TUTORIAL_EVER_SHOWED, value).commit();
	}

	public static boolean isSimpleTutorialEverShowed(Context context){
		return getPreferences(context).getBoolean(PREF_SIMPLE_TUTORIAL_EVER_SHOWED, false);
	}

	public static void setSimpleTutorialEverShowed(Context context, boolean value){
		getPreferences(context).edit().putBoolean(PREF_SIMPLE_TUTORIAL_EVER_SHOWED, value).commit();
	}
	
	public static boolean isTutorialEverShowedUpdateDone(Context context){
		return getPreferences(context).getBoolean(PREF_TUTORIAL_EVER_SHOWED_UPDATE_DONE, false);
	}
	
	public static void setTutorialEverShowedUpdateDone(Context context, boolean value){
		getPreferences(context).edit().putBoolean(PREF_TUTORIAL_EVER_SHOWED_UPDATE_DONE, value).commit();
	}

	
	/**
	 * The length check matters because splitting an empty string yields one empty element, which
	 * would add an empty name. String.split also drops trailing empty parts, so a;b; gives a and
	 * b. LinkedHashSet keeps the stored order.
	 */
	private static Set<String> splitToSet(String string) {
		Set<String> set = new LinkedHashSet<String>();
		if(string.length() > 0) {
			String[] parts = string.split(SEPARATOR);
			for(String part : parts) {
				set.add(part);
			}
		}
		return set;
	}
	
	
	/**
	 * Any parse failure is caught and logged and null is returned, so callers must handle null
	 * rather than an exception.
	 */
	private static Calendar parseDate(String dateString)
			throws IllegalArgumentException {
		Calendar calendar = Calendar.getInstance();
		try {
			// A new formatter is built on each call, so no instance is shared between threads. The
			// fixed US locale keeps the format independent of the device locale.
			SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_PATTERN,
					Locale.US);
			calendar.setTime(dateFormat.parse(dateString));
			return calendar;
		} catch (Exception ex) {
			Log.i("UsageManager", "dateFromString exception: " + ex.getMessage());
		}
		return null;
	}

	private static String formatDate(Calendar calendar) {
		SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_PATTERN,
				Locale.US);
		return dateFormat.format(calendar.getTime());
	}
	
	/**
	 * The current time in the default time zone.
	 */
	private static Calendar now() {
		return Calendar.getInstance();
	}

	/**
	 * Only the sign is meaningful: negative when date1 falls on an earlier day, zero on the same
	 * day, positive on a later day.
	 */
	private static int compareDays(Calendar date1, Calendar date2) {
		return new DayComparator().compare(date1, date2);
	}
	
	private static class DayComparator implements Comparator<Calendar> {
		
		@Override
		public int compare(Calendar date1, Calendar date2) {
			// Compares the year, then the month, then the day of the month, and returns the
			// difference in the first field that differs. Month index 2 against 0 in the same year
			// gives 2, whatever the days are.
			int result = 0;
			if (date1.get(Calendar.YEAR) != date2.get(Calendar.YEAR)) {
				result = date1.get(Calendar.YEAR) - date2.get(Calendar.YEAR);
			} else if (date1.get(Calendar.MONTH) != date2.get(Calendar.MONTH)) {
				result = date1.get(Calendar.MONTH) - date2.get(Calendar.MONTH);
			} else {
				result = date1.get(Calendar.DAY_OF_MONTH) - date2.get(Calendar.DAY_OF_MONTH);
			}
			return result;
		}
		
	}
	
}
