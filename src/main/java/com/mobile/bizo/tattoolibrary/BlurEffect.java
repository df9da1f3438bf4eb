package com.mobile.bizo.tattoolibrary;

/**
 * Effect that stores one blur radius and passes it to the view when applied.
 */
public class BlurEffect extends EffectProperty {

	private float blur;

	public BlurEffect(float blur) {
		super();
		this.blur = blur;
	}

	public BlurEffect(String valueString) throws IllegalArgumentException {
		super(valueString);
		this.blur = parseFloatValue(parseValue(valueString));
	}

	@Override
	public void apply(EffectView view) {
		view.setTattooBlur(blur);
	}

	@Override
	public int getOrder() {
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
}
