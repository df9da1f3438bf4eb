/*
 * An AsyncTask that inserts one feedback row into a local SQLite table in doInBackground and
 * passes SAVED or FAILED to the callback in onPostExecute. FeedbackDatabase creates the table the
 * first time the database is opened. Each run opens its own helper and closes it at the end.
 */
package com.mobile.bizo.rating;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;
import android.util.Log;

/**
 * Keeps one feedback (app tag, rating, text, time) in the local feedback database and reports
 * the result to its callback on the UI thread.
 */
public class SendFeedbackDBTask extends AsyncTask<Void, Void, SendFeedbackDBTask.FeedbackResult> {
	public static final String DATABASE_NAME = "feedback.db";
	public static final String TABLE_NAME = "Feedback";

	public enum FeedbackResult {
		SAVED, FAILED
	}

	public interface FeedbackSendCallback {
		void onResult(FeedbackResult feedbackResult);
	}

	protected final Context context;
	protected final String appTag;
	protected final int rating;
	protected final String feedback;
	protected final FeedbackSendCallback callback;

	public SendFeedbackDBTask(Context context, String appTag, int rating, String feedback, FeedbackSendCallback callback) {
		// Only the application context is kept, so a task that outlives its screen holds no
		// Activity.
		this.context = context.getApplicationContext();
		this.appTag = appTag;
		this.rating = rating;
		this.feedback = feedback;
		this.callback = callback;
	}

	public static class FeedbackDatabase extends SQLiteOpenHelper {
		public FeedbackDatabase(Context context) {
			// Version 1; onCreate runs only when the database file does not exist yet.
			super(context, DATABASE_NAME, null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// SQLite assigns Id, and Time holds epoch milliseconds.
			db.execSQL("CREATE TABLE " + TABLE_NAME + " (Id INTEGER PRIMARY KEY AUTOINCREMENT, App TEXT, Rating INTEGER, Text TEXT, Time INTEGER)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	@Override
	protected FeedbackResult doInBackground(Void... params) {
		FeedbackDatabase database = new FeedbackDatabase(context);
		try {
			ContentValues values = new ContentValues();
			values.put("App", appTag);
			values.put("Rating", rating);
			values.put("Text", feedback);
			values.put("Time", System.currentTimeMillis());
			// insert returns -1 on failure instead of throwing, so both failure paths map to
			// FAILED.
			return database.getWritableDatabase().insert(TABLE_NAME, null, values) != -1 ? FeedbackResult.SAVED : FeedbackResult.FAILED;
		} catch (RuntimeException e) {
			Log.e("SendFeedbackDBTask", "Saving feedback failed", e);
			return FeedbackResult.FAILED;
		} finally {
			// Closed on every path, including failure.
			database.close();
		}
	}

	@Override
	protected void onPostExecute(FeedbackResult result) {
		// The callback is optional.
		if (callback != null) {
			callback.onResult(result);
		}
	}
}
