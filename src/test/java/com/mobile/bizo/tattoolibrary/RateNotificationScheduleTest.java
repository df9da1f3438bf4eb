/*
 * Checks when the rate notification service posts notifications and schedules its next alarm. Each
 * test fakes the first-run time and shown count in RateNotificationManager's preferences, then
 * runs the service or fires its alarm. It then reads the notification count, the stored shown
 * count and the next scheduled alarm.
 */
package com.mobile.bizo.tattoolibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.mobile.bizo.rating.RateActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class RateNotificationScheduleTest {
	/**
	 * All day offsets in these tests are multiples of this constant, and alarm times are compared
	 * to within 100 ms.
	 */
	private static final long DAY = RateNotificationManager.ONE_DAY_MILLIS;

	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Backdates the first run by days * DAY, truncated to a long, and sets the shown count. commit
	 * writes synchronously, so the next service run sees both values.
	 */
	private void startedDaysAgo(double days, int shown) {
		app.getSharedPreferences(RateNotificationManager.PREFS_NAME, Context.MODE_PRIVATE).edit()
				.putLong(RateNotificationManager.FIRST_RUN_TIME_KEY, System.currentTimeMillis() - (long) (days * DAY))
				.putInt(RateNotificationManager.SHOWN_COUNT_KEY, shown).commit();
	}

	private void runService() {
		// Creates the service and calls onHandleIntent directly on the test thread, so its work is
		// done when this returns.
		Robolectric.buildService(RateNotificationService.class).create().get().onHandleIntent(new Intent());
	}

	private ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
	}

	private int notifications() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size();
	}

	@Test
	public void notificationsComeOnTheFirstSixthAndTwentyFirstDay() {
		runService();
		long first = RateNotificationManager.getFirstRunTime(app);
		assertEquals(0, notifications());
		// The very first run only records the first-run time: no notification yet, and the alarm
		// is set one day after it.
		assertEquals(first + DAY, alarms().getNextScheduledAlarm().triggerAtTime, 100);

		// Three steps: slightly over 1, 6 and 21 days after the first run, with shown counts 0, 1
		// and 2. Each run must raise the count by one and show one notification. Step 0 expects
		// the alarm at first + 6 days, step 1 at first + 21 days, and step 2 expects no alarm at
		// all.
		double[] daysAgo = {1.01, 6.01, 21.01};
		long[] next = {6 * DAY, 21 * DAY};
		for (int i = 0; i < daysAgo.length; i++) {
			startedDaysAgo(daysAgo[i], i);
			// Re-read because startedDaysAgo has just rewritten the first-run time.
			first = RateNotificationManager.getFirstRunTime(app);
			runService();
			assertEquals(i + 1, RateNotificationManager.getShownCount(app));
			assertEquals(1, notifications());
			ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
			if (i < next.length) {
				assertEquals(first + next[i], alarm.triggerAtTime, 100);
			} else {
				assertNull(alarm);
			}
		}
	}

	@Test
	public void hiddenRatingStopsTheNotificationsAndTheirSchedule() {
		// Seven days in with one notification already shown, the hide flag must suppress the
		// notification. It must also leave the count at 1 and clear every alarm.
		startedDaysAgo(7, 1);
		RateActivity.setRateDialogHideFlag(app, true);
		runService();
		assertEquals(0, notifications());
		assertEquals(1, RateNotificationManager.getShownCount(app));
		assertTrue(alarms().getScheduledAlarms().isEmpty());
	}

	@Test
	public void dueAlarmShowsTheNotificationAndSchedulesTheNextWithoutABackgroundServiceStart() throws Exception {
		startedDaysAgo(1.01, 0);
		RateNotificationManager.scheduleNextNotification(app);
		long first = RateNotificationManager.getFirstRunTime(app);
		// Fires the alarm's pending intent by hand, then idles the main looper so the broadcast is
		// delivered. No service may be started; the notification and the next alarm (first + 6
		// days) must come from that delivery alone.
		alarms().getNextScheduledAlarm().operation.send();
		ShadowLooper.idleMainLooper();
		assertNull(shadowOf(app).getNextStartedService());
		assertEquals(1, notifications());
		assertEquals(1, RateNotificationManager.getShownCount(app));
		assertEquals(first + 6 * DAY, alarms().getNextScheduledAlarm().triggerAtTime, 100);
	}
}
