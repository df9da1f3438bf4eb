/*
 * Wraps one AdMob InterstitialAd and keeps it loaded: it loads on creation, after every close and
 * after a show that found no ad. Two callbacks can be pending. callback belongs to the ad now on
 * screen and is cleared when that ad closes. asyncCallback belongs to a showFullscreenAdAsync
 * wait; takeAsyncCallback always clears it together with its timeout, so each wait ends with one
 * event from load, failure or timeout.
 */
package com.mobile.bizo.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.LoadAdError;

/**
 * One AdMob interstitial. It starts loading on creation and loads the next ad when one is closed.
 */
public class AdManager extends AbstractAdManager {

	/**
	 * Events of showFullscreenAdAsync. onAdLoaded returns true when it takes care of the loaded ad
	 * itself; with false the ad is shown.
	 */
	public static class AdmobCallback extends AdCallback {

		public boolean onAdLoaded(IAdManager manager) {
			return false;
		}

		public void onTimeoutReached(IAdManager manager) {
		}
	}

	protected Context context;
	protected InterstitialAd interstitialAd;
	protected AdCallback callback;
	protected AdmobCallback asyncCallback;
	protected Handler handler;
	protected Runnable timeoutRunnable;

	/**
	 * @param adUnitId - AdMob ad unit id
	 */
	public AdManager(Context context, String adUnitId) {
		this.context = context;
		// Bound to the main looper, so the timeout runnable runs on the UI thread whichever thread
		// started the wait.
		this.handler = new Handler(Looper.getMainLooper());
		interstitialAd = new InterstitialAd(context);
		interstitialAd.setAdUnitId(adUnitId);
		interstitialAd.setAdListener(new AdListener() {
			@Override
			public void onAdLoaded() {
				AdManager.this.onAdLoaded();
			}

			@Override
			public void onAdFailedToLoad(LoadAdError error) {
				// A load failure ends only an async wait; a plain showFullscreenAd caller was
				// already told onAdFailedToLoad when it found no ad ready.
				AdmobCallback waiting = takeAsyncCallback();
				if (waiting != null) {
					waiting.onAdFailedToLoad(AdManager.this);
				}
			}

			@Override
			public void onAdOpened() {
				if (callback != null) {
					callback.onAdOpened(AdManager.this);
				}
			}

			@Override
			public void onAdClosed() {
				// The field is cleared before notifying, so a callback that starts another show
				// from onAdClosed is not wiped out afterwards.
				AdCallback closed = callback;
				callback = null;
				if (closed != null) {
					closed.onAdClosed(AdManager.this);
				}
				// Reloads after every close so that the next show has an ad.
				loadAd();
			}
		});
		loadAd();
	}

	@Override
	public boolean isAdReady() {
		return interstitialAd.isLoaded();
	}

	@Override
	public boolean loadAd() {
		// This guard keeps at most one request in flight and never replaces a loaded ad; in that
		// case the method returns false.
		if (interstitialAd.isLoaded() || interstitialAd.isLoading()) {
			return false;
		}
		interstitialAd.loadAd(new AdRequest.Builder().build());
		return true;
	}

	@Override
	public boolean showFullscreenAd() {
		return showFullscreenAd(null);
	}

	@Override
	public boolean showFullscreenAd(AdCallback callback) {
		if (!isAdsEnabled()) {
			if (callback != null) {
				callback.onAdsDisabled(this);
			}
			return false;
		}
		// With no ad ready, the caller is told at once and a load starts for next time; loadAd
		// does nothing if a load is already running.
		if (!isAdReady()) {
			if (callback != null) {
				callback.onAdFailedToLoad(this);
			}
			loadAd();
			return false;
		}
		// Stored so the listener's opened and closed events reach this caller; it replaces any
		// earlier show's callback.
		this.callback = callback;
		interstitialAd.show();
		return true;
	}

	/**
	 * Waits at most timeoutMillis for an ad. When one is (or becomes) ready, callback.onAdLoaded
	 * decides whether it is shown; otherwise onTimeoutReached or onAdFailedToLoad ends the wait.
	 */
	public void showFullscreenAdAsync(long timeoutMillis, final AdmobCallback callback) {
		// Silently cancels any earlier wait: its callback gets no event and its timeout is
		// removed.
		takeAsyncCallback();
		if (!isAdsEnabled()) {
			callback.onAdsDisabled(this);
			return;
		}
		if (isAdReady()) {
			// If the callback returns true, it takes care of the ad itself. If it returns false,
			// the ad is shown through showFullscreenAd, which then reports opening and closing to
			// the same callback.
			if (!callback.onAdLoaded(this)) {
				showFullscreenAd(callback);
			}
			return;
		}
		asyncCallback = callback;
		timeoutRunnable = new Runnable() {
			@Override
			public void run() {
				AdmobCallback waiting = takeAsyncCallback();
				if (waiting != null) {
					waiting.onTimeoutReached(AdManager.this);
				}
			}
		};
		// Example with timeoutMillis 3000. If the ad loads after 1 s, onAdLoaded takes the
		// callback and removes the timeout. If nothing has loaded by 3 s, the timeout takes the
		// callback and calls onTimeoutReached. A later load then finds no waiter and leaves the ad
		// ready.
		handler.postDelayed(timeoutRunnable, timeoutMillis);
		loadAd();
	}

	@Override
	protected void onAdLoaded() {
		super.onAdLoaded();
		// Only the first of load, failure or timeout finds the waiter, because takeAsyncCallback
		// clears it.
		AdmobCallback waiting = takeAsyncCallback();
		if (waiting != null && !waiting.onAdLoaded(this)) {
			showFullscreenAd(waiting);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Drops a pending wait and its timeout so that no event reaches a destroyed screen; the
		// shown-ad callback is dropped as well.
		takeAsyncCallback();
		callback = null;
	}

	/**
	 * Ends a pending showFullscreenAdAsync wait and returns its callback, or null when none waits.
	 */
	protected AdmobCallback takeAsyncCallback() {
		if (timeoutRunnable != null) {
			handler.removeCallbacks(timeoutRunnable);
			timeoutRunnable = null;
		}
		AdmobCallback waiting = asyncCallback;
		asyncCallback = null;
		return waiting;
	}
}
