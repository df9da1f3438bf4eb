// Stand-in for Facebook Audience Network's com.facebook.ads.AdView (a banner); only the members
// this project calls. No ad content is fetched: loadAd shows at once a placeholder of the banner's
// size (stubads.BannerPlaceholder) and reports onAdLoaded, posted to the main thread.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.RelativeLayout;

import stubads.BannerPlaceholder;

public class AdView extends RelativeLayout implements Ad {

	public interface AdViewLoadConfig {
	}

	public interface AdViewLoadConfigBuilder {
		AdViewLoadConfigBuilder withAdListener(AdListener listener);

		AdViewLoadConfig build();
	}

	private static final class Config implements AdViewLoadConfig {
		final AdListener listener;

		Config(AdListener listener) {
			this.listener = listener;
		}
	}

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final String placementId;
	private final AdSize adSize;
	private boolean destroyed;

	public AdView(Context context, String placementId, AdSize adSize) {
		super(context);
		this.placementId = placementId;
		this.adSize = adSize;
	}

	public AdViewLoadConfigBuilder buildLoadAdConfig() {
		return new AdViewLoadConfigBuilder() {
			private AdListener configListener;

			@Override
			public AdViewLoadConfigBuilder withAdListener(AdListener listener) {
				configListener = listener;
				return this;
			}

			@Override
			public AdViewLoadConfig build() {
				return new Config(configListener);
			}
		};
	}

	public void loadAd() {
		loadAd(new Config(null));
	}

	public void loadAd(AdViewLoadConfig config) {
		final AdListener listener = ((Config) config).listener;
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (destroyed) {
					return;
				}
				BannerPlaceholder.show(AdView.this, placementId, adSize.width, adSize.height);
				if (listener != null) {
					listener.onAdLoaded(AdView.this);
				}
			}
		});
	}

	@Override
	public void destroy() {
		// Only stops a load that is still pending from showing its placeholder; the SDK also
		// releases the banner's resources.
		destroyed = true;
	}
}
