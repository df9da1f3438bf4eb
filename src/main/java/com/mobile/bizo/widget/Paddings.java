/*
 * Holds padding given as fractions of a view's size; the view that uses it turns the fractions
 * into pixels once its size is known.
 */
package com.mobile.bizo.widget;

public class Paddings {

	/**
	 * Padding given as fractions of the view's width (left, right) and height (top, bottom).
	 */
	public static class RelativePadding {
		public final float left, top, right, bottom;

		public RelativePadding(float left, float top, float right, float bottom) {
			this.left = left;
			this.top = top;
			this.right = right;
			this.bottom = bottom;
		}
	}
}
