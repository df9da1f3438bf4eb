/*
 * Clears the stored promotion through PromotionManager whenever a broadcast reaches this receiver.
 */
package com.mobile.bizo.tattoolibrary;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class PromotionBootReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		PromotionManager.clearPromotion(context);
	}
	
}
