/*
 * Holds one blur amount as an EffectProperty: the float constructor builds it from a value, the
 * string constructor rebuilds it from its saved form, and apply hands the value to the EffectView.
 */
package com.mobile.bizo.tattoolibrary;

/**
 * Effect that stores one blur value and passes it to the view when applied.
 */
public class BlurEffect extends EffectProperty {

	private float blur;

	public BlurEffect(float blur) {
		super();
		this.blur = blur;
	}

	@Override
	public void apply(EffectView view) {
		// apply reads through getBlur, so a subclass that overrides the getter changes what the
		// view receives.
		view.setTattooBlur(getBlur());
	}

	@Override
	public int getLabelResId() {
		return R.string.effect_undo_blur;
	}

	@Override
	protected String getName() {
		return EffectPropertyManager.BLUR;
	}

	@Override
	protected String getValueString() {
		return floatToString(blur);
	}

	public float getBlur() {
		return blur;
	}

	/**
	 * Rebuilds the effect from its saved string form; malformed input throws
	 * IllegalArgumentException.
	 */
	public BlurEffect(String valueString) throws IllegalArgumentException {
		super(valueString);

		String value = parseValue(valueString);
		this.blur = parseFloatValue(value);
	}
}
