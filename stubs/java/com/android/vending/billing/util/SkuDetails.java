/*
 * Stands in for the in-app billing helper's SKU details (com.android.vending.billing.util.SkuDetails).
 * The IabHelper stand-in makes one for a SKU of its catalogue, with that SKU's price.
 */
package com.android.vending.billing.util;

public class SkuDetails {
	private final String price;

	SkuDetails(String price) {
		this.price = price;
	}

	public String getPrice() {
		return price;
	}
}
