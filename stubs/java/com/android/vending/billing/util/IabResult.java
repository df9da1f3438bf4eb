/*
 * Stands in for the in-app billing helper's result type (com.android.vending.billing.util.IabResult),
 * the answer of the IabHelper stand-in.
 */
package com.android.vending.billing.util;

public class IabResult {
	private final int response;
	private final String message;

	public IabResult(int response, String message) {
		// The message is kept as given; the helper's own IabResult appends a description of the
		// response code to it.
		this.response = response;
		this.message = message;
	}

	public boolean isSuccess() {
		return response == IabHelper.BILLING_RESPONSE_RESULT_OK;
	}

	public String getMessage() {
		return message;
	}
}
