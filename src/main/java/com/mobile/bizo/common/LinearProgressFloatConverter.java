package com.mobile.bizo.common;

/**
 * Two linear halves: progress 0..max/2 gives minValue..middleValue, progress max/2..max gives
 * middleValue..maxValue.
 */
public class LinearProgressFloatConverter implements IProgressValueConverter<Float> {
	protected float minValue, middleValue, maxValue;

	public LinearProgressFloatConverter(float minValue, float middleValue, float maxValue) {
		this.minValue = minValue;
		this.middleValue = middleValue;
		this.maxValue = maxValue;
	}

	public void setMinValue(float minValue) {
		this.minValue = minValue;
	}

	public void setMiddleValue(float middleValue) {
		this.middleValue = middleValue;
	}

	public void setMaxValue(float maxValue) {
		this.maxValue = maxValue;
	}

	@Override
	public int valueToProgress(Float value, int maxProgress) {
		float half = maxProgress / 2f;
		float v = Math.max(minValue, Math.min(maxValue, value));
		float progress;
		if (v <= middleValue) {
			progress = middleValue == minValue ? half : half * (v - minValue) / (middleValue - minValue);
		} else {
			progress = maxValue == middleValue ? half : half + (maxProgress - half) * (v - middleValue) / (maxValue - middleValue);
		}
		return Math.round(progress);
	}

	@Override
	public Float progressToValue(int progress, int maxProgress) {
		float half = maxProgress / 2f;
		float p = Math.max(0, Math.min(maxProgress, progress));
		if (p <= half) {
			return half == 0 ? middleValue : minValue + (middleValue - minValue) * p / half;
		}
		return middleValue + (maxValue - middleValue) * (p - half) / (maxProgress - half);
	}
}
