// Stand-in for Firebase Analytics' com.google.firebase.analytics.FirebaseAnalytics; only the
// members this project calls. Events are recorded in memory (getLoggedEvents, the stand-in's own)
// and in the log; nothing is sent anywhere.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class FirebaseAnalytics {
	private static FirebaseAnalytics instance;
	private final List<String> events = new ArrayList<String>();

	private FirebaseAnalytics() {
	}

	public static synchronized FirebaseAnalytics getInstance(Context context) {
		if (instance == null) {
			instance = new FirebaseAnalytics();
		}
		return instance;
	}

	public void logEvent(String name, Bundle params) {
		Log.d("FirebaseAnalytics", "event " + name + " " + params);
		synchronized (events) {
			events.add(name);
		}
	}

	/** Names of the events logged so far, oldest first. */
	public List<String> getLoggedEvents() {
		synchronized (events) {
			return Collections.unmodifiableList(new ArrayList<String>(events));
		}
	}
}
