/*
 * Starts the wrapped StartActivityRunnable's intent from its MainActivity for a result, using
 * REQUEST_CHOOSE_CUSTOM_TATTOO as the request code.
 */
package com.mobile.bizo.tattoolibrary;

class ResultActivityRunnable implements Runnable {
	final StartActivityRunnable startRunnable;
	ResultActivityRunnable(StartActivityRunnable runnable) {
		startRunnable = runnable;
	}
	
	@Override
	public void run() {
		startRunnable.mainActivity.startActivityForResult(startRunnable.intent, MainActivity.REQUEST_CHOOSE_CUSTOM_TATTOO);
	}
}
