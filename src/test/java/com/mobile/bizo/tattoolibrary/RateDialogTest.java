/*
 * Drives the rate prompt that MainActivity shows on back from the menu, through the Robolectric UI
 * shadows. A high rating must open the store page; a low one must open a second feedback dialog
 * whose text ends up in the feedback database. Both paths must set the hide flag so the prompt is
 * not shown again.
 */
package com.mobile.bizo.tattoolibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.widget.EditText;
import android.widget.RatingBar;

import com.mobile.bizo.rating.SendFeedbackDBTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class RateDialogTest {

	/** Back on the menu asks for a rating; gives the stars and returns the rate dialog. */
	private AlertDialog rateOnBack(MainActivity activity, int stars) {
		activity.onBackPressed();
		// Runs the work posted to the main looper so the dialog is actually shown before
		// getLatestDialog reads it.
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		((RatingBar) dialog.findViewById(R.id.rate_rating_bar)).setRating(stars);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idles again so the work that follows the click, either a store launch or a feedback
		// dialog, has run before the caller checks.
		shadowOf(Looper.getMainLooper()).idle();
		return dialog;
	}

	@Test
	public void highRatingOpensTheStorePage() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		rateOnBack(activity, 5);
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertNotNull(started);
		// Five stars must start a view of the market details URI for this package.
		assertEquals("market://details?id=" + activity.getPackageName(), started.getDataString());
		assertTrue(activity.isHideFlagSet());
	}

	@Test
	public void lowRatingKeepsTheFeedbackInTheDatabase() throws Exception {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		AlertDialog rateDialog = rateOnBack(activity, 2);
		// With two stars no activity is started; the latest dialog must instead be a new feedback
		// dialog, not the rate dialog.
		assertNull(shadowOf(activity).getNextStartedActivity());
		AlertDialog feedbackDialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertTrue(feedbackDialog != rateDialog);
		((EditText) feedbackDialog.findViewById(R.id.rate_feedback_text)).setText("too few roses");
		feedbackDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

		SQLiteDatabase db = new SendFeedbackDBTask.FeedbackDatabase(activity).getReadableDatabase();
		Cursor cursor = null;
		// The feedback row may appear only after the click returns. The loop idles the main looper
		// and queries up to 500 times, 10 ms apart (about 5 s), closing each empty cursor before
		// retrying.
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			cursor = db.rawQuery("SELECT App, Rating, Text FROM Feedback", null);
			if (cursor.moveToFirst()) {
				break;
			}
			cursor.close();
			Thread.sleep(10);
		}
		// The row must carry the app name "tattoo", the chosen rating 2 and the typed text.
		assertEquals("tattoo", cursor.getString(0));
		assertEquals(2, cursor.getInt(1));
		assertEquals("too few roses", cursor.getString(2));
		cursor.close();
		db.close();
		assertTrue(activity.isHideFlagSet());
	}
}
