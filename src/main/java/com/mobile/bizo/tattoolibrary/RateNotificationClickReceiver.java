/*
 * Opens the app's store page when its broadcast arrives and sets the flag that hides the in-app
 * rate dialog. The flag is set whether or not any app can handle the store link, and NEW_TASK is
 * needed because a receiver has no activity task.
 */
package com.mobile.bizo.tattoolibrary;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.mobile.bizo.rating.RateActivity;

public class RateNotificationClickReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent goToMarket = new Intent(Intent.ACTION_VIEW)
                .setData(Uri.parse(new StringBuilder("market://details?id=").append(context.getApplicationContext().getPackageName()).toString()));

        goToMarket.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (goToMarket.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(goToMarket);
        }

        RateActivity.setRateDialogHideFlag(context, true);
    }
}
