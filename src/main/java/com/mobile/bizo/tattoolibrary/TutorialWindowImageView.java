/*
 * A frame view whose image is a freshly drawn white rectangle outline sized by its Style. setStyle
 * computes the frame size from the screen width, draws the stroked rectangle into a new bitmap and
 * sets that bitmap as the image. The style defaults to WINDOW, but no frame is drawn until
 * setStyle is first called.
 */
package com.mobile.bizo.tattoolibrary;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * The frame a tutorial step draws around the part of the screen it explains. setStyle gives the
 * view a bitmap of its own (the tutorial recycles it on dismiss).
 */
public class TutorialWindowImageView extends ImageView {

	public enum Style {
		WINDOW(0.75f, 0.3f), SMALL_WINDOW(0.3f, 0.3f), LAYER_WINDOW(0.3f, 0.45f);

		private final float widthFraction;
		private final float heightFraction;

		Style(float widthFraction, float heightFraction) {
			this.widthFraction = widthFraction;
			this.heightFraction = heightFraction;
		}

		/**
		 * Both sides are fractions of the screen width.
		 */
		public Point computeSize(int screenWidth) {
			// Math.max keeps each side at least 1 px, because createBitmap rejects a zero size.
			// For example, on a 1080 px screen SMALL_WINDOW gives 324 x 324 and LAYER_WINDOW gives
			// 324 x 486.
			return new Point(Math.max(1, (int) (widthFraction * screenWidth)), Math.max(1, (int) (heightFraction * screenWidth)));
		}
	}

	private Style style = Style.WINDOW;

	public TutorialWindowImageView(Context context) {
		super(context);
	}

	public TutorialWindowImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TutorialWindowImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public Style getStyle() {
		return style;
	}

	public void setStyle(Style style) {
		this.style = style;
		Point size = style.computeSize(getResources().getDisplayMetrics().widthPixels);
		Bitmap frame = Bitmap.createBitmap(size.x, size.y, Bitmap.Config.ARGB_8888);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(Color.WHITE);
		// The stroke is 2% of the frame width but never less than 2 px; a 324 px frame gives 6.48.
		float stroke = Math.max(2f, size.x * 0.02f);
		paint.setStrokeWidth(stroke);
		// A stroke is centred on the rectangle's edge, so insetting by half the stroke keeps the
		// whole line inside the bitmap.
		new Canvas(frame).drawRect(stroke / 2, stroke / 2, size.x - stroke / 2, size.y - stroke / 2, paint);
		setImageBitmap(frame);
	}
}
