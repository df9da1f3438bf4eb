/*
 * Holds an activity and an intent, and when run routes the launch through the activity's
 * write-external-storage permission request.
 */
package com.mobile.bizo.tattoolibrary;

import android.content.Intent;

class StartActivityRunnable implements Runnable {
	final MainActivity mainActivity;
	final Intent intent;
	StartActivityRunnable(MainActivity mainActivity, Intent intent) {
		this.mainActivity = mainActivity;
		this.intent = intent;
	}
	
	@Override
	public void run() {
		ResultActivityRunnable runnable = new ResultActivityRunnable(this);
		
		// The same runnable is given for both arguments, so whichever one the activity runs, the
		// intent is started for a result.
		mainActivity.requestWriteExternalPermissionOrRun(runnable, runnable);
	}
}
