/*
 * Drives a weekly promotion notification. A timestamp kept by UsageManager marks the last
 * promotion update, and isIntervalElapsed compares it with the current time against one week.
 * resetPromotionTimer stores the current time and then queues a PromotionWorker a week ahead
 * through WorkManager, while scheduleSoon queues one about a second ahead. showNotification builds
 * and posts the notification that opens the main activity. The user's on/off choice lives in a
 * private SharedPreferences file.
 */
package com.mobile.bizo.tattoolibrary;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;

import com.mobile.bizo.common.Log;
import com.mobile.bizo.content.ContentHelper;

import java.util.concurrent.TimeUnit;

public class PromotionManager {
    /**
     * 1000*60*60*24*7 = 604,800,000, which still fits in an int, so the int product is exact
     * before it widens to long.
     */
    public static final long WEEK_MILLIS = 1000 * 60 * 60 * 24 * 7;
    public static final int MAX_PROMOTIONS = 4;
    public static final int SERVICE_REQUEST_CODE = 123422;
    public static final int NOTIFICATION_ID = 11;
    private static final String CHANNEL_ID = "Tattoos";

    public static final String PREFS_NAME = "notifications_prefs";
    public static final String PREF_ENABLED_KEY = "enabled_";

    public static void clearPromotion(Context context) {
    }

    /**
     * Wraps the service intent with the disable flag set to false. With the same request code and
     * FLAG_UPDATE_CURRENT, an existing matching PendingIntent is reused and its extras are
     * replaced.
     */
    private static PendingIntent getPendingService(Context context) {
        Intent i = buildServiceIntent(context, false);
        return PendingIntent.getService(context, SERVICE_REQUEST_CODE, i, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * isEnabled and setEnabled both read and write this file under the single key
     * PREF_ENABLED_KEY.
     */
    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Defaults to true, so promotions count as enabled until setEnabled(false) is stored.
     */
    public static boolean isEnabled(Context context) {
        return getPrefs(context).getBoolean(PREF_ENABLED_KEY, true);
    }

    /**
     * Both conditions must hold: the app-level feature flag and no block from AdSettings. The cast
     * requires the application context to be a TattooLibraryApp.
     */
    public static boolean shouldShow(Context context) {
        TattooLibraryApp app = (TattooLibraryApp) context.getApplicationContext();
        boolean featureEnabled = app.isPromotionNotificationEnabled();
        return !AdSettings.isPromotionBlocked(context) && featureEnabled;
    }

    /**
     * Example: with the last update three days ago, the difference is 259,200,000, below
     * 604,800,000, so this returns false. A stored time in the future gives a negative difference
     * and also false.
     */
    public static boolean isIntervalElapsed(Context context) {
        long timeNow = System.currentTimeMillis();
        long lastDisplayedTimestamp = UsageManager.getLastPromotionUpdateTime(context);
        return (timeNow - lastDisplayedTimestamp >= WEEK_MILLIS);
    }

    /**
     * The timestamp is written first, so isIntervalElapsed stays false for the next week. The
     * queued job then replaces any pending promotion job.
     */
    public static void resetPromotionTimer(Context context) {
        UsageManager.setLastPromotionUpdateTime(context, System.currentTimeMillis());
        scheduleWork(context, WEEK_MILLIS, false);
    }

    public static void showNotification(Context context) {

        TattooLibraryApp app = (TattooLibraryApp) context.getApplicationContext();
        Intent intent = app.createMainActivityIntent();
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across calls, and
        // FLAG_IMMUTABLE keeps its intent from being altered by the receiver.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Notification settings
        boolean legacy = (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP);
        // The channel id is left null here and set only on Android O and later, where the channel
        // is also created.
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, null);
        // icon, which is displayed on left side
        mBuilder.setSmallIcon(legacy ? R.drawable.icon : R.drawable.notification_silhouette_icon);
        // title
        mBuilder.setContentTitle(context.getString(R.string.app_name));
        // text
        mBuilder.setContentText(context.getString(R.string.promotion_notification_text));
        // set PendingIntent which will be fired when notification is clicked
        mBuilder.setContentIntent(pendingIntent);
        // Tapping the notification fires the intent and removes the notification.
        mBuilder.setAutoCancel(true);
        mBuilder.setDefaults(NotificationCompat.DEFAULT_SOUND);

        // set bitmap icon on right side for lollipop
        if (!legacy) {
            mBuilder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.icon));
        }

        // Get NotificationManager system service
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(
                Context.NOTIFICATION_SERVICE);

        // Creating a channel whose id already exists keeps its user-chosen importance, so
        // repeating this on every call is harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, CHANNEL_ID, importance);
            mBuilder.setChannelId(CHANNEL_ID);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // Issue notification
        notificationManager.notify(NOTIFICATION_ID, mBuilder.build());
    }

    /**
     * commit writes synchronously and returns only after the value is stored.
     */
    public static void setEnabled(Context context, boolean enabled) {
        getPrefs(context).edit().putBoolean(PREF_ENABLED_KEY, enabled).commit();
    }

    /**
     * One second matches the minimum delay that scheduleWork enforces anyway.
     */
    public static void scheduleSoon(Context context, boolean disableNotification) {
        scheduleWork(context, 1000, disableNotification);
    }

    private static Intent buildServiceIntent(Context context, boolean disableNotification) {
        // Uses the same "disableNotification" key that scheduleWork puts into the worker's input
        // data.
        Intent i = new Intent(context, PromotionService.class);
        i.putExtra("disableNotification", disableNotification);
        return i;
    }

    /**
     * The delay is clamped to at least 1000 ms, so 0 becomes 1000 while WEEK_MILLIS stays
     * unchanged. The flag reaches PromotionWorker as input data. Returns true once the job is
     * enqueued.
     */
    protected static boolean scheduleWork(Context context, long triggerAfterMillis, boolean disableNotification) {
        final Data.Builder data = new Data.Builder();
        data.putBoolean("disableNotification", disableNotification);
        final OneTimeWorkRequest workRequest = new OneTimeWorkRequest.Builder(PromotionWorker.class)
                .setInputData(data.build())
                .addTag("PromotionWorker")
                .setInitialDelay(Math.max(1000, triggerAfterMillis), TimeUnit.MILLISECONDS)
                .build();
        try {
            // REPLACE under the unique name keeps a single pending promotion job, and a new
            // schedule cancels the previous one. WorkManager is initialized on first use; if it still
            // throws IllegalStateException, false is returned.
            ContentHelper.getWorkManager(context)
                    .enqueueUniqueWork("PromotionWorker", ExistingWorkPolicy.REPLACE, workRequest);
        } catch (IllegalStateException ex) {
            // Enqueue failures end up here; the job is not scheduled, and false tells the caller.
            Log.e("PromotionManager", "dispatchJob failed", ex);
            return false;
        }
        return true;
    }

    private static void cancelWork(Context context, long triggerAfterMillis) {
    }
}
