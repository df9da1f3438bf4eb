/*
 * Keeps the flag that stops rating requests in a private preferences file, read and written only
 * through static methods; FeedbackCallback is the hook for low-rating feedback text.
 */
package com.mobile.bizo.rating;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The rating state shared by the rate dialog and the rate notifications: once the hide flag is
 * set, neither asks for a rating again.
 */
public class RateActivity {
	protected static final String PREFS_NAME = "rate_prefs";
	protected static final String HIDE_FLAG_KEY = "hideRateDialog";

	/** Receives the feedback given with a low rating. */
	public interface FeedbackCallback {
		void onFeedback(int rating, String feedback);
	}

	private static SharedPreferences getPrefs(Context context) {
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	public static void setRateDialogHideFlag(Context context, boolean hide) {
		// commit writes at once, so a check made right after sees the new value.
		getPrefs(context).edit().putBoolean(HIDE_FLAG_KEY, hide).commit();
	}

	public static boolean isHideFlagSet(Context context) {
		// Defaults to false, so rating requests are shown until the flag is set.
		return getPrefs(context).getBoolean(HIDE_FLAG_KEY, false);
	}
}
