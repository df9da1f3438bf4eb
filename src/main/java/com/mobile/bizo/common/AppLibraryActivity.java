/*
 * Subclasses override the empty hooks. Billing must be started with initBilling, or by the unlock
 * dialog, and billingSupported becomes true only when the store setup ends; until then purchases
 * go to onBillingNotSupported and restores do nothing. Age and consent answers live in one private
 * preferences file and are read by static methods, so code that has no activity can check them. A
 * storage-permission request keeps one pending pair of runnables until its result arrives.
 */
package com.mobile.bizo.common;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.android.vending.billing.util.IabHelper;
import com.android.vending.billing.util.IabResult;
import com.android.vending.billing.util.Inventory;
import com.android.vending.billing.util.Purchase;
import com.google.android.material.snackbar.Snackbar;
import com.mobile.bizo.rating.OnRateListener;
import com.mobile.bizo.rating.RateActivity;
import com.mobile.bizo.rating.SendFeedbackDBTask;
import com.mobile.bizo.tattoolibrary.R;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Base activity: in-app billing (purchases, restore, the upgrade dialogs), the rate dialog with
 * feedback, the storage permission, and the user's age and consent choices. What is bought is
 * only ever what the store reports: subclasses unlock in onItemBought and onBatchFeatureUnlocked.
 */
public class AppLibraryActivity extends FragmentActivity {

	/**
	 * Stored by name in the consent preferences, so renaming a constant makes earlier saved
	 * answers unreadable.
	 */
	public enum UserAge {
		CHILD, ADULT
	}

	/**
	 * The two codes are distinct so that purchase results and the storage permission result can be
	 * told apart.
	 */
	protected static final int PURCHASE_REQUEST_CODE = 10001;
	protected static final int WRITE_EXTERNAL_PERMISSION_REQUEST_CODE = 10002;

	/**
	 * All age and consent answers share this one private preferences file, under the keys below.
	 */
	protected static final String CONSENT_PREFS_NAME = "consentPrefs";
	protected static final String USER_AGE_KEY = "userAge";
	protected static final String GDPR_ACCEPTED_KEY = "gdprAccepted";
	protected static final String PERSONALIZED_ADS_KEY = "personalizedAdsAccepted";
	protected static final String COOKIES_ACCEPTED_KEY = "cookiesAccepted";

	/** Countries where the GDPR consent and the cookie notice apply (EU, EEA, UK, Switzerland). */
	protected static final List<String> GDPR_COUNTRIES = Arrays.asList("AT", "BE", "BG", "HR", "CY", "CZ", "DK",
			"EE", "FI", "FR", "DE", "GR", "HU", "IE", "IT", "LV", "LT", "LU", "MT", "NL", "PL", "PT", "RO", "SK",
			"SI", "ES", "SE", "IS", "LI", "NO", "GB", "CH");

	/**
	 * Null until initBilling runs and again after onDestroy disposes it; purchase and restore
	 * check it first.
	 */
	protected IabHelper billingHelper;
	/**
	 * False until the asynchronous setup reports success.
	 */
	protected boolean billingSupported;

	protected OnRateListener onRateListener;

	/**
	 * Only one pending pair exists at a time: a second request made before the result replaces the
	 * first pair.
	 */
	protected Runnable permissionGrantedAction;
	protected Runnable permissionDeniedAction;

	/*
	 * Billing
	 */
	protected boolean isBillingEnabled() {
		return true;
	}

	/**
	 * Default null key; a subclass that sells items overrides it, since initBilling() reads it.
	 */
	protected String getBillingEncodedPublicKey() {
		return null;
	}

	protected String getBatchKey() {
		return null;
	}

	protected boolean isAdsEnabled() {
		return true;
	}

	protected void initBilling() {
		initBilling(getBillingEncodedPublicKey());
	}

	private void initBilling(String publicKey) {
		billingHelper = new IabHelper(this, publicKey);
		billingHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			@Override
			public void onIabSetupFinished(IabResult result) {
				billingSupported = result.isSuccess();
				if (!billingSupported) {
					// On failure, onBillingNotSupported runs first and then
					// onBillingSetupFinished(false).
					onBillingNotSupported();
				}
				onBillingSetupFinished(billingSupported);
			}
		});
	}

	protected void onBillingSetupFinished(boolean success) {
	}

	protected void onBillingNotSupported() {
	}

	protected void purchaseItem(String sku) {
		launchPurchase(sku, IabHelper.ITEM_TYPE_INAPP);
	}

	protected void purchaseSubscription(String sku) {
		launchPurchase(sku, IabHelper.ITEM_TYPE_SUBS);
	}

	private void launchPurchase(String sku, String itemType) {
		// A purchase tried before setup has succeeded is refused through the same hook as a store
		// without billing.
		if (billingHelper == null || !billingSupported) {
			onBillingNotSupported();
			return;
		}
		try {
			billingHelper.launchPurchaseFlow(this, sku, itemType, PURCHASE_REQUEST_CODE, new IabHelper.OnIabPurchaseFinishedListener() {
				@Override
				public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
					// Only a successful result that carries a purchase unlocks anything; a cancel
					// or a failure calls no hook here.
					if (result.isSuccess() && purchase != null) {
						onItemBought(purchase.getSku(), false);
					}
				}
			}, "");
		} catch (Exception e) {
			Log.e("AppLibraryActivity", "launchPurchaseFlow failed", e);
			// A launch that throws is logged and reported to the hook instead of crashing the
			// activity.
			onLaunchPurchaseException(e);
		}
	}

	protected void restorePurchasesAsync() {
		restorePurchasesAsync(false, null, null);
	}

	/**
	 * Asks the store on a worker thread for what the user owns; every owned SKU is passed on as
	 * bought, without a confirmation.
	 */
	protected void restorePurchasesAsync(final boolean querySkuDetails, final List<String> moreItemSkus, final List<String> moreSubsSkus) {
		// The helper is copied to a local so the worker keeps the same helper even if onDestroy
		// clears the field meanwhile.
		final IabHelper helper = billingHelper;
		if (helper == null || !billingSupported) {
			return;
		}
		// queryInventory blocks on the store, so it runs on its own thread; the hooks below are
		// therefore called off the UI thread and must post UI work, for example with
		// showToastOnUI.
		new Thread(new Runnable() {
			@Override
			public void run() {
				Inventory inventory;
				try {
					inventory = helper.queryInventory(querySkuDetails, moreItemSkus, moreSubsSkus);
				} catch (Exception e) {
					Log.e("AppLibraryActivity", "queryInventory failed", e);
					// When the query fails, nothing is unlocked and no hook is called.
					return;
				}
				onInventoryQueried(inventory);
				for (String sku : inventory.getAllOwnedSkus()) {
					// Each owned SKU goes to both hooks with performBatch true, whereas a purchase
					// just made calls onItemBought with false.
					onItemBought(sku, true);
					onBatchFeatureUnlocked(sku, true);
				}
			}
		}).start();
	}

	protected void onInventoryQueried(Inventory inventory) {
	}

	protected void onItemBought(String sku, boolean performBatch) {
	}

	protected void onLaunchPurchaseException(Throwable throwable) {
	}

	protected void onBatchFeatureUnlocked(String key, boolean performBatch) {
	}

	protected void onBatchFeatureRestoreNeeded() {
	}

	protected void unlockAllItems() {
	}

	protected void unlockSomeItems(List<Integer> lockedBillingRequirements) {
	}

	protected void onUnlockAllItems() {
	}

	protected void onUnlockSomeItems() {
	}

	/**
	 * Lets worker-thread code, such as the restore hooks, show a toast.
	 */
	protected void showToastOnUI(final String message) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(AppLibraryActivity.this, message, Toast.LENGTH_LONG).show();
			}
		});
	}

	@Override
	protected void onDestroy() {
		// Disposing ends the helper's store connection; the null makes later purchase and restore
		// calls stop at their checks.
		if (billingHelper != null) {
			billingHelper.dispose();
			billingHelper = null;
		}
		super.onDestroy();
	}

	/*
	 * Upgrade dialogs
	 */
	protected AlertDialog showUpgradeToFullVersionDialog(final String sku) {
		AlertDialog dialog = new AlertDialog.Builder(this).setTitle(R.string.upgrade_dialog_title)
				.setMessage(R.string.upgrade_dialog_message)
				.setPositiveButton(R.string.upgrade_dialog_buy, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						purchaseItem(sku);
					}
				})
				.setNegativeButton(R.string.upgrade_dialog_later, null).create();
		dialog.show();
		return dialog;
	}

	/**
	 * The upgrade dialog with an unlock button for a user who has already bought the item. The
	 * unlock asks the store (with licenseKey as the store's key when billing was not started);
	 * only what the store reports as owned is unlocked.
	 */
	protected AlertDialog showUpgradeToFullVersionWithUnlockDialog(final String sku, boolean cancelable, String message, String licenseKey) {
		// Billing is started here only if it never started. Setup is asynchronous, so a button
		// tapped before it ends is refused by launchPurchase or ignored by the restore.
		if (billingHelper == null) {
			initBilling(licenseKey);
		}
		AlertDialog dialog = new AlertDialog.Builder(this).setTitle(R.string.upgrade_dialog_title)
				.setMessage(message != null ? message : getString(R.string.upgrade_dialog_message))
				.setCancelable(cancelable)
				.setPositiveButton(R.string.upgrade_dialog_buy, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						purchaseItem(sku);
					}
				})
				.setNeutralButton(R.string.upgrade_dialog_unlock, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Unlock runs the same store query as restorePurchasesAsync(), so its
						// hooks are called on the worker thread.
						restorePurchasesAsync();
					}
				})
				.setNegativeButton(R.string.upgrade_dialog_later, null).create();
		dialog.show();
		return dialog;
	}

	/*
	 * Rating
	 */
	public void setOnRateListener(OnRateListener listener) {
		this.onRateListener = listener;
	}

	public boolean isHideFlagSet() {
		return RateActivity.isHideFlagSet(this);
	}

	protected RateActivity.FeedbackCallback createFeedbackDatabaseCallback(final String appTag, final SendFeedbackDBTask.FeedbackSendCallback sendCallback) {
		return new RateActivity.FeedbackCallback() {
			@Override
			public void onFeedback(int rating, String feedback) {
				// Every piece of feedback starts a SendFeedbackDBTask tagged with appTag, and
				// sendCallback is passed along to it.
				new SendFeedbackDBTask(AppLibraryActivity.this, appTag, rating, feedback, sendCallback).execute();
			}
		};
	}

	/**
	 * Stars; a rating above maxLowRating opens the store page, a lower one asks for feedback
	 * (at most maxFeedbackLength characters) that goes to feedbackCallback. Once rated, or hidden
	 * with the hide button, the dialog is not offered again. With exitOnClose, closing the dialog
	 * without a rating finishes the activity.
	 */
	protected AlertDialog showRateAndFeedbackDialog(String message, final String lowRatingMessage, final int maxLowRating,
			final int maxFeedbackLength, String hideButtonText, String rateButtonText, final boolean exitOnClose,
			final RateActivity.FeedbackCallback feedbackCallback) {
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setGravity(android.view.Gravity.CENTER_HORIZONTAL);
		final RatingBar ratingBar = new RatingBar(this);
		ratingBar.setId(R.id.rate_rating_bar);
		ratingBar.setNumStars(5);
		ratingBar.setStepSize(1);
		layout.addView(ratingBar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

		// A one-element array lets the click listener set a flag that the dismiss listener reads,
		// since locals used in inner classes must be final.
		final boolean[] rated = new boolean[1];
		AlertDialog dialog = new AlertDialog.Builder(this).setMessage(message).setView(layout)
				.setPositiveButton(rateButtonText, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// With a step size of 1 the bar gives whole stars from 0 to 5; rounding
						// turns the float into an int.
						int rating = Math.round(ratingBar.getRating());
						// No stars: the click does nothing more, but the dialog still closes, so
						// with exitOnClose the activity finishes.
						if (rating <= 0) {
							return;
						}
						rated[0] = true;
						RateActivity.setRateDialogHideFlag(AppLibraryActivity.this, true);
						// Example with maxLowRating 3: 4 or 5 stars open the store page, and 1 to
						// 3 stars open the feedback dialog. Either way the hide flag is already
						// set.
						if (rating > maxLowRating) {
							openStorePage();
							notifyRated(rating, true);
						} else {
							showFeedbackDialog(lowRatingMessage, rating, maxFeedbackLength, feedbackCallback);
							notifyRated(rating, false);
						}
					}
				})
				.setNegativeButton(hideButtonText, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Hiding sets the same flag as rating but leaves rated false, so with
						// exitOnClose the activity still finishes.
						RateActivity.setRateDialogHideFlag(AppLibraryActivity.this, true);
					}
				}).create();
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				// Dismiss runs after every close, whether by button, back or a tap outside; only a
				// real rating spares the activity.
				if (exitOnClose && !rated[0]) {
					finish();
				}
			}
		});
		dialog.show();
		return dialog;
	}

	private void notifyRated(int rating, boolean redirectedToPage) {
		if (onRateListener != null) {
			onRateListener.onRate(rating, redirectedToPage);
		}
	}

	private void showFeedbackDialog(String message, final int rating, int maxFeedbackLength, final RateActivity.FeedbackCallback feedbackCallback) {
		final EditText feedbackText = new EditText(this);
		feedbackText.setId(R.id.rate_feedback_text);
		// The length filter caps typed and pasted text at maxFeedbackLength characters.
		feedbackText.setFilters(new InputFilter[] {new InputFilter.LengthFilter(maxFeedbackLength)});
		feedbackText.setMinLines(3);
		new AlertDialog.Builder(this).setMessage(message).setView(feedbackText)
				.setPositiveButton(R.string.rate_feedback_send, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String feedback = feedbackText.getText().toString().trim();
						// Blank feedback is dropped, and the hide flag stays set anyway.
						if (feedbackCallback != null && feedback.length() > 0) {
							feedbackCallback.onFeedback(rating, feedback);
						}
					}
				})
				.setNegativeButton(android.R.string.cancel, null).show();
	}

	protected void openStorePage() {
		String packageName = getPackageName();
		try {
			// The market scheme opens a store app. When no app handles it, the web page is tried;
			// when neither can be opened, only a log entry results.
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
		} catch (ActivityNotFoundException e) {
			try {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
			} catch (ActivityNotFoundException e2) {
				Log.e("AppLibraryActivity", "No app can open the store page", e2);
			}
		}
	}

	/*
	 * Storage permission
	 */
	public boolean isWriteExternalPermissionGranted() {
		// From Android 10 on, saving to the shared folders needs no permission.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
				|| ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * When nothing needs asking, onGranted runs at once on the calling thread; otherwise both
	 * runnables wait for onRequestPermissionsResult.
	 */
	public void requestWriteExternalPermissionOrRun(Runnable onGranted, Runnable onDenied) {
		if (isWriteExternalPermissionGranted()) {
			if (onGranted != null) {
				onGranted.run();
			}
			return;
		}
		permissionGrantedAction = onGranted;
		permissionDeniedAction = onDenied;
		ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, WRITE_EXTERNAL_PERMISSION_REQUEST_CODE);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode == WRITE_EXTERNAL_PERMISSION_REQUEST_CODE) {
			// An empty result array counts as denied.
			boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
			Runnable action = granted ? permissionGrantedAction : permissionDeniedAction;
			// Cleared before running, so an action that asks again can store a new pair.
			permissionGrantedAction = null;
			permissionDeniedAction = null;
			if (action != null) {
				action.run();
			}
		}
	}

	public void showWriteExternalPermissionNeededSnackbar(String message) {
		// Anchored on the content root, so it works with any layout.
		View root = findViewById(android.R.id.content);
		Snackbar.make(root, message, Snackbar.LENGTH_LONG).setAction(R.string.permission_settings, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", getPackageName(), null));
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					Log.e("AppLibraryActivity", "No settings app", e);
				}
			}
		}).show();
	}

	/*
	 * Age and consent
	 */
	private static SharedPreferences getConsentPrefs(Context context) {
		return context.getSharedPreferences(CONSENT_PREFS_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * Asks the user's age once. Returns true when the dialog was shown; the answer then arrives in
	 * onUserAgeAcquired.
	 */
	protected boolean showUserAgeDialogIfNecessary() {
		// Asked only once: a stored answer of either age skips the dialog, and a finishing
		// activity shows none.
		if (getConsentPrefs(this).contains(USER_AGE_KEY) || isFinishing()) {
			return false;
		}
		new AlertDialog.Builder(this).setTitle(R.string.age_dialog_title).setMessage(R.string.age_dialog_message).setCancelable(false)
				.setPositiveButton(R.string.age_dialog_adult, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						setUserAge(UserAge.ADULT);
					}
				})
				.setNegativeButton(R.string.age_dialog_child, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						setUserAge(UserAge.CHILD);
					}
				}).show();
		return true;
	}

	private void setUserAge(UserAge userAge) {
		// commit writes synchronously, so the answer is saved before the hook runs.
		getConsentPrefs(this).edit().putString(USER_AGE_KEY, userAge.name()).commit();
		onUserAgeAcquired(userAge);
	}

	protected void onUserAgeAcquired(UserAge userAge) {
	}

	/**
	 * Where the GDPR applies and the user has not chosen yet, asks whether ads may be personalized.
	 * Returns true when the dialog was shown.
	 */
	protected boolean showGDPRDialogIfNecessary() {
		// Skipped outside the listed countries and once a choice has been stored.
		if (!isGDPRRequired(this) || isGDPRAccepted(this) || isFinishing()) {
			return false;
		}
		new AlertDialog.Builder(this).setTitle(R.string.gdpr_dialog_title).setMessage(R.string.gdpr_dialog_message).setCancelable(false)
				.setPositiveButton(R.string.gdpr_dialog_personalized, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						setPersonalizedAdsAccepted(AppLibraryActivity.this, true);
					}
				})
				.setNegativeButton(R.string.gdpr_dialog_not_personalized, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						setPersonalizedAdsAccepted(AppLibraryActivity.this, false);
					}
				}).show();
		return true;
	}

	public static boolean isUserAdult(Context context) {
		// A missing answer counts as not adult.
		return UserAge.ADULT.name().equals(getConsentPrefs(context).getString(USER_AGE_KEY, null));
	}

	/**
	 * The user's country from the SIM, else the network, else the device's locale.
	 */
	protected static String getUserCountry(Context context) {
		String country = null;
		TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null) {
			// SIM first, then network, then locale; for example, an empty SIM code with network
			// "de" gives "DE".
			country = telephonyManager.getSimCountryIso();
			if (TextUtils.isEmpty(country)) {
				country = telephonyManager.getNetworkCountryIso();
			}
		}
		if (TextUtils.isEmpty(country)) {
			country = Locale.getDefault().getCountry();
		}
		// Upper-cased with Locale.US, so the conversion does not depend on the device language and
		// matches the upper-case entries of GDPR_COUNTRIES.
		return country == null ? "" : country.toUpperCase(Locale.US);
	}

	public static boolean isGDPRRequired(Context context) {
		return GDPR_COUNTRIES.contains(getUserCountry(context));
	}

	/** True once the user has made the consent choice (either way). */
	public static boolean isGDPRAccepted(Context context) {
		return getConsentPrefs(context).getBoolean(GDPR_ACCEPTED_KEY, false);
	}

	public static boolean isPersonalizedAdsAccepted(Context context) {
		// False when no choice has been stored.
		return getConsentPrefs(context).getBoolean(PERSONALIZED_ADS_KEY, false);
	}

	public static void setPersonalizedAdsAccepted(Context context, boolean accepted) {
		// Writes the choice and the has-chosen flag together, so showGDPRDialogIfNecessary will
		// not ask again.
		getConsentPrefs(context).edit().putBoolean(PERSONALIZED_ADS_KEY, accepted).putBoolean(GDPR_ACCEPTED_KEY, true).commit();
	}

	public static boolean isCookiesRequired(Context context) {
		// The cookie notice applies in exactly the same countries as the GDPR consent.
		return isGDPRRequired(context);
	}

	public static boolean isCookiesAccepted(Context context) {
		// Set only by the OK button of createCookiesInfoDialog.
		return getConsentPrefs(context).getBoolean(COOKIES_ACCEPTED_KEY, false);
	}

	/** The cookie notice; its OK button records that the user has seen it. */
	public static Dialog createCookiesInfoDialog(final Activity activity) {
		// Not cancelable, so the flag can be set only by pressing OK.
		return new AlertDialog.Builder(activity).setTitle(R.string.cookies_dialog_title).setMessage(R.string.cookies_dialog_message)
				.setCancelable(false)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						getConsentPrefs(activity).edit().putBoolean(COOKIES_ACCEPTED_KEY, true).commit();
					}
				}).create();
	}
}
