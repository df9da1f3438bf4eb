package com.mobile.bizo.tattoolibrary;

import android.annotation.SuppressLint;
import android.content.Context;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

import com.google.common.util.concurrent.ListenableFuture;
import com.mobile.bizo.common.Log;

/**
 * Runs the same steps as PromotionService; a run before the week is over queues the next check.
 * All work runs inside startWork, which returns an already completed future.
 */
public class PromotionWorker extends ListenableWorker {
	
	protected Data inputData;
	
	public PromotionWorker(Context context, WorkerParameters workerParams) {
		super(context, workerParams);
		
		inputData = workerParams.getInputData();
	}

	@Override
	@SuppressLint("RestrictedApi")
	public ListenableFuture<ListenableWorker.Result> startWork() {
		Context context = getApplicationContext();
		final androidx.work.impl.utils.futures.SettableFuture<ListenableWorker.Result> future = androidx.work.impl.utils.futures.SettableFuture.create();
		
		//Check if it's elapsed time to refresh promotions
		if(PromotionManager.isIntervalElapsed(context)) {
			// Schedule promotion update
			UsageManager.setPromotionTattoosUpdateNeeded(context, true);
			// Restart the timer
			PromotionManager.resetPromotionTimer(context);
			
			//Check if promotion can be shown on current date
			if(!PromotionManager.shouldShow(context)) {
				// Success is still reported; the update flag and timer were set above.
				future.set(ListenableWorker.Result.success());
				return future;
			}
			
			// Initiate promotion update
			TattooLibraryApp app = (TattooLibraryApp) context;
			app.getCacheManager().updatePromotions();
			
			boolean disableNotification = isNotificationDisabled(context);
			boolean purchasedPromotion = SettingsFragment.isPromotionEnabled(context);
			
			//Show notification if available
			if(PromotionManager.isEnabled(context) && !disableNotification && purchasedPromotion) {
				PromotionManager.showNotification(context);
			}
		} else {
			// An early run (scheduleSoon replaced the weekly check) queues the check for the end
			// of the week.
			PromotionManager.scheduleWork(context, UsageManager.getLastPromotionUpdateTime(context) + PromotionManager.WEEK_MILLIS - System.currentTimeMillis(), false);
		}
		
		// Every path reports success, so no retry is ever requested.
		future.set(ListenableWorker.Result.success());
		return future;
	}
	
	/**
	 * Returns false when there is no input data or reading it fails; failures are logged, not
	 * thrown.
	 */
	protected boolean isNotificationDisabled(Context context) {
		boolean disableNotification = false;
		if(inputData != null) {
			try {
				disableNotification = inputData.getBoolean(PromotionService.DISABLE_NOTIFICATION_EXTRA, disableNotification);
			}
			catch (RuntimeException e) {
				Log.e("PromotionWorder", "isNotificationDisabled exception", e);
			}
		}
		
		return disableNotification;
	}
	
}
