/*
 * Shows a full-screen dialog that offers the pro subscription: a looping promo video, up to three
 * info lines, a buy or manage button, an optional cancel button, a restore link, and a terms page
 * that takes the place of the main page. Clicks go to a ProDialogCallback, which must be the host
 * activity and is taken in onAttach. The info lines, cancel flag, price and details flag come from
 * the constructor and survive recreation through the bundle read in onCreate. onCreateView finds
 * and wires the views, and the update methods rerun on each visibility change to redraw buttons
 * and texts from the pro-unlocked state.
 */
package com.mobile.bizo.tattoolibrary;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import com.mobile.bizo.common.Log;
import com.mobile.bizo.common.Util;
import com.mobile.bizo.widget.TextFitButton;
import com.mobile.bizo.widget.TextFitTextView;
import com.mobile.bizo.widget.TextFitter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class ProDialogFragment extends BaseAdFragment {
	public interface ProDialogCallback {
		public void onRestorePurchasesClicked(ProDialogFragment frag);

		public void onManageSubscriptionClicked(ProDialogFragment frag);

		public void onBuyProClicked(ProDialogFragment frag);

		public void onProDialogClosed(ProDialogFragment frag);
	}

	protected static final String INFOS_KEY = "proDialogInfos";
	protected static final String DETAILS_SHOWING_KEY = "proDialogDetailsShowing";
	protected static final String CANCEL_SHOWING_KEY = "proDialogSCancelhowing";
	protected static final String SUBSCRIPTION_PRICE_KEY = "subscriptionPrice";

	protected String[] infos;
	protected boolean cancelShowing;
	protected String subscriptionPrice;
	/**
	 * Only tells onCreateView which page to open first; after that, isDetailsShowing reads the
	 * live page from tosLayout instead.
	 */
	protected boolean detailsShowing;

	protected TextFitTextView buyButton;
	protected TextFitButton cancelButton;
	protected TextView restoreButton;

	protected TextFitTextView detailsText;
	protected View buySeparator;

	protected ProDialogCallback callback;

	protected Dialog dialog;

	protected VideoView videoView;

	protected ViewGroup mainLayout;
	protected ViewGroup tosLayout;

	/**
	 * The framework uses the no-argument constructor when it recreates the fragment, so in that
	 * case the fields come only from the bundle in onCreate.
	 */
	public ProDialogFragment() {
		return;
	}

	public ProDialogFragment(String[] infos, boolean cancelShowing, String subscriptionPrice, boolean detailsShowing) {
		this.infos = infos;
		this.cancelShowing = cancelShowing;
		this.subscriptionPrice = subscriptionPrice;
		this.detailsShowing = detailsShowing;
	}

	/**
	 * Every close path calls this right after dismiss: the back view, the cancel button, and
	 * system back while the main page is showing.
	 */
	protected void notifyClosed() {
		if (callback != null) {
			callback.onProDialogClosed(this);
		}
	}

	/**
	 * The two pages share one area. The hidden page is set INVISIBLE, not GONE, so it keeps its
	 * layout size. Both layouts must already be found by onCreateView.
	 */
	protected void showDetails() {
		tosLayout.setVisibility(View.VISIBLE);
		mainLayout.setVisibility(View.INVISIBLE);
	}

	protected void showMain() {
		tosLayout.setVisibility(View.INVISIBLE);
		mainLayout.setVisibility(View.VISIBLE);
	}

	/**
	 * When pro is unlocked, the button manages the subscription. Otherwise it buys, with the pay
	 * label once the free trial is used and the try-now label before that. The listener is
	 * replaced on each call so it always matches the label. The null check covers calls made
	 * before onCreateView.
	 */
	protected void updateBuyButton() {
		if (buyButton != null) {
			if (AdSettings.isProUnlocked(getContext())) {
				buyButton.setText(R.string.pro_window_manage_sub);
				buyButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (callback != null) {
							callback.onManageSubscriptionClicked(ProDialogFragment.this);
						}
					}
				});
			} else {
				buyButton.setText(UsageManager.isSubscriptionFreeTrialUsed(getContext()) ? R.string.pro_window_buy_pay
						: R.string.pro_window_try_now);
				buyButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (callback != null) {
							callback.onBuyProClicked(ProDialogFragment.this);
						}
					}
				});
			}
		}
	}

	/**
	 * Cancel and its separator are shown together, and only when cancel was requested and pro is
	 * not unlocked. For example, cancelShowing true with pro unlocked gives GONE for both.
	 */
	protected void updateCancelButton() {
		if (cancelButton != null && buySeparator != null) {
			int visibility = View.GONE;

			if (cancelShowing && !AdSettings.isProUnlocked(getContext())) {
				visibility = View.VISIBLE;
			}

			buySeparator.setVisibility(visibility);
			cancelButton.setVisibility(visibility);
		}
	}

	/**
	 * Shows the active-subscription text, or the details text filled with the price, or nothing
	 * when the price is null or empty.
	 */
	protected void updateDetailsText() {
		if (detailsText != null) {
			if (AdSettings.isProUnlocked(getContext())) {
				detailsText.setText(Html.fromHtml(getContext().getResources().getString(R.string.pro_window_sub_active)));
			} else if (!TextUtils.isEmpty(subscriptionPrice)) {
				detailsText.setText(Html.fromHtml(getContext().getResources().getString(R.string.pro_window_details_new,
						subscriptionPrice)));
			} else {
				detailsText.setText("");
			}
		}
	}

	protected void updateRestoreVisibility() {
		if (restoreButton != null) {
			restoreButton.setVisibility(AdSettings.isProUnlocked(getContext()) ? View.INVISIBLE : View.VISIBLE);
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Routes system back to handleBack, so back first leaves the terms page before it closes
		// the dialog.
		dialog = new Dialog(getActivity(), getTheme()) {

			@Override
			public void onBackPressed() {
				ProDialogFragment.this.handleBack();
			}
		};

		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

		return dialog;
	}

	/**
	 * Points the view at the raw menu_pro_video resource of this app's package. The error listener
	 * returns true, which marks errors as handled, so a failure does not reach the completion
	 * listener. That listener seeks to 0 and restarts to loop the video. Returns false only if
	 * this setup throws.
	 */
	protected boolean setupVideo(View v) {
		try {
			videoView.setVideoPath("android.resource://" + getContext().getApplicationInfo().packageName + "/raw/menu_pro_video");
			videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {

				@Override
				public boolean onError(MediaPlayer mp, int what, int extra) {
					// Nothing can be done
					return true;
				}
			});
			videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

				@Override
				public void onCompletion(MediaPlayer mp) {
					videoView.seekTo(0);
					videoView.start();
				}
			});
			return true;
		} catch (Exception e) {
			Log.e("ProDialog", "Playing video has failed", e);
		}
		return false;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		try {
			// A failed cast is rethrown with a message naming the activity, so an activity that is
			// not a ProDialogCallback can't host this dialog.
			callback = (ProDialogCallback) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement ProDialogCallback");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Style 0 is the normal dialog style; the theme makes the dialog full screen with no title
		// bar.
		setStyle(0, android.R.style.Theme_Black_NoTitleBar_Fullscreen);

		if (savedInstanceState != null) {
			List<String> savedInfos = savedInstanceState.getStringArrayList(INFOS_KEY);
			// An absent or empty saved list leaves infos as it was.
			if (savedInfos != null && !savedInfos.isEmpty()) {
				infos = savedInfos.toArray(new String[0]);
			}

			// Missing keys read as false or null, the same as unset fields.
			cancelShowing = savedInstanceState.getBoolean(CANCEL_SHOWING_KEY);
			subscriptionPrice = savedInstanceState.getString(SUBSCRIPTION_PRICE_KEY);
			detailsShowing = savedInstanceState.getBoolean(DETAILS_SHOWING_KEY);
		}
	}

	@Override
	public View onCreateView(LayoutInflater i, ViewGroup parent, Bundle savedInstanceState) {
		View v = i.inflate(R.layout.menu_pro, parent, false);

		mainLayout = (ViewGroup) v.findViewById(R.id.menu_pro_layout_main);
		tosLayout = (ViewGroup) v.findViewById(R.id.menu_pro_layout_tos);

		v.findViewById(R.id.menu_pro_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				notifyClosed();
			}
		});
		restoreButton = (TextView) v.findViewById(R.id.menu_pro_restore);
		restoreButton.setMaxLines(1);
        // Uppercases the restore label with the device's default locale.
        restoreButton.setText(restoreButton.getText().toString().toUpperCase(Locale.getDefault()));
		restoreButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (callback != null) {
					callback.onRestorePurchasesClicked(ProDialogFragment.this);
				}
			}
		});
		updateRestoreVisibility();

		videoView = (VideoView) v.findViewById(R.id.menu_pro_video);
		// Must run after videoView is assigned, because setupVideo uses the field.
		setupVideo(v);

		populateInfos(v);

		buySeparator = v.findViewById(R.id.menu_pro_buy_separator);
		buyButton = (TextFitTextView) v.findViewById(R.id.menu_pro_buy);
		buyButton.setMaxLines(2);
		// Only a bitmap background can be rounded here. Any other drawable type keeps the original
		// background. The 10 dp radius is converted to pixels.
		Drawable buyButtonBackground = buyButton.getBackground();
		if (buyButtonBackground instanceof BitmapDrawable) {
			Bitmap buyButtonBitmap = ((BitmapDrawable) buyButtonBackground).getBitmap();
			RoundedBitmapDrawable roundedDrawable = RoundedBitmapDrawableFactory.create(getContext().getResources(), buyButtonBitmap);
			roundedDrawable.setCornerRadius(Util.pxFromDp(getContext(), 10));
			buyButton.setBackground(roundedDrawable);
		}
		// The update methods run only after their views are found, so their null checks pass and
		// the first state is drawn.
		updateBuyButton();

		cancelButton = (TextFitButton) v.findViewById(R.id.menu_pro_cancel);
		cancelButton.setMaxLines(2);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				notifyClosed();
			}
		});
		updateCancelButton();

		detailsText = (TextFitTextView) v.findViewById(R.id.menu_pro_details);
		detailsText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDetails();
			}
		});
		updateDetailsText();

		v.findViewById(R.id.menu_pro_tos_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showMain();
			}
		});

		TextView tosText = (TextView) v.findViewById(R.id.menu_pro_tos_text);
		// The terms text size is 2.5% of the screen height in pixels, times 1.6 in landscape. For
		// example, 2000 px in portrait gives 50 px, and 1080 px in landscape gives 1080 × 0.025 ×
		// 1.6 = 43.2 px.
		float scale = isPortrait() ? 1f : 1.6f;
		float fontSize = (getContext().getResources().getDisplayMetrics().heightPixels * 0.025f) * scale;
		tosText.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);

		// Five terms paragraphs are joined by blank lines. The third is formatted with the price,
		// or with an empty string when no price is known.
		tosText.setText(getContext().getString(R.string.pro_window_tos_info1) + "\n\n"
				+ getContext().getString(R.string.pro_window_tos_info2) + "\n\n"
				+ getContext().getString(R.string.pro_window_tos_info3, subscriptionPrice != null ? subscriptionPrice : "")
				+ "\n\n" + getContext().getString(R.string.pro_window_tos_info4) + "\n\n"
				+ getContext().getString(R.string.pro_window_tos_info5));

		if (detailsShowing) {
			showDetails();
			// The flag is cleared once used, so the saved state later comes from the live page in
			// isDetailsShowing.
			detailsShowing = false;
		} else {
			showMain();
		}

		return v;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (infos != null) {
			// Stored as an ArrayList because that is what the bundle accepts. A null infos writes
			// nothing, which leaves infos unchanged on restore.
			outState.putStringArrayList(INFOS_KEY, new ArrayList<String>(Arrays.asList(infos)));
		}

		outState.putBoolean(DETAILS_SHOWING_KEY, isDetailsShowing());
		outState.putBoolean(CANCEL_SHOWING_KEY, isCancelShowing());
		outState.putString(SUBSCRIPTION_PRICE_KEY, subscriptionPrice);
	}

	@Override
	public void onStart() {
		try {
			// Any failure to start playback is swallowed, so the dialog still opens without video.
			videoView.start();
		} catch (Throwable e) {
		}

		super.onStart();
	}

	@Override
	public void onStop() {
		// Pauses only if the video is playing, so a video that never started is left alone.
		if (videoView.isPlaying()) {
			videoView.pause();
		}

		super.onStop();
	}

	public boolean isCancelShowing() {
		return cancelShowing;
	}

	public boolean isDetailsShowing() {
		// Returns false before onCreateView has found tosLayout.
		return tosLayout != null && tosLayout.getVisibility() == View.VISIBLE;
	}

	protected boolean isPortrait() {
		return getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
	}

	protected boolean isDialogShowing() {
		// True only when the dialog is up and the fragment is not being removed.
		return dialog.isShowing() && !isRemoving();
	}

	protected void handleBack() {
		// The terms page closes back to the main page. On the main page, back dismisses the dialog
		// and tells the callback.
		if (isDetailsShowing()) {
			showMain();
		} else {
			dismiss();
			notifyClosed();
		}
	}

	@Override
	public void onVisibilityChanged(final boolean visible, boolean dataChanged) {
		super.onVisibilityChanged(visible, dataChanged);

		updateRestoreVisibility();
		updateDetailsText();
		updateBuyButton();
		updateCancelButton();
	}

	/**
	 * Checks the slots from index 2 down to 0. A slot with no string has its container and
	 * separator set GONE. Otherwise its text is set and the view is added to one shared
	 * TextFitter. For example, two infos hide slot 2 and fill slots 1 and 0. infos must not be
	 * null.
	 */
	protected void populateInfos(View v) {

		TextFitter proInfoTextFitter = new TextFitter();

		if (infos.length < 3) {
			ViewGroup infoContainer = (ViewGroup) v.findViewById(R.id.menu_pro_info2_container);
			View infoSeparator = v.findViewById(R.id.menu_pro_info2_separator);

			infoContainer.setVisibility(View.GONE);
			infoSeparator.setVisibility(View.GONE);
		} else {
			TextFitTextView infoText = (TextFitTextView) v.findViewById(R.id.menu_pro_info2);
			infoText.setText(infos[2]);

			proInfoTextFitter.addTextView(infoText);
		}

		if (infos.length < 2) {
			ViewGroup infoContainer = (ViewGroup) v.findViewById(R.id.menu_pro_info1_container);
			View infoSeparator = v.findViewById(R.id.menu_pro_info1_separator);

			infoContainer.setVisibility(View.GONE);
			infoSeparator.setVisibility(View.GONE);
		} else {
			TextFitTextView infoText = (TextFitTextView) v.findViewById(R.id.menu_pro_info1);
			infoText.setText(infos[1]);

			proInfoTextFitter.addTextView(infoText);
		}

		if (infos.length < 1) {
			ViewGroup infoContainer = (ViewGroup) v.findViewById(R.id.menu_pro_info0_container);
			View infoSeparator = v.findViewById(R.id.menu_pro_info0_separator);

			infoContainer.setVisibility(View.GONE);
			infoSeparator.setVisibility(View.GONE);
		} else {
			TextFitTextView infoText = (TextFitTextView) v.findViewById(R.id.menu_pro_info0);
			infoText.setText(infos[0]);

			proInfoTextFitter.addTextView(infoText);
		}
	}
}
