/*
 * Handles each alarm firing by recording the first run time, counting and possibly showing a rate
 * notification, and then always scheduling the next alarm. Because of that last step the chain of
 * alarms continues whether or not anything was shown.
 */
package com.mobile.bizo.tattoolibrary;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * The rate notification alarm's target. It runs RateNotificationService's steps itself, because
 * from Android 8 on the service cannot be started while the app is in the background.
 */
public class RateNotificationAlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        RateNotificationManager.initFirstRunTime(context);
        if (RateNotificationManager.shouldShowRateNotification(context)) {
            RateNotificationManager.incrementShownCount(context);
            // The count is raised as soon as the notification is due, even when
            // canShowRateNotification then stops it from being shown.
            if (RateNotificationManager.canShowRateNotification(context)) {
                RateNotificationManager.showRateNotification(context);
            }
        }

        RateNotificationManager.scheduleNextNotification(context);
    }
}
