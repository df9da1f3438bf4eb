package com.mobile.bizo.tattoolibrary;

class ResultActivityRunnable implements Runnable {
	final StartActivityRunnable startRunnable;
	ResultActivityRunnable(StartActivityRunnable runnable) {
		startRunnable = runnable;
	}
	
	@Override
	public void run() {
		// 103 is the request code the result comes back with.
		startRunnable.mainActivity.startActivityForResult(startRunnable.intent, 103);
	}
}
