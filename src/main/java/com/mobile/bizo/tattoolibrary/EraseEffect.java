/*
 * Carries no value, so its value string is empty. Applying it asks the EffectView to undo the
 * erase on the current tattoo.
 */
package com.mobile.bizo.tattoolibrary;

public class EraseEffect extends EffectProperty {

	public EraseEffect() {
		super();
	}
	
	@Override
	public void apply(EffectView view) {
		view.undoCurrentTattooErase();
	}

	@Override
	protected String getName() {
		return "erase";
	}

	@Override
	protected String getValueString() {
		return "";
	}

	@Override
	public int getLabelResId() {
		return R.string.effect_undo_erase;
	}
}
