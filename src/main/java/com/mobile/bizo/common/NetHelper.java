/*
 * Two connectivity helpers: isOnline checks for an active, connected network, and showPage hands a
 * URL to whatever app can view it.
 */
package com.mobile.bizo.common;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

public class NetHelper {

	public static boolean isOnline(Context context) {
		// With no connectivity service or no active network the device counts as offline, and a
		// network that exists but is still connecting also gives false.
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (manager == null) {
			return false;
		}
		NetworkInfo info = manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * Opens the page in a browser. Returns false when no page is given or nothing can show it.
	 */
	public static boolean showPage(Context context, String url) {
		if (url == null || url.length() == 0) {
			return false;
		}
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		// NEW_TASK lets a context that is not an Activity, such as the application, start the
		// viewer.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			context.startActivity(intent);
			return true;
		} catch (ActivityNotFoundException e) {
			Log.e("NetHelper", "No activity to show " + url, e);
			return false;
		}
	}
}
