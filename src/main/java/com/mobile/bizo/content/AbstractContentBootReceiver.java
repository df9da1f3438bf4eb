/*
 * Boot broadcast receiver that asks the subclass for a ContentHelper and, when it gets one,
 * enqueues that helper's download with notifications left enabled.
 */
package com.mobile.bizo.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * After boot, starts the download of the receiver's content.
 */
public abstract class AbstractContentBootReceiver extends BroadcastReceiver {

	public abstract ContentHelper getContentHelper(Context context);

	@Override
	public void onReceive(Context context, Intent intent) {
		ContentHelper helper = getContentHelper(context);
		if (helper != null) {
			helper.downloadContent(context, false);
		}
	}
}
