/*
 * Schedules and shows a "rate the app" notification at offsets counted from the app's first run.
 * The first-run time and the number of notifications already shown are kept in a private
 * SharedPreferences file. computeNextShowTime reads both and indexes the interval array from
 * TattooLibraryApp by the shown count, so each incrementShownCount call moves on to the next
 * interval. scheduleNextNotification sets an alarm that fires RateNotificationAlarmReceiver, and
 * shouldShowRateNotification says whether one is due now. initFirstRunTime has to store a time
 * first, because the stored default is -1.
 */
package com.mobile.bizo.tattoolibrary;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.mobile.bizo.common.Log;
import com.mobile.bizo.rating.RateActivity;

public class RateNotificationManager {
	/**
	 * The product is 86,400,000, which fits in an int before it is widened to long.
	 */
	public static final long ONE_DAY_MILLIS = 1000 * 60 * 60 * 24;

	public static final int NOTIFICATION_ID = 21;
	/**
	 * The same request code and intent give the same PendingIntent every time, so scheduleAlarm's
	 * cancel removes whatever alarm was set before.
	 */
	public static final int PENDING_INTENT_REQUEST_CODE = 142197;

	public static final String PREFS_NAME = "rate_notifications_prefs";
	public static final String SHOWN_COUNT_KEY = "notificationsShowedCount";
	public static final String FIRST_RUN_TIME_KEY = "firstRunTimeKey";

	private static final String CHANNEL_ID = "Rate";

	private static void scheduleAlarm(Context context, long nextTime) {
		PendingIntent pendingIntent = createPendingIntent(context);

        AlarmManager alarmManager = (AlarmManager) context
                .getSystemService(Context.ALARM_SERVICE);
        try {
        	alarmManager.cancel(pendingIntent);
            // RTC takes wall-clock time and does not wake the device. If the call throws, the
            // exception is only logged, so the caller gets no error and no alarm is set.
            alarmManager.set(AlarmManager.RTC, nextTime, pendingIntent);
        } catch (RuntimeException e) {
            Log.e("RateNotificationManager", "setUpdateAlarm exception", e);
        }
	}

	public static long getFirstRunTime(Context context) {
		// -1 means initFirstRunTime has not stored a time yet.
		return getPrefs(context).getLong(FIRST_RUN_TIME_KEY, -1);
	}
	
	private static Long computeNextShowTime(Context context) {
		long firstRunMillis = getFirstRunTime(context);
		
		long elapsedMillis = System.currentTimeMillis() - firstRunMillis;
		
		TattooLibraryApp app = (TattooLibraryApp) context.getApplicationContext();
		long[] timeoutMillis = app.getTimeIntervals();

		int showedCount = getShownCount(context);
		
		if (timeoutMillis != null && showedCount < timeoutMillis.length) {
			// This reduces to firstRunMillis + timeoutMillis[showedCount], an absolute time.
			// Example: first run at T, intervals {2 days, 5 days}, one notification shown, gives T
			// + 5 days. Null means there are no intervals or every interval has been used.
			return System.currentTimeMillis() - (elapsedMillis - timeoutMillis[showedCount]);
		} else {
			return null;
		}
	}

	public static int getShownCount(Context context) {
		return getPrefs(context).getInt(SHOWN_COUNT_KEY, 0);
	}

	private static PendingIntent createPendingIntent(Context context) {
		// A broadcast, since from Android 8 on a service cannot be started from the background.
		Intent intent = new Intent(context, RateNotificationAlarmReceiver.class);
		return PendingIntent.getBroadcast(context,
                PENDING_INTENT_REQUEST_CODE, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}

	private static SharedPreferences getPrefs(Context context) {
		return context.getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
	}

	public static void incrementShownCount(Context context) {
		int showedCount = getShownCount(context) + 1;

		// The read and the write are separate steps, so two calls at the same time can both store
		// the same count. commit writes synchronously.
		getPrefs(context).edit().putInt(SHOWN_COUNT_KEY, showedCount).commit();
	}

	public static void initFirstRunTime(Context context) {
		long firstRunMillis = getFirstRunTime(context);
		
		// Only the first call stores a time, so later launches keep the original first-run time.
		if(firstRunMillis < 0) {
			getPrefs(context).edit().putLong(FIRST_RUN_TIME_KEY, System.currentTimeMillis()).commit();
		}
	}

	public static boolean canShowRateNotification(Context context) {
		return SettingsFragment.isRateEnabled(context);
	}

    public static boolean shouldShowRateNotification(Context context) {
    	Long nextShowTime = computeNextShowTime(context);
    	// A notification is due once the computed time has passed, unless the rate dialog's hide
    	// flag is set.
    	return nextShowTime != null && System.currentTimeMillis() >= nextShowTime && !RateActivity.isHideFlagSet(context);
    }

    public static void scheduleNextNotification(Context context) {
        Long nextTime = computeNextShowTime(context);
        // Once the rate dialog is hidden no notification is due, so nothing is scheduled.
        if(nextTime != null && !RateActivity.isHideFlagSet(context)) {
        	// The alarm goes at least 5 seconds ahead. If the computed time is T but T is already
        	// in the past, the alarm still fires 5 seconds from now and not at a past time.
        	scheduleAlarm(context, Math.max(System.currentTimeMillis() + 1000 * 5, nextTime));
        }
    }

    // Shows the rate notification; clicking it is handled by RateNotificationClickReceiver
    public static void showRateNotification(Context context) {
        Intent intent = new Intent(context, RateNotificationClickReceiver.class);
        // Request code 0 keeps this click intent apart from the alarm's PendingIntent.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // From Lollipop on, the small icon is the silhouette and the app icon becomes the large
        // icon. Earlier versions use the app icon as the small icon and get no large icon.
        boolean supportsLargeIcon = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context).setSmallIcon(supportsLargeIcon ? R.drawable.notification_silhouette_icon : R.drawable.icon)
													    		.setContentTitle(context.getString(R.string.app_name))
													    		.setContentText(context.getString(R.string.rate_message))
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                        .setDefaults(NotificationCompat.DEFAULT_SOUND);
        if (supportsLargeIcon) {
            notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.icon));
        }
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Android 8 and later need a channel. Creating it again with the same id does not make a
        // second channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final int importance = NotificationManager.IMPORTANCE_DEFAULT;
            final NotificationChannel channel = new NotificationChannel(CHANNEL_ID, CHANNEL_ID, importance);
            notificationBuilder.setChannelId(CHANNEL_ID);
            notificationManager.createNotificationChannel(channel);
        }
		// A fixed ID means a new notification replaces any one still shown.
		notificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());
    }

	public static void startNotificationService(Context context) {
		context.startService(createServiceIntent(context));
	}

	private static Intent createServiceIntent(Context context) {
		return new Intent(context, RateNotificationService.class);
	}
}
