/*
 * Builds the main menu screen and sends each button tap to one method of the host activity's
 * MenuActionCallback. The options menu offers three of the same actions with key shortcuts.
 * onAttach takes the callback. onCreateView inflates the layout through overridable find and get
 * hooks, sets this fragment as the click listener and adds a Google +1 button to its layout.
 * onStart refreshes the gallery button and binds the like button to a randomly chosen app ad. Taps
 * are throttled through lastClickTime, and setBannerHidden switches the help button and pro info
 * on banner state and subscription.
 */
package com.mobile.bizo.tattoolibrary;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.plus.PlusOneButton;
import com.mobile.bizo.adbutton.AdButtonData;
import com.mobile.bizo.widget.Paddings;
import com.mobile.bizo.widget.TextFitButton;
import com.mobile.bizo.widget.TextFitTextView;

import java.util.List;

/**
 * Main application menu.
 * 
 * Menu screen items:<br>
 * - start button<br>
 * - gallery button, shown when there are saved photos<br>
 * - users content button<br>
 * - help button<br>
 * - like button, shows a random app ad<br>
 * - rate button<br>
 * - more apps button<br>
 * - settings button<br>
 * - Google +1 button<br>
 * - pro info text<br>
 */
public class MenuFragment extends TattooBaseFragment implements View.OnClickListener {
    /**
     * Minimum gap between accepted taps. For example, a tap at 1000 ms after one accepted at 700
     * ms is dropped, because 300 is less than 500.
     */
    private static final long CLICK_DELAY_MS = 500;

    /**
     * Request code sent with the +1 intent in onResume, so its result can be told apart in
     * onActivityResult.
     */
    private static final int REQUEST_PLUS_ONE = 4401;
    /**
     * Item ids for the options menu; onOptionsItemSelected maps each back to the same callback
     * method that the matching on-screen button uses.
     */
    private static final int MENU_MORE_ID = 0;
    private static final int MENU_RATE_ID = 1;
    private static final int MENU_LIKE_ID = 2;

    /**
     * Must be implemented by the host activity, or onAttach throws. Every method receives this
     * fragment.
     */
    public interface MenuActionCallback {
        public void onStartClicked(MenuFragment fragment);

        public void onGalleryClicked(MenuFragment fragment);

        public void onUsersContentClicked(MenuFragment fragment);

        public void onProClicked(MenuFragment fragment);

        public void onPromoClicked(MenuFragment fragment);

        public void onRateClicked(MenuFragment fragment);

        public void onMoreAppsClicked(MenuFragment fragment);

        public void onSettingsClicked(MenuFragment fragment);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {
            // The cast is the only check, so a host without the interface fails here at attach
            // time rather than on the first tap.
            callback = (MenuActionCallback) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnMenuActionSelectedCallback");
        }
    }

    @Override
    public void onClick(View view) {
        // Rejected taps do not update lastClickTime, so they do not lengthen the wait for the next
        // accepted tap.
        if (canClick()) {
            // The time is stored before dispatch, so a second tap within CLICK_DELAY_MS is ignored
            // even if the callback opens no dialog.
            lastClickTime = SystemClock.elapsedRealtime();

            if (view == startButton) {
                callback.onStartClicked(this);
            } else if (view == galleryButton) {
                callback.onGalleryClicked(this);
            } else if (view == usersContentView) {
                callback.onUsersContentClicked(this);
            } else if (view == helpButton) {
                callback.onProClicked(this);
            } else if (view == likeButton) {
                callback.onPromoClicked(this);
            } else if (view == rateButton) {
                callback.onRateClicked(this);
            } else if (view == moreAppsButton) {
                callback.onMoreAppsClicked(this);
            } else if (view == settingsButton) {
                callback.onSettingsClicked(this);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this flag onCreateOptionsMenu is never called for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Qwerty mode makes the menu use the alphabetic shortcuts set below rather than numeric
        // ones.
        menu.setQwertyMode(true);

        MenuItem moreApps = menu.add(Menu.NONE, MENU_MORE_ID, 0, R.string.menu_more);
        moreApps.setAlphabeticShortcut('a');

        MenuItem rateApp = menu.add(Menu.NONE, MENU_RATE_ID, 1, R.string.menu_rate);
        rateApp.setAlphabeticShortcut('b');

        // The title comes from an overridable hook, so a subclass can relabel this item without
        // changing the code here.
        MenuItem likeApp = menu.add(Menu.NONE, MENU_LIKE_ID, 2, getLikeTitleId());
        likeApp.setAlphabeticShortcut('c');

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = createContentView(inflater, container);

        // The ad banner goes into the content layout before the buttons are looked up.
        showAdBanner(getTattooApp().getBannerAdUnitId(), getTattooApp().getMenuFacebookPlacement(), getTattooApp().getMenuGoogleBannerId(), findContentLayout(view), false);

        startButton = findStartButton(view);
        galleryButton = findGalleryButton(view);
        usersContentView = findUsersContentView(view);
        helpButton = findHelpButton(view);
        likeButton = findLikeButton(view);
        rateButton = findRateButton(view);
        moreAppsButton = findMoreAppsButton(view);
        settingsButton = findSettingsButton(view);
        initProInfo(view);

        applyFonts(startButton, galleryButton, helpButton, likeButton, rateButton, moreAppsButton, settingsButton);
        // removeFonts runs after applyFonts on four of the same buttons, so its effect on them
        // comes last.
        removeFonts(likeButton, rateButton, moreAppsButton, settingsButton);

        startButton.setOnClickListener(this);
        galleryButton.setOnClickListener(this);
        helpButton.setOnClickListener(this);
        likeButton.setOnClickListener(this);
        rateButton.setOnClickListener(this);
        moreAppsButton.setOnClickListener(this);
        settingsButton.setOnClickListener(this);

        // Only the users-content view is null-checked. The other buttons must exist in the layout,
        // or the calls above throw NullPointerException.
        if (usersContentView != null) {
            usersContentView.setOnClickListener(this);
            applyFont(usersContentView);
            applyFontToView(usersContentView);
        }

        // Any exception while building the +1 button leaves plusOneButton null. onPause and
        // onResume check for that before using it.
        try {
            // plus one button
            plusOneButton = new PlusOneButton(getActivity().getApplicationContext());
            plusOneButton.setSize(getPlusOneSize());
            plusOneButton.setAnnotation(PlusOneButton.ANNOTATION_BUBBLE);

            LinearLayout.LayoutParams plusOneParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            plusOneLayout = findPlusOneLayout(view);
            // Tapping anywhere in the surrounding layout forwards to the button through
            // performClick, so the whole area responds.
            plusOneLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    plusOneButton.performClick();
                }
            });
            plusOneLayout.addView(plusOneButton, plusOneParams);
        } catch (Exception e) {
            Log.e("MenuFragment", "creating plus one button has failed", e);
            plusOneButton = null;
        }
        // These run last, once every field is set, because setBannerHidden and the visibility
        // updates null-check the views they change.
        setBannerHidden(hasAdsDisabled());

        updateGalleryVisibility();
        updateUsersContentVisibility();

        return view;
    }

    @Override
    public void onDestroy() {
        // Detaches the +1 button from its layout and drops the like button's ad image before the
        // fragment goes away.
        if (plusOneLayout != null) {
            plusOneLayout.removeAllViews();
        }
        plusOneButton = null;

        // Only a TextFitButton carries an image; a plain TextView like button needs no cleanup.
        if (likeButton instanceof TextFitButton) {
            ((TextFitButton) likeButton).clearImage(true);
        }

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Returning false for unknown ids lets the activity or other fragments handle those items.
        switch (id) {
        case MENU_MORE_ID:
            callback.onMoreAppsClicked(this);
            return true;
        case MENU_RATE_ID:
            callback.onRateClicked(this);
            return true;
        case MENU_LIKE_ID:
            callback.onPromoClicked(this);
            return true;
        default:
            return false;
        }
    }

    @Override
    public void onPause() {
        // The +1 listener is cleared on pause and set again in onResume, so the button only
        // launches intents while this fragment is resumed.
        if (plusOneButton != null) {
            plusOneButton.setOnPlusOneClickListener(null);
        }

        super.onPause();
    }

    @Override
    public void onResume() {
        if (plusOneButton != null) {
            plusOneButton.initialize(AdSettings.getPlusOneUrl(getActivity()), new PlusOneButton.OnPlusOneClickListener() {
                @Override
                public void onPlusOneClick(Intent intent) {
                    // A null intent gives nothing to start, so the tap is ignored.
                    if (intent != null) { // Make sure we got an intent to launch
                        startActivityForResult(intent, REQUEST_PLUS_ONE);
                    }
                }
            });
        }

        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();

        updateGalleryVisibility();
        // Runs on every onStart, so each return to the menu may show a different ad on the like
        // button.
        bindAdButton();
    }

    public AdButtonData getAdButtonData() {
        return adButtonData;
    }

    protected RectF getAdRect() {
        // Fractions given to TextFitButton.setImage as the area for the ad image. A subclass can
        // override them to fit its own button art.
        return new RectF(0.28F, 0.145F, 0.18F, 0.335F);
    }

    protected Paddings.RelativePadding getAdPadding() {
        return new Paddings.RelativePadding(0.155F, 0.69F, 0.225F, 0.09F);
    }

    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(getLayoutId(), container, false);
    }

    protected int getLayoutId() {
        return R.layout.menu_activity;
    }

    protected TextView findStartButton(View content) {
        return (TextView) content.findViewById(R.id.menu_start);
    }

    protected TextView findGalleryButton(View content) {
        return (TextView) content.findViewById(R.id.menu_gallery);
    }

    protected TextView findUsersContentView(View view) {
        return (TextView) view.findViewById(R.id.menu_users_content);
    }

    protected TextView findHelpButton(View content) {
        return (TextView) content.findViewById(R.id.menu_help);
    }

    protected TextView findLikeButton(View content) {
        return (TextView) content.findViewById(R.id.menu_like);
    }

    protected TextView findRateButton(View content) {
        return (TextView) content.findViewById(R.id.menu_rate);
    }

    protected TextView findMoreAppsButton(View content) {
        return (TextView) content.findViewById(R.id.menu_more_apps);
    }

    protected TextView findSettingsButton(View content) {
        return (TextView) content.findViewById(R.id.menu_settings);
    }

    protected LinearLayout findPlusOneLayout(View content) {
        return (LinearLayout) content.findViewById(R.id.menu_gplus_layout);
    }

    protected ViewGroup findContentLayout(View content) {
        return (ViewGroup) content.findViewById(R.id.linearLayout1);
    }

    protected int getLikeTitleId() {
        return R.string.menu_like;
    }

    protected int getPlusOneSize() {
        // Screens under 600 pixels high get the small button. For example, 480 gives SIZE_SMALL
        // and 800 gives SIZE_MEDIUM.
        int height = getResources().getDisplayMetrics().heightPixels;
        return height < 600 ? PlusOneButton.SIZE_SMALL : PlusOneButton.SIZE_MEDIUM;
    }

    protected void initProInfo(View content) {
        proInfoSeparator = content.findViewById(R.id.menu_pro_info_sub_separator);
        proInfoText = (TextFitTextView) content.findViewById(R.id.menu_pro_info);
        // The pro info text is limited to one line so the text-fit view shrinks it instead of
        // wrapping.
        proInfoText.setMaxLines(1);
        applyFont(proInfoText);
    }

    protected MenuActionCallback callback;

    protected TextView startButton;
    protected TextView galleryButton;
    protected TextView usersContentView;
    protected TextView helpButton;
    protected TextView likeButton;
    protected TextView rateButton;
    protected TextView moreAppsButton;

    protected TextView settingsButton;

    protected LinearLayout plusOneLayout;
    protected PlusOneButton plusOneButton;

    protected TextFitTextView proInfoText;
    protected View proInfoSeparator;

    protected long lastClickTime;
    protected AdButtonData adButtonData;

    protected boolean canClick() {
        // A tap counts only when no dialog from the main activity is showing and at least
        // CLICK_DELAY_MS has passed since the last accepted tap.
        return !getMainActivity().isDialogShowing() && SystemClock.elapsedRealtime() - lastClickTime >= MenuFragment.CLICK_DELAY_MS;
    }

    protected void bindAdButton() {
        // Replaced on every call; getAdButtonData returns the ad from the most recent bind.
        adButtonData = getTattooApp().getRandomAppAdButtonData();

        // The ad image is set only on a TextFitButton, while the bold title below is set on any
        // TextView. The old image is cleared before the new one is set.
        if (likeButton instanceof TextFitButton) {
            RectF rect = getAdRect();
            Bitmap bitmap = adButtonData.getBitmap(getContext());

            ((TextFitButton) likeButton).clearImage(true);
            ((TextFitButton) likeButton).setImage(bitmap, rect, Matrix.ScaleToFit.CENTER);
            ((TextFitButton) likeButton).setRelPadding(getAdPadding());
        }

        likeButton.setTypeface(Typeface.DEFAULT_BOLD);
        String appTitle = adButtonData.getTitle(getContext());
        likeButton.setText(appTitle);

        applyFontToView(likeButton);
    }

    public void updateGalleryVisibility() {
        if (galleryButton != null) {
            List<PhotoSettings.TimedUri> tattoos = PhotoSettings.listTattoos(getActivity());
            // A null list and an empty list both hide the button, so it shows only when at least
            // one saved photo is listed.
            boolean emptyModel = tattoos == null || tattoos.isEmpty();

            galleryButton.setVisibility(emptyModel ? View.GONE : View.VISIBLE);
        }
    }

    protected void updateUsersContentVisibility() {
        if (usersContentView != null) {
            usersContentView.setVisibility(getTattooApp().isUsersContentEnabled() ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * The help button turns INVISIBLE, keeping its space, only when the banner is hidden and
     * there is no subscription. The separator is never made VISIBLE here: it is GONE with a
     * subscription and INVISIBLE otherwise. Fields are null-checked because this may run before
     * onCreateView.
     */
    @Override
    public void setBannerHidden(boolean hidden) {
        super.setBannerHidden(hidden);

        // A subscription makes the help button stay visible and removes the separator's space
        // entirely.
        boolean fullVersion = UsageManager.isFullVersionFromSubscription(getContext());

        if (helpButton != null) {
            helpButton.setVisibility(hidden && !fullVersion ? View.INVISIBLE : View.VISIBLE);
        }

        if (proInfoSeparator != null) {
            proInfoSeparator.setVisibility(fullVersion ? View.GONE : View.INVISIBLE);
        }

        if (proInfoText != null) {
            proInfoText.setVisibility(hidden ? View.VISIBLE : View.INVISIBLE);
        }
    }
}
