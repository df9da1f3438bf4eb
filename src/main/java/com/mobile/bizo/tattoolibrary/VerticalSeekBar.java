/*
 * Turns the bar upright by swapping width and height in the measure and size callbacks and
 * rotating the canvas before drawing. It also replaces touch handling with its own mapping from
 * the vertical touch position to progress. The listener is kept here as well, so that onTouchEvent
 * can fire the start and stop tracking callbacks itself.
 */
package com.mobile.bizo.tattoolibrary;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * An OptionSeekBar turned on its side: the minimum at the bottom, the maximum at the top.
 */
public class VerticalSeekBar extends OptionSeekBar {
	private OnSeekBarChangeListener listener;

	public VerticalSeekBar(Context context) {
		super(context);
	}

	public VerticalSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public VerticalSeekBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public Drawable getThumbDrawable() {
		return getThumb();
	}

	@Override
	public void setOnSeekBarChangeListener(OnSeekBarChangeListener listener) {
		this.listener = listener;
		super.setOnSeekBarChangeListener(listener);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// Height is passed as width, so the superclass lays out its horizontal track along the
		// view's tall side.
		super.onSizeChanged(h, w, oldh, oldw);
	}

	@Override
	protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Measures as a horizontal bar with the specs swapped, then swaps the result back so the
		// view is tall where the bar is long.
		super.onMeasure(heightMeasureSpec, widthMeasureSpec);
		setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
	}

	@Override
	protected synchronized void onDraw(Canvas canvas) {
		// Rotating by -90 turns the horizontal drawing upward, and translating by -height brings
		// it back into view, which puts the minimum at the bottom.
		canvas.rotate(-90);
		canvas.translate(-getHeight(), 0);
		super.onDraw(canvas);
	}

	@Override
	public synchronized void setProgress(int progress) {
		super.setProgress(progress);
		// Resending the size after each change makes the superclass place the thumb again for the
		// swapped dimensions.
		onSizeChanged(getWidth(), getHeight(), 0, 0);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// A zero height would make the division in setProgressFromTouch meaningless; a disabled
		// bar returns false so it does not take the touch.
		if (!isEnabled() || getHeight() == 0) {
			return false;
		}
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				if (listener != null) {
					listener.onStartTrackingTouch(this);
				}
				setProgressFromTouch(event);
				break;
			case MotionEvent.ACTION_MOVE:
				setProgressFromTouch(event);
				break;
			case MotionEvent.ACTION_UP:
				setProgressFromTouch(event);
				if (listener != null) {
					listener.onStopTrackingTouch(this);
				}
				break;
			case MotionEvent.ACTION_CANCEL:
				if (listener != null) {
					listener.onStopTrackingTouch(this);
				}
				break;
		}
		// Any other action is consumed without changing progress.
		return true;
	}

	private void setProgressFromTouch(MotionEvent event) {
		// Y grows downward, so the fraction is clamped and then flipped. On a 400 px bar with max
		// 100, y = 100 gives 1 - 0.25 = 0.75 and progress 75. A touch above the top gives 100, and
		// one below the bottom gives 0.
		float fraction = 1f - Math.max(0f, Math.min(1f, event.getY() / getHeight()));
		setProgress(Math.round(getMax() * fraction));
	}
}
