/*
 * Hosts every screen of the tattoo app in one activity: the menu, photo source, effect editor,
 * galleries, share, settings, custom tattoo creation and the users' content screens, swapped in
 * the fragmentLayout container under FragmentTag names. A chosen or captured photo is parked in
 * photoUri. When the activity resumes, and after any photo ad closes, startPhotoLoading builds the
 * static baseBitmapInfo and loads it through taskRunner. onImageLoaded then opens the effect
 * fragment, which receives tattoos through selectTattoo and is saved by savePhoto before
 * ShareFragment appears. Bitmaps, pools and the applied tattoo editors sit in static fields, so
 * they outlive a recreated activity in the same process; onSaveInstanceState keeps URIs, the temp
 * camera path and tattoo IDs for a fresh process. Ads come from per-screen ad managers, a
 * per-scene ads order config and a preloaded Facebook interstitial, and every popup goes into
 * dialogs so onDestroy can dismiss it.
 */
package com.mobile.bizo.tattoolibrary;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import ads.order.config.data.AdsOrderConfig;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.google.android.gms.common.AccountPicker;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.mobile.bizo.adbutton.AdButtonData;
import com.mobile.bizo.ads.AbstractAdManager;
import com.mobile.bizo.ads.AdCallback;
import com.mobile.bizo.ads.AdHelper;
import com.mobile.bizo.ads.AdManager;
import com.mobile.bizo.ads.AdsWindowActivity;
import com.mobile.bizo.ads.IAdManager;
import com.mobile.bizo.common.AppLibraryActivity;
import com.mobile.bizo.common.ConfigDataManager;
import com.mobile.bizo.common.FileHelper;
import com.mobile.bizo.common.ImagePicker;
import com.mobile.bizo.common.Log;
import com.mobile.bizo.common.NetHelper;
import com.mobile.bizo.common.ShareHelper;
import com.mobile.bizo.content.ContentHelper;
import com.mobile.bizo.moreapps.MoreAppsActivity;
import com.mobile.bizo.rating.OnRateListener;
import com.mobile.bizo.rating.RateActivity;
import com.mobile.bizo.rating.SendFeedbackDBTask;
import com.mobile.bizo.tattoolibrary.social.TattooUploader;
import com.mobile.bizo.tattoolibrary.social.UsersContentAuthor;
import com.mobile.bizo.tattoolibrary.social.UsersContentGalleryFragment;
import com.mobile.bizo.tattoolibrary.social.UsersContentHelper;
import com.mobile.bizo.tattoolibrary.social.UsersContentPhoto;
import com.mobile.bizo.tattoolibrary.social.UsersContentRankingFragment;
import com.mobile.bizo.tattoolibrary.social.UsersContentRankingProfileFragment;
import com.mobile.bizo.tattoolibrary.social.UsersContentTabsFragment;
import com.mobile.bizo.tattoolibrary.social.UsersContentViewer;
import com.squareup.picasso.LruCache;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.PicassoTools;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Implements the callback interface of each hosted fragment, so fragments report user actions to
 * this activity and it decides which fragment, dialog, task or ad comes next.
 */
public class MainActivity extends PicsActivity implements MenuFragment.MenuActionCallback, PhotoSourceFragment.PhotoSourceCallback, GalleryFragment.OnGalleryCallback,
        PhotoFragment.PhotoActionListener, EffectFragment.EffectActionListener, ShareFragment.OnShareCallback, SettingsFragment.SettingsCallback, CreateTattooFragment.CreateTattooListener,
        TattooChooserFragment.TattooChooserActionListener, UsersContentGalleryFragment.OnUsersContentGalleryActionSelectedCallback, UsersContentRankingFragment.UsersContentRankingListener, UsersContentRankingProfileFragment.OnUsersContentRankingProfileActionSelectedCallback, UsersContentViewer.OnUsersContentViewerActionCallback {
    /**
     * Intent extra name. When the launch intent carries true, onCreate records that a pro purchase
     * should start, and buyProIfRequested starts it once billing is supported.
     */
    public static final String autoloadProBuyIfNecessary = "autoloadProBuyIfNecessary";

    public static final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 3;
    public static final int MY_PERMISSIONS_REQUEST_CAMERA_TAKE_BACKGROUND = 4;

    /**
     * Entries of an ads order list are compared to these case-insensitively in showAdsForScene:
     * the first three pick an ad network, "block" shows a blocking dialog and "exit" ends the
     * process.
     */
    public static final String FACEBOOK_ADS = "fb";
    public static final String APPLOVIN_ADS = "applovin";
    public static final String ADMOB_ADS = "admob";
    public static final String BLOCK_ACTION = "block";
    public static final String EXIT_ACTION = "exit";

    /**
     * Codes for fragments that must be unique.
     */
    public enum FragmentTag {
        MENU,
        GALLERY,
        PRO_VERSION,
        PHOTO_SOURCE,
        MORE_APPS,
        EFFECT,
        RESULT_PHOTO,
        SHARE,
        SETTINGS,
        CREATE_TATTOO,
        PRO_DIALOG,
        TATTOO,
        USERS_CONTENT_GALLERY,
        USERS_CONTENT_VIEWER,
        USERS_CONTENT_RANKING,
        USERS_CONTENT_RANKING_PROFILE,
        USERS_CONTENT,
        TATTOO_CHOOSER;

        /**
         * Returns the constant name unchanged, e.g. USERS_CONTENT_VIEWER gives
         * "USERS_CONTENT_VIEWER", so tags stay stable across launches.
         */
        public String getTag() {
            return name();
        }
    }

    /**
     * In this class these lowercase strings are passed only as scene keys to showAdsForScene;
     * fragment lookups use FragmentTag instead.
     */
    public static final String MENU_FRAGMENT_TAG = "menu";
    public static final String EFFECT_FRAGMENT_TAG = "effect";
    public static final String RESULT_FRAGMENT_TAG = "result";
    public static final String GALLERY_FRAGMENT_TAG = "gallery";
    public static final String RESULT_PHOTO_FRAGMENT_TAG = "result";

    /**
     * Keys for the Bundle written in onSaveInstanceState and read back in restoreState.
     */
    protected static final String KEY_SIMPLE_METHOD_CHOSEN = "simpleMethodChosen";
    protected static final String KEY_PHOTO_URI = "photoUri";
    protected static final String KEY_PHOTO_TEMP_PATH = "photoTempPath";
    protected static final String KEY_TATTOO_PHOTO_SAVE_URI = "tattooPhotoSaveUri";
    protected static final String KEY_WRONG_PHOTO_PATH = "wrongPhotoPath";

    protected static final String KEY_BASE_BITMAP_INFO = "baseBitmapInfo";
    protected static final String KEY_TATTOOS_IDS = "tattoosIds";

    /**
     * Request codes for startActivityForResult; onActivityResult branches on each one.
     */
    protected static final int REQUEST_CHOOSE_PHOTO = 100;
    protected static final int REQUEST_TAKE_PHOTO = 101;
    protected static final int REQUEST_ACTIVITY_AFTER_EFFECT = 102;
    protected static final int REQUEST_CHOOSE_CUSTOM_TATTOO = 103;
    protected static final int REQUEST_USER_CONTENT_CHOOSE_ACCOUNT = 892;
    /**
     * Ids for the showDialog/onCreateDialog/onPrepareDialog mechanism of Activity.
     */
    private static final int WRONG_PHOTO_DIALOG = 20;

    private static final int DIALOG_BACK_WITHOUT_SAVE = 6;

    /**
     * Passed to ThumbnailLoader.setMaxPixels each time the tattoo chooser opens.
     */
    protected static final int TATTOO_CHOOSER_MAX_PIXELS = 98304;

    /**
     * Locks for runAfterEffect and runAfterResult, so running a pending runnable and clearing it
     * happen together and onPostResume cannot run it a second time.
     */
    protected static final Object RUN_AFTER_EFFECT_LOCK = new Object();
    protected static final Object RUN_AFTER_RESULT_LOCK = new Object();

    /**
     * Photo being edited, with its URI, size, orientation and matrix. It is static so a recreated
     * activity can reuse it; null means no edit session is open. cleanEffect resets it.
     */
    protected static BitmapInfo baseBitmapInfo;

    /**
     * Bitmap storage for the base photo. onImageLoaded replaces it with the pair each load
     * returns, and save and rotate tasks receive it too.
     */
    protected static BitmapPair bitmapCache;
    /**
     * Editors for the tattoos placed on the photo, in order. Their picture IDs are saved with the
     * instance state and rebuilt in restoreState when the statics were lost.
     */
    protected static LinkedList<EffectEditor> selectedTattoos = new LinkedList<EffectEditor>();

    /**
     * Pools created in initImageCaches only when reusable loading is supported; otherwise they
     * stay null.
     */
    protected static BitmapPool tattooThumbCache;
    protected static BitmapPool smallThumbCache;
    protected static BitmapPool tattooCache;

    /**
     * Preallocated bitmaps, created once per process by initImageCaches when reusable loading is
     * supported and reused by every later task.
     */
    protected static Bitmap photoBuffer;
    protected static Bitmap cropBuffer;
    protected static Bitmap tattooBuffer;
    protected static Bitmap firstThumbBuffer;
    protected static Bitmap secondThumbBuffer;

    /**
     * Static, so it keeps counting across activity instances; showSaveAd advances it 0, 1, 2 and
     * back to 0.
     */
    protected static int adCounter = 0;

    protected String lastAction;

    /**
     * Tattoo picked before any photo is open. selectTattoo stores it when no effect fragment
     * exists, and clearTattoos resets it to null.
     */
    protected static TattooSource selectedSource;
    // The chosen tattoo source kept for the base tattoo once the editor has shown it.
    protected static TattooSource restoredTattooSource;

    public static Bitmap getTattooBuffer() {
        return tattooBuffer;
    }

    public static BitmapPool getTattooCache() {
        return tattooCache;
    }

    public static BitmapPool getTattooThumbCache() {
        return tattooThumbCache;
    }

    /**
     * Creates the 300 x 300 ARGB_8888 buffer (300 * 300 * 4 = 360000 bytes) on first call when
     * reusable loading is supported; otherwise it returns null.
     */
    public static Bitmap getFirstThumbBuffer() {
        if (ReusableLoadImageTask.isSupported() && firstThumbBuffer == null) {
            firstThumbBuffer = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        }

        return firstThumbBuffer;
    }

    /**
     * Same lazy rule as getFirstThumbBuffer, but a separate bitmap, so two thumbnails can be
     * decoded without sharing memory.
     */
    public static Bitmap getSecondThumbBuffer() {
        if (ReusableLoadImageTask.isSupported() && secondThumbBuffer == null) {
            secondThumbBuffer = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        }

        return secondThumbBuffer;
    }

    // Photo picked from the gallery or taken with the camera, waiting to be loaded
    protected Uri photoUri;
    /**
     * Absolute path of the file the camera app writes to. It is saved in the instance state, so
     * the result can still be matched after the process is recreated while the camera is open.
     */
    protected String photoTempPath; //while taking new photo
    // Input photo for custom tattoo creation
    protected Uri createTattooPhotoUri;
    /**
     * URI of the photo currently loaded for custom tattoo creation. restoreState reloads it;
     * leaving CreateTattooFragment with back or a failed load sets it to null.
     */
    protected Uri tattooPhotoSaveUri;

    protected DrawerLayout drawerLayout;
    protected LeftDrawerHelper leftDrawerHelper;

    /**
     * Opens the app list activity as a separate screen, outside the fragment container.
     */
    private void showMoreApps() {
        startActivity(new Intent(this, TattooMoreAppsActivity.class));
    }

    private void showRateDialog() {
        showRateDialog(true);
    }

    /**
     * Sends one "Tattoos_Save_<name>" event per applied tattoo, e.g. two tattoos named Rose and
     * Star send Tattoos_Save_Rose and Tattoos_Save_Star, each with value 1.
     */
    private void sendSavedTattoosStats() {
        try {
            // Every applied tattoo is sent. Errors are only logged.
            for (int i = 0; i < selectedTattoos.size(); i++) {
                sendStatEvent("Save", selectedTattoos.get(i).getName());
            }
        } catch (Throwable e) {
            Log.e(MainActivity.class.getSimpleName(), "Error while sending saved tattoos stats", e);
        }
    }

    protected RightDrawerHelper rightDrawerHelper;

    protected DrawerHandle drawerHandle;

    protected TaskManager taskRunner;
    protected EffectPanelFragment effectFragment;
    protected BitmapLoader bitmapLoader;
    protected boolean ratedHigh;
    protected boolean photoTakingInProgress; //photo taking in progress
    protected Runnable runAfterEffect;
    protected Runnable runAfterResult;

    /**
     * The application may return no helper, in which case nothing is downloaded.
     */
    private void downloadExtraTattoos() {
        ContentHelper contentHelper = ((TattooLibraryApp) this.getApplication()).createExtraTattoosContentHelper();
        if (contentHelper != null) {
            contentHelper.downloadContent(this, true);
        }
    }

    /**
     * Reads the field once into a local so a concurrent setBitmapLoader(null) cannot clear it
     * between the null check and cancel().
     */
    private void cancelBitmapLoader() {
        BitmapLoader loader = bitmapLoader;
        if (loader != null) {
            loader.cancel();
        }
    }

    /**
     * Builds the name from the current time in yyyyMMdd_HHmmss form; Locale.US keeps the digits
     * ASCII. createTempFile appends a unique suffix and ".jpg" inside the app's private
     * cameraPictures folder, and mkdirs creates that folder on first use.
     */
    private File createImageFile() throws IOException {
        String imageFileName = "JPEG_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + "_";
        File storageDir = new File(getFilesDir(), "cameraPictures");
        storageDir.mkdirs();
        return File.createTempFile(imageFileName, ".jpg", storageDir);
    }

    /**
     * Used when the camera app returned neither a file nor a URI. Sorting by _id descending puts
     * the newest media store image first, and its _data column gives the file path. Returns null
     * when the query finds nothing or storage access is refused.
     */
    private String getLastTakenImagePath() {
        try {
            String[] projection = {"_id", "_data"};
            Cursor cursor = managedQuery(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null, "_id DESC");
            if (cursor != null && cursor.moveToFirst()) {
                String path = cursor.getString(cursor.getColumnIndex("_data"));
                startManagingCursor(cursor);
                return path;
            }
        } catch (SecurityException e) {
            Log.e(MainActivity.class.getSimpleName(), "getLastTakenImagePath exception", e);
        }
        return null;
    }

    // True while the ad shown after choosing a photo is open
    protected boolean photoAdShowing;
    /**
     * Starts true, so loads requested before the first onResume wait for it; onPause sets it back
     * to true.
     */
    protected boolean paused = true;
    protected AdsOrderConfig adsOrderConfig;
    protected InterstitialAd facebookInterstitial;
    protected InterstitialAdManager2 interstitialAdManager;
    /**
     * Popups the activity created. Each one removes itself when dismissed, and onDestroy dismisses
     * whatever is left; the list is synchronized because onDestroy iterates it under its lock.
     */
    protected List<Dialog> dialogs = Collections.synchronizedList(new LinkedList<Dialog>());
    /**
     * Last lock mode set through setDrawerLockMode; onResume applies it again.
     */
    protected int drawerLockMode = DrawerLayout.LOCK_MODE_UNLOCKED;
    /**
     * Set by chooseAccount and answered in onActivityResult once the account picker returns.
     */
    protected AccountCallback accountCallback;
    protected Bitmap defaultThumb;
    protected Picasso picasso;
    protected TattooUploader tattooUploader;
    protected Handler handler = new Handler();
    protected AbstractAdManager menuAdManager;
    protected AbstractAdManager shareAdManager;
    protected AbstractAdManager galleryAdManager;
    /**
     * Set when a photo was chosen in onActivityResult, so the next onResume shows the photo ad
     * before loading.
     */
    protected boolean showAdOnResume;
    /**
     * Makes the autoloaded pro purchase happen at most once per activity instance.
     */
    protected boolean proBuyAutoloaded;
    protected AlertDialog methodDialog;
    /**
     * Picks SimpleEffectFragment over EffectFragment in showEffect; kept across recreation through
     * the instance state.
     */
    protected boolean simpleMethodChosen;

    /**
     * With promo enabled, no config is made, adsOrderConfig stays null and showAdsForScene always
     * returns false. Otherwise the config loads without a listener and a Facebook interstitial
     * starts preloading.
     */
    protected void initAdsOrderConfig() {
        if (!getTattooApp().isPromoEnabled()) {
            adsOrderConfig = new AdsOrderConfig(this, getTattooApp().getAdsOrderConfigName());
            adsOrderConfig.loadConfig((ConfigDataManager.ConfigDataListener) null);
            loadFacebookInterstitial();
        }
    }

    @Override
    protected void refreshAdapters() {
        // Refreshes the tattoo chooser if it is open, then lets the superclass refresh its own
        // adapters.
        TattooChooserFragment fragment = (TattooChooserFragment) getSupportFragmentManager().findFragmentByTag(FragmentTag.TATTOO_CHOOSER.getTag());
        if (fragment != null) {
            fragment.refresh();
        }
        super.refreshAdapters();
    }

    /**
     * Sizes every pool from the VM heap limit, and only when reusable loading is supported;
     * otherwise all fields stay null and loaders fall back to plain tasks. The photo cache gets
     * heap/12 clamped to 3-16 MB, e.g. a 128 MB heap gives 11184810 bytes and 11184810 / 4 / 2048
     * = 1365 as the second argument, while a 32 MB heap uses the 3 MB floor and gives 384. Each
     * field is created only while it is null, so a recreated activity reuses the process-wide
     * objects.
     */
    protected void initImageCaches() {
        long memSize = Runtime.getRuntime().maxMemory();
        getLogger().log("maxMemory: " + memSize);
        if (ReusableLoadImageTask.isSupported()) {
            if (bitmapCache == null) {
                long byteSizeForBitmaps = Math.max(3L * 1024 * 1024, Math.min(memSize / 12, 16L * 1024 * 1024));
                int bitmapCount = (int) (byteSizeForBitmaps / 4 / 2048);
                bitmapCache = new ReusableBitmapBuffer(2048, bitmapCount);

                getLogger().log("photo memory size: " + byteSizeForBitmaps);
            }

            if (photoBuffer == null) {
                photoBuffer = Bitmap.createBitmap(1280, 540, Bitmap.Config.ARGB_8888);
            }

            if (cropBuffer == null) {
                cropBuffer = Bitmap.createBitmap(768, 512, Bitmap.Config.ARGB_8888);
            }

            if (tattooBuffer == null) {
                tattooBuffer = Bitmap.createBitmap(512, 512, Bitmap.Config.ARGB_8888);
            }

            if (tattooCache == null) {
                int width = 512;
                // Heaps of 64 MB or less get 512 x 256 tattoo slots, larger heaps 512 x 512.
                int height = memSize <= 64L * 1024 * 1024 ? 256 : 512;
                int incCount = 3;
                tattooCache = new BitmapPool(width, height, incCount);

                getLogger().log("tattoo memory size: " + tattooCache.getByteSize());
            }

            if (tattooThumbCache == null) {
                // Width steps 256/384/512 at 64 MB and 160 MB, height steps 256/384/512 at 96 MB
                // and 192 MB, e.g. an 80 MB heap gives 384 x 256 and a 128 MB heap 384 x 384.
                int width = memSize <= 64L * 1024 * 1024 ? 256 : (memSize <= 160L * 1024 * 1024 ? 384 : 512);
                int height = memSize <= 96L * 1024 * 1024 ? 256 : (memSize > 192L * 1024 * 1024 ? 512 : 384);

                tattooThumbCache = new BitmapPool(width, height);

                getLogger().log("tattoo thumb memory size: " + tattooThumbCache.getByteSize());
            }

            if (smallThumbCache == null) {
                int widthPixels = getResources().getDisplayMetrics().widthPixels;
                // Portrait screens use a quarter of the width, landscape an eighth, capped at 256,
                // e.g. 720 px portrait gives 180 and 1080 px portrait gives 270, capped to 256.
                final int size = Math.min(256, ((widthPixels < getResources().getDisplayMetrics().heightPixels) ? widthPixels / 4 : widthPixels / 8));

                smallThumbCache = new BitmapPool(size, size);
            }
        }
    }

    /**
     * Called from onStart and after billing setup, so whichever comes later with billing ready
     * starts the purchase. Returns true only when buyPro was called. If billing is not yet
     * supported the flag stays set for the next call; after one autoload, later calls only clear
     * it.
     */
    protected boolean buyProIfRequested() {
        if (proBuyAutoloaded) {
            UsageManager.setAutoloadProBuyHandlingNeeded(this, false);
            return false;
        }
        if (UsageManager.isAutoloadProBuyHandlingNeeded(this) && billingSupported) {
            buyPro();
            proBuyAutoloaded = true;
            UsageManager.setAutoloadProBuyHandlingNeeded(this, false);
            return true;
        }
        return false;
    }

    public boolean isPhotoTakingInProgress() {
        return photoTakingInProgress;
    }

    /**
     * Ends the edit session: the bitmap reference is detached from the info before the static is
     * nulled, the shared photo cache is recycled, and the tattoos and the effect fragment
     * reference are dropped. The Throwable is logged only for its stack trace.
     */
    protected void cleanEffect() {
        getLogger().log(new Throwable("cleanEffect"));
        if (baseBitmapInfo != null) {
            baseBitmapInfo.setBitmap(null);
            baseBitmapInfo = null;
        }

        if (bitmapCache != null) {
            bitmapCache.recycle();
        }

        clearTattoos();
        effectFragment = null;
    }

    protected boolean hasEffectFragment() {
        return effectFragment != null;
    }

    /**
     * Recycles every pooled tattoo bitmap, erases stored tattoo preferences and forgets the
     * pending source, so the next session starts empty.
     */
    protected void clearTattoos() {
        selectedTattoos.clear();
        if (getTattooCache() != null) {
            getTattooCache().recycleAllItems();
        }
        TattooPreferences.clearAll(this);
        setSelectedSource((TattooSource) null);
    }

    /**
     * Shows the menu scene ad, then adds the chooser without a container id and without the back
     * stack, so it never replaces the fragment in fragmentLayout. Pending transactions run at once
     * so the fragment exists when this returns.
     */
    protected void showPhotoSource() {
        showAdsForScene(MENU_FRAGMENT_TAG);
        PhotoSourceFragment photoSourceFragment = createPhotoSourceFragment();
        androidx.fragment.app.FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(photoSourceFragment, FragmentTag.PHOTO_SOURCE.getTag());
        transaction.commit();
        executePendingTransactions();
    }

    protected void closeDrawers() {
        drawerLayout.closeDrawers();
    }

    protected void showGallery() {
        showGallery(new Bundle());
    }

    /**
     * Style 0 is ProgressDialog.STYLE_SPINNER; the dialog cannot be cancelled by back or an
     * outside touch and must be dismissed in code.
     */
    protected ProgressDialog createLoadingDialog() {
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(0);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(false);
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(this.getString(R.string.loading_wait));

        return progressDialog;
    }

    public void downloadUsersContent() {
        new UsersContentHelper().downloadContent(this, true);
    }

    /**
     * Handles pending uploads only by starting a new users' content download.
     */
    public void processPendingUploads() {
        downloadUsersContent();
    }

    protected PhotoSourceFragment createPhotoSourceFragment() {
        return new PhotoSourceFragment();
    }

    public void showUsersContentRanking() {
        replaceFragment(new UsersContentRankingFragment(), FragmentTag.USERS_CONTENT_RANKING.getTag());
        executePendingTransactions();
    }

    /**
     * Must run after setContentView because it looks up drawer_layout. The handle is 4% of the
     * screen width and the full screen height, and closing the left drawer resets its title to the
     * layers option. Both drawers start locked closed until showEffect unlocks them.
     */
    protected void initDrawers() {
        drawerLayout = this.findViewById(R.id.drawer_layout);
        drawerLayout.setScrimColor(Color.TRANSPARENT);

        leftDrawerHelper = createLeftDrawerHelper(drawerLayout);
        rightDrawerHelper = createRightDrawerHelper(drawerLayout);

        DrawerLayout.SimpleDrawerListener rightDrawerToggle = new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerClosed(View drawerView) {
                if (drawerView == leftDrawerHelper.getDrawer()) {
                    leftDrawerHelper.showLayersTitled(getString(R.string.option_layers));
                }

                super.onDrawerClosed(drawerView);
            }
        };

        int sw = Build.VERSION.SDK_INT;
        final Point maxHandleSize = new Point((int) (getResources().getDisplayMetrics().widthPixels * 0.04f), getResources().getDisplayMetrics().heightPixels);
        Integer[] handleImageIds = {R.id.right_drawer_handle_image};
        drawerHandle = DrawerHandle.create(leftDrawerHelper.getDrawer(), R.layout.right_drawer_handle, maxHandleSize, handleImageIds);
        drawerHandle.setDrawerListener(rightDrawerToggle);

        leftDrawerHelper.setDrawerPadding(0.04f);

        setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

    /**
     * Runs on create and again when storage write permission is granted, so the menu's gallery
     * button reflects photos that could not be read before.
     */
    protected void refreshSavedPhotos() {
        PhotoSettings.migrateAndCleanUp(this);

        MenuFragment menuFragment = (MenuFragment) getSupportFragmentManager().findFragmentByTag(FragmentTag.MENU.getTag());

        if (menuFragment != null) {
            menuFragment.updateGalleryVisibility();
        }
    }

    protected EffectFragment createEffectFragment() {
        return new EffectFragment();
    }

    protected SimpleEffectFragment createSimpleEffectFragment() {
        return new SimpleEffectFragment();
    }

    /**
     * Uses super.onBackPressed so the EffectFragment branch of this class's onBackPressed, which
     * asks the fragment to close, is skipped. The session is freed after the pop, drawers relock,
     * and pending upgrade and download dialogs get their chance on the menu.
     */
    protected void closeEffect() {
        dismissPicsDialog();
        super.onBackPressed();

        cleanEffect();

        setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        showUpgradeDialogIfNecessary();
        showTattoosDownloadedDialogIfNecessary();
    }

    /**
     * Keeps exactly one interstitial: the previous one is destroyed first. A dismissed ad
     * immediately loads the next; an error destroys it and nulls the field, so the next
     * showFacebookInterstitial call starts a fresh load.
     */
    protected void loadFacebookInterstitial() {
        destroyFacebookInterstitial();

        final InterstitialAdListener interstitialAdListener = new InterstitialAdListener() {
            @Override
            public void onInterstitialDisplayed(Ad ad) {

            }

            @Override
            public void onInterstitialDismissed(Ad ad) {
                // Load next ad
                loadFacebookInterstitial();
            }

            @Override
            public void onError(Ad ad, AdError adError) {
                destroyFacebookInterstitial();
            }

            @Override
            public void onAdLoaded(Ad ad) {
            }

            @Override
            public void onAdClicked(Ad ad) {
            }

            @Override
            public void onLoggingImpression(Ad ad) {

            }
        };

        // Create an interstitial
        facebookInterstitial = new InterstitialAd(this, getTattooApp().getFacebookInterstitialPlacement());

        // Create a load config with a listener
        InterstitialAd.InterstitialLoadAdConfig loadAdConfig = facebookInterstitial.buildLoadAdConfig()
                .withAdListener(interstitialAdListener)
                .build();

        // Load the interstitial ad
        facebookInterstitial.loadAd(loadAdConfig);
    }

    /**
     * Opens the page only if some installed activity can handle the VIEW intent, so no
     * ActivityNotFoundException is thrown.
     */
    protected void openFacebookPage() {
        Uri uri = Uri.parse("https://facebook.com/BizoMobile");
        Intent fb = new Intent(Intent.ACTION_VIEW, uri);

        if (getPackageManager().queryIntentActivities(fb, 0).size() > 0) {
            startActivity(fb);
        }
    }

    protected GalleryFragment createGalleryFragment() {
        return new GalleryFragment();
    }

    /**
     * Tattoo-first apps open the tattoo list and ask for a photo later; others ask for the photo
     * first.
     */
    protected void onMethodChosen() {
        if (getTattooApp().isTattooFirstEnabled()) {
            showTattoos();
        } else {
            showPhotoSource();
        }
    }

    protected MenuFragment createMenuFragment() {
        return new MenuFragment();
    }

    /**
     * runSafely returns false when nothing is pending or the runnable threw IllegalStateException,
     * e.g. a fragment transaction after the state was saved; the runnable then stays stored and
     * onPostResume tries again.
     */
    protected void runAfterEffectIfPending() {
        synchronized (RUN_AFTER_EFFECT_LOCK) {
            if (runSafely(runAfterEffect)) {
                runAfterEffect = null;
            }
        }
    }

    protected PhotoFragment createResultFragment() {
        return new PhotoFragment();
    }

    /**
     * Same retry rule as runAfterEffectIfPending, for actions on the result photo screen.
     */
    protected void runAfterResultIfPending() {
        synchronized (RUN_AFTER_RESULT_LOCK) {
            if (runSafely(runAfterResult)) {
                runAfterResult = null;
            }
        }
    }

    protected SettingsFragment createSettingsFragment() {
        return new SettingsFragment();
    }

    protected ShareFragment createShareFragment() {
        return new ShareFragment();
    }

    /**
     * Positive picks the simple editor, negative the advanced one; with the box checked the choice
     * is stored as the default that onStartClicked reads next time. Cancelling leaves both
     * unchosen and nothing opens. The dialog is kept in methodDialog so onDestroy can dismiss it.
     */
    protected void showMethodDialog() {
        final CheckBox checkBox = new CheckBox(this);
        checkBox.setText(R.string.main_method_dialog_dont_show);

        this.methodDialog = new AlertDialog.Builder(this)
                .setView(checkBox)
                .setTitle(R.string.main_method_dialog_title)
                .setMessage("\n" + getString(R.string.main_method_dialog_msg_simple) + "\n\n" + getString(R.string.main_method_dialog_msg_adv) + "\n")
                .setPositiveButton(R.string.main_method_dialog_simple, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        simpleMethodChosen = true;
                        if (checkBox.isChecked()) {
                            SettingsFragment.setSimpleMode(MainActivity.this);
                        }
                        onMethodChosen();
                    }
                })
                .setNegativeButton(R.string.main_method_dialog_adv, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        simpleMethodChosen = false;
                        if (checkBox.isChecked()) {
                            SettingsFragment.setAdvancedMode(MainActivity.this);
                        }
                        onMethodChosen();
                    }
                })
                .setCancelable(true)
                .create();
        this.methodDialog.show();
    }

    /**
     * Dispatcher for every task run by taskRunner: userData must be the TaskCallback paired with
     * the task, otherwise a ClassCastException is thrown. Progress messages are ignored.
     */
    protected TattooCallback createTaskCallback() {
        return new TattooCallback() {
            @Override
            public void onTaskFinished(LoadRequest request, TaskResult taskResult, Object userData) {
                if (!(userData instanceof TaskCallback)) {
                    throw new ClassCastException("UserData should be an instance of OnTaskCompleteCallback");
                }

                TaskCallback onTaskComplete = (TaskCallback) userData;
                onTaskComplete.onTaskComplete(request, taskResult);
            }

            @Override
            public void onProgress(final String message) {

            }
        };
    }

    /**
     * Returns true whenever the dialog was created, even if showing it threw, and false when
     * cookies are not required, already accepted or the activity is finishing.
     */
    protected boolean showCookiesDialogIfNecessary() {
        if (AppLibraryActivity.isCookiesRequired(this) && !AppLibraryActivity.isCookiesAccepted(this) && !isFinishing()) {
            final Dialog mainDialog = AppLibraryActivity.createCookiesInfoDialog(this);
            dialogs.add(mainDialog);
            mainDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    dialogs.remove(dialog);
                }
            });
            try {
                mainDialog.show();
            } catch (Exception e) {
                // Ignore
            }
            return true;
        }
        return false;
    }

    protected UsersContentTabsFragment createUsersContentFragment() {
        return new UsersContentTabsFragment();
    }

    /**
     * The count of newly downloaded tattoos is formatted into the second message with the default
     * locale.
     */
    protected void showTattoosDownloadedDialog() {
        int diff = UsageManager.getExtraTattoosDownloadedDiff(this);
        String tattooDownloadedDialogMessage1 = String.format(Locale.getDefault(), this.getString(R.string.tattoos_downloaded_dialog_message1), diff);
        final Dialog dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.tattoos_downloaded_dialog_title)
                .setMessage(this.getString(R.string.tattoos_downloaded_dialog_message0) + "\n\n" + tattooDownloadedDialogMessage1)
                .setPositiveButton(android.R.string.ok, null)
                .create();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                dialogs.remove(dialog);
            }
        });
        dialogs.add(dialog);
        try {
            dialog.show();
        } catch (Throwable ignore) {
        }
    }

    protected UsersContentViewer createUsersContentViewer() {
        return new UsersContentViewer();
    }

    /**
     * Returns false when the flag is off, nothing new was downloaded (diff of 0 or less), the
     * activity is finishing, or building the dialog threw. The flag is cleared only after
     * showTattoosDownloadedDialog returns, so a failed attempt leaves it set.
     */
    public boolean showTattoosDownloadedDialogIfNecessary() {
        int diff = UsageManager.getExtraTattoosDownloadedDiff(this);

        if (!UsageManager.isShowExtraTattoosDownloadedDialog(this) || diff <= 0 || isFinishing()) {
            return false;
        }
        try {
            showTattoosDownloadedDialog();
            UsageManager.setShowExtraTattoosDownloadedDialog(this, false);
        } catch (Exception e) {
            return false;
        }

        return true;
    }

    /**
     * Frees the lazily decoded placeholder; getDefaultThumb decodes it again on the next call.
     */
    public void recycleDefaultThumb() {
        if (defaultThumb != null) {
            defaultThumb.recycle();
            defaultThumb = null;
        }
    }

    /**
     * Returns true only when a loaded ad reports it was shown. With no ad object it starts loading
     * and returns false; an ad still loading also gives false without a new load.
     */
    protected boolean showFacebookInterstitial() {
        if (facebookInterstitial != null && facebookInterstitial.isAdLoaded()) {
            return facebookInterstitial.show();
        } else {
            if (facebookInterstitial == null) {
                loadFacebookInterstitial();
            }

            return false;
        }
    }

    protected void destroyFacebookInterstitial() {
        if (facebookInterstitial != null) {
            facebookInterstitial.destroy();
            facebookInterstitial = null;
        }
    }

    /**
     * Third step of tutorial part FIRST (rotate, resize, add); dismissing it reports the part
     * finished. Every tutorial dialog registers in dialogs, and a failed show is swallowed, which
     * ends the chain at that step.
     */
    protected void showAddTutorial() {
        Dialog tutorialDialog = TutorialManager.buildDialog(this, TutorialManager.createAddTutorial(this), new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                dialogs.remove(dialog);
                MainActivity.this.onTutorialPartFinished(TutorialManager.TutorialPart.FIRST);
            }
        });
        dialogs.add(tutorialDialog);
        try {
            tutorialDialog.show();
        } catch (Throwable ignore) {
        }
    }

    /**
     * Clears Picasso's memory cache and shuts it down; getPicasso builds a new instance on the
     * next call.
     */
    public void shutdownPicasso() {
        if (picasso != null) {
            PicassoTools.clearCache(picasso);
            picasso.shutdown();
            picasso = null;
        }
    }

    /**
     * Second step of part FIRST; dismissing it opens the add tutorial.
     */
    protected void showResizeTutorial() {
        Dialog tutorialDialog = TutorialManager.buildDialog(this, TutorialManager.createResizeTutorial(this), new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                dialogs.remove(dialog);
                MainActivity.this.showAddTutorial();
            }
        });
        dialogs.add(tutorialDialog);
        try {
            tutorialDialog.show();
        } catch (Throwable ignore) {
        }
    }

    /**
     * Returns whether a chooser fragment was found and dismissed.
     */
    protected boolean dismissTattooChooser() {
        TattooChooserFragment fragment = (TattooChooserFragment) getSupportFragmentManager().findFragmentByTag(FragmentTag.TATTOO_CHOOSER.getTag());
        if (fragment != null) {
            fragment.dismiss();
            return true;
        } else {
            return false;
        }
    }

    /**
     * First step of part FIRST; dismissing it opens the resize tutorial.
     */
    protected void showRotateTutorial() {
        Dialog tutorialDialog = TutorialManager.buildDialog(this, TutorialManager.createRotateTutorial(this), new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                dialogs.remove(dialog);
                MainActivity.this.showResizeTutorial();
            }
        });
        dialogs.add(tutorialDialog);
        try {
            tutorialDialog.show();
        } catch (Throwable ignore) {
        }
    }

    public BitmapInfo getBaseBitmapInfo() {
        return baseBitmapInfo;
    }

    /**
     * showFirstAvailableAd returns whether an ad opened. When none did, photoAdShowing is false
     * and the startPhotoLoading call that onResume makes right after loads the photo at once;
     * otherwise loading waits for onAdClosed.
     */
    protected void showPhotoAd() {
        photoAdShowing = AdHelper.showFirstAvailableAd(new AdCallback() {
            @Override
            public void onAdClosed(IAdManager manager) {
                photoAdShowing = false;
                startPhotoLoading();
            }
        }, getMenuAdManager(), this);
    }

    public BitmapPair getBitmapCache() {
        return bitmapCache;
    }

    /**
     * With a publisher id the in-app pro dialog opens; otherwise an upgrade dialog for the
     * promotion version with the license key.
     */
    protected void showProOffer() {
        if (getTattooApp().hasPublisherId()) {
            showProDialog(false, false);
        } else {
            showUpgradeToFullVersionWithUnlockDialog(getTattooApp().getPromotionVersion(), true, null, getTattooApp().getLicenseKey());
        }
    }

    protected AbstractAdManager getAdManager() {
        return getTattooApp().getAdManager();
    }

    /**
     * Asks the users' content database for IDs by publish date into photosIds. On any error the
     * partial list is cleared, and an empty result falls back to addLocalPhotosIds, which ignores
     * startIndex and maxItems.
     */
    public List<Integer> getRecentPhotosIds(Integer categoryId, String authorHash, Integer startIndex, Integer maxItems) {
        List<Integer> photosIds = new ArrayList<Integer>();
        try {
            getTattooApp().getUsersContentDatabase().getPhotoIdsByPublishDate(false, false, categoryId, authorHash, startIndex, maxItems, photosIds);
        } catch (Throwable e) {
            Log.e(MainActivity.class.getSimpleName(), "Error while getting recent photos", e);
            photosIds.clear();
        }

        if (photosIds.isEmpty()) {
            addLocalPhotosIds(categoryId, authorHash, photosIds);
        }

        return photosIds;
    }

    /**
     * Shows the dialog only when billing should be shown and isProVersionReminderDue returns
     * false, then records the reminder. With a publisher id, the positive button dismisses and
     * opens the pro dialog instead of its default action.
     */
    protected boolean showUpgradeDialogIfNecessary() {
        if (!shouldShowBilling() || UsageManager.isProVersionReminderDue(this)) {
            return false;
        }

        final AlertDialog dialog = showUpgradeToFullVersionDialog(getTattooApp().getPromotionVersion());
        if (getTattooApp().hasPublisherId()) {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                    showProDialog(true, false);
                }
            });
        }
        UsageManager.recordProVersionReminder(this);
        return true;
    }

    /**
     * Without an open editor the source is stored and the photo source chooser opens. With one,
     * the editor is told the tattoo is loading, the source's load task runs, and the loaded or the
     * original source goes to onTattooLoaded or onTattooLoadFailed.
     */
    protected void selectTattoo(final TattooSource source) {
        if (effectFragment == null) {
            setSelectedSource(source);
            showPhotoSource();
            return;
        }

        final PictureActionListener listener = getPictureActionListener();
        listener.onTattooLoading(source);

        getTaskRunner().execute(source.createLoadTask(getApplicationContext()), new TaskCallback() {
            @Override
            public void onTaskComplete(LoadRequest request, TaskResult taskResult) {
                getLogger().log("onTaskComplete TattooImageTask isSuccessful=" + taskResult.isSuccessful());

                if (taskResult.isSuccessful()) {
                    listener.onTattooLoaded((TattooSource) taskResult.getPayload());
                } else {
                    listener.onTattooLoadFailed(source);
                }
            }
        });
    }

    public Bitmap getCropBuffer() {
        return cropBuffer;
    }

    // Shows an ad on every third call
    protected boolean showSaveAd() {
        boolean result = false;

        if (adCounter % 3 == 0) {
            AdHelper.showFirstAvailableAd(getShareAdManager(), this);
            result = true;
        }

        adCounter = (adCounter + 1) % 3;
        return result;
    }

    public void setSelectedSource(TattooSource source) {
        selectedSource = source;
    }

    /**
     * Returns only the fragment in fragmentLayout; fragments added without a container, such as
     * the chooser or share screen, are not returned.
     */
    public Fragment getCurrentFragment() {
        return this.getSupportFragmentManager().findFragmentById(R.id.fragmentLayout);
    }

    protected void showEffectsTutorial() {
        Dialog tutorialDialog = TutorialManager.buildDialog(this, TutorialManager.createEffectsTutorial(this), new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                dialogs.remove(dialog);
                MainActivity.this.showResizeTattooTutorial();
            }
        });
        dialogs.add(tutorialDialog);
        try {
            tutorialDialog.show();
        } catch (Throwable ignore) {
        }
    }

    /**
     * Throws when both the simple method and ads are disabled, since then neither editor may open.
     */
    @Override
    public void onStartClicked(MenuFragment fragment) {
        // With the simple method and ads both allowed, a saved default decides, and with none saved
        // the dialog asks. The simple method off requires ads to be allowed and always picks the
        // advanced method. The simple method on without ads allowed always picks it.
        boolean simple = false;
        boolean advanced = false;

        if (getTattooApp().isSimpleMethodEnabled() && getTattooApp().isAdsAllowed()) {
            if (!SettingsFragment.isSimpleMode(this)) {
                if (SettingsFragment.isAdvancedMode(this)) {
                    advanced = true;
                }
            } else {
                simple = true;
            }
        } else if (!getTattooApp().isSimpleMethodEnabled()) {
            if (!getTattooApp().isAdsAllowed()) {
                throw new RuntimeException("Simple or advanced method must be enabled!");
            }

            advanced = true;
        } else {
            simple = true;
        }

        // simpleMethodChosen is set before onMethodChosen so showEffect later creates the matching
        // editor.
        if (simple) {
            simpleMethodChosen = true;
            onMethodChosen();
        } else if (advanced) {
            simpleMethodChosen = false;
            onMethodChosen();
        } else {
            showMethodDialog();
        }
    }

    /**
     * Decoded on first use and cached until recycleDefaultThumb frees it.
     */
    public Bitmap getDefaultThumb() {
        if (defaultThumb == null) {
            defaultThumb = BitmapFactory.decodeResource(getResources(), R.drawable.users_content_default_thumb);
        }

        return defaultThumb;
    }

    /**
     * Fourth step of part SECOND; dismissing it opens the single layer tutorial.
     */
    protected void showLayersTutorial() {
        Dialog tutorialDialog = TutorialManager.buildDialog(this, TutorialManager.createLayersTutorial(this), new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                dialogs.remove(dialog);
                MainActivity.this.showLayerTutorial();
            }
        });
        dialogs.add(tutorialDialog);

        try {
            tutorialDialog.show();
        } catch (Throwable ignore) {
        }
    }

    /**
     * Adapters are refreshed before the superclass handles the unlock, so the chooser shows the
     * picture as unlocked.
     */
    @Override
    protected void onPictureUnlocked(String pictureName) {
        refreshAdapters();
        super.onPictureUnlocked(pictureName);
    }

    /**
     * Collects every DialogFragment the support manager holds; isDialogShowing is true when at
     * least one exists.
     */
    protected List<androidx.fragment.app.DialogFragment> getDialogFragments() {
        List<androidx.fragment.app.DialogFragment> dialogFragments = new ArrayList<androidx.fragment.app.DialogFragment>();

        for (Fragment f : getSupportFragmentManager().getFragments()) {
            if (f instanceof androidx.fragment.app.DialogFragment) {
                dialogFragments.add((androidx.fragment.app.DialogFragment) f);
            }
        }

        return dialogFragments;
    }

    public boolean isDialogShowing() {
        return !getDialogFragments().isEmpty();
    }

    /**
     * Last step of part SECOND: dismissing it turns the tutorial setting off, closes the left
     * drawer and reports the part finished.
     */
    protected void showLayerTutorial() {
        Dialog tutorialDialog = TutorialManager.buildDialog(this, TutorialManager.createLayer1Tutorial(this), new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                dialogs.remove(dialog);
                SettingsFragment.setTutorialEnabled(getApplicationContext(), false);
                leftDrawerHelper.closeDrawer();
                onTutorialPartFinished(TutorialManager.TutorialPart.SECOND);
            }
        });
        dialogs.add(tutorialDialog);
        try {
            tutorialDialog.show();
        } catch (Throwable ignore) {
        }
    }

    /**
     * Replaces the current screen and adds it to the back stack, so back returns to the menu.
     */
    @Override
    public void onUsersContentClicked(MenuFragment fragment) {
        replaceFragment(createUsersContentFragment(), FragmentTag.USERS_CONTENT.getTag());
        executePendingTransactions();
    }

    /**
     * Feedback is stored under the "tattoo" label and the send result is only logged.
     */
    protected RateActivity.FeedbackCallback createFeedbackCallback() {
        return createFeedbackDatabaseCallback("tattoo", new SendFeedbackDBTask.FeedbackSendCallback() {
            @Override
            public void onResult(SendFeedbackDBTask.FeedbackResult feedbackResult) {
                Log.i("test", "feedbackResult=" + feedbackResult);
            }
        });
    }

    /**
     * Third step of part SECOND: dismissing it switches the left drawer to the layers list, titles
     * and opens it, then starts the layers tutorial.
     */
    protected void showLayersListTutorial() {
        Dialog tutorialDialog = TutorialManager.buildDialog(this, TutorialManager.createLayerTutorial(this), new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                dialogs.remove(dialog);
                leftDrawerHelper.showLayersList();
                getLeftDrawerHelper().setTitle(getString(R.string.option_layers));
                getLeftDrawerHelper().openDrawer();
                showLayersTutorial();
            }
        });
        dialogs.add(tutorialDialog);

        try {
            tutorialDialog.show();
        } catch (Throwable ignore) {
        }
    }

    @Override
    public void onGalleryClicked(MenuFragment fragment) {
        showGallery();
    }

    public BitmapPool getSmallThumbCache() {
        return smallThumbCache;
    }

    /**
     * Second step of part SECOND; dismissing it opens the layers list tutorial.
     */
    protected void showResizeTattooTutorial() {
        Dialog tutorialDialog = TutorialManager.buildDialog(this, TutorialManager.createResizeTattooTutorial(this), new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                dialogs.remove(dialog);
                showLayersListTutorial();
            }
        });
        dialogs.add(tutorialDialog);
        try {
            tutorialDialog.show();
        } catch (Throwable ignore) {
        }
    }

    /**
     * Built on first use; createAdManager may return null, in which case creation is retried on
     * the next call.
     */
    protected AbstractAdManager getGalleryAdManager() {
        if (galleryAdManager == null) {
            galleryAdManager = createAdManager(getTattooApp().getGalleryFullscreenPlacement(), getTattooApp().getGalleryAdultAdUnitId(), getTattooApp().getGalleryAdUnitId());
        }

        return galleryAdManager;
    }

    protected void showTattoos() {
        showTattoos(null);
    }

    @Override
    protected boolean isAdsEnabled() {
        // Ads are on unless the ad-free setting is set.
        return !AdSettings.isAdFree(getApplicationContext());
    }

    public BitmapLoader getBitmapLoader() {
        return bitmapLoader;
    }

    /**
     * Synchronized with startPhotoLoading on this activity. With no URI or while paused it returns
     * false and keeps the URI, so onResume or restoreState retries. The reusable task decodes into
     * the spare bitmap and photo buffer when both exist. tattooPhotoSaveUri takes the requested
     * URI and createTattooPhotoUri is cleared at once, so a later resume does not load it again.
     */
    protected synchronized boolean startCreateTattooPhotoLoading() {
        if (createTattooPhotoUri == null || paused) {
            return false;
        }

        Log.i("test", "startCreateTattooPhotoLoading");

        LoadPhotoTask loadCreateTattooPhotoTask;
        if (getSpareBitmap() != null && getPhotoBuffer() != null) {
            loadCreateTattooPhotoTask = new ReusableTattooLoadTask(this, createTattooPhotoUri, getPhotoBuffer(), getSpareBitmap());
        } else {
            loadCreateTattooPhotoTask = new LoadPhotoTask(this, createTattooPhotoUri);
        }

        taskRunner.execute(loadCreateTattooPhotoTask, new TaskCallback() {
            @Override
            public void onTaskComplete(LoadRequest request, TaskResult taskResult) {
                getLogger().log("onTaskComplete CreateTattooLoadTask isSuccessful=" + taskResult.isSuccessful());

                final Fragment createTattooFragment = getSupportFragmentManager().findFragmentByTag(FragmentTag.CREATE_TATTOO.getTag());
                // If no creation screen exists, the stack is unwound first: back to the editor
                // entry when an edit session is open, otherwise to the menu.
                final boolean createTattooFragmentIsHidden = createTattooFragment == null;
                if (createTattooFragmentIsHidden) {
                    if (effectFragment != null) {
                        getSupportFragmentManager().popBackStack(FragmentTag.EFFECT.getTag(), 0);
                    } else {
                        // popBackStack is asynchronous, so the entry count does not change inside
                        // this loop and one pop is queued per entry.
                        for (int i = 0; i < getSupportFragmentManager().getBackStackEntryCount(); i++) {
                            getSupportFragmentManager().popBackStack();
                        }
                    }
                }

                if (taskResult.isSuccessful()) {
                    LoadPhotoTask.LoadPhotoResult payload = (LoadPhotoTask.LoadPhotoResult) taskResult.getPayload();
                    onCreateTattooPhotoLoaded(request, taskResult, payload);
                } else {
                    // Something went wrong in creating photo bitmap, show error to user
                    tattooPhotoSaveUri = null;
                    String message = getString(R.string.loading_error);
                    if (isWriteExternalPermissionGranted()) {
                        Toast.makeText(MainActivity.this, message, Toast.LENGTH_LONG).show();
                    } else {
                        // A missing final period is added before the permission hint, so the two
                        // sentences read correctly when joined.
                        if (!message.trim().endsWith(".")) {
                            message = message.trim().concat(".");
                        }
                        String extendedMessage = message + " " + getString(R.string.permission_storage_needed);
                        showWriteExternalPermissionNeededSnackbar(extendedMessage);
                    }
                }
            }
        });
        tattooPhotoSaveUri = createTattooPhotoUri;
        createTattooPhotoUri = null;
        return true;
    }

    @Override
    protected void dismissPicsDialog() {
        super.dismissPicsDialog();
        dismissTattooChooser();
    }

    protected Intent createGalleryIntent() {
        Intent intent;

        if (PermissionHelper.getPickMode(this) > 0) {
            intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        } else {
            intent = new Intent(Intent.ACTION_GET_CONTENT);
        }

        intent.setType("image/*");

        return Intent.createChooser(intent, getString(R.string.menu_gallery_chooser));
    }

    /**
     * Returns false with no pending URI, while the photo ad is open or while paused. Any earlier
     * loader is cancelled, a new BitmapInfo replaces the static one and loading starts. photoUri
     * is cleared so later resumes do not start the same load again.
     */
    protected synchronized boolean startPhotoLoading() {
        if (photoUri == null || photoAdShowing || paused) {
            return false;
        }

        Log.i("test", "startPhotoLoading");
        getLogger().log("MainActivity.onResume new baseBitmapInfo");

        cancelBitmapLoader();

        baseBitmapInfo = new BitmapInfo(photoUri);

        loadBaseBitmap(baseBitmapInfo);

        photoUri = null;
        return true;
    }

    /**
     * Walks the scene's list in order and stops at the first entry that reports success; unknown
     * names and failed entries fall through. E.g. ["fb", "admob"] tries the interstitial and, if
     * it is not loaded, the fullscreen ad. "block" counts as shown and "exit" ends the process
     * with System.exit(0). No config, a disabled config or no list for the scene returns false.
     */
    public boolean showAdsForScene(String scene) {
        if (adsOrderConfig == null || adsOrderConfig.isDisabled()) {
            return false;
        }
        final List<String> adsInOrder = adsOrderConfig.getAdsOrder(scene);

        if (adsInOrder == null) {
            return false;
        }

        for (String adsDesc : adsInOrder) {
            boolean showed = false;

            if (ADMOB_ADS.equalsIgnoreCase(adsDesc)) {
                showed = getAdManager().showFullscreenAd(null);
            } else if (FACEBOOK_ADS.equalsIgnoreCase(adsDesc)) {
                showed = showFacebookInterstitial();
            } else if (APPLOVIN_ADS.equalsIgnoreCase(adsDesc)) {
                showed = showAppLovinAd();
            } else if (BLOCK_ACTION.equalsIgnoreCase(adsDesc)) {
                AdsOrderConfig.createBlockDialog(this).show();
                showed = true;
            } else if (EXIT_ACTION.equalsIgnoreCase(adsDesc)) {
                System.exit(0);
            }

            if (showed) {
                return true;
            }
        }
        return false;
    }

    public RightDrawerHelper getRightDrawerHelper() {
        return rightDrawerHelper;
    }

    /**
     * Pro users get false. Otherwise a separate interstitial loads and shows itself once loaded,
     * and the method returns true as soon as the load is requested, whatever its outcome.
     */
    protected boolean showFacebookAd(String adsId) {
        if (isProUser()) {
            return false;
        }

        final InterstitialAd interstitialAd = new InterstitialAd(this, adsId);
        // Create a listener to receive ad callbacks
        final InterstitialAdListener adListener = new InterstitialAdListener() {
            @Override
            public void onInterstitialDisplayed(Ad ad) {
            }

            @Override
            public void onInterstitialDismissed(Ad ad) {
            }

            @Override
            public void onError(Ad ad, AdError adError) {
            }

            @Override
            public void onAdLoaded(Ad ad) {
                interstitialAd.show();
            }

            @Override
            public void onAdClicked(Ad ad) {
            }

            @Override
            public void onLoggingImpression(Ad ad) {

            }
        };

        // Create a load config with a listener
        InterstitialAd.InterstitialLoadAdConfig loadAdConfig = interstitialAd.buildLoadAdConfig()
                .withAdListener(adListener)
                .build();

        // Load the interstitial ad
        interstitialAd.loadAd(loadAdConfig);

        return true;
    }

    protected TaskManager getTaskRunner() {
        return taskRunner;
    }

    /**
     * The chooser fragment is used when enabled, otherwise the superclass pictures dialog; both
     * receive the category to open first, or null.
     */
    protected void showTattoos(String category) {
        if (this.getTattooApp().isTattooChooserEnabled()) {
            showTattooChooser(category, true);
        } else {
            showPicsDialog(category);
        }
    }

    /**
     * Lazily built like the gallery manager; it serves the start ad and the photo ad.
     */
    protected AbstractAdManager getMenuAdManager() {
        if (menuAdManager == null) {
            menuAdManager = createAdManager(getTattooApp().getMenuFullscreenPlacement(), getTattooApp().getMenuAdultAdUnitId(), getTattooApp().getMenuAdUnitId());
        }

        return menuAdManager;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Built before branching so the camera success and cancel paths can both check or delete
        // the temp file.
        File photoTempFile = photoTempPath != null ? new File(photoTempPath) : null;

        if (resultCode == Activity.RESULT_OK) {
            boolean photoChosen = false;
            boolean loadPhotoError = false;
            boolean wrongPhotoState = false;
            String photoImagePath = null;

            if (requestCode == REQUEST_CHOOSE_PHOTO) {
                //choose photo from gallery

                if (data != null) {
                    // With no data, photoUri keeps its current value; loadPhotoError is raised
                    // only if that is null.
                    photoUri = data.getData();
                }

                loadPhotoError = photoUri == null;
                photoChosen = true;
                Log.i("test", "galleryPhotoUri=" + photoUri);
            } else if (requestCode == REQUEST_TAKE_PHOTO) {
                //take photo from camera

                if (photoTempFile == null || photoTempFile.length() <= 0) {

                    if (photoTempFile != null) {
                        photoTempFile.delete();
                    }

                    if (data != null && data.getData() != null) {
                        photoUri = data.getData();
                        Log.i("test", "photoDataUri=" + photoUri);
                    } else {
                        // No photo was returned, so fall back to the last image in the media store
                        photoImagePath = getLastTakenImagePath();
                        Log.i("test", "photoImagePath=" + photoImagePath);

                        if (photoImagePath != null) {
                            File photoImageFile = new File(photoImagePath);
                            long photoImageSize = AdSettings.getImageSize(photoImageFile);
                            long minPhotoSize = AdSettings.getMinPhotoSize(this);
                            // A known size below the minimum marks the image as suspect and keeps
                            // its path for the warning dialog. A size of 0 counts as unknown and
                            // is accepted, and accepted images clear photoImagePath.
                            if (photoImageSize > 0 && photoImageSize < minPhotoSize) {
                                wrongPhotoState = true;
                            } else {
                                photoUri = Uri.fromFile(photoImageFile);
                                photoImagePath = null;
                            }
                        } else {
                            loadPhotoError = true;
                        }
                    }
                } else {
                    photoUri = Uri.fromFile(photoTempFile);
                    Log.i("test", "photoTempUri=" + photoUri);
                }
                photoChosen = true;
            }

            // Only one outcome applies: a load error toast, the suspect photo warning, or
            // deferring the load to onResume so the photo ad can run first.
            if (loadPhotoError) {
                Toast.makeText(this, R.string.loading_error, Toast.LENGTH_LONG).show();
            } else if (wrongPhotoState) {
                Bundle bundle = new Bundle();
                bundle.putString(KEY_WRONG_PHOTO_PATH, photoImagePath);
                showDialog(WRONG_PHOTO_DIALOG, bundle);
            } else if (photoChosen) {
                showAdOnResume = true;
            }
        }

        // A cancelled or failed camera run leaves a temp file behind; it is removed here.
        if (requestCode == REQUEST_TAKE_PHOTO && resultCode != Activity.RESULT_OK) {
            //delete bad photo
            if (photoTempFile != null) {
                photoTempFile.delete();
            }
        }

        if (requestCode == REQUEST_CHOOSE_PHOTO || requestCode == REQUEST_TAKE_PHOTO) {
            photoTakingInProgress = false;
        } else if (requestCode == REQUEST_ACTIVITY_AFTER_EFFECT) {
            // Each return from the after-effect activity counts toward the every-third save ad.
            showSaveAd();
        }

        if (requestCode == REQUEST_CHOOSE_CUSTOM_TATTOO && resultCode == Activity.RESULT_OK) {
            // Only stored here: onActivityResult runs before onResume, and onResume's
            // startCreateTattooPhotoLoading starts the load.
            createTattooPhotoUri = ImagePicker.getImageUriFromResult(this, resultCode, data);

            if (createTattooPhotoUri == null) {
                Toast.makeText(this, R.string.loading_error, Toast.LENGTH_SHORT).show();
            }
        }

        // Runs for any result code; a cancelled picker gives no account name and reports failure.
        if (requestCode == REQUEST_USER_CONTENT_CHOOSE_ACCOUNT) {
            // Receiving a result from the AccountPicker
            String userName = null;

            if (data != null) {
                userName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
            }

            if (accountCallback != null) {
                if (userName != null) {
                    accountCallback.onSuccess(userName);
                } else {
                    accountCallback.onFailure();
                }
            }
        }

        // The superclass receives every result as well, including codes handled above.
        super.onActivityResult(requestCode, resultCode, data);
    }

    //return to menu or result
    @Override
    public void onBackPressed() {
        Fragment frag = getCurrentFragment();
        if (frag instanceof MenuFragment) {
            // On the menu, back opens the rate dialog instead of leaving, unless the hide flag is
            // set.
            if (!isHideFlagSet()) {
                showRateDialog(false);
                return;
            }
        } else if (frag instanceof EffectFragment) {
            ((EffectFragment) frag).onCloseRequested();
            return;
        } else if (frag instanceof CreateTattooFragment) {
            // Leaving creation forgets its photo, so a later recreation does not restore it.
            tattooPhotoSaveUri = null;
        } else if (frag instanceof UsersContentViewer) {
            // The first back closes the viewer's options popup if one was open.
            if (((UsersContentViewer) frag).hideOptionsPopup()) {
                return;
            }
        }

        super.onBackPressed();
    }

    @Override
    protected void onBillingSetupFinished(boolean success) {
        super.onBillingSetupFinished(success);
        // Runs on the UI thread because buyPro shows UI. When GDPR consent is required, the
        // purchase waits until it is accepted.
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!AppLibraryActivity.isGDPRRequired(MainActivity.this) || AppLibraryActivity.isGDPRAccepted(MainActivity.this)) {
                    MainActivity.this.buyProIfRequested();
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        getTattooApp().getAnalyticsTracker();

        // Caches and drawers are set up before fragments exist, and taskRunner before
        // restoreState, which may start loading at once.
        initImageCaches();

        initDrawers();

        refreshSavedPhotos();

        taskRunner = new TaskManager(this, createTaskCallback());

        // One-time migration: a user who already turned the tutorial off is marked as having seen
        // it.
        if (!UsageManager.isTutorialEverShowedUpdateDone(this)) {
            if (!SettingsFragment.isTutorialEnabled(this)) {
                UsageManager.setTutorialEverShowed(this, true);
            }

            UsageManager.setTutorialEverShowedUpdateDone(this, true);
        }

        // Recorded before the task-root check, so the request is kept even when this instance
        // finishes at once.
        final boolean gotoPro = getIntent().getBooleanExtra(autoloadProBuyIfNecessary, false);
        if (gotoPro) {
            UsageManager.setAutoloadProBuyHandlingNeeded(this, gotoPro);
        }

        // A launch over a running task only finishes; the setup below belongs to the running
        // instance.
        if (!isTaskRoot()) {
            finish();
            return;
        }

        PromotionManager.scheduleSoon(this, true);
        RateNotificationManager.startNotificationService(this);

        MoreAppsActivity.downloadMoreAppsAsync(getApplication(), null);
        AdsWindowActivity.downloadAdsAsync(getApplication(), null);

        // Interstitials are off for pro users.
        interstitialAdManager = new InterstitialAdManager2(this) {
            @Override
            protected boolean isAdsEnabled() {
                return !MainActivity.this.isProUser();
            }
        };

        // Creating the three managers now lets onResume, onPause and onDestroy forward lifecycle
        // calls to them, since those forward only to non-null fields.
        getMenuAdManager();
        getShareAdManager();
        getGalleryAdManager();

        initAdsOrderConfig();

        initExtras();

        // A fresh start clears tattoos left in the statics by an earlier instance in the same
        // process. The menu is committed allowing state loss so a commit after state saving does
        // not throw.
        if (savedInstanceState == null) {
            clearTattoos();

            androidx.fragment.app.FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.fragmentLayout, createMenuFragment(), FragmentTag.MENU.getTag());
            transaction.commitAllowingStateLoss();

            // A launch meant to buy pro skips the start ad and the download notice.
            if (!gotoPro) {
                showStartAd(5000L);
                showTattoosDownloadedDialogIfNecessary();
            }

            // The GDPR dialog follows the age dialog: either now, when no age dialog is needed, or
            // from onUserAgeAcquired.
            if (!showUserAgeDialogIfNecessary()) {
                showGDPRDialogIfNecessary();
            }
        } else {
            restoreState(savedInstanceState);
        }

        downloadExtraTattoos();

        if (getTattooApp().hasExtraConfig()) {
            downloadUsersContent();
        }
    }

    /**
     * Empty hook called once in onCreate after the ad managers and config are ready.
     */
    protected void initExtras() {
    }

    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        // The back-without-save dialog's yes button resets the open editor; no just closes.
        if (id == DIALOG_BACK_WITHOUT_SAVE) {
            return new AlertDialog.Builder(this)
                    .setTitle(R.string.effect_menu_dialog_title)
                    .setMessage(R.string.effect_menu_dialog_message)
                    .setPositiveButton(R.string.effect_menu_dialog_yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            EffectPanelFragment fragment = effectFragment;
                            if (fragment != null) {
                                fragment.onReset();
                            }
                        }
                    })
                    .setNegativeButton(R.string.effect_menu_dialog_no, null)
                    .create();
        } else if (id == WRONG_PHOTO_DIALOG) {
            // Both buttons start as plain dismiss; onPrepareDialog wires the proceed button
            // because the photo path arrives only in the args of each showDialog call.
            return new AlertDialog.Builder(this)
                    .setMessage(R.string.menu_wrong_photo_warning)
                    .setPositiveButton(R.string.menu_wrong_photo_warning_cancel, null)
                    .setNegativeButton(R.string.menu_wrong_photo_warning_proceed, null)
                    .create();
        }

        return super.onCreateDialog(id, args);
    }

    @Override
    protected void onDestroy() {
        // Iterating a synchronized list needs its lock held; a dismiss that fails on an already
        // closed dialog is ignored.
        synchronized (dialogs) {
            for (Dialog dialog : dialogs) {
                try {
                    dialog.dismiss();
                } catch (Exception e) {
                    // Ignore - may be dialog already dismissed
                }
            }
            dialogs.clear();
        }

        if (taskRunner != null) {
            taskRunner.dismissDialog();
        }

        if (tattooUploader != null) {
            tattooUploader.destroy();
            tattooUploader = null;
        }

        if (menuAdManager != null) {
            menuAdManager.onDestroy();
        }
        if (shareAdManager != null) {
            shareAdManager.onDestroy();
        }
        if (galleryAdManager != null) {
            galleryAdManager.onDestroy();
        }

        dismissMethodDialog();
        destroyFacebookInterstitial();

        super.onDestroy();
    }

    /**
     * methodDialog is null until showMethodDialog runs, and the NullPointerException that follows
     * is swallowed with any other error.
     */
    protected void dismissMethodDialog() {
        try {
            methodDialog.dismiss();
        } catch (Throwable ignore) {
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // From here on startPhotoLoading and startCreateTattooPhotoLoading refuse to run until
        // onResume.
        paused = true;

        if (menuAdManager != null) {
            menuAdManager.onPause();
        }

        if (shareAdManager != null) {
            shareAdManager.onPause();
        }

        if (galleryAdManager != null) {
            galleryAdManager.onPause();
        }
    }

    @Override
    protected void onPostResume() {
        // Runs after the fragments have resumed, so pending runnables that failed with
        // IllegalStateException while the state was saved can commit their transactions now.
        super.onPostResume();

        runAfterEffectIfPending();
        runAfterResultIfPending();
    }

    @Override
    protected void onPrepareDialog(int id, final Dialog dialog, final Bundle args) {
        if (id == WRONG_PHOTO_DIALOG) {
            // The "proceed" button loads the photo despite the warning
            ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A null path becomes an empty one before building the file URI; the dialog is
                    // dismissed and loading starts at once.
                    final String photoPath = args.getString(KEY_WRONG_PHOTO_PATH);
                    photoUri = Uri.fromFile(new File(photoPath != null ? photoPath : ""));
                    Log.i("test", "wrongPhotoUri=" + photoUri);

                    dialog.dismiss();
                    startPhotoLoading();
                }
            });
        }

        super.onPrepareDialog(id, dialog, args);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Walks only the indices both arrays share; a grant result of 0 is
        // PackageManager.PERMISSION_GRANTED.
        for (int i = 0; i < Math.min(permissions.length, grantResults.length); i++) {
            if ("android.permission.WRITE_EXTERNAL_STORAGE".equals(permissions[i]) && grantResults[i] == 0) {
                refreshSavedPhotos();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The ad is requested while paused is still true, so nothing loads before photoAdShowing
        // is set.
        if (showAdOnResume) {
            showAdOnResume = false;
            showPhotoAd();
        }

        paused = false;

        if (menuAdManager != null) {
            menuAdManager.onResume();
        }

        if (shareAdManager != null) {
            shareAdManager.onResume();
        }

        if (galleryAdManager != null) {
            galleryAdManager.onResume();
        }

        // Starts any photo chosen while paused unless the ad is open, reapplies the stored drawer
        // lock, and starts any pending creation photo.
        startPhotoLoading();
        setDrawerLockMode(drawerLockMode);
        startCreateTattooPhotoLoading();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        getLogger().log(getClass().getSimpleName() + " onSaveInstanceState");

        // URIs and the temp camera path are saved even with no open session, so a camera or
        // gallery result can be processed after the process is recreated.
        outState.putParcelable(KEY_PHOTO_URI, photoUri);
        outState.putString(KEY_PHOTO_TEMP_PATH, this.photoTempPath);
        outState.putParcelable(KEY_TATTOO_PHOTO_SAVE_URI, this.tattooPhotoSaveUri);
        outState.putBoolean(KEY_SIMPLE_METHOD_CHOSEN, simpleMethodChosen);

        try {
            if (baseBitmapInfo != null) {
                outState.putParcelable(KEY_BASE_BITMAP_INFO, baseBitmapInfo);
                ArrayList<Integer> ids = new ArrayList<Integer>();
                // restoreAll is called on each editor before its picture ID is saved. IDs are
                // written only with a base bitmap, which is the condition restoreState checks.
                for (EffectEditor editor : selectedTattoos) {
                    editor.restoreAll();

                    ids.add(editor.getPictureId());
                }
                outState.putIntegerArrayList(KEY_TATTOOS_IDS, ids);
            }
        } catch (Exception e) {
            Log.e(MainActivity.class.getSimpleName(), "onSaveInstanceState exception", e);
        }
    }

    @Override
    protected void onStart() {
        // Requested before super.onStart; without billing support it only waits for
        // onBillingSetupFinished.
        buyProIfRequested();
        super.onStart();
    }

    @Override
    protected void onUserAgeAcquired(AppLibraryActivity.UserAge userAge) {
        super.onUserAgeAcquired(userAge);

        showGDPRDialogIfNecessary();
    }

    // Returns the reusable buffer that does not currently hold the base photo
    public Bitmap getSpareBitmap() {
        // With no base photo, or one held in the primary bitmap, the secondary is returned; only
        // when the base photo is the secondary is the primary returned. Null when the cache is not
        // a ReusableBitmapBuffer.
        if (bitmapCache instanceof ReusableBitmapBuffer) {
            ReusableBitmapBuffer buffer = (ReusableBitmapBuffer) bitmapCache;
            Bitmap baseBitmap = baseBitmapInfo != null ? baseBitmapInfo.getBitmap() : null;
            return baseBitmap == buffer.getSecondaryBitmap() ? buffer.getPrimaryBitmap() : buffer.getSecondaryBitmap();
        }

        return null;
    }

    public LeftDrawerHelper getLeftDrawerHelper() {
        return leftDrawerHelper;
    }

    protected AbstractAdManager getShareAdManager() {
        if (shareAdManager == null) {
            shareAdManager = createAdManager(getTattooApp().getShareFullscreenPlacement(), getTattooApp().getShareAdultAdUnitId(), getTattooApp().getPromoKey());
        }

        return shareAdManager;
    }

    public PicturesManager getPicturesManager() {
        return getTattooApp().getCacheManager();
    }

    protected PictureActionListener getPictureActionListener() {
        return (PictureActionListener) effectFragment;
    }

    @Override
    protected List<CategoryItem> getCategories() {
        return getPicturesManager().getCategories();
    }

    public TattooSource getSelectedSource() {
        return selectedSource;
    }

    public void setRestoredTattooSource(TattooSource source) {
        restoredTattooSource = source;
    }

    public void setLastAction(String action) {
        lastAction = action;
    }

    public LinkedList<EffectEditor> getSelectedTattoos() {
        return selectedTattoos;
    }

    // The photo viewers decode into the spare bitmap with the photo buffer as scratch space, so
    // neither ever holds the base photo.
    public Bitmap getCameraBitmap() {
        return getSpareBitmap();
    }

    public Bitmap getTempBitmap() {
        return getPhotoBuffer();
    }

    public Bitmap getCurrentBitmap() {
        return getSpareBitmap();
    }

    public Bitmap getViewerTempBitmap() {
        return getPhotoBuffer();
    }

    public Bitmap getPhotoBuffer() {
        return photoBuffer;
    }

    /**
     * Cache size is (heap - 40 MB) / 10 clamped to 1-8 MB, e.g. a 128 MB heap gives 8.8 MB, capped
     * to 8 MB, and a 64 MB heap gives 2516582 bytes. A heap under 40 MB makes the value negative,
     * so the 1 MB floor applies.
     */
    public Picasso getPicasso() {
        if (picasso == null) {
            int minSize = 1024 * 1024;
            int maxSize = 8 * 1024 * 1024;
            int cacheMemory = (int) (Runtime.getRuntime().maxMemory() - 40L * 1024 * 1024);
            int cacheSize = Math.max(minSize, Math.min(cacheMemory / 10, maxSize));

            picasso = new Picasso.Builder(this).memoryCache(new LruCache(cacheSize)).build();

            getLogger().log("Picasso cache size: " + cacheSize);
        }

        return picasso;
    }

    /**
     * Created on first use; onDestroy destroys it and clears the field.
     */
    public TattooUploader getTattooUploader() {
        if (tattooUploader == null) {
            tattooUploader = new TattooUploader(this);
        }

        return tattooUploader;
    }

    protected void setDrawerLockMode(int lockMode) {
        // The mode is stored so onResume can reapply it. LOCK_MODE_LOCKED_CLOSED also hides the
        // drawer handle.
        drawerLockMode = lockMode;
        drawerLayout.setDrawerLockMode(lockMode);

        if (drawerHandle != null) {
            drawerHandle.setVisibility(lockMode == DrawerLayout.LOCK_MODE_LOCKED_CLOSED ? View.GONE : View.VISIBLE);
        }
    }

    public void setBitmapLoader(BitmapLoader value) {
        bitmapLoader = value;
    }

    @Override
    public void onMoreAppsClicked(MenuFragment fragment) {
        showMoreApps();
    }

    /**
     * Chooses the manager in order: the ad service when ready and a placement is set, then the
     * adult unit for adult users, then the plain unit. With none set it returns null, and callers
     * must handle that. Every variant turns ads off for pro users.
     */
    protected AbstractAdManager createAdManager(final String placementName, final String adultAdUnitId, final String adUnitId) {
        if (getTattooApp().isServiceReady() && !TextUtils.isEmpty(placementName)) {
            return new AatKitAdManager(this, placementName) {
                @Override
                protected boolean isAdsEnabled() {
                    return !MainActivity.this.isProUser();
                }
            };
        } else if (AppLibraryActivity.isUserAdult(this) && !TextUtils.isEmpty(adultAdUnitId)) {
            return new AdultAdManager(this, adultAdUnitId) {
                @Override
                protected boolean isAdsEnabled() {
                    return !MainActivity.this.isProUser();
                }
            };
        } else if (!TextUtils.isEmpty(adUnitId)) {
            return new AdManager(this, adUnitId) {
                @Override
                protected boolean isAdsEnabled() {
                    return !MainActivity.this.isProUser();
                }
            };
        } else {
            return null;
        }
    }

    @Override
    public void onRateClicked(MenuFragment fragment) {
        showRateDialog();
    }

    /**
     * Returns null when the database lookup fails, as well as when the lookup itself returns null.
     */
    public UsersContentPhoto getUsersContentPhoto(int photoId) {
        try {
            return getTattooApp().getUsersContentDatabase().getPhoto(photoId);
        } catch (Throwable e) {
            Log.e(MainActivity.class.getSimpleName(), "Error while getting photo by id", e);

            return null;
        }
    }

    /**
     * Restore state after destroying activity
     */
    protected void restoreState(Bundle savedInstanceState) {
        Log.i("test", "restoreState");

        simpleMethodChosen = savedInstanceState.getBoolean(KEY_SIMPLE_METHOD_CHOSEN, false);

        Uri pickedPhotoUri = savedInstanceState.getParcelable(KEY_PHOTO_URI);
        photoUri = pickedPhotoUri;

        String takenPhotoPath = savedInstanceState.getString(KEY_PHOTO_TEMP_PATH);
        photoTempPath = takenPhotoPath;

        effectFragment = (EffectPanelFragment) getSupportFragmentManager().findFragmentByTag(FragmentTag.EFFECT.getTag());
        BitmapInfo restoredBaseBitmapInfo = savedInstanceState.getParcelable(KEY_BASE_BITMAP_INFO);
        getLogger().log(getClass().getSimpleName() + " restoreState, effectFragment=" + effectFragment + ", bitmapInfo=" + restoredBaseBitmapInfo);
        boolean isEffectRestored = hasEffectFragment() && restoredBaseBitmapInfo != null;
        if (isEffectRestored) {
            // A null static means the process was recreated: editors are rebuilt from the saved
            // IDs all or nothing, so one bad ID drops them all, and the photo reloads, with
            // onImageLoaded reattaching the editor. If the statics survived, the editor is
            // reattached at once.
            if (MainActivity.baseBitmapInfo == null) {
                ArrayList<Integer> ids = savedInstanceState.getIntegerArrayList(KEY_TATTOOS_IDS);
                if (ids != null) {
                    LinkedList<EffectEditor> tmpSelectedTattoos = new LinkedList<EffectEditor>();
                    try {
                        for (int id : ids) {
                            tmpSelectedTattoos.add(createEffectEditor(id));
                        }
                    } catch (IllegalArgumentException e) {
                        tmpSelectedTattoos.clear();
                        Log.e(MainActivity.class.getSimpleName(), "Failed to restore tattoos", e);
                    }
                    selectedTattoos.clear();
                    selectedTattoos.addAll(tmpSelectedTattoos);
                }

                MainActivity.baseBitmapInfo = restoredBaseBitmapInfo;
                loadBaseBitmap(baseBitmapInfo);
            } else {
                showEffect(effectFragment);
            }
        }

        Uri savedTattooPhotoUri = savedInstanceState.getParcelable(KEY_TATTOO_PHOTO_SAVE_URI);
        createTattooPhotoUri = savedTattooPhotoUri;

        // paused is still true during onCreate, so this normally returns false and the load starts
        // in onResume.
        startCreateTattooPhotoLoading();
    }

    @Override
    public void onCloseEffect(EffectFragment fragment) {
        closeEffect();
    }

    /**
     * The loader may hand back a new bitmap pair, which becomes the shared cache. When it wrote
     * the image to a file, the info points at that file so later reloads read it. showEffect
     * reuses the restored panel, or creates one when none exists.
     */
    protected void onImageLoaded(final LoadRequest request, final TaskResult taskResult, BitmapInfo bitmapInfo) {
        final EffectPanelFragment effectPanel = (EffectPanelFragment) getSupportFragmentManager().findFragmentByTag(FragmentTag.EFFECT.getTag());

        final LoadImageTask.LoadedImage result = (LoadImageTask.LoadedImage) taskResult.getPayload();
        MainActivity.bitmapCache = result.bitmapPair;

        Bitmap newBitmap = result.bitmap;
        getLogger().log("onTaskComplete LoadImageTask, oldBitmap=" + bitmapInfo.getBitmap() + ", newBitmap=" + newBitmap);
        bitmapInfo.setBitmap(newBitmap);

        if (result.file != null) {
            bitmapInfo.setUri(Uri.fromFile(result.file));
        }

        showEffect(effectPanel);
    }

    @Override
    protected void onSuccessfulPurchase(boolean purchases, boolean itemList, boolean freshPurchase) {
        super.onSuccessfulPurchase(purchases, itemList, freshPurchase);

        // Each fragment type learns about the new purchases: ad fragments update visibility,
        // tattoo fragments their items, and settings its version row.
        for (Fragment f : getSupportFragmentManager().getFragments()) {
            if (f instanceof BaseAdFragment) {
                ((BaseAdFragment) f).onVisibilityChanged(purchases, itemList);
            }

            if (f instanceof TattooBaseFragment) {
                ((TattooBaseFragment) f).onPurchasesUpdated(purchases, itemList);
            }

            if (f instanceof SettingsFragment) {
                ((SettingsFragment) f).setupVersionPreference();
            }
        }
    }

    @Override
    public void onRateRequested(EffectFragment fragment) {
        showRateDialog();
    }

    /**
     * Like getRecentPhotosIds but ordered by likes, with the same error clearing and local
     * fallback.
     */
    public List<Integer> getPopularPhotosIds(Integer categoryId, String authorHash, Integer startIndex, Integer maxItems) {
        List<Integer> photosIds = new ArrayList<Integer>();
        try {
            getTattooApp().getUsersContentDatabase().getPhotoIdsByLikes(false, false, categoryId, authorHash, startIndex, maxItems, photosIds);
        } catch (Throwable e) {
            Log.e(MainActivity.class.getSimpleName(), "Error while getting popular photos", e);
            photosIds.clear();
        }

        if (photosIds.isEmpty()) {
            addLocalPhotosIds(categoryId, authorHash, photosIds);
        }

        return photosIds;
    }

    protected LeftDrawerHelper createLeftDrawerHelper(DrawerLayout dr) {
        return new LeftDrawerHelper(this, dr);
    }

    /**
     * Shows the menu scene ad, then puts the gallery on the back stack with the given arguments,
     * e.g. the hide flags from onUploadRequested.
     */
    protected void showGallery(Bundle arguments) {
        showAdsForScene(MENU_FRAGMENT_TAG);

        Fragment fragment = createGalleryFragment();
        fragment.setArguments(arguments);
        replaceFragment(fragment, FragmentTag.GALLERY.getTag());
    }

    @Override
    public void onSettingsClicked(MenuFragment fragment) {
        replaceFragment(createSettingsFragment(), FragmentTag.SETTINGS.getTag());
        executePendingTransactions();
    }

    /**
     * Hands an empty list to the application's onUsersContentLoaded and filters what the list
     * holds afterwards.
     */
    protected void addLocalPhotosIds(Integer categoryId, String authorHash, List<Integer> photosIds) {
        List<UsersContentPhoto> photos = new ArrayList<UsersContentPhoto>();
        getTattooApp().onUsersContentLoaded(photos);

        for (UsersContentPhoto photo : photos) {
            // The local fallback filters only by category and by author hash, compared
            // case-insensitively. A null filter matches every photo. The start index and the page
            // size are not applied here.
            boolean categoryMatch = categoryId == null || photo.getCategoryId() == categoryId.intValue();
            boolean authorMatch = authorHash == null || authorHash.equalsIgnoreCase(photo.getAuthorHash());

            if (categoryMatch && authorMatch) {
                photosIds.add(photo.getId());
            }
        }
    }

    @Override
    public void onChoosePhotoClicked(final PhotoSourceFragment photoSourceFragment) {
        // The same callback runs whether permission is granted or refused, so the picker opens
        // either way; photoTakingInProgress is set only when a picker started.
        Runnable callback = new Runnable() {
            @Override
            public void run() {
                if (pickFromGallery(REQUEST_CHOOSE_PHOTO, null)) {
                    photoTakingInProgress = true;
                }
                photoSourceFragment.dismiss();
                dismissPicsDialog();
            }
        };

        // Runs both branches with one runnable.
        requestWriteExternalPermissionOrRun(callback, callback);
    }

    /**
     * Tries a direct file delete plus a media scan first, then a content resolver delete that must
     * remove exactly one row. A refused delete (SecurityException is a RuntimeException) shows a
     * no-access toast. Only a confirmed delete refreshes the gallery and leaves the photo screen.
     */
    @Override
    public void onDelete(PhotoFragment fragment, Uri path) {
        showAdsForScene(RESULT_FRAGMENT_TAG);

        boolean deleted = false;

        try {
            String photoPath = FileHelper.getPathFromUri(this, path);
            boolean fileDeleted = false;
            if (!TextUtils.isEmpty(photoPath)) {
                // First try to remove photo from low-level file system
                fileDeleted = new File(photoPath).delete();
            }

            if (fileDeleted) {
                // If file was actually deleted, then inform media scanner to delete it from collection
                try {
                    FileHelper.scanMedia(this, path);
                } catch (Exception e) {
                    // Do not worry if there is any error while scanning collection
                }
                deleted = true;
            }
        } catch (Exception e) {
            // Something gone wrong, fallback to delete by using content resolver
        }

        if (!deleted) {
            // Delete the media entry through the content resolver
            try {
                int deletedCount = getContentResolver().delete(path, null, null);
                if (deletedCount == 1) {
                    deleted = true;
                }
            } catch (RuntimeException e) {
                Toast.makeText(getApplicationContext(), R.string.photo_delete_no_access, Toast.LENGTH_LONG).show();
            }
        }

        if (deleted) {
            GalleryFragment galleryFragment = (GalleryFragment) getSupportFragmentManager().findFragmentByTag(FragmentTag.GALLERY.getTag());
            if (galleryFragment != null) {
                galleryFragment.refresh();
            }

            onBackPressed();
        }
    }

    protected EffectEditor createEffectEditor(int value) {
        return new EffectEditor(this, value);
    }

    /**
     * External sources open a list of picker apps. A regular tattoo is applied only when
     * skipDialog is true, which onTattooChosen passes as availability. Every choice sends a
     * "Tattoos_Select_<name>" event.
     */
    @Override
    protected void onItemChosen(ThumbnailLoader item, boolean skipDialog) {
        TattooSource source = (TattooSource) item;

        if (source instanceof ExternalPhotoSource) {
            showExternalPhotoSources((ExternalPhotoSource) source, skipDialog);
        } else if (skipDialog) {
            selectTattoo(source);
        }

        getLogger().log(getClass().getSimpleName() + " onPicClicked pictureName=" + source.getName());

        sendStatEvent("Select", source.getName());
    }

    @Override
    public void onProClicked(MenuFragment fragment) {
        if (shouldShowBilling()) {
            showProOffer();
        }
    }

    @Override
    public void onShare(PhotoFragment fragment, Uri path) {
        showAdsForScene(RESULT_FRAGMENT_TAG);
        showShare(path, fragment.getCurrentBitmap(), false);
    }

    /**
     * Stores the editor so selectTattoo sends the next pick into it, and turns off the
     * downloaded-tattoos notice because the user is already browsing tattoos.
     */
    @Override
    public void onAddTattooRequested(EffectFragment fragment) {
        showAdsForScene(EFFECT_FRAGMENT_TAG);
        effectFragment = fragment;

        getLogger().log("before showPicsDialog");

        showTattoos();

        UsageManager.setShowExtraTattoosDownloadedDialog(this, false);

        getLogger().log("showPicsDialog");
    }

    protected void showExternalPhotoSources(ExternalPhotoSource item, boolean skipDialog) {
        // Prepare list of possible photo sources, one app per intent
        List<ShareTarget> targets = new ArrayList<ShareTarget>();
        // For each pick intent only the first resolving activity becomes an entry, and the system
        // documents UI is skipped. A missing app label falls back to the activity class name with
        // no icon.
        for (final Intent intent : ImagePicker.getPickImageIntents(this, getPackageName() + ".cameraprovider")) {
            Iterator<ResolveInfo> iterator = getPackageManager().queryIntentActivities(intent, 0).iterator();
            if (iterator.hasNext()) {
                ResolveInfo info = iterator.next();
                if (!"com.android.documentsui".equalsIgnoreCase(info.activityInfo.packageName)) {
                    Drawable icon = null;
                    String name;
                    try {
                        ApplicationInfo appInfo = getPackageManager().getApplicationInfo(info.activityInfo.packageName, PackageManager.GET_META_DATA);
                        icon = getPackageManager().getApplicationIcon(appInfo);
                        name = (String) getPackageManager().getApplicationLabel(appInfo);
                    } catch (PackageManager.NameNotFoundException e) {
                        // Use activity name when can't get app info
                        name = info.activityInfo.name;
                    }
                    targets.add(new ShareTarget(icon, name, new Runnable() {
                        @Override
                        public void run() {
                            startActivityForResult(intent, REQUEST_CHOOSE_CUSTOM_TATTOO);
                        }
                    }));
                }
            }
        }

        if (getTattooApp().hasExtraConfig()) {
            Drawable icon = getResources().getDrawable(R.drawable.icon);
            String name = this.getString(R.string.menu_users_content).toLowerCase(Locale.getDefault());
            // Lowercases the label, then capitalizes only its first letter, e.g. "USERS CONTENT"
            // becomes "Users content"; an empty label stays empty.
            name = name.length() > 0 ? name.substring(0, 1).toUpperCase(Locale.getDefault()) + name.substring(1) : name;
            targets.add(new ShareTarget(icon, name, new Runnable() {
                @Override
                public void run() {
                    // Opens the users' gallery in pick-only mode with upload, author, like and
                    // navigation hidden.
                    Fragment fragment = new UsersContentGalleryFragment();

                    Bundle arguments = new Bundle();
                    arguments.putBoolean("hideUpload", true);
                    arguments.putBoolean("hideAuthor", true);
                    arguments.putBoolean("hideLike", true);
                    arguments.putBoolean("hideNavigation", true);
                    fragment.setArguments(arguments);

                    replaceFragment(fragment, FragmentTag.USERS_CONTENT_GALLERY.getTag());
                    executePendingTransactions();
                }
            }));
        }

        // Choose photo source dialog
        final ShareTargetAdapter targetAdapter = new ShareTargetAdapter(this, targets);
        final AlertDialog dialog = new AlertDialog.Builder(this, android.R.style.Theme_Holo_Light_Dialog)
                .setTitle(R.string.create_tattoo_select_photo)
                .setAdapter(targetAdapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ShareTarget targetItem = targetAdapter.getItem(which);
                        targetItem.getAction().run();
                        dialog.dismiss();
                    }
                })
                .create();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                dialogs.remove(dialog);
            }
        });
        dialogs.add(dialog);
        dialog.show();
        // The dialog window exists only after show, so the transparent background is set
        // afterwards.
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dismissPicsDialog();
    }

    @Override
    public void onResetRequested(EffectFragment fragment) {
        // Shows the effect scene ad, then asks before resetting unsaved edits.
        showAdsForScene(MainActivity.EFFECT_FRAGMENT_TAG);
        showDialog(DIALOG_BACK_WITHOUT_SAVE);
    }

    @Override
    public void onVersionClicked(SettingsFragment fragment) {
        showProOffer();
    }

    @Override
    public void onPhotosClicked(SettingsFragment fragment) {
        // Opens the first listed saved tattoo photo in an external viewer. A file path gets a
        // FileProvider URI so the read grant works; otherwise the original URI is passed as is.
        List<PhotoSettings.TimedUri> items = PhotoSettings.listTattoos(this);

        if (items.isEmpty()) {
            Toast.makeText(this, R.string.settings_photos_empty, Toast.LENGTH_SHORT).show();
        } else {
            Uri imageUri;
            String imageFilePath = FileHelper.getPathFromUri(this, items.get(0).uri);
            if (!TextUtils.isEmpty(imageFilePath)) {
                // If the photo file is known, pass it to other applications through the file provider
                imageUri = FileProvider.getUriForFile(this, getPackageName() + ".shareprovider", new File(imageFilePath));
            } else {
                imageUri = items.get(0).uri;
            }

            Intent launchIntent = new Intent(Intent.ACTION_VIEW);
            launchIntent.setDataAndType(imageUri, "image/*");
            launchIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            if (ShareHelper.canResolveActivity(this, launchIntent)) {
                startActivity(launchIntent);
            } else {
                Toast.makeText(this, R.string.settings_photos_no_app, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Convenience method for sending stats event to Firebase Analytics.
     * Value is set to 1.
     *
     * @param category Category of the event
     * @param action   Action of the event
     */
    protected void sendStatEvent(String category, String action) {
        // Example: category "Select" and action "Rose" send event "Tattoos_Select_Rose" with value
        // 1.
        sendStatEvent(this, "Tattoos", category, action, 1L);
    }

    /**
     * Sends stats event to Firebase Analytics
     *
     * @param context  Context that will be used to get the analytics instance
     * @param scene    Scene (screen) where stat message comes from
     * @param category Category of the event
     * @param action   Action of the event
     * @param label    Value sent with the event
     * @return true if sending stats succeeded, false otherwise
     */
    public static boolean sendStatEvent(Context context, String scene, String category, String action, long label) {
        String key = scene + "_" + category + "_" + action;

        return sendStatEvent(context, key, label);
    }

    /**
     * Sends a Firebase Analytics event with a value.
     *
     * @param context   Context that will be used to get the analytics instance
     * @return true if sending stats succeeded, false otherwise
     */
    public static boolean sendStatEvent(Context context, String name, long value) {
        boolean result;

        Bundle b = new Bundle();
        // The long is narrowed to int under "Value", so values outside the int range wrap.
        b.putInt("Value", (int) value);

        try {
            FirebaseAnalytics tracker = FirebaseAnalytics.getInstance(context);
            tracker.logEvent(name, b);

            result = true;
        } catch (Exception e) {
            Log.e(MainActivity.class.getSimpleName(), "sendStatEvent exception", e);

            result = false;
        }

        return result;
    }

    @Override
    public void onPromoClicked(MenuFragment fragment) {
        // Opens the promo button's page when the menu has one, otherwise the Facebook page.
        final AdButtonData promoButton = fragment.getAdButtonData();
        if (promoButton != null) {
            NetHelper.showPage(this, promoButton.getUrl());
        } else {
            openFacebookPage();
        }
    }

    /**
     * From the menu's back press (rateOnly false) a rating above 3 sets ratedHigh and the hide
     * button is enabled; from the rate option no listener is set. The 3 and 2000 are passed
     * through unchanged.
     */
    private void showRateDialog(boolean rateOnly) {
        if (!rateOnly) {
            setOnRateListener(new OnRateListener() {
                @Override
                public void onRate(int rating, boolean redirectedToPage) {
                    if (rating > 3) {
                        ratedHigh = true;
                    }
                }
            });
        } else {
            setOnRateListener(null);
        }

        showRateAndFeedbackDialog(getString(R.string.rate_message), getString(R.string.rate_low),
                3, 2000, getString(R.string.rate_hide_button), getString(R.string.rate_rate_button),
                !rateOnly, createFeedbackCallback());
    }

    /**
     * Returns false with a toast when no app handles the intent. With a fragment, the result goes
     * to that fragment's onActivityResult instead of this activity's.
     */
    public boolean pickFromGallery(int requestCode, Fragment withFragment) {
        Intent intent = createGalleryIntent();
        if (intent.resolveActivity(getPackageManager()) == null) {
            Toast.makeText(this, R.string.gallery_app_not_found, Toast.LENGTH_LONG).show();
            return false;
        }

        if (withFragment != null) {
            withFragment.startActivityForResult(intent, requestCode);
        } else {
            startActivityForResult(intent, requestCode);
        }

        return true;
    }

    @Override
    public void onTakePhotoClicked(final PhotoSourceFragment source) {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (intent.resolveActivity(getPackageManager()) != null) {
            // Create the File where the photo should go
            File photoFile = null;

            // Marked before launch, so the flag and camera marker hold even if the temp file
            // cannot be made.
            photoTakingInProgress = true;
            AdSettings.markCameraStarted(this);

            try {
                // If the file cannot be created, the camera starts without EXTRA_OUTPUT and
                // photoTempPath is null, so onActivityResult falls back to the returned URI or the
                // newest media store image.
                photoFile = createImageFile();
                this.photoTempPath = photoFile.getAbsolutePath();
                // Continue only if the File was successfully created
                intent.putExtra(MediaStore.EXTRA_OUTPUT,
                        FileProvider.getUriForFile(this, getPackageName() + ".cameraprovider", photoFile));
            } catch (IOException ex) {
                Log.e(MainActivity.class.getSimpleName(), "Cannot create photo file", ex);
                this.photoTempPath = null;
            }

            startActivityForResult(intent, REQUEST_TAKE_PHOTO);
        } else {
            Toast.makeText(this, R.string.camera_app_not_found, Toast.LENGTH_LONG).show();
        }

        // The source chooser and pictures dialog close even when no camera app exists.
        source.dismiss();
        dismissPicsDialog();
    }

    /**
     * Opens photo view based on gallery picture list.
     *
     * @param gallery       gallery fragment
     * @param items         list of photo items
     * @param startPosition position in items list of photo to be opened at start
     */
    @Override
    public void onPhotoSelected(final GalleryFragment gallery, final List<PhotoSettings.TimedUri> items, final int startPosition) {
        showAdsForScene(GALLERY_FRAGMENT_TAG);

        // Copies the gallery's own arguments, such as hide flags, into the photo viewer along with
        // the URI array and start index.
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                Fragment result = createResultFragment();

                // Create list of photos uris
                Uri[] photoUris = new Uri[items.size()];
                for (int i = 0; i < photoUris.length; i++) {
                    photoUris[i] = items.get(i).uri;
                }

                Bundle arguments = new Bundle();
                Bundle galleryArguments = gallery.getArguments();
                if (galleryArguments != null) {
                    arguments.putAll(galleryArguments);
                }
                arguments.putParcelableArray("photosUris", photoUris);
                arguments.putInt("photoIndex", startPosition);

                result.setArguments(arguments);
                replaceFragment(result, FragmentTag.RESULT_PHOTO.getTag());
            }
        };

        // The counter is incremented first, so the 4th, 8th and 12th openings try an ad. runNow
        // stays true unless an ad opened; then the viewer opens when it closes.
        UsageManager.incrementGalleryInterstitialCounter(this);
        // Every fourth opening runs the action after the ad is closed, if an ad was shown
        boolean runNow = UsageManager.getGalleryInterstitialCounter(this) % 4L == 0L ? !AdHelper.showFirstAvailableAd(new AdCallback() {
            @Override
            public void onAdClosed(final IAdManager manager) {
                runnable.run();
            }
        }, getGalleryAdManager(), this) : true;
        if (runNow) {
            runnable.run();
        }
    }

    @Override
    public void onEdit(PhotoFragment fragment, Uri sourceUri) {
        Toast.makeText(this, R.string.loading_error, Toast.LENGTH_LONG).show();
        // Pops the photo screen if it is still current; if the pop throws IllegalStateException
        // the runnable stays stored for onPostResume.
        runAfterResult = new Runnable() {

            @Override
            public void run() {
                if (getCurrentFragment() instanceof PhotoFragment) {
                    getSupportFragmentManager().popBackStackImmediate();
                }
            }
        };
        runAfterResultIfPending();
    }

    @Override
    public void onSaveRequested(EffectFragment fragment, boolean saveToGallery, Matrix transformMatrix, EffectFilter effectFilter, EffectFragment.ResultCallback resultCallback) {
        savePhoto(saveToGallery, transformMatrix, effectFilter, resultCallback);
    }

    /**
     * Runs after the storage permission request whether it was granted or not. It needs a base
     * bitmap and a matrix, otherwise the callback gets false. Saving to the gallery leads to the
     * share screen; a plain save counts toward the every-third ad. Save stats are sent in every
     * case, even on failure.
     */
    protected void savePhoto(final boolean saveToGallery, final Matrix transformMatrix, final EffectFilter effectFilter,
                             final EffectFragment.ResultCallback resultCallback) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                showAdsForScene(RESULT_FRAGMENT_TAG);

                getLogger().log("savePhoto");
                if (MainActivity.baseBitmapInfo != null && MainActivity.baseBitmapInfo.getBitmap() != null && transformMatrix != null) {
                    MainActivity.baseBitmapInfo.setMatrix(transformMatrix);

                    getLogger().log("savePhoto started");

                    final SaveImageTask task = new SaveImageTask(MainActivity.this, baseBitmapInfo, selectedTattoos, bitmapCache,
                            effectFilter, ShareFragment.getThumbnailSize(MainActivity.this));
                    // The output label comes from getOutputDirectory, which returns null in this
                    // class.
                    task.setLabel(getOutputDirectory());
                    taskRunner.execute(task, createSaveCallback(saveToGallery, resultCallback));

                    if (!saveToGallery) {
                        showSaveAd();
                    }
                } else {
                    if (resultCallback != null) {
                        resultCallback.onResult(false);
                    }
                }
                sendSavedTattoosStats();
            }
        };

        requestWriteExternalPermissionOrRun(runnable, runnable);
    }

    public TattooLabel getOutputDirectory() {
        return null;
    }

    /**
     * On success the onPhotoSaved hook runs first. The share screen gets the bitmap when
     * goToResult is true; otherwise the bitmap is recycled at once. Failures report the stack
     * traces of the exception and its cause. The caller's callback always receives the outcome.
     */
    protected TaskCallback createSaveCallback(final boolean goToResult, final EffectFragment.ResultCallback resultCallback) {
        return new TaskCallback() {
            @Override
            public void onTaskComplete(LoadRequest request, TaskResult taskResult) {
                boolean success = taskResult.isSuccessful();
                getLogger().log("onTaskComplete SaveImageTask isSuccessful=" + success);

                if (taskResult.isSuccessful()) {
                    final SaveImageTask.SaveResult result = (SaveImageTask.SaveResult) taskResult.getPayload();
                    onPhotoSaved(result);

                    if (goToResult) {
                        showShare(result.uri, result.bitmap, true);
                    } else {
                        if (result.bitmap != null) {
                            result.bitmap.recycle();
                        }
                    }
                } else {
                    Throwable ex = taskResult.getPayload() instanceof Throwable ? (Throwable) taskResult.getPayload() : null;

                    Map<String, String> extraParams = new HashMap<String, String>();
                    extraParams.put("saveException", getStackTrace(ex));
                    if (ex != null && ex.getCause() != null) {
                        extraParams.put("saveExceptionCause", getStackTrace(ex.getCause()));
                    }
                    getTattooApp().reportException(ex, extraParams);
                }

                if (resultCallback != null) {
                    resultCallback.onResult(success);
                }
            }
        };
    }

    protected void onPhotoSaved(SaveImageTask.SaveResult result) {
    }

    protected void showShare(Uri uri, Bitmap bitmap, boolean allowToReturn) {
        final ShareFragment fragment = createShareFragment();
        fragment.setPhoto(uri, bitmap, allowToReturn);
        final androidx.fragment.app.FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(fragment, FragmentTag.SHARE.getTag());
        transaction.commit();
        executePendingTransactions();
    }

    @Override
    public void onShareClosed(ShareFragment fragment) {
        onBackPressed();
    }

    /**
     * Returns the full printed stack trace, or an empty string for null.
     */
    private String getStackTrace(Throwable ex) {
        if (ex == null) {
            return "";
        } else {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            ex.printStackTrace(pw);
            return sw.toString();
        }
    }

    /**
     * Rotates effect bitmap in effect fragment
     */
    @Override
    public void onRotateRequested(EffectFragment fragment, RotateBitmapTask.RotationAngle rotationAngle, EffectFragment.ResultCallback resultCallback) {
        rotatePhoto(rotationAngle, resultCallback);
    }

    /**
     * The orientation is updated before the task finishes, modulo 360, e.g. 270 + 180 = 450
     * becomes 90, so a reload uses the new angle. The rotated bitmap replaces the base one only on
     * success. The callback gets false when there is no bitmap to rotate.
     */
    protected void rotatePhoto(final RotateBitmapTask.RotationAngle rotationAngle, final EffectFragment.ResultCallback resultCallback) {
        showAdsForScene(EFFECT_FRAGMENT_TAG);

        getLogger().log("rotatePhoto");
        boolean called = false;
        if (baseBitmapInfo != null && baseBitmapInfo.getBitmap() != null) {
            called = true;

            final Bitmap oldBitmap = baseBitmapInfo.getBitmap();

            baseBitmapInfo.setOrientation((baseBitmapInfo.getOrientation() + rotationAngle.degrees) % 360);

            getLogger().log("rotatePhoto started");

            taskRunner.execute(new RotateBitmapTask(this, oldBitmap, rotationAngle, bitmapCache), new TaskCallback() {
                private void notifyResult(boolean result) {
                    if (resultCallback != null) {
                        resultCallback.onResult(result);
                    }
                }

                @Override
                public void onTaskComplete(LoadRequest request, TaskResult taskResult) {
                    boolean success = taskResult.isSuccessful();
                    getLogger().log("onTaskComplete RotateImageTask isSuccessful=" + success);
                    if (success) {
                        Bitmap newBitmap = (Bitmap) taskResult.getPayload();
                        getLogger().log("onTaskComplete RotateImageTask, oldBitmap=" + MainActivity.baseBitmapInfo.getBitmap() + ", newBitmap=" + newBitmap);
                        MainActivity.baseBitmapInfo.setBitmap(newBitmap);
                    }

                    notifyResult(success);
                }
            });
        }

        if (!called && resultCallback != null) {
            resultCallback.onResult(false);
        }
    }

    /**
     * A null proOrFreeOnly leaves hideBuyAll unset. The same bundle goes to the factory and
     * setArguments. The chooser is added without the back stack and is closed by dismiss.
     */
    protected void showTattooChooser(String category, Boolean proOrFreeOnly) {
        Bundle extras = new Bundle();
        if (proOrFreeOnly != null) {
            extras.putBoolean("hideBuyAll", proOrFreeOnly);
        }
        if (category != null) {
            extras.putString("defaultCategoryName", category);
        }

        ThumbnailLoader.setMaxPixels(TATTOO_CHOOSER_MAX_PIXELS);

        final Fragment fragment = createTattooChooserFragment(extras);
        fragment.setArguments(extras);
        final androidx.fragment.app.FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(fragment, FragmentTag.TATTOO_CHOOSER.getTag());
        transaction.commit();
    }

    protected TattooChooserFragment createTattooChooserFragment(Bundle args) {
        return new TattooChooserFragment();
    }

    @Override
    public void onShareAppRequested(EffectFragment fragment) {
        // The store link is built from this app's package name.
        final Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_application_text,
                "https://play.google.com/store/apps/details?id=" + getPackageName()));
        sendIntent.setType("text/plain");

        if (sendIntent.resolveActivity(getPackageManager()) == null) {
            Toast.makeText(this, R.string.share_app_not_found, Toast.LENGTH_SHORT).show();
        } else {
            startActivity(sendIntent);
        }
    }

    @Override
    public void onTutorialRequested(EffectFragment fragment, TutorialManager.TutorialPart part) {
        // Part FIRST starts the rotate chain and part SECOND the effects chain; other parts do
        // nothing.
        if (part == TutorialManager.TutorialPart.FIRST) {
            showRotateTutorial();
        } else if (part == TutorialManager.TutorialPart.SECOND) {
            showEffectsTutorial();
        }
    }

    @Override
    public void onPolicyClicked(SettingsFragment fragment) {
        NetHelper.showPage(this, getTattooApp().getPrivacyPolicyUrl());
    }

    @Override
    public void onGdprChanged(SettingsFragment fragment, boolean personalized) {
        // The background ad service is reconfigured only if it is ready.
        AppLibraryActivity.setPersonalizedAdsAccepted(this, personalized);

        if (getTattooApp().isServiceReady()) {
            getTattooApp().getBackgroundService().reconfigure(this);
        }
    }

    /**
     * Create new custom tattoo
     */
    @Override
    public void onTattooCreated(CreateTattooFragment fragment, Bitmap originalPhotoBitmap, Bitmap maskBitmap, RectF initialSceneRect) {
        // Crops into the shared crop buffer. On success the file joins the custom tattoos, back
        // leaves the creation screen and the chooser opens in the "custom" category.
        CropTattooTask.CropParams params = new CropTattooTask.CropParams(originalPhotoBitmap, maskBitmap, initialSceneRect);
        CropTattooTask cropTattooTask = new CropTattooTask(this, params);
        cropTattooTask.setBuffer(getCropBuffer());

        taskRunner.execute(cropTattooTask, new TaskCallback() {
            @Override
            public void onTaskComplete(LoadRequest request, TaskResult taskResult) {
                if (taskResult.isSuccessful()) {
                    getTattooApp().getCacheManager().addCustomTattoo((File) taskResult.getPayload());
                    onBackPressed();
                    showTattoos("custom");
                } else {
                    Toast.makeText(MainActivity.this, R.string.save_error, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Show error message
     * called from the CreateTattooFragment
     */
    @Override
    public void onTattooError(CreateTattooFragment fragment, Exception ex) {
        // Pops the creation screen after a generic error toast and logging the exception.
        Toast.makeText(getApplicationContext(), R.string.unknown_error, Toast.LENGTH_SHORT).show();
        getLogger().log(ex);
        getSupportFragmentManager().popBackStack();
    }

    @Override
    public void onBuyAllRequested(TattooChooserFragment fragment) {
        // With a publisher id the pro dialog opens; otherwise the pro purchase starts directly.
        if (getTattooApp().hasPublisherId()) {
            showProDialog(true, false);
        } else {
            buyPro();
        }
    }

    /**
     * Use the selected tattoo
     */
    @Override
    public void onTattooChosen(TattooChooserFragment fragment, TattooSource item, CategoryItem category) {
        // Availability doubles as skipDialog, so only an available tattoo is applied. The chooser
        // closes only when an editor is open; otherwise the photo source takes over. An
        // unavailable tattoo opens the buy dialog.
        final boolean tattooAvailable = isItemAvailable(item, category);
        onItemChosen(item, tattooAvailable);
        if (tattooAvailable) {
            if (effectFragment != null) {
                fragment.dismiss();
            }
        } else {
            showBuyDialog(item.getName());
        }
    }

    ////// UsersContentGallery interface

    @Override
    public void onPhotoSelected(UsersContentGalleryFragment fragment, List<Integer> photosIds, int startPosition) {
        // Converts the IDs to an int array and merges the caller's arguments; callers from the
        // ranking profile pass null.
        Bundle arguments = new Bundle();
        int[] photosIdsArray = new int[photosIds.size()];

        for (int i = 0; i < photosIdsArray.length; i++) {
            photosIdsArray[i] = photosIds.get(i);
        }

        if (fragment != null) {
            arguments.putAll(fragment.getArguments());
        }
        arguments.putIntArray("photosIds", photosIdsArray);
        arguments.putInt("photoIndex", startPosition);

        Log.i(MainActivity.class.getSimpleName(), "photo id: " + String.valueOf(photosIds.get(startPosition)));

        String fragmentTag = FragmentTag.USERS_CONTENT_VIEWER.getTag();
        // An existing viewer is reused: its arguments are replaced in place, the back stack is
        // popped down to it, keeping it, and it shows the new current photo.
        UsersContentViewer viewerFragment = (UsersContentViewer) getSupportFragmentManager().findFragmentByTag(fragmentTag);
        if (viewerFragment == null) {
            Fragment resultFragment = createUsersContentViewer();
            resultFragment.setArguments(arguments);
            replaceFragment(resultFragment, FragmentTag.USERS_CONTENT_VIEWER.getTag());
            executePendingTransactions();
        } else {
            Bundle viewerArguments = viewerFragment.getArguments();
            viewerArguments.clear();
            viewerArguments.putAll(arguments);

            getSupportFragmentManager().popBackStackImmediate(fragmentTag, 0);

            viewerFragment.showCurrentPhoto();
        }
    }

    @Override
    public void onUploadRequested(UsersContentGalleryFragment fragment) {
        Bundle arguments = new Bundle();
        // Opens the app's own gallery with delete and share hidden, so a picked photo goes through
        // the regular onPhotoSelected path.
        arguments.putBoolean("hideDelete", true);
        arguments.putBoolean("hideShare", true);
        showGallery(arguments);
    }

    ////// Account picker related methods and interfaces

    public void chooseAccount(AccountCallback callback) {
        // Only Google accounts are offered. If nothing can show the picker, the callback fails at
        // once; otherwise onActivityResult answers it.
        accountCallback = callback;
        String string = getString(R.string.users_content_account_info);
        String[] accountTypes = new String[]{"com.google"};
        Intent intent = AccountPicker.newChooseAccountIntent(null, null, accountTypes, false, string, null, null, null);

        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivityForResult(intent, REQUEST_USER_CONTENT_CHOOSE_ACCOUNT);
        } else {
            Toast.makeText(getApplicationContext(), R.string.no_google_play_services, Toast.LENGTH_SHORT).show();
            callback.onFailure();
        }
    }

    /////// UsersContentRanking interface

    @Override
    public void onAuthorSelected(UsersContentRankingFragment fragment, UsersContentAuthor author) {
        // Puts the author in the profile screen's arguments as a Serializable and adds it to the
        // back stack.
        Fragment profileFragment = new UsersContentRankingProfileFragment();
        Bundle arguments = new Bundle();
        arguments.putSerializable("author", author);
        profileFragment.setArguments(arguments);
        replaceFragment(profileFragment, FragmentTag.USERS_CONTENT_RANKING_PROFILE.getTag());
        executePendingTransactions();
    }

    /////// UsersContentRankingProfile interface

    @Override
    public void onPhotoSelected(UsersContentRankingProfileFragment fragment, List<Integer> photosIds, int startPosition) {
        onPhotoSelected((UsersContentGalleryFragment) null, photosIds, startPosition);
    }

    /////// UsersContentViewer interface

    @Override
    public void onPhotoSelected(UsersContentViewer fragment, Uri photoUri) {
        // Starts loading the chosen photo for custom tattoo creation, or keeps it for onResume
        // while paused.
        this.createTattooPhotoUri = photoUri;
        startCreateTattooPhotoLoading();
    }

    @Override
    public void onAuthorSelected(UsersContentViewer fragment, UsersContentAuthor author) {
        onAuthorSelected((UsersContentRankingFragment) null, author);
    }

    @Override
    public void onPhotoSelectedWithReload(UsersContentViewer fragment, Uri photoUri, final boolean isDownloaded) {
        if (!isDownloaded) {
            Toast.makeText(getApplicationContext(), R.string.loading_error, Toast.LENGTH_LONG).show();
        }

        // Posting delays the pop until the current callback has returned.
        handler.post(new Runnable() {
            @Override
            public void run() {
                getSupportFragmentManager().popBackStack();
            }
        });
    }

    /**
     * The result's save URI replaces the requested one. An open creation screen gets the new
     * photo; otherwise a new one goes on the back stack.
     */
    protected void onCreateTattooPhotoLoaded(LoadRequest request, TaskResult taskResult, LoadPhotoTask.LoadPhotoResult result) {
        tattooPhotoSaveUri = result.saveUri;
        CreateTattooFragment fragment = (CreateTattooFragment) getSupportFragmentManager().findFragmentByTag(FragmentTag.CREATE_TATTOO.getTag());
        if (fragment == null) {
            CreateTattooFragment newFragment = new CreateTattooFragment();
            newFragment.setPhoto(result.photo, result.mask, result.recycleBitmaps);
            replaceFragment(newFragment, FragmentTag.CREATE_TATTOO.getTag());
            executePendingTransactions();
        } else {
            fragment.setPhoto(result.photo, result.mask, result.recycleBitmaps);
        }
    }

    protected void loadBaseBitmap(BitmapInfo info) {
        loadBaseBitmap(info, true);
    }

    /**
     * The reusable task decodes into the shared buffer when supported; otherwise a plain task is
     * used, and cacheResult applies only to it. Known dimensions, e.g. from restored info, become
     * the target size, and the stored orientation and the maximum photo size are applied before
     * the task runs.
     */
    protected void loadBaseBitmap(final BitmapInfo info, boolean cacheResult) {
        LoadImageTask task;
        if (ReusableLoadImageTask.isSupported() && bitmapCache instanceof ReusableBitmapBuffer) {
            task = new ReusableLoadImageTask(info.getUri(), this, (ReusableBitmapBuffer) bitmapCache);
        } else {
            task = new LoadImageTask(info.getUri(), this, cacheResult);
        }
        if (info.getWidth() > 0 && info.getHeight() > 0) {
            task.setTargetSize(info.getWidth(), info.getHeight());
        }
        task.setRotation(RotateBitmapTask.RotationAngle.fromDegrees(info.getOrientation()));
        task.setMaxPixels(AdSettings.getMaxPhotoSize(this));
        taskRunner.execute(task, new TaskCallback() {
            @Override
            public void onTaskComplete(LoadRequest request, TaskResult taskResult) {
                getLogger().log("onTaskComplete LoadImageTask isSuccessful=" + taskResult.isSuccessful());
                if (!taskResult.isSuccessful()) {
                    onImageLoadFailed(request, taskResult, info);
                } else {
                    onImageLoaded(request, taskResult, info);
                }
            }
        });
    }

    /**
     * The panel is looked up before cleanEffect. The editor closes only if one existed, and
     * through runAfterEffect, so a state-saved IllegalStateException defers the close to
     * onPostResume.
     */
    protected void onImageLoadFailed(LoadRequest request, TaskResult taskResult, BitmapInfo info) {
        final EffectPanelFragment effectPanel = (EffectPanelFragment) getSupportFragmentManager().findFragmentByTag(FragmentTag.EFFECT.getTag());
        String message = getString(R.string.loading_error);
        if (isWriteExternalPermissionGranted()) {
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        } else {
            String trimmed = !message.trim().endsWith(".") ? message.trim().concat(".") : message;
            showWriteExternalPermissionNeededSnackbar(trimmed + " " + getString(R.string.permission_storage_needed));
        }
        cleanEffect();
        runAfterEffect = new Runnable() {
            @Override
            public void run() {
                if (effectPanel != null) {
                    closeEffect();
                }
            }
        };
        runAfterEffectIfPending();
    }

    /**
     * A restored panel is reattached. Otherwise a new simple or advanced editor goes on the back
     * stack with non-null arguments, and with the tutorial off the drawers briefly open as a hint.
     * Drawers are unlocked only for editors that have them.
     */
    protected void showEffect(EffectPanelFragment fragment) {
        if (fragment != null) {
            effectFragment = fragment;
            fragment.restore();
        } else {
            effectFragment = simpleMethodChosen ? createSimpleEffectFragment() : createEffectFragment();
            if (effectFragment.getArguments() == null) {
                effectFragment.setArguments(new Bundle());
            }
            replaceFragment(effectFragment, FragmentTag.EFFECT.getTag());
            executePendingTransactions();
            if (!SettingsFragment.isTutorialEnabled(this) && effectFragment.hasDrawers()) {
                showDrawersHint(500, 1500);
            }
        }
        setDrawerLockMode(!effectFragment.hasDrawers() ? DrawerLayout.LOCK_MODE_LOCKED_CLOSED : DrawerLayout.LOCK_MODE_UNLOCKED);
    }

    // Briefly opens both drawers to show that they exist
    protected void showDrawersHint(int openDelay, int closeDelay) {
        Handler hintHandler = new Handler();
        hintHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                rightDrawerHelper.openDrawer();
                leftDrawerHelper.openDrawer();
            }
        }, openDelay);
        hintHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                rightDrawerHelper.closeDrawer();
                leftDrawerHelper.closeDrawer();
            }
        }, closeDelay);
    }

    /**
     * Returns true only when the runnable ran to completion; null returns false, and
     * IllegalStateException is caught and reported as false.
     */
    protected boolean runSafely(Runnable runnable) {
        if (runnable != null) {
            try {
                runnable.run();
                return true;
            } catch (IllegalStateException e) {
                return false;
            }
        }
        return false;
    }

    protected void onTutorialPartFinished(TutorialManager.TutorialPart part) {
        // With tattoo first, finishing part FIRST moves straight into part SECOND.
        if (getTattooApp().isTattooFirstEnabled() && part == TutorialManager.TutorialPart.FIRST) {
            showEffectsTutorial();
        }
        UsageManager.setTutorialEverShowed(this, true);
    }

    protected RightDrawerHelper createRightDrawerHelper(DrawerLayout layout) {
        return new RightDrawerHelper(this, layout);
    }

    /**
     * The spinner is shown and registered only if the activity is not finishing. For an AdManager,
     * every ad outcome dismisses it; other managers just dismiss it after the delay.
     */
    protected void showStartAd(long delay) {
        final ProgressDialog loadingDialog = createLoadingDialog();
        if (!isFinishing()) {
            try {
                loadingDialog.show();
                dialogs.add(loadingDialog);
            } catch (Exception e) {
            }
        }
        final Runnable dismissRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    dialogs.remove(loadingDialog);
                    loadingDialog.dismiss();
                } catch (Throwable e) {
                    Log.e("MenuActivity", "Error while dismissing AdLoadingDialog", e);
                }
            }
        };
        AbstractAdManager manager = getMenuAdManager();
        if (manager instanceof AdManager) {
            ((AdManager) manager).showFullscreenAdAsync(delay, new AdManager.AdmobCallback() {
                private void dismissLoading() {
                    dismissRunnable.run();
                }

                @Override
                public void onAdFailedToLoad(IAdManager manager) {
                    dismissLoading();
                }

                @Override
                public boolean onAdLoaded(IAdManager manager) {
                    dismissLoading();
                    return false;
                }

                @Override
                public void onAdsDisabled(IAdManager manager) {
                    dismissLoading();
                }

                @Override
                public void onTimeoutReached(IAdManager manager) {
                    dismissLoading();
                }
            });
        } else {
            new Handler().postDelayed(dismissRunnable, delay);
        }
    }

    /**
     * The tag doubles as the back stack entry name, so popBackStack(tag, ...) can return to this
     * screen.
     */
    protected void replaceFragment(Fragment fragment, String tag) {
        replaceFragment(fragment, tag, true);
    }

    /**
     * A commit after state saving throws IllegalStateException, which is logged, and the
     * transaction is dropped.
     */
    protected void replaceFragment(Fragment fragment, String tag, boolean addToBackStack) {
        androidx.fragment.app.FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
        transaction.replace(R.id.fragmentLayout, fragment, tag);
        if (addToBackStack) {
            transaction.addToBackStack(tag);
        }
        try {
            transaction.commit();
        } catch (IllegalStateException e) {
            Log.e(MainActivity.class.getSimpleName(), "replaceFragment exception", e);
        }
    }

    /**
     * Returns false in this class.
     */
    public boolean isSpecialVersion() {
        return false;
    }

    /**
     * Returns false here, so "applovin" entries in the ads order fall through to the next entry.
     */
    protected boolean showAppLovinAd() {
        return false;
    }

    /**
     * Result of chooseAccount: the chosen account name, or failure when the picker is unavailable
     * or returns no name.
     */
    public interface AccountCallback {
        void onFailure();

        void onSuccess(String username);
    }

    /**
     * Objects passed to taskRunner.execute implement this; the dispatcher from createTaskCallback
     * casts the task's userData to it and forwards the result.
     */
    protected interface TaskCallback {
        void onTaskComplete(LoadRequest request, TaskResult result);
    }
}
