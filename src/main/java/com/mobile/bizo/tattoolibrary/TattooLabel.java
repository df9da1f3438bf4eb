/*
 * Holds one text label: its text, placement box, gravity, fill and stroke colours, and a
 * visibility flag.
 */
package com.mobile.bizo.tattoolibrary;

import android.graphics.RectF;

/**
 * Text drawn onto an exported photo (EffectView.drawTattoosOnto). bounds are fractions (0..1) of
 * the photo's size; gravity places the text inside them.
 */
public class TattooLabel {
	public final String text;
	/**
	 * The RectF is stored by reference, not copied, so changing the caller's rectangle afterwards
	 * also moves this label.
	 */
	public final RectF bounds;
	public final int gravity;
	public final int textColor;
	public final int strokeColor;
	/**
	 * Unlike the other fields, this flag is private and read only through isVisible.
	 */
	private final boolean visible;

	public TattooLabel(String text, RectF bounds, int gravity, int textColor, int strokeColor, boolean visible) {
		this.text = text;
		this.bounds = bounds;
		this.gravity = gravity;
		this.textColor = textColor;
		this.strokeColor = strokeColor;
		this.visible = visible;
	}

	public boolean isVisible() {
		return visible;
	}
}
