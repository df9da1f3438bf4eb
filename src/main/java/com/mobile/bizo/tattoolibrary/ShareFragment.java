/*
 * Full-screen share dialog for one saved photo. The host passes the photo in through setPhoto.
 * onCreateView binds the views, restores the URI after recreation, sizes the thumbnail row, lays
 * out up to three share buttons, loads at most one ad and sets up the optional publish button. The
 * share buttons and the thumbnail open the photo through getShareUri, which prefers a FileProvider
 * URI and falls back to the raw URI. The ad views made here are destroyed in onDestroy alongside
 * the superclass banner controller, and only the AdMob view is also paused and resumed.
 */
package com.mobile.bizo.tattoolibrary;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.mobile.bizo.common.FileHelper;
import com.mobile.bizo.common.Log;
import com.mobile.bizo.common.ShareHelper;
import com.mobile.bizo.tattoolibrary.social.TattooUploader;
import com.mobile.bizo.widget.TextFitTextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ShareFragment extends BaseAdFragment {

  protected static final String SAVED_PHOTO_URI_KEY = "savedPhotoUri";
  
  /**
   * Caps the thumbnail width at this share of the screen width. getThumbnailSize uses it too.
   */
  protected static final float MAX_WIDTH_RATIO = 0.375f;
  protected static final float MAX_HEIGHT_RATIO = 0.16f;
  /**
   * Weight added to the publish row while the photo is not yet published.
   */
  protected static final float EXTRA_WEIGHT = 60f;
 
  protected LinearLayout preoptionsContainer;
  protected ViewGroup preoptionsRoot;
  /**
   * Layout weight of the publish row as inflated. It is recorded before updatePublishOption
   * changes the weight, so the extra weight is never added twice.
   */
  protected float basePreoptionsWeight;
  
  protected Dialog dialog;
   
  protected ViewGroup backContainer;
  
  protected ViewGroup upperOptionsContainer;
  protected View upperOptionFirst;
  protected View upperOptionSecond;
  protected View upperOptionThird;
  protected List<View> upperOptions;
  
  protected ViewGroup optionsContainer;

  protected ViewGroup adContainer;
  protected com.facebook.ads.AdView facebookAdView;
  protected AdView admobAdView;
  
  protected Uri photoUri;
  
  protected TextFitTextView savePathText;
  
  // 'Full Share' button.
  protected View shareMenu;
    
  /**
   * Bitmap passed to setPhoto. onDestroyView recycles it only when ownsThumbnail is true.
   */
  protected Bitmap thumbnail;
  protected boolean ownsThumbnail;
  protected ImageView thumbView;
  protected View pathSeparator;
  
  protected OnShareCallback shareCallback;

  /**
   * Notified after the dialog is dismissed through the full-share button. The back area dismisses
   * without notifying.
   */
  public static interface OnShareCallback {
    public void onShareClosed(ShareFragment shareFragment);
  }
  
  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    try {
      // The host activity must implement the callback, otherwise attaching fails with a
      // ClassCastException that names the activity.
      shareCallback = (OnShareCallback) activity;
    } catch (ClassCastException e) {
      throw new ClassCastException(activity.toString() + " must implement OnShareCallback");
    }
  }
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    int style = android.R.style.Theme_Black_NoTitleBar_Fullscreen;
    setStyle(DialogFragment.STYLE_NORMAL, style);
  }
  
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.share_dialog, container, false);
    
    backContainer = (ViewGroup) view.findViewById(R.id.share_back_container);
    adContainer = (ViewGroup) view.findViewById(R.id.share_ad_container);
    shareMenu = view.findViewById(R.id.share_menu);
    thumbView = (ImageView) view.findViewById(R.id.share_thumb);
    pathSeparator = view.findViewById(R.id.share_path_separator);
    savePathText = (TextFitTextView) view.findViewById(R.id.share_save_path);
    optionsContainer = (ViewGroup) view.findViewById(R.id.share_options_container);
    upperOptionsContainer = (ViewGroup) view.findViewById(R.id.share_upper_options_container);
    upperOptionFirst = view.findViewById(R.id.share_upper_option_first);
    upperOptionSecond = view.findViewById(R.id.share_upper_option_second);
    upperOptionThird = view.findViewById(R.id.share_upper_option_third);
    upperOptions = Arrays.asList(upperOptionFirst, upperOptionSecond, upperOptionThird);
    
    backContainer.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        dismiss();
      }
    });
    
    shareMenu.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        dismiss();
        shareCallback.onShareClosed(ShareFragment.this);
      }
    });
    
    // Only the URI survives recreation, because the thumbnail bitmap is not saved. After a
    // restore, updateThumbnail skips the resizing and the image, and only fills the save path and
    // the click handler.
    if (savedInstanceState != null) {
      photoUri = (Uri) savedInstanceState.getParcelable(SAVED_PHOTO_URI_KEY);
    }
    
    updateThumbnail();
    
    setupShareOptions();
    loadAds(view);
    setupPublishOption(view);

    return view;
  }

  /**
   * Keeps the first two options from ShareHelper and appends the generic other-apps option, so
   * there are one to three options. Example: if five come back, two are kept and the extra option
   * makes three, filling all three slots. If none come back, only the extra option remains and it
   * sits in the middle slot.
   */
  private void setupShareOptions() {
    List<ShareHelper.ShareOption> options = ShareHelper.getShareOptions(getActivity(), 
        null, 
        getString(R.string.app_name), 
        getString(R.string.share_text));
    while(options.size() > 2) {
      options.remove(2);
    }
    options.add(ShareHelper.getOtherShareOption(getActivity(), 
        null, 
        getString(R.string.app_name), 
        getString(R.string.share_text)));

    List<View> visibleViews = getVisibleOptionViews(options.size());
    // The min guards against more options than slots; in that case getVisibleOptionViews returns
    // an empty list.
    for(int i=0;i<Math.min(options.size(), visibleViews.size());++i) {
      bindShareOption(visibleViews.get(i), options.get(i));
    }
    for(View view : upperOptions) {
      if(!visibleViews.contains(view)) {
        view.setVisibility(View.GONE);
      }
    }

  }

  /**
   * Spreads the buttons evenly: one option uses the middle slot, two use the outer slots, and
   * three use all of them. Any count above three gives an empty list.
   */
  private List<View> getVisibleOptionViews(int optionsCount) {
    List<View> list = new ArrayList<View>();
    if(optionsCount <= 3) {
      if(optionsCount == 1) {
        list.add(upperOptionSecond);
      } else if(optionsCount == 2) {
        list.add(upperOptionFirst);
        list.add(upperOptionThird);
      } else {
        for(int i=0;i<optionsCount;++i) {
          list.add(upperOptions.get(i));
        }
      }
    }
    return list;
  }

  private void bindShareOption(View view, final ShareHelper.ShareOption option) {
    view.setBackgroundResource(option.resIconId);
    view.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The option's own intent is reused, so each click overwrites its stream extra with the
        // URI computed at that moment.
        Intent intent = option.intent;
        intent.putExtra(Intent.EXTRA_STREAM, getShareUri());
        // Checks for a handler first, so a missing app shows a toast instead of throwing
        // ActivityNotFoundException.
        if(ShareHelper.canResolveActivity(getActivity(), intent)) {
          startActivity(intent);
        } else {
          Toast.makeText(getActivity(), R.string.share_app_not_found, Toast.LENGTH_SHORT).show();
        }
      }
    });
    view.setVisibility(View.VISIBLE);
  }
  
  @Override
  public void onDestroyView() {
    // Detaches the bitmap from the view before it may be recycled below, so the view never draws a
    // recycled bitmap.
    if (thumbView != null) {
      thumbView.setImageBitmap(null);
    }
    
    super.onDestroyView();
    
    if (thumbnail != null && ownsThumbnail) {
      thumbnail.recycle();
      thumbnail = null;
    }
  }
  
  @Override
  public void onDestroy() {
    // Destroys this class's ad views before the superclass releases its banner controller.
    if (admobAdView != null) {
      admobAdView.destroy();
    }
    if (facebookAdView != null) {
      facebookAdView.destroy();
    }
    
    super.onDestroy();
  }
  
  public void onPause() {
    if (admobAdView != null) {
      admobAdView.pause();
    }
    super.onPause();
  }

  public void onResume() {
    if (admobAdView != null) {
      admobAdView.resume();
    }
    super.onResume();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    
    outState.putParcelable(SAVED_PHOTO_URI_KEY, photoUri);
  }
  
  @Override
  public void onStart() {
    super.onStart();
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    // Kept in a field. The no-title request has to be made before the dialog gets its content
    // view.
    dialog = super.onCreateDialog(savedInstanceState);

    // request a window without the title
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    return dialog;
  }
  
  /**
   * Resolves the URI to a file path and, if the file can be opened, returns a FileProvider URI
   * under the authority made of the package name plus .shareprovider. An empty path, an unreadable
   * file or a FileProvider error all fall back to photoUri itself, which may be null.
   */
  protected Uri getShareUri() {
    Uri result = null;
    String filePath = FileHelper.getPathFromUri(getActivity(), photoUri);
    if (!TextUtils.isEmpty(filePath)) {
      File file = new File(filePath);
      InputStream is = null;
      try {
        is = new FileInputStream(file);
        result = FileProvider.getUriForFile(getActivity(), getActivity().getPackageName()+".shareprovider", file);
      } catch (Exception ex) {
        Log.w("ShareDialogFragment", "No direct access to uri: " + photoUri);
      } finally {
        if (is != null) {
          try {
            is.close();
          } catch (Exception ex2) {
            // ignore
          }
        }
      }
    }
    if (result == null) {
      result = photoUri;
    }
    return result;
  }
  
  protected boolean isPhotoPublished() {
    return PhotoFragment.isUploading((TattooLibraryApp) getActivity().getApplication(), photoUri);
  }
  
  protected boolean isPublishEnabled() {
    TattooLibraryApp app = (TattooLibraryApp) getActivity().getApplication();
    // Publishing is offered only when an extra config is present and debug mode is on.
    return app.hasExtraConfig() && app.isDebugMode();
  }
  
  /**
   * Loads at most one ad, by priority. It uses an AdMob medium rectangle when a native unit id is
   * set. Otherwise it uses the superclass banner when the service is ready and a banner placement
   * is set. Failing both, it uses a Facebook banner when a Facebook placement is set.
   */
  protected void loadAds(View v) {
    String admobNativeAdPlacement = ((TattooLibraryApp) getActivity().getApplication()).getShareNativeAdUnitId();
    String bannerPlacement = ((TattooLibraryApp) getActivity().getApplication()).getShareBannerPlacement();
    String facebookAdPlacement = ((TattooLibraryApp) getActivity().getApplication()).getShareFacebookPlacement();
    
    if (!TextUtils.isEmpty(admobNativeAdPlacement)) {
      loadAdmobAd(admobNativeAdPlacement, com.google.android.gms.ads.AdSize.MEDIUM_RECTANGLE);
    } else if (((TattooLibraryApp) getActivity().getApplication()).isServiceReady() 
        && !TextUtils.isEmpty(bannerPlacement)) {
      loadAd(bannerPlacement, adContainer, false);
    } else if (!TextUtils.isEmpty(facebookAdPlacement)) {
      loadFacebookAd(facebookAdPlacement);
    }
  }
  
  protected synchronized void updateThumbnail() {
    // May run before onCreateView has bound the views, for example through setPhoto.
    // onCreateView calls it again once they exist.
    if (thumbView == null || pathSeparator == null || savePathText == null) {
      return;
    }

    // With no photo nothing changes, and the thumbnail area gets no click handler.
    if (photoUri != null) {
      LinearLayout photoContainerView = (LinearLayout) thumbView.getParent();

      if (thumbnail != null) {
        float thumbPhotoContainerViewHorizontalWeight = ((LinearLayout.LayoutParams) photoContainerView.getLayoutParams()).weight;
        float thumbWeightSum = photoContainerView.getWeightSum();
        float thumbPhotoContainerViewMaxRatio = thumbPhotoContainerViewHorizontalWeight
            / ((LinearLayout) photoContainerView.getParent()).getWeightSum();
        // The container's weight share of its parent's weight sum, applied to the screen height,
        // gives the maximum height. Example: a weight of 30 out of 100 on a screen 1920 pixels
        // high gives a maxHeight of 576.
        int maxHeight = (int) (getResources().getDisplayMetrics().heightPixels * thumbPhotoContainerViewMaxRatio);

        int imageHeight = thumbnail.getHeight();
        int imageWidth = thumbnail.getWidth();

        int width;
        
        int maxPhotoWidth = (int) (getResources().getDisplayMetrics().widthPixels * MAX_WIDTH_RATIO);
        
        // Scales the image to maxHeight and caps it at MAX_WIDTH_RATIO of the screen width.
        // Example: a 400x800 thumbnail with maxHeight 576 becomes 288 wide. On a screen 1080
        // pixels wide the cap is 405, so width is 288.
        width = (int) Math.min(1f * maxPhotoWidth, 1f * imageWidth * maxHeight / imageHeight);

        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) thumbView.getLayoutParams();
        // Turns pixels back into a share of the weight sum. Example: 288 of 1080 pixels with a sum
        // of 10 gives about 2.67.
        params.weight = width * thumbWeightSum / getResources().getDisplayMetrics().widthPixels;
        thumbView.setLayoutParams(params);
        thumbView.setImageBitmap(thumbnail);

        float pathSeparatorHorizontalWeight = ((LinearLayout.LayoutParams) pathSeparator.getLayoutParams()).weight;

        params = (LinearLayout.LayoutParams) savePathText.getLayoutParams();
        // The path text takes whatever weight the thumbnail and separator leave, so the row keeps
        // its weight sum: 10 minus 2.67 minus the separator's weight.
        params.weight = thumbWeightSum - ((LinearLayout.LayoutParams) thumbView.getLayoutParams()).weight
            - pathSeparatorHorizontalWeight;
        savePathText.setLayoutParams(params);
      }
      
      updateSavePath();
      
      photoContainerView.setOnClickListener(new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
          // Opens the photo in a viewer with a read grant on the shared URI. Nothing happens when
          // no app can handle it.
          Intent intent = new Intent(Intent.ACTION_VIEW);
          intent.setDataAndType(getShareUri(), "image/*");
          intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
          if (ShareHelper.canResolveActivity(getActivity(), intent)) {
            startActivity(intent);
          }
        }
      });
    }
  }
  
  protected void setupPublishOption(View view) {
    preoptionsContainer = (LinearLayout) view.findViewById(R.id.share_preoptions_container);
    if (isPublishEnabled()) {
      // Read once, before updatePublishOption adds EXTRA_WEIGHT.
      basePreoptionsWeight = ((LinearLayout.LayoutParams) preoptionsContainer.getLayoutParams()).weight;
      preoptionsRoot = (ViewGroup) view.findViewById(R.id.share_preoptions_root);
      preoptionsRoot.setOnClickListener(new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
          // A published photo only gets an info toast. Otherwise an upload starts, provided a
          // photo is set and the fragment is still attached.
          if (isPhotoPublished()) {
            Toast.makeText(getActivity(), R.string.photo_publish_info, Toast.LENGTH_LONG).show();
          } else if (photoUri != null) {
            FragmentActivity activity = getActivity();
            if (activity != null) {
              ((MainActivity) activity).getTattooUploader().upload(photoUri, true, new TattooUploader.UploadCallback() {
                
                @Override
                public void onUploadSuccess(TattooUploader tattooUploader) {
                  updatePublishOption();
                  Toast.makeText(getActivity(), R.string.photo_publish_confirmation, Toast.LENGTH_LONG).show();
                }
                
                @Override
                public void onUploadFailure(TattooUploader tattooUploader, boolean canceled) {
                  // A canceled upload shows nothing; other failures show an error toast.
                  if (!canceled) {
                    Toast.makeText(getActivity(), R.string.photo_publish_error, Toast.LENGTH_SHORT).show();
                  }
                }
              });
            }
          }
        }
      });
      
      updatePublishOption();
    } else {
      // INVISIBLE rather than GONE, so the row keeps its space in the layout.
      preoptionsContainer.setVisibility(View.INVISIBLE);
    }
  }
  
  /**
   * Needs preoptionsRoot and basePreoptionsWeight, which setupPublishOption sets. An unpublished
   * photo shows the button with the base weight plus 60, and a published one hides it with the
   * base weight. Example: a base of 40 gives 100 before publishing and 40 after.
   */
  protected void updatePublishOption() {
    if (isPublishEnabled()) {
      boolean published = isPhotoPublished();
      preoptionsRoot.setVisibility(!published ? View.VISIBLE : View.INVISIBLE);
      LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) preoptionsContainer.getLayoutParams();
      params.weight = basePreoptionsWeight + (!published ? EXTRA_WEIGHT : 0f);
      preoptionsContainer.setLayoutParams(params);
    }
  }
  
  protected synchronized void updateSavePath() {
    if (savePathText == null || photoUri == null) {
      return;
    }
    
    String filePath = FileHelper.getPathFromUri(getActivity(), photoUri);
    // Falls back to the URI string when no file path can be resolved.
    savePathText.setText(getString(R.string.share_dialog_save_label) + " " + (TextUtils.isEmpty(filePath) ? photoUri.toString() : filePath));
  }

  protected boolean loadFacebookAd(String s) {
    
    return createFacebookAd(s);
  }
  
  protected boolean createFacebookAd(String s) {
    // Skipped when ads are disabled. Otherwise a Facebook banner of the BANNER_HEIGHT_50 size is
    // added to the ad container and starts loading.
    if (!AdSettings.areAdsDisabled(getActivity())) {
      facebookAdView = new com.facebook.ads.AdView(getActivity(), s, com.facebook.ads.AdSize.BANNER_HEIGHT_50);
      adContainer.addView(facebookAdView);
      
      facebookAdView.loadAd();
      return true;
    } else {
      return false;
    }
  }
  
  protected boolean loadAdmobAd(String s, com.google.android.gms.ads.AdSize adSize) {
    if (!AdSettings.areAdsDisabled(getActivity())) {
      admobAdView = new AdView(getActivity());
      admobAdView.setAdSize(adSize);
      admobAdView.setAdUnitId(s);
      adContainer.addView(admobAdView);
      
      // Load failures reported later are only logged, and the view stays in the container.
      admobAdView.setAdListener(new AdListener() {
        @Override
        public void onAdFailedToLoad(LoadAdError errorCode) {
          super.onAdFailedToLoad(errorCode);
          
          Log.e("ShareDialogFragment", "failed to load admob ad: " + errorCode.toString());
        }
      });
      
      AdRequest request = new AdRequest.Builder().build();
      
      // If loadAd throws, the field is cleared so onPause, onResume and onDestroy skip this view.
      try {
        admobAdView.loadAd(request);
        return true;
      } catch (Exception e) {
        Log.e("ShareDialogFragment", "failed to add admob ad", e);
        admobAdView = null;
        return false;
      }
    } else {
      return false;
    }
  }
  
  public void setPhoto(Uri photoUri) {
    setPhoto(photoUri, null, false);
  }
  
  /**
   * Stores the photo and thumbnail, then refreshes the views if they already exist. Pass
   * ownsThumbnail as true only when this fragment may recycle the bitmap once its view is
   * destroyed.
   */
  public void setPhoto(Uri photoUri, Bitmap thumb, boolean ownsThumbnail) {
    this.photoUri = photoUri;
    this.thumbnail = thumb;
    this.ownsThumbnail = ownsThumbnail;
    
    updateThumbnail();
  }
  
  public static Point getThumbnailSize(Context context) {
    // Maximum thumbnail size is 37.5% of the screen width and 16% of its height, so a 1080x1920
    // screen gives 405x307.
    int maxPhotoWidth = (int) (context.getResources().getDisplayMetrics().widthPixels * MAX_WIDTH_RATIO);
    int maxPhotoHeight = (int) (context.getResources().getDisplayMetrics().heightPixels * MAX_HEIGHT_RATIO);
    return new Point(maxPhotoWidth, maxPhotoHeight);
  }

  /**
   * Reads only the bounds first, then decodes with a power-of-two sample size near the square root
   * of the area ratio. Example: a 4000x3000 file for a 400x300 target gives a ratio of 100, a root
   * of 10, log2 of about 3.32, floor 3 and a sample size of 8, which decodes about 500x375. For an
   * image smaller than the target the factor is a fraction, which the cast makes 0 and max raises
   * to 1.
   */
  protected Bitmap decodeSampledBitmap(File file, int samplingWidth, int samplingHeight) {
    BitmapFactory.Options options = new BitmapFactory.Options();
    options.inJustDecodeBounds = true;
    BitmapFactory.decodeFile(file.getAbsolutePath(), options);

    int samplingFactor = (int) Math.pow(2, Math.floor(log2(Math.sqrt((float) (options.outWidth * options.outHeight)
        / (float) (samplingWidth * samplingHeight)))));
    options.inSampleSize = Math.max(1, samplingFactor);

    // Keeps the decoded size from being changed for screen density.
    options.inScaled = false;
    options.inJustDecodeBounds = false;
    return BitmapFactory.decodeFile(file.getAbsolutePath(), options);
  }

  protected double log2(double value) {
    // Base-2 logarithm through natural logs. It is negative for values below one.
    return Math.log(value) / Math.log(2d);
  }
  
}
