/*
 * Holds one brightness amount as an EffectProperty: the float constructor builds it from a value,
 * the string constructor rebuilds it from its saved form, and apply hands the value to the
 * EffectView.
 */
package com.mobile.bizo.tattoolibrary;

/**
 * Effect that stores one brightness value and passes it to the view when applied.
 */
public class BrightnessEffect extends EffectProperty {

	private float brightness;

	public BrightnessEffect(float brightness) {
		super();
		this.brightness = brightness;
	}

	@Override
	public void apply(EffectView view) {
		// apply reads through getBrightness rather than the field, so a subclass that overrides
		// the getter changes the value the view receives.
		view.setTattooBrightness(getBrightness());
	}

	@Override
	public int getLabelResId() {
		return R.string.effect_undo_brightness;
	}

	@Override
	protected String getName() {
		return EffectPropertyManager.BRIGHTNESS;
	}

	@Override
	protected String getValueString() {
		return floatToString(brightness);
	}

	public float getBrightness() {
		return brightness;
	}

	/**
	 * Rebuilds the effect from its saved string form; malformed input throws
	 * IllegalArgumentException.
	 */
	public BrightnessEffect(String valueString) throws IllegalArgumentException {
		super(valueString);

		String value = parseValue(valueString);
		this.brightness = parseFloatValue(value);
	}
}
