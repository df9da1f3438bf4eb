/*
 * Holds a contrast value that apply sets on an EffectView as the tattoo contrast. It is built
 * either from a float or from a value string read through the EffectProperty parse helpers, and
 * getValueString writes the float back as text.
 */
package com.mobile.bizo.tattoolibrary;

public class ContrastEffect extends EffectProperty {
	
	private float contrast;
	
	public ContrastEffect(float contrast) {
		super();
		this.contrast = contrast;
	}

	@Override
	public void apply(EffectView view) {
		view.setTattooContrast(getContrast());
	}
	
	@Override
	public int getLabelResId() {
		return R.string.effect_undo_contrast;
	}
	
	@Override
	protected String getName() {
		return "contrast";
	}
	
	@Override
	protected String getValueString() {
		return floatToString(contrast);
	}
	
	public float getContrast() {
		return contrast;
	}

	public ContrastEffect(String valueString) throws IllegalArgumentException {
		super(valueString);

		String value = parseValue(valueString);
		this.contrast = parseFloatValue(value);
	}
}
