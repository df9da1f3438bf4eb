// Stand-in for AATKit (com.intentsoftware.addapptr.AATKit), the AddApptr ad mediation SDK, which
// no registry here serves. Only the members this project calls. No network: a placement's ad
// "loads" at once when its auto-reload starts (a banner placement's view then shows a placeholder
// of its size, stubads.BannerPlaceholder); a shown fullscreen ad opens and closes
// (aatkitPauseForAd, then aatkitUserEarnedIncentive for a rewarded placement, then
// aatkitResumeAfterAd), each callback posted to the main thread like the SDK's.
package com.intentsoftware.addapptr;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.intentsoftware.addapptr.ad.VASTAdData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import stubads.BannerPlaceholder;

public final class AATKit {

	public interface Delegate {
		void aatkitHaveAd(int placementId);

		void aatkitNoAd(int placementId);

		void aatkitPauseForAd(int placementId);

		void aatkitResumeAfterAd(int placementId);

		void aatkitShowingEmpty(int placementId);

		void aatkitUserEarnedIncentive(int placementId);

		void aatkitObtainedAdRules(boolean fromTheServer);

		void aatkitUnknownBundleId();

		void aatkitHaveAdForPlacementWithBannerView(int placementId, BannerPlacementLayout bannerView);

		void aatkitHaveVASTAd(int placementId, VASTAdData data);
	}

	private static final class Placement {
		final String name;
		final PlacementSize size;
		final boolean rewarded;
		boolean loaded;
		boolean autoReload;
		final BannerPlacementLayout view;

		Placement(String name, PlacementSize size, boolean rewarded) {
			this.name = name;
			this.size = size;
			this.rewarded = rewarded;
			this.view = size == PlacementSize.Fullscreen ? null : new BannerPlacementLayout(context);
		}
	}

	private static final List<Placement> placements = new ArrayList<Placement>();
	private static final Map<AdNetwork, Boolean> networks = new HashMap<AdNetwork, Boolean>();
	private static Context context;
	private static Delegate delegate;
	private static AATKitRuntimeConfiguration runtimeConfiguration;
	private static Handler handler;

	private AATKit() {
	}

	public static synchronized void init(AATKitConfiguration configuration) {
		context = configuration.getApplication();
		delegate = configuration.getDelegate();
		runtimeConfiguration = configuration;
		handler = new Handler(Looper.getMainLooper());
		// a started SDK knows no placements yet (as in a new process)
		placements.clear();
	}

	public static synchronized void reconfigure(AATKitRuntimeConfiguration configuration) {
		runtimeConfiguration = configuration;
	}

	/**
	 * This is only recorded; loading never looks at it, so disabling a network changes nothing
	 * here.
	 */
	public static synchronized void setNetworkEnabled(AdNetwork network, boolean enabled) {
		networks.put(network, enabled);
	}

	/** The id of the placement with this name, or -1 when there is none. */
	public static synchronized int getPlacmentIdForName(String name) {
		for (int i = 0; i < placements.size(); i++) {
			if (placements.get(i).name.equals(name)) {
				return i;
			}
		}
		return -1;
	}

	public static synchronized int createPlacement(String name, PlacementSize size) {
		placements.add(new Placement(name, size, false));
		return placements.size() - 1;
	}

	public static synchronized int createRewardedVideoPlacement(String name) {
		placements.add(new Placement(name, PlacementSize.Fullscreen, true));
		return placements.size() - 1;
	}

	public static synchronized boolean hasAdForPlacement(int placementId) {
		Placement placement = get(placementId);
		return placement != null && placement.loaded;
	}

	/**
	 * Loading always succeeds, so aatkitNoAd is never reported; a loaded banner is never refreshed
	 * on a timer as the SDK's auto-reload does.
	 */
	public static synchronized void startPlacementAutoReload(int placementId) {
		Placement placement = get(placementId);
		if (placement != null) {
			placement.autoReload = true;
			load(placementId, placement);
		}
	}

	public static synchronized void stopPlacementAutoReload(int placementId) {
		Placement placement = get(placementId);
		if (placement != null) {
			placement.autoReload = false;
		}
	}

	/** The banner view of a banner placement; null for a fullscreen one. */
	public static synchronized View getPlacementView(int placementId) {
		Placement placement = get(placementId);
		return placement != null ? placement.view : null;
	}

	/** Shows a loaded fullscreen ad; false when the placement has none. */
	public static synchronized boolean showPlacement(final int placementId) {
		final Placement placement = get(placementId);
		if (placement == null || placement.size != PlacementSize.Fullscreen || !placement.loaded) {
			return false;
		}
		placement.loaded = false;
		post(new Runnable() {
			@Override
			public void run() {
				delegate.aatkitPauseForAd(placementId);
			}
		});
		post(new Runnable() {
			@Override
			public void run() {
				if (placement.rewarded) {
					delegate.aatkitUserEarnedIncentive(placementId);
				}
				delegate.aatkitResumeAfterAd(placementId);
				synchronized (AATKit.class) {
					if (placement.autoReload) {
						load(placementId, placement);
					}
				}
			}
		});
		return true;
	}

	/**
	 * These are empty here; the SDK uses them to pause and resume its ad networks along with the
	 * activity.
	 */
	public static void onActivityPause(Activity activity) {
	}

	public static void onActivityResume(Activity activity) {
	}

	private static Placement get(int placementId) {
		return placementId >= 0 && placementId < placements.size() ? placements.get(placementId) : null;
	}

	private static void load(final int placementId, final Placement placement) {
		if (placement.loaded) {
			return;
		}
		placement.loaded = true;
		post(new Runnable() {
			@Override
			public void run() {
				if (placement.view != null) {
					BannerPlaceholder.show(placement.view, placement.name, placement.size.width, placement.size.height);
				}
				delegate.aatkitHaveAd(placementId);
			}
		});
	}

	private static void post(Runnable runnable) {
		// Before init there is no delegate or handler, so the callback is dropped while the
		// placement still counts as loaded.
		if (delegate != null && handler != null) {
			handler.post(runnable);
		}
	}
}
