/*
 * Stands in for the in-app billing helper's purchase (com.android.vending.billing.util.Purchase).
 * Only the IabHelper stand-in makes one, for a purchase a test has set.
 */
package com.android.vending.billing.util;

public class Purchase {
	private final String sku;

	Purchase(String sku) {
		this.sku = sku;
	}

	public String getSku() {
		return sku;
	}
}
