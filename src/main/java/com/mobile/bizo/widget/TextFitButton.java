/*
 * Draws an optional bitmap behind fitted text and turns a fractional padding into pixel padding.
 * setImage stores the bitmap, insets and scale mode and redraws. onDraw maps the bitmap into the
 * inset rectangle on every frame, then lets the superclass draw the text over it. setRelPadding
 * and onSizeChanged both go through applyRelPadding, which changes the padding and refits the text
 * only when the rounded pixel values differ from the current ones.
 */
package com.mobile.bizo.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

/**
 * A button whose text fits its size. It can show an image, placed within insets given as
 * fractions of its size, and keep its text within a relative padding.
 */
public class TextFitButton extends TextFitTextView {
	protected Bitmap image;
	protected RectF imageInsets;
	protected Matrix.ScaleToFit imageScaleToFit;
	protected Paddings.RelativePadding relPadding;
	/**
	 * Reused on every draw and recomputed each time, because the view's size may have changed
	 * since the last frame.
	 */
	protected final Matrix imageMatrix = new Matrix();
	protected final Paint imagePaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);

	public TextFitButton(Context context) {
		this(context, null);
	}

	public TextFitButton(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.buttonStyle);
	}

	public TextFitButton(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	/**
	 * Shows the image within the view's bounds inset by insets.left/top/right/bottom (fractions
	 * of the width and height).
	 */
	public void setImage(Bitmap image, RectF insets, Matrix.ScaleToFit scaleToFit) {
		this.image = image;
		this.imageInsets = insets;
		this.imageScaleToFit = scaleToFit;
		invalidate();
	}

	/**
	 * Removes the image, recycling its bitmap when asked.
	 */
	public void clearImage(boolean recycle) {
		if (recycle && image != null && !image.isRecycled()) {
			image.recycle();
		}
		image = null;
		invalidate();
	}

	public void setRelPadding(Paddings.RelativePadding padding) {
		this.relPadding = padding;
		applyRelPadding(getWidth(), getHeight());
	}

	protected void applyRelPadding(int width, int height) {
		// Before layout the width and height are 0, so nothing is applied; onSizeChanged applies
		// the padding once the real size is known.
		if (relPadding == null || width <= 0 || height <= 0) {
			return;
		}
		// Example: left 0.1 on a view 205 px wide gives Math.round(20.5) = 21 px.
		int left = Math.round(relPadding.left * width);
		int top = Math.round(relPadding.top * height);
		int right = Math.round(relPadding.right * width);
		int bottom = Math.round(relPadding.bottom * height);
		// The comparison keeps setPadding and the refit from running when nothing changed; a refit
		// is needed because the text area has grown or shrunk.
		if (left != getPaddingLeft() || top != getPaddingTop() || right != getPaddingRight() || bottom != getPaddingBottom()) {
			setPadding(left, top, right, bottom);
			requestFit();
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// The padding is set before the superclass refits on the size change, so that fit already
		// uses the new padding.
		applyRelPadding(w, h);
		super.onSizeChanged(w, h, oldw, oldh);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (image != null && !image.isRecycled()) {
			float width = getWidth();
			float height = getHeight();
			RectF insets = imageInsets != null ? imageInsets : new RectF();
			// Insets are fractions of the size: with width 200, left 0.1 and right 0.2, dst runs
			// from 20 to 160 px.
			RectF dst = new RectF(insets.left * width, insets.top * height, width - insets.right * width, height - insets.bottom * height);
			imageMatrix.setRectToRect(new RectF(0, 0, image.getWidth(), image.getHeight()), dst,
					imageScaleToFit != null ? imageScaleToFit : Matrix.ScaleToFit.CENTER);
			canvas.drawBitmap(image, imageMatrix, imagePaint);
		}
		// The text is drawn after the image, so it appears on top of it.
		super.onDraw(canvas);
	}
}
