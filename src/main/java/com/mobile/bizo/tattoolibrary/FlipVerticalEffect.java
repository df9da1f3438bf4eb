/*
 * Registers a value-less "flipVertical" effect that mirrors the view's current item vertically,
 * with its own undo label.
 */
package com.mobile.bizo.tattoolibrary;

public class FlipVerticalEffect extends EffectProperty {
	@Override
	protected String getName() {
		return "flipVertical";
	}

	@Override
	protected String getValueString() {
		return "";
	}

	@Override
	public void apply(EffectView view) {
		view.flipCurrentVertical();
	}

	@Override
	public int getLabelResId() {
		return R.string.effect_undo_verflip;
	}
}
