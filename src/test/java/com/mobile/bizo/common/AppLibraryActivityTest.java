package com.mobile.bizo.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Looper;
import android.widget.EditText;
import android.widget.RatingBar;

import org.robolectric.RuntimeEnvironment;

import com.android.vending.billing.util.IabHelper;
import com.mobile.bizo.rating.RateActivity;
import com.mobile.bizo.rating.SendFeedbackDBTask;
import com.mobile.bizo.tattoolibrary.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class AppLibraryActivityTest {

	/** Starts billing as the app's activities do, and records what the store reports as bought. */
	public static class BillingActivity extends AppLibraryActivity {
		final List<String> bought = new ArrayList<String>();

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			initBilling();
		}

		@Override
		protected void onItemBought(String sku, boolean performBatch) {
			bought.add(sku);
		}
	}

	@After
	public void tearDown() {
		IabHelper.clearTestPurchases();
		Locale.setDefault(Locale.US);
	}

	@Test
	public void storeAnswersUnpaidUnlessTheTestSetsAPurchase() {
		BillingActivity activity = Robolectric.buildActivity(BillingActivity.class).setup().get();
		activity.purchaseItem("pro_version");
		assertTrue(activity.bought.isEmpty());

		IabHelper.addTestPurchase(IabHelper.ITEM_TYPE_INAPP, "pro_version");
		activity.purchaseItem("pro_version");
		assertEquals(1, activity.bought.size());
		assertEquals("pro_version", activity.bought.get(0));
	}

	private AlertDialog rate(AppLibraryActivity activity, int stars, SendFeedbackDBTask.FeedbackSendCallback callback) {
		activity.showRateAndFeedbackDialog("rate", "low", 3, 2000, "hide", "rate", false,
				activity.createFeedbackDatabaseCallback("tattoo", callback));
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		((RatingBar) dialog.findViewById(R.id.rate_rating_bar)).setRating(stars);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return dialog;
	}

	@Test
	public void highRatingOpensTheStorePage() {
		AppLibraryActivity activity = Robolectric.buildActivity(AppLibraryActivity.class).setup().get();
		rate(activity, 5, null);
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertNotNull(started);
		assertEquals("market://details?id=" + activity.getPackageName(), started.getDataString());
		assertTrue(activity.isHideFlagSet());
	}

	@Test
	public void lowRatingKeepsTheFeedbackInTheDatabase() throws Exception {
		AppLibraryActivity activity = Robolectric.buildActivity(AppLibraryActivity.class).setup().get();
		final SendFeedbackDBTask.FeedbackResult[] result = new SendFeedbackDBTask.FeedbackResult[1];
		AlertDialog rateDialog = rate(activity, 2, new SendFeedbackDBTask.FeedbackSendCallback() {
			@Override
			public void onResult(SendFeedbackDBTask.FeedbackResult feedbackResult) {
				result[0] = feedbackResult;
			}
		});
		assertTrue(shadowOf(activity).getNextStartedActivity() == null);
		AlertDialog feedbackDialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertTrue(feedbackDialog != rateDialog);
		((EditText) feedbackDialog.findViewById(R.id.rate_feedback_text)).setText("too few roses");
		feedbackDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		for (int i = 0; i < 500 && result[0] == null; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertEquals(SendFeedbackDBTask.FeedbackResult.SAVED, result[0]);
		SQLiteDatabase db = new SendFeedbackDBTask.FeedbackDatabase(activity).getReadableDatabase();
		Cursor cursor = db.rawQuery("SELECT App, Rating, Text FROM Feedback", null);
		assertTrue(cursor.moveToFirst());
		assertEquals("tattoo", cursor.getString(0));
		assertEquals(2, cursor.getInt(1));
		assertEquals("too few roses", cursor.getString(2));
		cursor.close();
		db.close();
		assertTrue(RateActivity.isHideFlagSet(activity));
	}

	@Test
	public void consentIsAskedOnlyInTheEuAndKeepsTheChoice() {
		Context context = RuntimeEnvironment.getApplication();
		Locale.setDefault(Locale.US);
		assertFalse(AppLibraryActivity.isGDPRRequired(context));
		assertFalse(AppLibraryActivity.isCookiesRequired(context));

		Locale.setDefault(Locale.GERMANY);
		assertTrue(AppLibraryActivity.isGDPRRequired(context));
		assertTrue(AppLibraryActivity.isCookiesRequired(context));
		assertFalse(AppLibraryActivity.isGDPRAccepted(context));
		assertFalse(AppLibraryActivity.isPersonalizedAdsAccepted(context));

		AppLibraryActivity.setPersonalizedAdsAccepted(context, false);
		assertTrue(AppLibraryActivity.isGDPRAccepted(context));
		assertFalse(AppLibraryActivity.isPersonalizedAdsAccepted(context));
		AppLibraryActivity.setPersonalizedAdsAccepted(context, true);
		assertTrue(AppLibraryActivity.isPersonalizedAdsAccepted(context));
	}

	@Test
	public void ageAnswerDecidesAdulthoodAndIsAskedOnce() {
		AppLibraryActivity activity = Robolectric.buildActivity(AgeActivity.class).setup().get();
		assertFalse(AppLibraryActivity.isUserAdult(activity));
		assertTrue(activity.showUserAgeDialogIfNecessary());
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(AppLibraryActivity.UserAge.CHILD, ((AgeActivity) activity).age);
		assertFalse(AppLibraryActivity.isUserAdult(activity));
		assertFalse(activity.showUserAgeDialogIfNecessary());
	}

	public static class AgeActivity extends AppLibraryActivity {
		UserAge age;

		@Override
		protected void onUserAgeAcquired(UserAge userAge) {
			age = userAge;
		}
	}
}
