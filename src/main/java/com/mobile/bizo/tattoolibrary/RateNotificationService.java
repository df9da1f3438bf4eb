package com.mobile.bizo.tattoolibrary;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public class RateNotificationService extends IntentService {

    public RateNotificationService() {
        super("RateNotificationService");
    }

    /**
     * The IntentService calls this method from the default worker thread with
     * the intent that started the service. When this method returns, IntentService
     * stops the service, as appropriate.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        Context context = getApplicationContext();

        RateNotificationManager.initFirstRunTime(context);
        if (RateNotificationManager.shouldShowRateNotification(context)) {
            // Counted even when canShowRateNotification then blocks the notification, so blocked
            // attempts still add to the count.
            RateNotificationManager.incrementShownCount(context);
            if (RateNotificationManager.canShowRateNotification(context)) {
                RateNotificationManager.showRateNotification(context);
            }
        }

        // Runs on every path, including when nothing was shown.
        RateNotificationManager.scheduleNextNotification(context);
    }
}
