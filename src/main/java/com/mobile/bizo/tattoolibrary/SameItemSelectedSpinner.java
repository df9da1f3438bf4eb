/*
 * A Spinner that passes each setSelection call to its stored listener once the position has taken,
 * including re-selecting the item that is already selected.
 */
package com.mobile.bizo.tattoolibrary;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AdapterView;
import android.widget.Spinner;

public class SameItemSelectedSpinner extends Spinner {
	
	protected AdapterView.OnItemSelectedListener onItemSelectedListener;

	public SameItemSelectedSpinner(Context context) {
		super(context);
	}

	public SameItemSelectedSpinner(Context context, int mode) {
		super(context, mode);
	}

	public SameItemSelectedSpinner(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	public void setOnItemSelectedListener(AdapterView.OnItemSelectedListener listener) {
		// The listener is kept here and not handed to super, so it is called only from
		// setSelection below.
		onItemSelectedListener = listener;
	}
	
	@Override
	public void setSelection(int position) {
		super.setSelection(position);
		
		if(position == getSelectedItemPosition()) {
			if(onItemSelectedListener != null) onItemSelectedListener.onItemSelected(this, getSelectedView(), position, getSelectedItemId());
		}
	}
}
