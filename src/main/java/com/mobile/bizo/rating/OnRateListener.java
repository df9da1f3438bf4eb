/*
 * Single callback that is reported once a rating has been given.
 */
package com.mobile.bizo.rating;

public interface OnRateListener {
	/**
	 * @param rating the stars given
	 * @param redirectedToPage true when the store page was opened for the rating
	 */
	void onRate(int rating, boolean redirectedToPage);
}
