/*
 * Undo entry that records one tattoo transparency value and reapplies it to an EffectView. It is
 * written to and read from a text line through EffectProperty helpers.
 */
package com.mobile.bizo.tattoolibrary;

public class TransparencyUndoAction extends EffectProperty {

	private float transparency;
	
	public TransparencyUndoAction(float transparency) {
		this.transparency = transparency;
	}
	
	@Override
	public void apply(EffectView effectView) {
		effectView.setTattooTransparency(getTransparency());
	}

	@Override
	public int getLabelResId() {
		return R.string.effect_undo_transparency;
	}

	@Override
	protected String getName() {
		return "transparency";
	}
	
	@Override
	protected String getValueString() {
		return floatToString(transparency);
	}

	public float getTransparency() {
		return transparency;
	}

	public TransparencyUndoAction(String line) throws IllegalArgumentException {
		super(line);
		
		// Parses the value part of the same line that the superclass constructor received.
		transparency = parseFloatValue(parseValue(line));
	}

}
