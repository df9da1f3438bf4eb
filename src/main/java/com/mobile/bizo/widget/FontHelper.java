/*
 * Applies one typeface, the platform default, to any number of text views, skipping null entries
 * so callers may pass views that are absent.
 */
package com.mobile.bizo.widget;

import android.graphics.Typeface;
import android.widget.TextView;

/**
 * Gives text views one typeface.
 */
public class FontHelper {
	protected final Typeface typeface;

	public FontHelper() {
		this.typeface = Typeface.DEFAULT;
	}

	public void applyFont(TextView view) {
		if (view != null) {
			view.setTypeface(typeface);
		}
	}

	public void applyFonts(TextView... views) {
		for (TextView view : views) {
			applyFont(view);
		}
	}
}
