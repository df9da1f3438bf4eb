/*
 * Shows a tabbed dialog of picture grids, one tab per category from getCategories, and gates
 * locked pictures behind a buy dialog that can offer a rewarded video to unlock them. onCreate
 * decodes the lock and "new" overlay bitmaps and their placement rules, then initAds picks AATKit
 * or AdMob as the reward source. Each grid's adapter draws its cells with those overlays. Tapping
 * an available picture reports it through onItemChosen and closes the dialog, while a locked one
 * opens the buy dialog with the picture name in its arguments. A completed reward unlocks that
 * name through UsageManager and redraws the current grid, and the tab dialog is reused until the
 * hash of the category list changes.
 */
package com.mobile.bizo.tattoolibrary;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.applovin.mediation.ApplovinAdapter;
import com.applovin.sdk.AppLovinSdk;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.intentsoftware.addapptr.AATKit;
import com.intentsoftware.addapptr.BannerPlacementLayout;
import com.intentsoftware.addapptr.ad.VASTAdData;
import com.mobile.bizo.common.AppLibraryActivity;

import java.util.LinkedHashMap;
import java.util.List;

public abstract class PicsActivity extends BaseActivity {
    /**
     * Ids for the managed-dialog calls showDialog, onCreateDialog and onPrepareDialog; the two
     * must stay distinct because both switches branch on them.
     */
    private static final int TAB_DIALOG_ID = 100001;
    private static final int BUY_DIALOG_ID = 100002;

    /**
     * Bundle key under which the name of the picture awaiting a reward survives activity
     * recreation, so the listener registered in initAds still unlocks the right picture.
     */
    private static final String LAST_UNLOCK_NAME_KEY = "lastUnlockTattooPictureNameChosen";

    private static final String DEFAULT_TAB_CATEGORY_KEY = "picsDefaultTabCategoryName";

    private static final String ARG_NAME_KEY = "name";

    protected TabHost tabHost;
    /**
     * Grid of each tab keyed by category key, filled lazily when a tab's content is first created;
     * the LinkedHashMap keeps tab order.
     */
    protected LinkedHashMap<String, GridView> gridsByTab = new LinkedHashMap<String, GridView>();
    /**
     * Hash of the category list behind the current tabs; null until setupTabs runs, then compared
     * in showPicsDialog to detect a changed list.
     */
    protected Integer tabsHashCode;

    protected Bitmap lockBitmap;
    protected GridPictureImageView.SizeObtainer lockSizeObtainer;

    protected Bitmap newLabelBitmap;
    protected GridPictureImageView.SizeObtainer newLabelSizeObtainer;

    protected RewardedVideoAd rewardedVideoAd;

    protected AlertDialog buyDialog;
    protected String lastChosenPictureName;
    protected ViewGroup buyAllContainer;
    protected View buyAllButton;

    /**
     * AATKit rewarded placement id, or -1 when AATKit is not in use; the -1 test chooses between
     * AATKit and AdMob in showRewardedAd, registerRewardListener and hasRewardedAd.
     */
    protected int placementId = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Restored before initAds runs so the reward listener it registers captures the pending
        // picture name rather than null.
        if (savedInstanceState != null) {
            lastChosenPictureName = savedInstanceState.getString(LAST_UNLOCK_NAME_KEY);
        }

        lockBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.lock);

        // Lock icon sits in the top-right corner of the cell
        lockSizeObtainer = new GridPictureImageView.SizeObtainer() {
            @Override
            public RectF obtainRect(RectF sourceRect, int targetWidth, int targetHeight) {
                // Margins come from the source size, width and height from the target: a 200x200
                // source and 100x100 target give marginX 4, top 4, right 96, bottom 34, left 71, a
                // box 25 wide and 30 tall.
                float marginX = sourceRect.width() * 0.02f;
                float top = sourceRect.height() * 0.02f;
                float right = targetWidth - marginX;
                float bottom = top + targetHeight * 0.3f;
                float left = right - targetWidth * 0.25f;

                return new RectF(left, top, right, bottom);
            }
        };

        newLabelBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.new_label);

        // The new label covers the top-left quarter of the target and ignores the source
        // rectangle; a 100x100 target gives the box (0,0)-(50,50).
        newLabelSizeObtainer = new GridPictureImageView.SizeObtainer() {
            @Override
            public RectF obtainRect(RectF sourceRect, int targetWidth, int targetHeight) {
                float right = targetWidth * 0.5f;
                float bottom = targetHeight * 0.5f;

                return new RectF(0, 0, right, bottom);
            }
        };

        // Started before initAds, whose AdMob request adds network extras for the AppLovin
        // mediation adapter.
        AppLovinSdk.initializeSdk(this);
        initAds();
    }

    /**
     * Picks one rewarded video provider: AATKit when its service is ready, otherwise AdMob when an
     * AdMob app id is given. With neither, no rewarded ad exists and
     * the unlock button stays hidden.
     */
    public void initAds() {
        if(getTattooApp().isServiceReady()) {
            String placement = getTattooApp().getRewardedVideoPlacement();
            // An existing placement with this name is reused and a new one created only when the
            // lookup returns -1, so recreating the activity does not add another placement of the
            // same name.
            placementId = AATKit.getPlacmentIdForName(placement);
            if(placementId == -1) {
                placementId = AATKit.createRewardedVideoPlacement(placement);
            }

            registerRewardListener(lastChosenPictureName);
        }
        else if(getTattooApp().getAdMobAppId() != null) {
            // AdMob path: the ad is loaded at once so hasRewardedAd can already be true when the
            // buy dialog is prepared.
            MobileAds.initialize(this.getApplicationContext(), getTattooApp().getAdMobAppId());

            rewardedVideoAd = MobileAds.getRewardedVideoAdInstance(this);

            registerRewardListener(lastChosenPictureName);
            loadRewardedAd();
        }
    }

    protected void loadRewardedAd() {
        if (rewardedVideoAd != null) {
            AdRequest.Builder adRequestBuilder = new AdRequest.Builder()
                    .addNetworkExtrasBundle(ApplovinAdapter.class, new Bundle());
            // Under GDPR without consent to personalised ads, the AdMob extras carry npa=1 to
            // request non-personalised ads.
            if (AppLibraryActivity.isGDPRRequired(this) && !AppLibraryActivity.isPersonalizedAdsAccepted(this)) {
                Bundle bundle = new Bundle();
                bundle.putString("npa", "1");
                adRequestBuilder.addNetworkExtrasBundle(AdMobAdapter.class, bundle);
            }
            // getRewardedVideoAdUnitId supplies the ad unit id here.
            rewardedVideoAd.loadAd(getTattooApp().getRewardedVideoAdUnitId(), adRequestBuilder.build());
        }
    }

    /**
     * Grids whose adapter was cleared, as onDestroy does, are skipped.
     */
    protected void refreshAdapters() {
        if (gridsByTab != null) {
            for (GridView grid : gridsByTab.values()) {
                PictureGridAdapter adapter = (PictureGridAdapter) grid.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    protected void openPicsDialog() {
        showPicsDialog(null);
    }

    @Override
    protected void onSuccessfulPurchase(boolean consumable, boolean product, boolean subscription) {
        super.onSuccessfulPurchase(consumable, product, subscription);

        // Redraws every grid so lock icons disappear once a purchase hides ads, since
        // isItemUnlocked treats hidden ads as unlocked.
        for (GridView grid : gridsByTab.values()) {
            grid.invalidateViews();
        }

        if (buyAllContainer != null) {
            buyAllContainer.setVisibility(AdSettings.areAdsHidden(this) ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * A marked item keeps the label for under seven days after install: 6.9 days shows it, 7.0
     * does not.
     */
    public boolean needsNewLabel(TattooSource tattooSource) {
    	float daysSinceInstalled = UsageManager.daysSinceTattooInstall(this, tattooSource.getName());
    	// Only items marked new get the label; an enabled category does not remove it.
    	return tattooSource.isMarkedNew() && daysSinceInstalled < 7;
    }

    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        switch (id) {
            case TAB_DIALOG_ID:
                // 94% of screen width by 92% of height; setupTabs derives the cell size from this
                // width.
                Point dialogSize = getDialogSize();

                LinearLayout windowContainer = (LinearLayout) getLayoutInflater().inflate(getWindowLayoutId(), null);

                tabHost = findTabHost(windowContainer);
                // setup() must run before tabs are added because this TabHost comes from an
                // inflated layout rather than a TabActivity.
                tabHost.setup();

                tabHost.getTabWidget().setOrientation(getTabOrientation());
                tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
                    @Override
                    public void onTabChanged(String tabId) {
                        // Switching tabs redraws the newly shown grid because the adapter fills
                        // cells only for the current tab.
                        gridsByTab.get(tabId).invalidateViews();
                    }
                });

                setupTabs(tabHost, dialogSize.x, dialogSize.y);

                buyAllContainer = findBuyAllContainer(windowContainer);
                buyAllButton = findBuyAllButton(windowContainer);

                // Buy-all is hidden once ads are hidden, the same test isItemUnlocked uses to
                // unlock every picture.
                buyAllContainer.setVisibility(AdSettings.areAdsHidden(this) ? View.GONE : View.VISIBLE);
                buyAllButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // With a publisher id the pro dialog opens, otherwise the purchase starts
                        // directly; the buy dialog's positive button repeats this choice.
                        if (getTattooApp().hasPublisherId()) {
                            showProDialog(true, false);
                        } else {
                            buyPro();
                        }
                    }
                });

                Dialog tabDialog = new Dialog(this);
                tabDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

                tabDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // Runs on every dismissal, so the cache is cleared each time the picture
                        // dialog closes, not only when it is removed.
                        AdSettings.ImageCacheHolder.clear();
                    }
                });

                tabDialog.setContentView(windowContainer, new ViewGroup.LayoutParams(dialogSize.x, dialogSize.y));

                return tabDialog;
            case BUY_DIALOG_ID:
                // The message is a placeholder space so the dialog has a message view that
                // onPrepareDialog can fill; the neutral button gets a null listener here and its
                // real one in onPrepareDialog.
                buyDialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.pics_buy_dialog_title_new)
                        .setMessage(" ")
                        .setPositiveButton(R.string.pics_buy_dialog_button_buy, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (getTattooApp().hasPublisherId()) {
                                    showProDialog(true, false);
                                } else {
                                    buyPro();
                                }
                            }
                        })
                        .setNeutralButton(R.string.pics_buy_dialog_button_unlock, null)
                        .setNegativeButton(android.R.string.cancel, null)
                        .create();

                return buyDialog;
        }

        return super.onCreateDialog(id, args);
    }

    /**
     * The name travels in the dialog arguments because onPrepareDialog runs on each showing while
     * onCreateDialog runs once.
     */
    protected void showBuyDialog(String name) {
        Bundle args = new Bundle();
        args.putString(ARG_NAME_KEY, name);
        showDialog(BUY_DIALOG_ID, args);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
        switch (id) {
            case TAB_DIALOG_ID:
                // Null when opened through openPicsDialog, which leaves the previously selected
                // tab.
                String currentTabCategoryName = args.getString(DEFAULT_TAB_CATEGORY_KEY);
                if (currentTabCategoryName != null) {
                    tabHost.setCurrentTabByTag(currentTabCategoryName);
                }
                break;
            case BUY_DIALOG_ID:
                // Unlock is offered only with a loaded reward ad and while fewer pictures are
                // unlocked than the app's grid column count; with a count of 3, two unlocked shows
                // the button and three hides it.
                final boolean showUnlockButton = hasRewardedAd() && UsageManager.getUnlockedTattooCount(this) < getTattooApp().getGridColumnCount();

                final String name = args.getString(ARG_NAME_KEY);

                String title = getString(R.string.pics_buy_dialog_message_buy);
                if (showUnlockButton) {
                    title = new StringBuilder().append(title).append("\n\n").append(getString(R.string.pics_buy_dialog_message_unlock)).toString();
                }

                buyDialog.setMessage(title);

                // The listener is replaced on each preparation so it captures this picture's name;
                // a listener set on the Button itself bypasses the dialog's automatic dismissal,
                // hence the explicit dismiss.
                Button unlockButton = buyDialog.getButton(AlertDialog.BUTTON_NEUTRAL);
                unlockButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showRewardedAd(name);
                        buyDialog.dismiss();
                    }
                });
                unlockButton.setVisibility(showUnlockButton ? View.VISIBLE : View.GONE);

                break;
        }

        super.onPrepareDialog(id, dialog, args);
    }

    protected void showPicsDialog(String defaultTabCategoryName) {
        List<CategoryItem> categories = getCategories();
        // A changed category list drops the old grids and TabHost and removes the dialog so
        // onCreateDialog builds fresh tabs; with an unchanged list the existing dialog is shown
        // again.
        if (tabsHashCode != null && tabsHashCode != categories.hashCode()) {
            gridsByTab = new LinkedHashMap<String, GridView>();
            tabHost = null;
            removeDialog(TAB_DIALOG_ID);
        }

        // Redraws the visible grid before showing so unlocks made since the last showing appear.
        refreshCurrentGrid();

        Bundle args = new Bundle();
        args.putString(DEFAULT_TAB_CATEGORY_KEY, defaultTabCategoryName);
        showDialog(TAB_DIALOG_ID, args);
    }

    /**
     * The name is recorded and the listener re-registered before showing, so the reward unlocks
     * this picture rather than one from an earlier call. AATKit's placement is shown whenever it
     * exists; AdMob only when an ad is loaded, otherwise nothing happens.
     */
    protected void showRewardedAd(String name) {
        if(placementId != -1) {
            lastChosenPictureName = name;
            registerRewardListener(name);
            AATKit.showPlacement(placementId);
        }
        else if (hasRewardedAd()) {
            lastChosenPictureName = name;
            registerRewardListener(name);
            rewardedVideoAd.show();
        }
    }

    /**
     * Hook for subclasses; the default redraws the current grid so the unlocked picture loses its
     * lock.
     */
    protected void onPictureUnlocked(String name) {
        refreshCurrentGrid();
    }

    protected void unlockPicture(String name) {
        // The unlock is stored first so the redraw in onPictureUnlocked already sees the picture
        // as unlocked.
        UsageManager.unlockTattoo(getApplicationContext(), name);
        Toast.makeText(getApplicationContext(), R.string.pics_element_unlocked, Toast.LENGTH_SHORT).show();

        onPictureUnlocked(name);
    }

    protected void registerRewardListener(final String name) {
        if(placementId != -1) {
            // Each call sets a delegate capturing the given name; the id check ignores rewards
            // reported for any other placement.
            getTattooApp().getBackgroundService().setDelegate(placementId, new AATKit.Delegate() {
                @Override
                public void aatkitUserEarnedIncentive(int placementID) {
                    if(PicsActivity.this.placementId == placementID) {
                        unlockPicture(name);
                    }
                }

                @Override
                public void aatkitHaveAd(int placementID) {}

                @Override
                public void aatkitHaveAdForPlacementWithBannerView(int placementID, BannerPlacementLayout layout) {}

                @Override
                public void aatkitHaveVASTAd(int placementID, VASTAdData data) {}

                @Override
                public void aatkitNoAd(int placementID) {}

                @Override
                public void aatkitObtainedAdRules(boolean fromTheServer) {}

                @Override
                public void aatkitPauseForAd(int placementID) {}

                @Override
                public void aatkitResumeAfterAd(int placementID) {}

                @Override
                public void aatkitShowingEmpty(int placementID) {}

                @Override
                public void aatkitUnknownBundleId() {}
            });
        }

        // Set independently of the AATKit branch: whenever the AdMob ad object exists it gets a
        // listener for this name.
        if (rewardedVideoAd != null) {
            rewardedVideoAd.setRewardedVideoAdListener(createRewardListener(name));
        }
    }

    protected RewardedVideoAdListener createRewardListener(final String name) {
        return new RewardedVideoAdListener() {
            @Override
            public void onRewardedVideoAdLoaded() {}
            @Override
            public void onRewardedVideoAdOpened() {}
            @Override
            public void onRewardedVideoStarted() {}
            @Override
            public void onRewardedVideoAdClosed() {
                // Loads the next ad after each close so a later buy dialog can offer the unlock
                // again.
                loadRewardedAd();
            }
            @Override
            public void onRewarded(RewardItem reward) {
                unlockPicture(name);
            }
            @Override
            public void onRewardedVideoAdLeftApplication() {}
            @Override
            public void onRewardedVideoAdFailedToLoad(int errorCode) {}
            @Override
            public void onRewardedVideoCompleted() {}
        };
    }

    protected void setupTabs(TabHost tabHost, int dialogWidth, int dialogHeight) {
        // For a 1000-pixel dialog: scaled size 750, cell 750 / 3.5 = 214, spacing (750 - 642) / 4
        // = 27, so three cells and four gaps fill 750.
        int scaledCellSize = scaleCellSize(dialogWidth);

        float spacingCellFraction = 0.5f;
        final int cellSizeWithSpacing = (int) (scaledCellSize / (getColumnCount() + spacingCellFraction));
        final int spacing = (scaledCellSize - cellSizeWithSpacing * getColumnCount()) / (getColumnCount() + 1);

        final Point cellSize = new Point(cellSizeWithSpacing, cellSizeWithSpacing);

        List<CategoryItem> categories = getCategories();
        // Recorded here so showPicsDialog can compare it against the next category list.
        tabsHashCode = categories.hashCode();

        for (final CategoryItem category : categories) {
            final String key = category.getKey();

            TabHost.TabSpec tab = tabHost.newTabSpec(key);
            // Content is built when the tab is first shown, which is when its grid enters
            // gridsByTab; until then refreshCurrentGrid and refreshAdapters skip it.
            tab.setContent(new TabHost.TabContentFactory() {

                @Override
                public View createTabContent(String tag) {
                    ViewGroup gridTab = createGridTab(tag, category, spacing, cellSize);
                    gridsByTab.put(key, findPicGrid(gridTab));
                    return gridTab;
                }
            });

            setTabIndicator(tab, tabHost, category);

            tabHost.addTab(tab);
        }
    }

    /**
     * On a 1080x1920 screen this gives 1015x1766, the float products truncated toward zero.
     */
    protected Point getDialogSize() {
        float maxHeightPercent = 0.92f;
        float maxWidthPercent = 0.94f;

        int maxWidth = (int) (getResources().getDisplayMetrics().widthPixels * maxWidthPercent);
        int maxHeight = (int) (getResources().getDisplayMetrics().heightPixels * maxHeightPercent);

        return new Point(maxWidth, maxHeight);
    }

    protected void dismissPicsDialog() {
        // Any throwable from dismissDialog, such as when the dialog was never shown, is swallowed.
        try {
            dismissDialog(TAB_DIALOG_ID);
        } catch (Throwable e) {}
    }

    public boolean areAdsHidden() {
        return AdSettings.areAdsHidden(this);
    }

    public boolean isItemUnlocked(TattooSource tattoo) {
    	// Unlocked when free, when ads are hidden, or when explicitly unlocked in prefs.
    	return tattoo.isFree() || AdSettings.areAdsHidden(this) || UsageManager.isTattooUnlocked(this, tattoo.getName());
    }
    
    /**
     * A locked item is still available when its whole category is enabled; availability decides
     * between choosing the item and opening the buy dialog.
     */
    public boolean isItemAvailable(TattooSource tattoo, CategoryItem category) {
    	return isItemUnlocked(tattoo) || category.isEnabled();
    }
    
    protected ViewGroup createGridTab(String tag, final CategoryItem category, int spacing, final Point itemSize) {
        ViewGroup gridTab = inflateGridLayout(tag);

        TextView gridTitle = findTitleView(gridTab);
        if (gridTitle != null) {
            gridTitle.setText(category.getLocalizedTitle(this));
        }

        GridView grid = findPicGrid(gridTab);
        grid.setNumColumns(getColumnCount());
        grid.setVerticalSpacing(spacing);
        grid.setHorizontalSpacing(spacing);
        // Clears the bitmaps of cells moved to the scrap heap so recycled views do not keep their
        // images.
        grid.setRecyclerListener(new AbsListView.RecyclerListener() {
			@Override
			public void onMovedToScrapHeap(View view) {
				if (view instanceof GridPictureImageView) {
					((GridPictureImageView) view).setBitmaps(null, null, null, null);
				}
			}
		});
        // Cells are square, with the size computed in setupTabs.
        grid.setAdapter(new PictureGridAdapter(this, category, itemSize.x, itemSize.y));
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                TattooSource item = (TattooSource) parent.getItemAtPosition(position);
                boolean isAvailable = isItemAvailable(item, category);
                // onItemChosen is told of every tap, locked items included, before the dialog
                // closes or the buy dialog opens.
                onItemChosen(item, isAvailable);
                if (isAvailable) {
                    dismissDialog(TAB_DIALOG_ID);
                } else {
                    showBuyDialog(item.getName());
                }
            }
        });

        return gridTab;
    }

    protected TabHost findTabHost(View windowContainer) {
        return (TabHost) windowContainer.findViewById(R.id.tabhost);
    }

    protected int getTabOrientation() {
        return LinearLayout.VERTICAL;
    }

    protected ViewGroup findBuyAllContainer(View windowContainer) {
        return (ViewGroup) windowContainer.findViewById(R.id.pics_buy_all_container);
    }

    protected View findBuyAllButton(View windowContainer) {
        return windowContainer.findViewById(R.id.pics_buy_all);
    }

    protected int getWindowLayoutId() {
        return R.layout.pics_window;
    }

    protected ViewGroup inflateGridLayout(String tag) {
        return (ViewGroup) getLayoutInflater().inflate(getGridLayoutId(), null);
    }

    protected int getGridLayoutId() {
        return R.layout.pics_grid;
    }

    protected TextView findTitleView(ViewGroup gridTab) {
        return (TextView) gridTab.findViewById(R.id.pics_grid_title);
    }

    protected GridView findPicGrid(ViewGroup gridTab) {
        return (GridView) gridTab.findViewById(R.id.pics_grid);
    }

    protected void setTabIndicator(TabHost.TabSpec targetTab, TabHost tabHost, CategoryItem category) {
        // The category's bitmap becomes the tab icon; the title is passed but shown only when
        // isTabTitleVisible returns true.
        targetTab.setIndicator(createTabIndicator(tabHost, category.getLocalizedTitle(this), new BitmapDrawable(getResources(), category.loadBitmap(this))));
    }

    protected View createTabIndicator(TabHost tabHost, CharSequence title, Drawable icon) {
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated against the tab widget with attach false so it gets the widget's layout params
        // without being added to it here.
        View tabIndicator = inflater.inflate(R.layout.pics_tab_indicator, tabHost.getTabWidget(), false);

        TextView label = (TextView) tabIndicator.findViewById(R.id.title);
        label.setText(title);
        label.setVisibility(isTabTitleVisible() ? View.VISIBLE : View.GONE);

        ImageView iconView = (ImageView) tabIndicator.findViewById(R.id.icon);
        iconView.setImageDrawable(icon);

        return tabIndicator;
    }

    protected boolean isTabTitleVisible() {
        return false;
    }

    @Override
    public void onPause() {
        if (rewardedVideoAd != null) {
            rewardedVideoAd.pause(this);
        }

        // AATKit hooks run only when its service is ready, the same condition under which initAds
        // set placementId.
        if(getTattooApp().isServiceReady()) {
            AATKit.onActivityPause(this);
            AATKit.stopPlacementAutoReload(placementId);
        }

        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (rewardedVideoAd != null) {
            rewardedVideoAd.destroy(this);
        }

        // After recycling, the getters return null to any later caller.
        if (lockBitmap != null) {
            lockBitmap.recycle();
            lockBitmap = null;
        }

        if (newLabelBitmap != null) {
            newLabelBitmap.recycle();
            newLabelBitmap = null;
        }

        // Detaching adapters drops their reference to this activity from the grids.
        for (GridView grid : gridsByTab.values()) {
            grid.setAdapter(null);
        }

        super.onDestroy();
    }

    @Override
    public void onResume() {
        if (rewardedVideoAd != null) {
            rewardedVideoAd.resume(this);
        }

        if(getTattooApp().isServiceReady()) {
            AATKit.onActivityResume(this);
            AATKit.startPlacementAutoReload(placementId);
        }

        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Pairs with the restore in onCreate so a reward finishing after recreation still names
        // the right picture.
        outState.putString(LAST_UNLOCK_NAME_KEY, lastChosenPictureName);
    }

    /**
     * An AATKit placement takes precedence; the AdMob test also requires an ad that has finished
     * loading.
     */
    protected boolean hasRewardedAd() {
        if(placementId != -1) {
            return AATKit.hasAdForPlacement(placementId);
        }
        else {
            return rewardedVideoAd != null && rewardedVideoAd.isLoaded();
        }
    }

    /**
     * Only three quarters of the dialog width is shared among cells and spacing.
     */
    protected int scaleCellSize(int dialogWidth) {
        return (int) (dialogWidth * 0.75f);
    }

    protected void refreshCurrentGrid() {
        if (tabHost != null) {
            // Null until the current tab's content has been created.
            GridView currentGrid = gridsByTab.get(tabHost.getCurrentTabTag());
            if (currentGrid != null) {
                currentGrid.invalidateViews();
            }
        }
    }

    protected int getColumnCount() {
        return 3;
    }

    public Bitmap getLockBitmap() {
        return lockBitmap;
    }

    public GridPictureImageView.SizeObtainer getLockSizeObtainer() {
        return lockSizeObtainer;
    }

    public Bitmap getNewLabelBitmap() {
        return newLabelBitmap;
    }

    public GridPictureImageView.SizeObtainer getNewLabelSizeObtainer() {
        return newLabelSizeObtainer;
    }

    protected abstract List<CategoryItem> getCategories();

    protected abstract void onItemChosen(ThumbnailLoader item, boolean isAvailable);

    /**
     * Inner class because it reads the activity's overlay bitmaps, size rules and tabHost for
     * every cell.
     */
    public class PictureGridAdapter extends ArrayAdapter<ThumbnailLoader> {

        private CategoryItem category;
        private Context context;

        private int itemWidth;
        private int itemHeight;

        public PictureGridAdapter(Context context, CategoryItem category, int itemWidth, int itemHeight) {
            // The layout id goes unused when drawing because getView builds its own views.
            super(context, android.R.layout.simple_list_item_1, category.getItems());
            this.context = context;
            this.category = category;

            this.itemWidth = itemWidth;
            this.itemHeight = itemHeight;
        }

        private boolean isCurrentTab() {
            // Cells of tabs other than the current one are left unfilled, so hidden tabs load no
            // images.
            return category.getKey().equals(tabHost.getCurrentTabTag());
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TattooSource item = (TattooSource) getItem(position);

            GridPictureImageView imageView;
            // New cells get the fixed square size; recycled cells keep the one they already have.
            if (convertView == null) {
                imageView = new GridPictureImageView(context);
                imageView.setLayoutParams(new GridView.LayoutParams(itemWidth, itemHeight));
                imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            } else {
                imageView = (GridPictureImageView) convertView;
            }

            if (isCurrentTab()) {
                imageView.setLockSizeObtainer(lockSizeObtainer);
                imageView.setNewLabelSizeObtainer(newLabelSizeObtainer);
                imageView.setBackgroundColor(Color.WHITE);

                // The local lockBitmap shadows the field, hence the qualified access to the
                // activity's bitmap; null overlays mean none is drawn.
                Bitmap newBitmap = needsNewLabel(item) ? newLabelBitmap : null;
                Bitmap lockBitmap = isItemAvailable(item, category) ? null : PicsActivity.this.lockBitmap;
                imageView.setBitmaps(item.load(PicsActivity.this.getApplicationContext()), lockBitmap, newBitmap, item.getLabel());
            }
            
            return imageView;
        }
    }
}
