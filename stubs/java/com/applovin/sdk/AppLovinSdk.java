// Stand-in for AppLovin's com.applovin.sdk.AppLovinSdk (old static API); only the members this
// project calls. Nothing to start: no network.
package com.applovin.sdk;

import android.content.Context;

public final class AppLovinSdk {
	private static AppLovinSdk instance;
	private final Context context;

	private AppLovinSdk(Context context) {
		this.context = context;
	}

	public static synchronized void initializeSdk(Context context) {
		getInstance(context);
	}

	public static synchronized AppLovinSdk getInstance(Context context) {
		if (instance == null) {
			instance = new AppLovinSdk(context.getApplicationContext());
		}
		return instance;
	}

	public Context getApplicationContext() {
		return context;
	}
}
