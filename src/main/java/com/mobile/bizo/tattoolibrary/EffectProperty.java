package com.mobile.bizo.tattoolibrary;

import android.graphics.Matrix;

/**
 * Container for each changed effect property.
 */
public abstract class EffectProperty {
	/**
	 * Separates a property name from its value. Only the first occurrence splits, so values may
	 * themselves contain "=".
	 */
	public static final String SEPARATOR = "=";

	/**
	 * Applies changed property.
	 */
	public abstract void apply(EffectView view);

	/**
	 * Returns the text before the first separator, so "blur=2.5" gives "blur". Throws when there
	 * is no separator.
	 */
	public static String getKey(String serialized) throws IllegalArgumentException {
		if (!serialized.contains(SEPARATOR)) {
			throw new IllegalArgumentException("Wrong savedInstance");
		}
		return serialized.split(SEPARATOR, 2)[0];
	}

	/**
	 * Returns property name used (eg. for serialization of property).
	 */
	protected abstract String getName();

	/**
	 * Returns string representation of property value.
	 */
	protected abstract String getValueString();

	public EffectProperty() {
	}

	/**
	 * Ignores its argument; each subclass parses its own value.
	 */
	public EffectProperty(String savedInstance) throws IllegalArgumentException {
	}

	/**
	 * Return serialized property value in string representation.
	 */
	public String serialize() {
		return getName() + SEPARATOR + getValueString();
	}

	/**
	 * String resource id of the label that names this step in the undo button.
	 */
	public abstract int getLabelResId();

	/**
	 * Parses property value from serialized string.
	 * 
	 * @throws IllegalArgumentException
	 */
	protected String parseValue(String savedInstance) throws IllegalArgumentException {
		// The whole name plus separator must prefix the string. With name "blur", "blur=2.5"
		// yields "2.5".
		if (!savedInstance.startsWith(getName() + SEPARATOR)) {
			throw new IllegalArgumentException("Wrong savedInstance");
		}
		return savedInstance.split(SEPARATOR, 2)[1];
	}

	protected float parseFloatValue(String savedInstance) {
		return Float.parseFloat(savedInstance);
	}

	protected int parseIntValue(String savedInstance) {
		return Integer.parseInt(savedInstance);
	}

	/**
	 * Null in gives null out. Expects the comma list produced by matrixToString, nine values in
	 * Matrix order.
	 */
	protected Matrix parseMatrix(String savedInstance) {
		Matrix result = null;
		if (savedInstance != null) {
			String[] values = savedInstance.split(",");
			float[] floatValues = new float[values.length];
			for (int i = 0; i < values.length; ++i) {
				floatValues[i] = Float.parseFloat(values[i]);
			}
			result = new Matrix();
			result.setValues(floatValues);
		}
		return result;
	}

	protected String matrixToString(Matrix matrix) {
		if (matrix == null) {
			return null;
		}
		// Writes all nine values joined by commas with no trailing comma. The identity matrix
		// gives "1.0,0.0,0.0,0.0,1.0,0.0,0.0,0.0,1.0".
		float[] values = new float[9];
		matrix.getValues(values);
		StringBuilder builder = new StringBuilder();
		for (float value : values) {
			builder.append(value);
			builder.append(",");
		}
		if (builder.length() > 0) {
			builder.deleteCharAt(builder.length() - 1);
		}
		return builder.toString();
	}

	protected String floatToString(float value) {
		return String.valueOf(value);
	}

	protected String intToString(int value) {
		return String.valueOf(value);
	}
}
