/*
 * getDate returns a new Date holding the current time on every call and does not use the context.
 */
package com.mobile.bizo.promotion;

import android.content.Context;

import java.util.Date;

/**
 * Gives the date that promotions are checked against.
 */
public class PromotionContentHelper {

	public Date getDate(Context context) {
		return new Date();
	}
}
