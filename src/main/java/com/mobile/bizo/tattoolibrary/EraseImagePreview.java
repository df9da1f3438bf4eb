/*
 * Shows an image and, after the normal ImageView drawing, lets an optional callback paint on the
 * same canvas, then strokes a white border around the view's bounds. Every constructor runs init,
 * so the software layer and the border paint are set up before the first onDraw.
 */
package com.mobile.bizo.tattoolibrary;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;

public class EraseImagePreview extends ImageView {

	public interface DrawCallback
	{
		void draw(Canvas canvas);
	}
	
	private DrawCallback drawCallback;

    private Paint paint;

	public EraseImagePreview(Context context) {
		super(context);
		init();
	}

	public EraseImagePreview(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init();
	};

    @SuppressLint("NewApi")
	protected void init()
	{
		setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        paint = new Paint();
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.STROKE);
        // A 6dp stroke width converted to pixels. The stroke is centered on the rectangle edge at
        // the view bounds, so roughly half of it falls outside the view and is clipped.
        paint.setStrokeWidth(dpToPx(6));
	}

	public EraseImagePreview(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init();
	};

	public DrawCallback getDrawCallback()
	{
		return drawCallback;
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		// Order: the image first, then the callback's drawing, then the border, which therefore
		// always sits on top.
		super.onDraw(canvas);

		if (drawCallback != null) {
			drawCallback.draw(canvas);
		}

        drawOverlay(canvas);
	}

	public void setDrawCallback(DrawCallback drawCallback) {
		this.drawCallback = drawCallback;
	}

    protected void drawOverlay(Canvas canvas) {
        canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
    }

    private int dpToPx(float dp) {
        // The cast truncates: 6dp at density 2.625 is 15.75 and becomes 15.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }
}
