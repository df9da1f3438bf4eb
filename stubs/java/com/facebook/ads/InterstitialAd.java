// Stand-in for Facebook Audience Network's com.facebook.ads.InterstitialAd; only the members this
// project calls. No network: loadAd reports onAdLoaded at once; show() reports
// onInterstitialDisplayed and then onInterstitialDismissed (the ad is closed), in the SDK's order,
// each posted to the main thread.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd implements Ad {

	public interface InterstitialLoadAdConfig {
	}

	public interface InterstitialAdLoadConfigBuilder {
		InterstitialAdLoadConfigBuilder withAdListener(InterstitialAdListener listener);

		InterstitialLoadAdConfig build();
	}

	private final Handler handler = new Handler(Looper.getMainLooper());
	private InterstitialAdListener listener;
	private boolean loaded;
	private boolean destroyed;

	/**
	 * The context and placement ID are ignored; the SDK uses them to request the ad.
	 */
	public InterstitialAd(Context context, String placementId) {
	}

	public InterstitialAdLoadConfigBuilder buildLoadAdConfig() {
		return new InterstitialAdLoadConfigBuilder() {
			private InterstitialAdListener configListener;

			@Override
			public InterstitialAdLoadConfigBuilder withAdListener(InterstitialAdListener listener) {
				configListener = listener;
				return this;
			}

			@Override
			public InterstitialLoadAdConfig build() {
				return new Config(configListener);
			}
		};
	}

	public void loadAd(InterstitialLoadAdConfig config) {
		listener = listenerOf(config);
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (!destroyed) {
					loaded = true;
					if (listener != null) {
						listener.onAdLoaded(InterstitialAd.this);
					}
				}
			}
		});
	}

	public boolean isAdLoaded() {
		return loaded && !destroyed;
	}

	public boolean show() {
		if (!isAdLoaded()) {
			return false;
		}
		loaded = false;
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.onInterstitialDisplayed(InterstitialAd.this);
					listener.onLoggingImpression(InterstitialAd.this);
				}
			}
		});
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.onInterstitialDismissed(InterstitialAd.this);
				}
			}
		});
		return true;
	}

	@Override
	public void destroy() {
		destroyed = true;
		loaded = false;
	}

	private static InterstitialAdListener listenerOf(InterstitialLoadAdConfig config) {
		return config instanceof Config ? ((Config) config).listener : null;
	}

	private static final class Config implements InterstitialLoadAdConfig {
		final InterstitialAdListener listener;

		Config(InterstitialAdListener listener) {
			this.listener = listener;
		}
	}
}
