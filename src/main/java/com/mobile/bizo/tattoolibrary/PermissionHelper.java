/*
 * Stores one integer in private shared preferences: handleSecurityException logs and sets it to 1,
 * and getPickMode reads it back, giving 0 until the first failure has been recorded.
 */
package com.mobile.bizo.tattoolibrary;

import android.content.Context;
import android.util.Log;

/**
 * Remembers that a picked photo could not be opened for lack of permission. From then on the
 * gallery is asked through the media store (pick mode 1) instead of the generic content picker
 * (pick mode 0).
 */
public class PermissionHelper {

	private static final String PREFS_NAME = "PermissionHelper";
	private static final String PREF_PICK_MODE = "pickMode";

	public static void handleSecurityException(Context context) {
		Log.e("PermissionHelper", "No permission to open the picked image");
		// commit writes synchronously, so a getPickMode call right after this already returns 1;
		// nothing here ever sets the value back to 0.
		context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putInt(PREF_PICK_MODE, 1).commit();
	}

	public static int getPickMode(Context context) {
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getInt(PREF_PICK_MODE, 0);
	}
}
