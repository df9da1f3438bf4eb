/*
 * Collects fittable views into one fitter whose members share a text size; every add method ends
 * in addTextView, so each view added refits the whole group.
 */
package com.mobile.bizo.widget;

/**
 * A group of text views shown with one text size, the biggest at which all of them fit.
 */
public class TextFitGroup extends TextFitter {

	public TextFitGroup() {
		super();
	}

	/**
	 * @param maxTextSize the biggest text size the members may get, in sp
	 */
	public TextFitGroup(float maxTextSize) {
		super(maxTextSize);
	}

	public void add(TextFitter.Fittable... views) {
		for (TextFitter.Fittable view : views) {
			addTextView(view);
		}
	}

	public void addView(TextFitter.Fittable view) {
		addTextView(view);
	}

	public void addViews(TextFitter.Fittable[] views) {
		add(views);
	}
}
