package com.mobile.bizo.tattoolibrary;

/**
 * Effect that stores one brightness (colour offset) value and passes it to the view when applied.
 */
public class BrightnessEffect extends EffectProperty {

	private float brightness;

	public BrightnessEffect(float brightness) {
		super();
		this.brightness = brightness;
	}

	public BrightnessEffect(String valueString) throws IllegalArgumentException {
		super(valueString);
		this.brightness = parseFloatValue(parseValue(valueString));
	}

	@Override
	public void apply(EffectView view) {
		view.setTattooBrightness(brightness);
	}

	@Override
	public int getOrder() {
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
}
