// Stand-in for Google Mobile Ads (19.x API) com.google.android.gms.ads.AdView (a banner); only the
// members this project calls. No ad content is fetched: loadAd shows at once a placeholder of the
// ad size named by the ad unit id (stubads.BannerPlaceholder) and reports onAdLoaded, posted to the
// main thread.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import stubads.BannerPlaceholder;

public class AdView extends FrameLayout {
	private final Handler handler = new Handler(Looper.getMainLooper());
	private AdSize adSize;
	private String adUnitId;
	private AdListener adListener;
	private boolean destroyed;

	public AdView(Context context) {
		super(context);
	}

	public void setAdSize(AdSize adSize) {
		this.adSize = adSize;
	}

	public void setAdUnitId(String adUnitId) {
		this.adUnitId = adUnitId;
	}

	public AdListener getAdListener() {
		return adListener;
	}

	public void setAdListener(AdListener adListener) {
		this.adListener = adListener;
	}

	public void loadAd(AdRequest request) {
		if (adSize == null || adUnitId == null) {
			throw new IllegalStateException("The ad size and ad unit ID must be set before loadAd is called.");
		}
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (destroyed) {
					return;
				}
				BannerPlaceholder.show(AdView.this, adUnitId, adSize.getWidth(), adSize.getHeight());
				if (adListener != null) {
					adListener.onAdLoaded();
				}
			}
		});
	}

	/**
	 * Does nothing here, unlike the SDK, which pauses the banner's extra processing.
	 */
	public void pause() {
	}

	public void resume() {
	}

	public void destroy() {
		destroyed = true;
	}
}
