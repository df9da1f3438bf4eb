/*
 * Reports whether the device's active network is connected, as one of two int constants.
 */
package com.mobile.bizo.tattoolibrary;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class ConnectivityHelper {

	public static final int CONNECTED = 0;
	public static final int NOT_CONNECTED = 1;

	/**
	 * CONNECTED (0) when the active network is connected, otherwise NOT_CONNECTED.
	 */
	public static int getConnectionState(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing ConnectivityManager and a null active network both end up as NOT_CONNECTED.
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected() ? CONNECTED : NOT_CONNECTED;
	}
}
