/*
 * Initializes AATKit when constructed and routes its callbacks to per-placement listeners. A
 * single dispatcher delegate is given to AATKit; for each event that carries a placement id it
 * looks up the delegate stored through setDelegate and forwards the call, and it drops events for
 * ids with nothing registered. Consent is taken from the app's GDPR flags, both at init and
 * whenever reconfigure is called. A separate map lets other code park an arbitrary payload object
 * per placement id.
 */
package com.mobile.bizo.tattoolibrary;

import android.app.Application;
import android.content.Context;
import android.os.Build;

import com.intentsoftware.addapptr.AATKit;
import com.intentsoftware.addapptr.AATKitConfiguration;
import com.intentsoftware.addapptr.AATKitRuntimeConfiguration;
import com.intentsoftware.addapptr.AdNetwork;
import com.intentsoftware.addapptr.BannerPlacementLayout;
import com.intentsoftware.addapptr.NonIABConsent;
import com.intentsoftware.addapptr.SimpleConsent;
import com.intentsoftware.addapptr.ad.VASTAdData;
import com.mobile.bizo.common.AppLibraryActivity;
import com.mobile.bizo.common.Log;

import java.util.HashMap;
import java.util.Map;

public class AdsManager {

	/**
	 * One delegate per placement id; setDelegate overwrites and removeDelegate clears the entry.
	 */
	protected Map<Integer, AATKit.Delegate> delegates = new HashMap<Integer, AATKit.Delegate>();
	/**
	 * Only setPayload, getPayload and removePayload touch this map; the dispatcher never reads it.
	 */
	protected Map<Integer, Object> payloads = new HashMap<Integer, Object>();

	/**
	 * GDPR not accepted gives UNKNOWN, accepted with personalized ads gives OBTAINED, and accepted
	 * without them gives WITHHELD; whether consent is required at all comes separately from
	 * isGDPRRequired.
	 */
	protected void applyConsent(Context context, AATKitRuntimeConfiguration configuration) {
		configuration.setConsentRequired(AppLibraryActivity.isGDPRRequired(context));

		NonIABConsent consent = null;
		if(!AppLibraryActivity.isGDPRAccepted(context)) {
			consent = NonIABConsent.UNKNOWN;
		} else {
			if(AppLibraryActivity.isPersonalizedAdsAccepted(context)) {
				consent = NonIABConsent.OBTAINED;
			} else {
				consent = NonIABConsent.WITHHELD;
			}
		}
		SimpleConsent simpleConsent = new SimpleConsent(consent);
		configuration.setConsent(simpleConsent);
	}

	/**
	 * Re-reads the consent flags and pushes them to an already initialized AATKit without running
	 * init again.
	 */
	public void reconfigure(Context context) {
		AATKitRuntimeConfiguration configuration = new AATKitRuntimeConfiguration();
		applyConsent(context, configuration);
		AATKit.reconfigure(configuration);
	}

	/**
	 * Constructing this object has the side effect of initializing AATKit.
	 */
	public AdsManager(Context context) {
		initAds(context);
	}

	protected void initAds(Context context) {
		AATKitConfiguration configuration = new AATKitConfiguration((Application) context.getApplicationContext());

		// Each forwarding method reads the map at call time, so delegates added or removed after
		// init take effect immediately.
		AATKit.Delegate dispatcherDelegate = new AATKit.Delegate() {
			@Override
			public void aatkitHaveAd(int placementId) {
				AATKit.Delegate callback = delegates.get(placementId);
				if (callback != null) {
					callback.aatkitHaveAd(placementId);
				}
			}

			@Override
			public void aatkitHaveAdForPlacementWithBannerView(int placementId, BannerPlacementLayout view) {
				AATKit.Delegate callback = delegates.get(placementId);
				if (callback != null) {
					callback.aatkitHaveAdForPlacementWithBannerView(placementId, view);
				}
			}

			@Override
			public void aatkitHaveVASTAd(int placementId, VASTAdData vastAdData) {
				AATKit.Delegate callback = delegates.get(placementId);
				if (callback != null) {
					callback.aatkitHaveVASTAd(placementId, vastAdData);
				}
			}

			@Override
			public void aatkitNoAd(int placementId) {
				AATKit.Delegate callback = delegates.get(placementId);
				if (callback != null) {
					callback.aatkitNoAd(placementId);
				}
			}

			// Not forwarded, as this event carries no placement id to route by.
			@Override
			public void aatkitObtainedAdRules(boolean haveAds) {
			}

			@Override
			public void aatkitPauseForAd(int placementId) {
				AATKit.Delegate callback = delegates.get(placementId);
				// Pause and resume events are also logged with whatever delegate was found,
				// including null.
				Log.i("test", "pauseForAd for placementId="+placementId+", callback="+callback);
				if (callback != null) {
					callback.aatkitPauseForAd(placementId);	
				}
			}

			@Override
			public void aatkitUnknownBundleId() {
			}

			@Override
			public void aatkitResumeAfterAd(int placementId) {
				AATKit.Delegate callback = delegates.get(placementId);
				Log.i("test", "resumeAfterAd for placementId="+placementId+", callback="+callback);
				if (callback != null) {
					callback.aatkitResumeAfterAd(placementId);
				}
			}

			@Override
			public void aatkitShowingEmpty(int placementId) {
				AATKit.Delegate callback = delegates.get(placementId);
				if (callback != null) {
					callback.aatkitShowingEmpty(placementId);
				}
			}

			@Override
			public void aatkitUserEarnedIncentive(int placementId) {
				AATKit.Delegate callback = delegates.get(placementId);
				if (callback != null) {
					callback.aatkitUserEarnedIncentive(placementId);
				}
			}
		};

		configuration.setUseDebugShake(false);

		// The init configuration is passed where an AATKitRuntimeConfiguration is expected, so the
		// same consent mapping serves both init and reconfigure.
		applyConsent(context, configuration);

		configuration.setDelegate(dispatcherDelegate);

		// UnityAds is disabled below API 21
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			AATKit.setNetworkEnabled(AdNetwork.UNITYADS, false);
		}

		AATKit.init(configuration);
	}

	/**
	 * Returns the stored payload, or null if there is none, and deletes the entry.
	 */
	public Object removePayload(int placementId) {
		return payloads.remove(placementId);
	}

	public void removeDelegate(int placementId) {
		delegates.remove(placementId);
	}

	public void setDelegate(int placementId, AATKit.Delegate delegate) {
		delegates.put(placementId, delegate);
	}

	public void setPayload(int placementId, Object payload) {
		payloads.put(placementId, payload);
	}

	/**
	 * Unlike removePayload, this leaves the entry in place.
	 */
	public Object getPayload(int placementId) {
		return payloads.get(placementId);
	}
}
