/*
 * Base for the library's fragments, giving subclasses ad placement, logging, font helpers and
 * forwarding of transition animation events. showAdBanner picks one of three ad sources: a native
 * AdBannerController, a Facebook banner or a Google banner. The created ad object is kept in a
 * field so that onPause, onResume and onDestroy can pass the fragment lifecycle on to it. Most
 * helpers cast the host activity to MainActivity and the application to TattooLibraryApp, so the
 * fragment must be attached to those types when they are called.
 */
package com.mobile.bizo.tattoolibrary;

import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdSize;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.mobile.bizo.common.AppLibraryActivity;
import com.mobile.bizo.common.LoggerSP;

public abstract class TattooBaseFragment extends Fragment {
    /**
     * Set by the show methods and null until one of them creates its ad.
     */
    protected com.facebook.ads.AdView facebookBannerView;
    protected AdView googleBannerView;
    protected AdBannerController nativeAdLoader;

    /**
     * Read again on every animation event, so setting or clearing it also affects an animation
     * already running.
     */
    protected Animation.AnimationListener animationListener;

    public void setAnimationListener(Animation.AnimationListener listener) {
        animationListener = listener;
    }

    /**
     * Throws if the fragment is detached (getActivity returns null) or hosted by another activity
     * type.
     */
    protected LoggerSP getLogger() {
        return getMainActivity().getLogger();
    }

    protected MainActivity getMainActivity() {
        return (MainActivity) getActivity();
    }

    /**
     * Runs only when the app is not ad-free and the user passes the adult check. The banner is
     * added to the container before loading, and true means a load was requested, not that an ad
     * arrived. With toggleVisibility the container is hidden on error and shown on load; otherwise
     * its visibility is left to the caller.
     */
    protected boolean showFacebookBanner(String placementId, final ViewGroup adBannerView, final boolean toggleVisibility) {
        if (!AdSettings.isAdFree(getActivity()) && AppLibraryActivity.isUserAdult(getActivity())) {
            facebookBannerView = new com.facebook.ads.AdView(getActivity(), placementId, AdSize.BANNER_HEIGHT_50);

            adBannerView.addView(facebookBannerView);

            // Set an ad listener
            AdListener facebookAdListener = new AdListener() {
                @Override
                public void onError(Ad ad, AdError adError) {
                    if (toggleVisibility) {
                        adBannerView.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onAdLoaded(Ad ad) {
                    if (toggleVisibility) {
                        adBannerView.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onAdClicked(Ad ad) {

                }

                @Override
                public void onLoggingImpression(Ad ad) {

                }
            };

            // Build the ad view configuration
            com.facebook.ads.AdView.AdViewLoadConfig loadAdConfig =
                    facebookBannerView.buildLoadAdConfig().withAdListener(facebookAdListener).build();

            // Load the ad
            facebookBannerView.loadAd(loadAdConfig);
            return true;
        }
        return false;
    }

    @Override
    public Animation onCreateAnimation(int transit, final boolean enter, int nextAnim) {
        // With no listener, the default animation is returned unchanged.
        if(animationListener != null) {
            Animation anim = super.onCreateAnimation(transit, enter, nextAnim);
            // super returns null when no custom animation is supplied; a nextAnim of 0 means none
            // was requested, so null is returned and nothing is forwarded.
            if(anim == null && nextAnim != 0) {
                // Load the animation here so the listener can be attached to it
                anim = AnimationUtils.loadAnimation(getContext(), nextAnim);
            }
            if(anim != null) {
                // The wrapper replaces any listener already on the animation and passes each event
                // to whichever listener is current when the event fires.
                anim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        if(animationListener != null) {
                            animationListener.onAnimationEnd(animation);
                        }
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                        if(animationListener != null) {
                            animationListener.onAnimationRepeat(animation);
                        }
                    }

                    @Override
                    public void onAnimationStart(Animation animation) {
                        if(animationListener != null) {
                            animationListener.onAnimationStart(animation);
                        }
                    }
                });
            }
            return anim;
        }
        else {
            return super.onCreateAnimation(transit, enter, nextAnim);
        }
    }

    @Override
    public void onDestroy() {
        if (googleBannerView != null) {
            googleBannerView.destroy();
        }

        if (facebookBannerView != null) {
            facebookBannerView.destroy();
        }

        // The native loader is also nulled so later pause, resume or setBannerHidden calls skip
        // it.
        if (nativeAdLoader != null) {
            nativeAdLoader.destroy(getActivity());
            nativeAdLoader = null;
        }

        super.onDestroy();
    }

    @Override
    public void onPause() {
        // The ads are paused before super.onPause runs.
        if (googleBannerView != null) {
            googleBannerView.pause();
        }

        if (nativeAdLoader != null) {
            nativeAdLoader.pause();
        }

        super.onPause();
    }

    @Override
    public void onResume() {
        if (googleBannerView != null) {
            googleBannerView.resume();
        }

        if (nativeAdLoader != null) {
            nativeAdLoader.resume();
        }

        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The runtime subclass name tells which fragment started or stopped.
        logMessage(this.getClass().getSimpleName() + " onStart");
    }

    @Override
    public void onStop() {
        super.onStop();
        logMessage(this.getClass().getSimpleName() + " onStop");
    }

    /**
     * Returns whether a logger existed to take the throwable; nothing is recorded otherwise.
     */
    protected boolean logError(Throwable t) {
        LoggerSP logger = getLogger();
        if (logger != null) {
            logger.log(t);
            return true;
        }
        return false;
    }

    protected boolean logMessage(String msg) {
        LoggerSP logger = getLogger();
        if (logger != null) {
            logger.log(msg);
            return true;
        }
        return false;
    }

    /**
     * Only the ad-free setting gates this. When ad-free and toggleVisibility is true, the
     * container is hidden at once. True means loadAd returned without throwing. On a throw the
     * field is cleared so lifecycle calls skip the view, but the view stays in the container.
     */
    protected boolean showGoogleBanner(String adCode, final ViewGroup adBannerView, final boolean toggleVisibility) {
        if (!AdSettings.isAdFree(getActivity())) {
            googleBannerView = new AdView(getActivity());
            googleBannerView.setAdSize(com.google.android.gms.ads.AdSize.BANNER);
            googleBannerView.setAdUnitId(adCode);
            adBannerView.addView(googleBannerView);

            AdRequest adRequest = new AdRequest.Builder().build();

            if(toggleVisibility) {
                // Wrap current listener with toggling listener
                final com.google.android.gms.ads.AdListener originalListener = googleBannerView.getAdListener();
                googleBannerView.setAdListener(new com.google.android.gms.ads.AdListener() {

                    @Override
                    public void onAdClosed() {
                        if(originalListener != null) {
                            originalListener.onAdClosed();
                        }
                    }

                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        if(originalListener != null) {
                            originalListener.onAdFailedToLoad(errorCode);
                        }
                        adBannerView.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAdLeftApplication() {
                        if(originalListener != null) {
                            originalListener.onAdLeftApplication();
                        }
                    }

                    @Override
                    public void onAdLoaded() {
                        if(originalListener != null) {
                            originalListener.onAdLoaded();
                        }
                        adBannerView.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAdOpened() {
                        if(originalListener != null) {
                            originalListener.onAdOpened();
                        }
                    }
                });
            }

            try {
                googleBannerView.loadAd(adRequest);
                return true;
            } catch (Exception e) {
                googleBannerView = null;
            }
        } else {
            if(toggleVisibility) {
                adBannerView.setVisibility(View.GONE);
            }
        }
        return false;
    }

    /**
     * Returns applyStyle's result, while applyFontToView makes the same call and drops the result.
     */
    protected boolean applyFont(TextView textView) {
        return getMainActivity().applyStyle(textView);
    }

    protected void applyFontToView(TextView textView) {
        getMainActivity().applyStyle(textView);
    }

    protected void applyFonts(TextView... textViews) {
        getMainActivity().applyStyleAll(textViews);
    }

    protected void applyFontToViews(TextView... textViews) {
        getMainActivity().applyStyleAll(textViews);
    }

    /**
     * Gives the views back the default typeface.
     */
    protected void removeFonts(TextView... textViews) {
        for (TextView textView : textViews) {
            textView.setTypeface(Typeface.DEFAULT);
        }
    }

    protected boolean hasAdsDisabled() {
        return getMainActivity().areAdsHidden();
    }

    /**
     * Hides or shows banners according to the new purchase state.
     */
    public void onPurchasesUpdated(boolean hidden, boolean delay) {
        setBannerHidden(hidden);
    }

    protected boolean showBanner(String code, final ViewGroup adBannerView, final boolean toggleVisibility) {
        return showFacebookBanner(code, adBannerView, toggleVisibility);
    }

    /**
     * The Google banner only switches between GONE and VISIBLE, so it can be shown again. When
     * hiding, the native loader is paused, destroyed and dropped; unhiding does not recreate it,
     * and that takes another showNativeAd call.
     */
    protected void setBannerHidden(boolean hidden) {
        if (googleBannerView != null) {
            googleBannerView.setVisibility(hidden ? View.GONE : View.VISIBLE);
        }

        if (nativeAdLoader != null) {
            if (hidden) {
                nativeAdLoader.pause();
                nativeAdLoader.destroy(getActivity());
                nativeAdLoader = null;
            }
        }
    }

    /**
     * Only the first source with a non-empty code is tried, and its result is returned even if
     * false. With an empty native code, a Facebook code and a Google code, only Facebook is
     * attempted, and a refusal from its adult check returns false without trying Google. A native
     * code is considered only when the app service is ready.
     */
    protected boolean showAdBanner(String nativeCode, String facebookCode, String googleCode, final ViewGroup adContainer, final boolean toggleVisibility) {
        if (getTattooApp().isServiceReady() && !TextUtils.isEmpty(nativeCode)) {
            return showNativeAd(nativeCode, adContainer, toggleVisibility);
        }
        if (!TextUtils.isEmpty(facebookCode)) {
            return showFacebookBanner(facebookCode, adContainer, toggleVisibility);
        }
        if (!TextUtils.isEmpty(googleCode)) {
            return showGoogleBanner(googleCode, adContainer, toggleVisibility);
        }
        return false;
    }

    protected boolean showDefaultBanner(String code, ViewGroup adBannerView) {
        return showBanner(code, adBannerView, false);
    }

    /**
     * True means the controller was created for the container; how it loads and displays the ad is
     * left to AdBannerController.
     */
    protected boolean showNativeAd(String code, final ViewGroup adContainer, final boolean toggleVisibility) {
        if (!AdSettings.isAdFree(getActivity()) && getTattooApp().isServiceReady()) {
            nativeAdLoader = new AdBannerController(getActivity(), code, adContainer, toggleVisibility);
            return true;
        }
        return false;
    }

    /**
     * Throws if the fragment is detached or the application is not a TattooLibraryApp.
     */
    protected TattooLibraryApp getTattooApp() {
        return (TattooLibraryApp) getActivity().getApplication();
    }

    protected LocaleFont getFontHelper() {
        return getTattooApp().getFontSet();
    }
}
