/*
 * Immutable row data for the layers list. The two-argument constructor makes the photo row (index
 * 0, no background, not a tattoo), and the three-argument one makes a tattoo row with its index
 * and a background.
 */
package com.mobile.bizo.tattoolibrary;

import android.graphics.Bitmap;

/**
 * One row of the layers list: the photo (index 0) or a tattoo at its index in the effect view.
 * Tattoo thumbnails are transparent, so they are shown on a background.
 */
public class Layer {
	public final String name;
	public final Bitmap thumbnail;
	public final boolean showBackground;
	public final boolean isTattoo;
	public final int index;

	public Layer(String name, Bitmap thumbnail) {
		this(name, thumbnail, false, false, 0);
	}

	public Layer(String name, Bitmap thumbnail, int index) {
		this(name, thumbnail, true, true, index);
	}

	private Layer(String name, Bitmap thumbnail, boolean showBackground, boolean isTattoo, int index) {
		this.name = name;
		this.thumbnail = thumbnail;
		this.showBackground = showBackground;
		this.isTattoo = isTattoo;
		this.index = index;
	}
}
