package com.mobile.bizo.tattoolibrary;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public class PromotionService extends IntentService {
	
	public static final String DISABLE_NOTIFICATION_EXTRA = "disableNotification";
	
    public PromotionService() {
        super("PromotionService");
    }

    /**
     * The IntentService calls this method from the default worker thread with
     * the intent that started the service. When this method returns, IntentService
     * stops the service, as appropriate.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
    	Context context = getApplicationContext();
    	
    	//Check if it's elapsed time to refresh promotions
    	if(PromotionManager.isIntervalElapsed(context)) {
    		// Schedule promotion update
    		UsageManager.setPromotionTattoosUpdateNeeded(context, true);
    		// Restart the timer
    		PromotionManager.resetPromotionTimer(context);
    		
    		//Check if promotion can be shown on current date
    		if(!PromotionManager.shouldShow(context)) {
				// The update flag set above stays set even when returning here.
				return;
			}
    		
    		// Initiate promotion update
    		TattooLibraryApp app = (TattooLibraryApp)getApplication();
    		app.getCacheManager().updatePromotions();
    		
    		boolean disableNotification = intent.getBooleanExtra(DISABLE_NOTIFICATION_EXTRA, false);
    		boolean purchasedPromotion = SettingsFragment.isPromotionEnabled(context);
    		
    		//Show notification if available
    		if(PromotionManager.isEnabled(context) && !disableNotification && purchasedPromotion) {
    			PromotionManager.showNotification(context);
    		}
    	}
    }
    
}
