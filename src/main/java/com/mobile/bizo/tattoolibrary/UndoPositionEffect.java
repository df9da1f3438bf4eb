package com.mobile.bizo.tattoolibrary;

import android.graphics.Matrix;

/**
 * Effect property that stores the position matrix for undo.
 *
 */
public class UndoPositionEffect extends EffectProperty {
	private Matrix matrix;
	
	public UndoPositionEffect(Matrix matrix) {
		this.matrix = matrix;
	}

	@Override
	public void apply(EffectView effectView) {
		// The view restores the stored position by taking this whole snapshot.
		effectView.applySnapshot(this);
	}
	
	@Override
	public int getLabelResId() {
		return R.string.effect_undo_position;
	}
	
	@Override
	protected String getValueString() {
		return matrixToString(matrix);
	}
	
	public Matrix getMatrix() {
		return matrix;
	}

	/**
	 * Restores the effect from its serialized form.
	 * @param serializedProperty
	 * @throws IllegalArgumentException
	 */
	public UndoPositionEffect(String serializedProperty) throws IllegalArgumentException {
		// A value that parseMatrix cannot read ends the constructor with the declared
		// IllegalArgumentException.
		super(serializedProperty);
		String value = parseValue(serializedProperty);
		this.matrix = parseMatrix(value);
	}

	@Override
	protected String getName() {
		return "position";
	}
}
