/*
 * Stands in for the Play in-app billing helper (com.android.vending.billing.util.IabHelper, the
 * in-app billing service client). Not rebuilt: there is no store here, so it answers UNPAID:
 * nothing is owned and a purchase does not go through. Only a test's own call to
 * addTestPurchase may set a purchase. Product details (the price) come from the store's catalogue,
 * a small table here.
 */
package com.android.vending.billing.util;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IabHelper {
	public static final String ITEM_TYPE_INAPP = "inapp";
	public static final String ITEM_TYPE_SUBS = "subs";

	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;

	private static final List<Purchase> testPurchases = new ArrayList<Purchase>();
	/** The store's catalogue: SKU to its price. */
	private static final Map<String, String> catalogue = new HashMap<String, String>();

	static {
		catalogue.put("pro_version", "$4.99");
		catalogue.put("pro_subscription", "$1.99");
	}

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	/**
	 * Both arguments are ignored; the real helper keeps the context to bind the billing service
	 * and the key to verify purchase signatures.
	 */
	public IabHelper(Context context, String base64PublicKey) {
	}

	/** For tests only: the store reports this SKU as owned from now on. */
	public static void addTestPurchase(String itemType, String sku) {
		synchronized (testPurchases) {
			testPurchases.add(new Purchase(sku));
		}
	}

	/** For tests only. */
	public static void clearTestPurchases() {
		synchronized (testPurchases) {
			testPurchases.clear();
		}
	}

	/**
	 * Reports success at once, on the calling thread; the real helper first binds the billing
	 * service and answers only once it is connected.
	 */
	public void startSetup(OnIabSetupFinishedListener listener) {
		listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
	}

	/**
	 * Answers before returning, and no activity is started; the real flow opens the store's
	 * purchase screen and answers from handleActivityResult.
	 */
	public void launchPurchaseFlow(Activity act, String sku, String itemType, int requestCode,
			OnIabPurchaseFinishedListener listener, String extraData) {
		Purchase owned = findTestPurchase(sku);
		if (owned != null) {
			listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), owned);
		} else {
			listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "Purchase not completed"), null);
		}
	}

	public Inventory queryInventory(boolean querySkuDetails, List<String> moreItemSkus, List<String> moreSubsSkus) {
		Inventory inventory = new Inventory();
		synchronized (testPurchases) {
			for (Purchase purchase : testPurchases) {
				inventory.addPurchase(purchase);
			}
		}
		if (querySkuDetails) {
			List<String> skus = new ArrayList<String>(inventory.getAllOwnedSkus());
			if (moreItemSkus != null) {
				skus.addAll(moreItemSkus);
			}
			if (moreSubsSkus != null) {
				skus.addAll(moreSubsSkus);
			}
			for (String sku : skus) {
				if (catalogue.containsKey(sku)) {
					inventory.addSkuDetails(sku, new SkuDetails(catalogue.get(sku)));
				}
			}
		}
		return inventory;
	}

	public void dispose() {
	}

	private static Purchase findTestPurchase(String sku) {
		synchronized (testPurchases) {
			for (Purchase purchase : testPurchases) {
				if (purchase.getSku().equals(sku)) {
					return purchase;
				}
			}
		}
		return null;
	}
}
