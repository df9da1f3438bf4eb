/*
 * Network-change receiver that enqueues the subclass's ContentHelper download only when the active
 * network is a connected Wi-Fi network.
 */
package com.mobile.bizo.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * When the device connects to Wi-Fi, starts the download of the receiver's content.
 */
public abstract class AbstractContentWifiReceiver extends BroadcastReceiver {

	public abstract ContentHelper getContentHelper(Context context);

	@Override
	public void onReceive(Context context, Intent intent) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		// Any other state ends here without scheduling: a missing connectivity service, no active
		// network, mobile data or a network that is still connecting.
		if (info == null || !info.isConnected() || info.getType() != ConnectivityManager.TYPE_WIFI) {
			return;
		}
		ContentHelper helper = getContentHelper(context);
		if (helper != null) {
			helper.downloadContent(context, false);
		}
	}
}
