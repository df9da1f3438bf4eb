/*
 * Behaves as EffectView in every constructor, except that the layer-type setup hook is overridden
 * with an empty body, so this view does nothing at that step.
 */
package com.mobile.bizo.tattoolibrary;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;

public class ResultEffectView extends EffectView {

	public ResultEffectView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public ResultEffectView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ResultEffectView(Context context) {
		super(context);
	}
	
	// Layer type setup is intentionally skipped for this view
    @SuppressLint("NewApi")
	@Override
	protected void initLayerType() {}

}
