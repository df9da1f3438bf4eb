/*
 * Base dialog fragment that can own one banner AdBannerController and drives it through the
 * fragment lifecycle. loadAd creates the controller, onPause and onResume forward to it, and
 * destroyAd or onDestroy release it and clear the field. The helpers cast the host activity to
 * MainActivity and its application to TattooLibraryApp, so a host of another type makes these
 * calls throw ClassCastException.
 */
package com.mobile.bizo.tattoolibrary;

import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.mobile.bizo.common.LoggerSP;

public class BaseAdFragment extends DialogFragment {

  /**
   * Null while no banner is loaded. Every lifecycle method checks for null before using it.
   */
  protected AdBannerController adController;
  
  /**
   * An AdBannerController is created only when ads are not disabled and the app service is ready. The
   * return value says whether one was created.
   */
  protected boolean loadAd(String placement, ViewGroup adContainer, boolean showContainer) {
    // Returns false without touching adController when ads are disabled or the service is not
    // ready.
    if (!AdSettings.areAdsDisabled(getActivity()) && getApp().isServiceReady()) {
      adController = new AdBannerController(getActivity(), placement, adContainer, showContainer);
      return true;
    }
    
    return false;
  }
  
  protected void applySecondaryStyle(TextView textView) {
    getMainActivity().applyStyle(textView);
  }
  
  protected boolean applyPrimaryStyle(TextView textView) {
    return getMainActivity().applyStyle(textView);
  }
  
  protected void applyPrimaryStyle(TextView ... textView) {
    getMainActivity().applyStyleAll(textView);
  }
  
  protected void applySecondaryStyle(TextView ... textView) {
    getMainActivity().applyStyleAll(textView);
  }
  
  // Pauses and releases the current ad when the flag is set.
  protected void destroyAd(boolean visible) {
    if (adController != null && visible) {
      adController.pause();
      adController.destroy(getActivity());
      adController = null;
    }
  }

  protected MainActivity getMainActivity() {
    return (MainActivity) getActivity();
  }

  protected TattooLibraryApp getApp() {

    return ((TattooLibraryApp) getActivity().getApplication());
  }

  protected LoggerSP getLogger() {

    return ((MainActivity) getActivity()).getLogger();
  }

  /**
   * Releases the controller before the superclass tears the fragment down, and clears the field so
   * later calls skip it.
   */
  public void onDestroy() {
    if (adController != null) {
      adController.destroy(getActivity());
      adController = null;
    }
    super.onDestroy();
  }
  
  public void onPause() {
    if (adController != null) {
      adController.pause();
    }
    super.onPause();
  }

  public void onResume() {
    if (adController != null) {
      adController.resume();
    }
    super.onResume();
  }
  
  /**
   * Only the refresh flag matters here. When it is true, the current ad is paused and released,
   * and a new one appears only after another loadAd call.
   */
  public void onVisibilityChanged(boolean refresh, boolean adEnabled) {
    destroyAd(refresh);
  }


}
