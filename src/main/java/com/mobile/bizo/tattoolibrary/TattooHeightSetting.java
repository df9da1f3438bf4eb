/*
 * An undoable effect property holding the tattoo height. It serializes under the name "height"
 * with its float value, can be rebuilt from that undo-step string, and applies the height to an
 * EffectView.
 */
package com.mobile.bizo.tattoolibrary;

public class TattooHeightSetting extends EffectProperty {
	
	private float height;
	
	public TattooHeightSetting(float height) {
		this.height = height;
	}
	
	public TattooHeightSetting(String undoStepValue) throws IllegalArgumentException {
		super(undoStepValue);
		
		this.height = parseFloatValue(parseValue(undoStepValue));
	}

	@Override
	public int getLabelResId() {
		return R.string.effect_undo_height; 
	}

	@Override
	protected String getName() {
		return "height";
	}

	@Override
	protected String getValueString() {
		return floatToString(height);
	}

	@Override
	public void apply(EffectView effectView) {
		effectView.setTattooHeight(getHeight());
	}

	public float getHeight() {
		return height;
	}
	
}
