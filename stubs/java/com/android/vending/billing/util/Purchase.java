/*
 * Stands in for the in-app billing helper's purchase (com.android.vending.billing.util.Purchase).
 * Only the IabHelper stand-in makes one, for a purchase a test has set.
 */
package com.android.vending.billing.util;

public class Purchase {
	private final String itemType;
	private final String sku;

	Purchase(String itemType, String sku) {
		this.itemType = itemType;
		this.sku = sku;
	}

	public String getItemType() {
		return itemType;
	}

	public String getSku() {
		return sku;
	}
}
