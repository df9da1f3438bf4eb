/*
 * Registers a value-less "flipHorizontal" effect that mirrors the view's current item
 * horizontally, with its own undo label.
 */
package com.mobile.bizo.tattoolibrary;

public class FlipHorizontalEffect extends EffectProperty {
	@Override
	protected String getName() {
		return "flipHorizontal";
	}

	@Override
	protected String getValueString() {
		return "";
	}

	@Override
	public void apply(EffectView view) {
		view.flipCurrentHorizontal();
	}

	@Override
	public int getLabelResId() {
		return R.string.effect_undo_horflip;
	}
}
