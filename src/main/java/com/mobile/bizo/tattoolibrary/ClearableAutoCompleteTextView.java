/*
 * An autocomplete text field that shows a clear icon in the right compound-drawable slot while it
 * is focused and not empty; tapping the icon empties the text and notifies a ClearListener. The
 * view registers itself as its own touch and focus listener and overrides the public setters to
 * only store outside listeners, which it calls after its own handling, so callers cannot replace
 * the clear logic.
 */
package com.mobile.bizo.tattoolibrary;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;

public class ClearableAutoCompleteTextView extends AutoCompleteTextView implements View.OnTouchListener, View.OnFocusChangeListener {
	
	public static interface ClearListener {
		public void onClear();
	}
	
	private ClearListener clearListener;
	
	private BitmapDrawable clearDrawable;
	private boolean clearVisible;
	/**
	 * Makes init attach its listeners only once.
	 */
	private boolean initialized;
	
	public ClearableAutoCompleteTextView(Context context) {
		super(context);
		init ();
	}
	
	public ClearableAutoCompleteTextView (Context context, AttributeSet attrs) {
		super(context, attrs);
		init ();
	}
	
	public ClearableAutoCompleteTextView (Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init ();
	}
	
	private void init () {
		if(initialized)
			return;
		
		// Calls the superclass setters because this class's overrides only store the listener.
		super.setOnTouchListener(this);
		super.setOnFocusChangeListener(this);
		
		addTextChangedListener(new TextWatcher() {
	
			@Override
			public void afterTextChanged(Editable s) {
			}
	
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
	
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				ClearableAutoCompleteTextView.this.updateClearButton();
			}
		});
		
		updateClearButton();
		initialized = true;
	}
	
	private void updateClearButton() {
		// The icon shows only with a drawable set, focus held and non-empty text.
		clearVisible = clearDrawable != null && hasFocus () && getText () != null && getText ().length () > 0;
		
		if(clearDrawable != null) {
			// Sized to half the view height keeping its aspect ratio, e.g. a 64x32 image in an 80
			// px tall view gets 80x40; before layout the height is 0 and the bounds are empty.
			int height = (int)(0.5f * getHeight());
			int width = (int)((float)clearDrawable.getIntrinsicWidth() / clearDrawable.getIntrinsicHeight() * height);
			clearDrawable.setBounds(0, 0, width, height);
		}
		
		Drawable[] compoundDrawables = getCompoundDrawables();
		// Keeps the left, top and bottom drawables and replaces only the right one.
		setCompoundDrawables(compoundDrawables[0], compoundDrawables[1], clearVisible ? clearDrawable : null, compoundDrawables[3]);
		invalidate();
	}
	
	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		updateClearButton();
		if (focusListener != null)
			focusListener.onFocusChange(v, hasFocus);
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (clearVisible && getCompoundDrawables()[2] != null) {
			if (event.getAction() == MotionEvent.ACTION_UP) {
				// Counts a tap only on ACTION_UP with x inside the right compound padding, where
				// the icon sits.
				if (event.getX() > getWidth() - getCompoundPaddingRight()) {
					setText("");
					if(clearListener != null) {
						clearListener.onClear();
					}
				}
			}
		}
		
		// The outside listener's result is returned; without one, false lets normal text handling
		// continue.
		if(touchListener != null)
			return touchListener.onTouch(v, event);
		
		return false;
	}
	
	public void setClearBitmap (Bitmap bitmap) {
		clearDrawable = bitmap != null ? new BitmapDrawable(bitmap) : null;
		updateClearButton();
	}
	
	private OnTouchListener touchListener;
	
	public void setListener(ClearListener listener) {
		this.clearListener = listener;
	}
	
	@Override
	public void setOnFocusChangeListener(OnFocusChangeListener l) {
		focusListener = l;
	}
	
	private OnFocusChangeListener focusListener;
	
	@Override
	public void setOnTouchListener (OnTouchListener touchListener) {
		this.touchListener = touchListener;
	}
}
