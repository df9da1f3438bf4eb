/*
 * Immutable pair of a promotional SKU and its end date.
 */
package com.mobile.bizo.promotion;

import java.util.Date;

/**
 * A promotion: the promotional SKU sold until the end date.
 */
public class PromotionData {

	protected final String sku;
	protected final Date endDate;

	public PromotionData(String sku, Date endDate) {
		this.sku = sku;
		this.endDate = endDate;
	}

	public boolean isValid() {
		// Both parts are required, so an empty SKU or a null end date makes the promotion invalid.
		return sku != null && sku.length() > 0 && endDate != null;
	}

	public Date getEndDate() {
		return endDate;
	}

	public String getSku() {
		return sku;
	}
}
