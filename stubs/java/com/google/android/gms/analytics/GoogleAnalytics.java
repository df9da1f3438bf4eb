// Stand-in for Google Analytics (Play services) com.google.android.gms.analytics.GoogleAnalytics;
// only the members this project calls. Nothing is sent anywhere.
package com.google.android.gms.analytics;

import android.content.Context;

public final class GoogleAnalytics {
	private static GoogleAnalytics instance;

	private GoogleAnalytics() {
	}

	public static synchronized GoogleAnalytics getInstance(Context context) {
		if (instance == null) {
			instance = new GoogleAnalytics();
		}
		return instance;
	}

	/**
	 * The tracking id is ignored, and each call makes a new Tracker.
	 */
	public Tracker newTracker(String trackingId) {
		return new Tracker();
	}
}
