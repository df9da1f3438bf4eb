// Stand-in for Google Analytics (Play services) com.google.android.gms.analytics.Tracker; the
// project only obtains one. Nothing is sent anywhere.
package com.google.android.gms.analytics;

public class Tracker {
	Tracker() {
	}
}
