/*
 * Builds a ResourcePicture from a drawable resource and a category key, with fixed flags, and
 * gives it the caller's label.
 */
package com.mobile.bizo.tattoolibrary;

/**
 * The "create tattoo" entry of a category: it shows a drawable with a label, and choosing it
 * opens the list of photo sources instead of loading a tattoo.
 */
public class ExternalPhotoSource extends ResourcePicture {

	public ExternalPhotoSource(int drawableResId, String categoryKey, String label) {
		super(drawableResId, categoryKey, true, 0, false, false);
		setLabel(label);
	}
}
