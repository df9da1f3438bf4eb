/*
 * Base activity for the tattoo screens that ties billing, Google sign-in and the pro dialog to the
 * TattooLibraryApp application object. Billing callbacks from the superclass (item bought, batch
 * unlock, restore, inventory query) funnel into postPurchaseResult. That method moves to the UI
 * thread and calls onSuccessfulPurchase, which updates AdSettings and may show an unlock
 * confirmation. The subscription price is cached in a field: onCreate seeds it from saved state or
 * UsageManager, and each inventory query refreshes it and writes it back. Sign-in builds a fresh
 * auto-managed GoogleApiClient each time and records the outcome in signedIn when the RC_SIGN_IN
 * result returns.
 */
package com.mobile.bizo.tattoolibrary;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.android.vending.billing.util.Inventory;
import com.android.vending.billing.util.SkuDetails;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.mobile.bizo.common.AppLibraryActivity;
import com.mobile.bizo.common.Log;
import com.mobile.bizo.common.LoggerSP;
import com.mobile.bizo.common.NetHelper;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public abstract class BaseActivity extends AppLibraryActivity implements GoogleApiClient.OnConnectionFailedListener, ProDialogFragment.ProDialogCallback {

    /**
     * Bundle key under which onSaveInstanceState stores subscriptionPrice and onCreate reads it
     * back.
     */
    protected static final String SUBSCRIPTION_PRICE_KEY = "subscriptionPrice";
    /**
     * Dialog id passed to showDialog for the unlock confirmation; onCreateDialog builds it only
     * for this id.
     */
    protected static final int UNLOCK_DIALOG_ID = 739325;
    /**
     * Request code for the sign-in activity; onActivityResult routes only this code to
     * handleSignInResult.
     */
    public static final int RC_SIGN_IN = 132;

    /**
     * Replaced on every sign-in by configureSignIn and torn down by disconnectSignIn; null before
     * the first sign-in.
     */
    protected GoogleApiClient googleApiClient;

    /**
     * Localized price string from the billing inventory; may be empty until an inventory query or
     * UsageManager supplies one.
     */
    protected String subscriptionPrice;

    /**
     * Set by handleSignInResult and cleared by onConnectionFailed.
     */
    protected boolean signedIn;

    /**
     * Uses the device's default locale for the case change; a view with null text is left
     * unchanged.
     */
    protected void toUpperCaseText(TextView textView) {
        String text = null;
        if (textView.getText() != null) {
            text = textView.getText().toString();
        }
        if (text != null) {
            textView.setText(text.toUpperCase(Locale.getDefault()));
        }
    }

    /*
     * Google sign-in
     */
    public void startSignIn(String pScope) {
        // Any earlier client is disconnected and released from auto-management before a new one is
        // built for this sign-in.
        disconnectSignIn();
        configureSignIn(pScope);
        Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(googleApiClient);
        startActivityForResult(signInIntent, RC_SIGN_IN);
    }

    protected LoggerSP getLogger() {
        return getTattooApp().getLogger();
    }

    protected TattooLibraryApp getTattooApp() {
        return (TattooLibraryApp) getApplication();
    }

    protected LocaleFont getFontSet() {
        return getTattooApp().getFontSet();
    }

    public boolean isSignedIn() {
        return signedIn;
    }

    @Override
    protected String getBatchKey() {
        return getTattooApp().getShareText();
    }

    @Override
    protected String getBillingEncodedPublicKey() {
        return getTattooApp().getPublisherKey();
    }

    protected boolean isProUser() {
        // Reads the stored full-version state, which both one-time purchases and the subscription
        // can set.
        return AdSettings.isFullVersion(this.getApplicationContext());
    }

    protected boolean shouldShowBilling() {
        return isBillingEnabled() && !isProUser();
    }

    protected void buyPro() {
        purchaseItem(getTattooApp().getPromotionVersion());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Sign-in results are handled here first, and every request code, this one included, still
        // reaches the superclass.
        if(requestCode == RC_SIGN_IN) handleSignInResult(data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        getLogger().log(getClass().getSimpleName() + (" onBackPressed"));
        super.onBackPressed();
    }

    @Override
    protected void onBatchFeatureRestoreNeeded() {
        // A restore is treated as a non-subscription success, so onSuccessfulPurchase sets the
        // plain full version and shows the unlock dialog.
        postPurchaseResult(true, false, false);
    }

    @Override
    protected void onBatchFeatureUnlocked(String key, boolean performBatch) {
        // Batch unlocks for any other key are ignored.
        if (getTattooApp().getFullVersionSku().equals(key)) {
            postPurchaseResult(true, performBatch, false);
        }
    }

    @Override
    protected void onBillingNotSupported() {
        showToastOnUI(getString(R.string.billing_notSupported));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getLogger().log(getClass().getSimpleName() + (" onCreate"));
        if (isBillingEnabled()) {
            initBilling();
        }
        // Priority order: an existing value, then the saved instance state, then the price stored
        // in UsageManager.
        if (TextUtils.isEmpty(subscriptionPrice)) {
            String saved = null;
            if (savedInstanceState != null) {
                saved = savedInstanceState.getString(SUBSCRIPTION_PRICE_KEY);
            }
            // Example: no saved state and an empty field give UsageManager's stored price; a saved
            // "$2.99" is used as is.
            subscriptionPrice = TextUtils.isEmpty(saved) ? UsageManager.getSubscriptionPrice(this) : saved;
        }
    }

    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        switch(id) {
            case UNLOCK_DIALOG_ID: {
                return new AlertDialog.Builder(this).setTitle(R.string.unlock_confirmation_dialog_title).setMessage(R.string.unlock_confirmation).setPositiveButton(
                        android.R.string.ok, null).create();
            }
        }
        // Any other id falls through to the superclass.
        return super.onCreateDialog(id, args);
    }

    @Override
    protected void onDestroy() {
        getLogger().log(getClass().getSimpleName() + (" onDestroy"));
        super.onDestroy();
    }

    @Override
    protected void onInventoryQueried(final Inventory inventory) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Runs on the UI thread because it writes subscriptionPrice and may post results;
                // with no subscription sku configured, the price stays unchanged.
                String subscriptionSku = getTattooApp().getPromoKey();
                if (!TextUtils.isEmpty(subscriptionSku)) {
                    SkuDetails skuDetails = inventory.getSkuDetails(subscriptionSku);
                    if (skuDetails != null) {
                        subscriptionPrice = skuDetails.getPrice();
                        UsageManager.setSubscriptionPrice(getApplicationContext(), subscriptionPrice);
                    }
                }
                // When full version is on and nothing is owned, the subscription-granted
                // full version is cleared. A failed result is posted only if AdSettings no longer
                // reports full version after that.
                if (AdSettings.isFullVersion(BaseActivity.this) && inventory.getAllOwnedSkus().isEmpty()) {
                    AdSettings.setSubscriptionFullVersion(BaseActivity.this, false);
                    UsageManager.setFullVersionFromSubscription(BaseActivity.this, false);

                    // Only post a failed purchase result when the full version is no longer set
                    final boolean hasFullVersion = AdSettings.isFullVersion(BaseActivity.this);
                    if (!hasFullVersion) {
                        postPurchaseResult(false, false, true);
                    }
                }
            }
        });
    }

    @Override
    protected void onItemBought(String sku, boolean performBatch) {
        // Both checks run independently, so a sku equal to both the promotion version and the
        // promo key posts two results.
        if (sku.equals(getTattooApp().getPromotionVersion())) {
            postPurchaseResult(true, performBatch, false);
        }
        if (sku.equals(getTattooApp().getPromoKey())) {
            // The subscription path persists the change (persistChange true), unlike the one-time
            // purchase above.
            UsageManager.setFullVersionFromSubscription(this, true);
            UsageManager.setSubscriptionFreeTrialUsed(this, true);
            postPurchaseResult(true, performBatch, true);
        }
    }

    @Override
    protected void onLaunchPurchaseException(Throwable throwable) {
        showToastOnUI(getString(R.string.billing_launch_purchase_error));
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        // The price is added after the superclass has written its own state, so it rides along in
        // the same bundle.
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putString(SUBSCRIPTION_PRICE_KEY, subscriptionPrice);
    }

    @Override
    protected void onStart() {
        getLogger().log(getClass().getSimpleName() + (" onStart"));
        // Purchases are restored only when billing is both enabled and reported supported, and the
        // restore starts before super.onStart runs.
        if (isBillingEnabled() && billingSupported) {
            restorePurchasesAsync();
        }
        super.onStart();
    }

    @Override
    protected void onStop() {
        getLogger().log(getClass().getSimpleName() + (" onStop"));
        super.onStop();
    }

    @Override
    protected void restorePurchasesAsync() {
        String subscription = getTattooApp().getPromoKey();
        if(!TextUtils.isEmpty(subscription)) {
            // With a subscription sku configured, the restore includes that subscription;
            // otherwise the superclass default restore runs.
            restorePurchasesAsync(true, null, Arrays.asList(subscription));
        }
        else super.restorePurchasesAsync();
    }

    @Override
    protected void unlockAllItems() {
        postPurchaseResult(true, false, false);
    }

    protected boolean applyStyle(TextView textView) {
        return getFontSet().applyIfMatches(textView);
    }

    protected void applyStyleAll(TextView... texts) {
        if (texts != null) {
            for (TextView textView : texts) {
                applyStyle(textView);
            }
        }
    }

    protected void toUpperCaseAll(TextView... texts) {
        if (texts != null) {
            for (TextView textView : texts) {
                toUpperCaseText(textView);
            }
        }
    }

    /**
     * All purchase outcomes go through here so AdSettings changes and the dialog happen on the UI
     * thread, whatever thread the billing callback used.
     */
    private void postPurchaseResult(final boolean purchaseSuccessful, final boolean performBatch, final boolean persistChange) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                onSuccessfulPurchase(purchaseSuccessful, performBatch, persistChange);
            }
        });
    }

    /**
     * Trace: the subscription bought with performBatch false gives (true, false, true), which sets
     * the subscription flag true and shows the dialog. An inventory with nothing owned gives
     * (false, false, true), which sets the flag false and shows nothing. persistChange false
     * always sets the plain full version true, whatever purchaseSuccessful is.
     */
    protected void onSuccessfulPurchase(boolean purchaseSuccessful, boolean performBatch, boolean persistChange) {
        if (persistChange) {
            AdSettings.setSubscriptionFullVersion(this, purchaseSuccessful);
        }
        else {
            AdSettings.setFullVersion(this, true);
        }

        if (!performBatch && purchaseSuccessful) {
            try {
                // showDialog can throw, for example if the activity is finishing; a long toast
                // with the same message then replaces the dialog.
                showDialog(UNLOCK_DIALOG_ID);
            } catch (Throwable e) {
                Log.e("BaseActivity", "Showing unlock confirmation dialog has failed", e);
                Toast.makeText(this, R.string.unlock_confirmation, Toast.LENGTH_LONG).show();
            }
        }
        getLogger().log(("onSuccessfulPurchase"));
    }

    @Override
    public void onBuyProClicked(ProDialogFragment dialog) {
        purchaseSubscription(getTattooApp().getPromoKey());
    }

    protected void configureSignIn(String pScope) {
        GoogleSignInOptions.Builder builder = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN);
        builder.requestEmail();
        builder.requestProfile();
        // The account hint is passed only when it is non-empty.
        if(pScope != null && pScope.length() > 0) {
            builder.setAccountName(pScope);
        }
        GoogleApiClient.Builder apiBuilder = new GoogleApiClient.Builder(this);
        // Auto-management ties the client's connection to this activity's lifecycle and reports
        // failures to onConnectionFailed.
        apiBuilder.enableAutoManage(this, this);
        apiBuilder.addApi(Auth.GOOGLE_SIGN_IN_API, builder.build());
        googleApiClient = apiBuilder.build();
    }

    @SuppressWarnings("WeakerAccess")
    protected void executePendingTransactions() {
        // Runs the pending fragment commits at once so an added dialog is present immediately; any
        // exception is only logged.
        try {
            getSupportFragmentManager().executePendingTransactions();
        } catch (Exception exception) {
            Log.e("MainActivity", "executePendingFragmentTransactions exception", exception);
        }
    }

    public Intent createSignInIntent(String pScope) {
        // Same setup as startSignIn, but the caller launches the intent and must use RC_SIGN_IN
        // for the result to update signedIn.
        disconnectSignIn();
        configureSignIn(pScope);
        return Auth.GoogleSignInApi.getSignInIntent(googleApiClient);
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.e("test", "g+ connection failed with result=" + connectionResult);
        signedIn = false;
    }

    protected void disconnectSignIn() {
        if(googleApiClient != null) {
            googleApiClient.disconnect();
            // Auto-management is stopped before the reference is dropped so a later
            // configureSignIn can register a new client.
            googleApiClient.stopAutoManage((FragmentActivity) this);
            googleApiClient = null;
        }
    }

    private void handleSignInResult(Intent data) {
        GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
        // Any non-successful result, including a cancelled sign-in, leaves signedIn false.
        Log.d("test", "handleSignInResult:" + result.isSuccess());
        if (result.isSuccess()) {
            signedIn = true;
        } else {
            signedIn = false;
        }
    }

    @Override
    public void onManageSubscriptionClicked(ProDialogFragment dialog) {
        // Locale.US keeps the format from being affected by the device locale; the subscription
        // sku and this app's package fill the query.
        String urlString = String.format(Locale.US, "https://play.google.com/store/account/subscriptions?sku=%s&package=%s", getTattooApp().getPromoKey(), getApplicationInfo().packageName);
        NetHelper.showPage(this, urlString);
    }

    protected void showProDialog(boolean showSubscriptionTrial, boolean watermarkInProPackage) {
        String[] proWindowInfoAds = getTattooApp().getProWindowInfoAds();
        // The dialog gets the cached price, which may still be empty if no inventory query has
        // succeeded yet.
        ProDialogFragment proDialog = new ProDialogFragment(proWindowInfoAds, showSubscriptionTrial, subscriptionPrice, watermarkInProPackage);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.add(proDialog, MainActivity.FragmentTag.PRO_DIALOG.getTag());
        ft.commit();
        // Pending commits run at once so the dialog is attached before this method returns.
        executePendingTransactions();
    }

    @Override
    public void onRestorePurchasesClicked(ProDialogFragment dialog) {
        restorePurchasesAsync();
    }

    @Override
    public void onProDialogClosed(ProDialogFragment dialog) {
    }

    @Override
    protected void onUnlockAllItems() {
        // Do nothing
    }

    @Override
    protected void onUnlockSomeItems() {
        // Do nothing
    }

    /**
     * Partial unlock hooks are no-ops here; in this class only the full-version paths through
     * onSuccessfulPurchase and the inventory check change AdSettings.
     */
    @Override
    protected void unlockSomeItems(List<Integer> lockedBillingRequirements) {
        // Do nothing
    }

}
