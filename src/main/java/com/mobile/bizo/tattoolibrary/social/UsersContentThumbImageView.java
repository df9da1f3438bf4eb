/*
 * Draws a thumbnail center-cropped to fill the view, using the ImageView's bitmap when it has one
 * and a default bitmap otherwise.
 */
package com.mobile.bizo.tattoolibrary.social;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

public class UsersContentThumbImageView extends ImageView {
    private Bitmap defaultBitmap;
	private Rect srcRect = new Rect();
	private RectF dstRect = new RectF();

	public UsersContentThumbImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public UsersContentThumbImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public UsersContentThumbImageView(Context context) {
		super(context);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Falls back to defaultBitmap when the drawable is absent, is not a BitmapDrawable or
		// holds no bitmap; if both are missing, nothing is drawn.
		Bitmap targetBitmap = defaultBitmap;
		Drawable drawable = getDrawable();
		if (drawable instanceof BitmapDrawable) {
			Bitmap drawableBitmap = ((BitmapDrawable) drawable).getBitmap();
			if (drawableBitmap != null) {
				targetBitmap = drawableBitmap;
			}
		}

		// super.onDraw is not called, so ImageView's scaleType and any non-bitmap drawable are not
		// drawn.
		try {
			int vw = getWidth();
			int vh = getHeight();
			if (targetBitmap != null && vw > 0 && vh > 0) {
				int bw = targetBitmap.getWidth();
				int bh = targetBitmap.getHeight();

				// Center-crop the bitmap to the view's aspect ratio
				final float ratio = Math.min(bw / (float) vw, bh / (float) vh);
				final int realVw = (int) (vw * ratio);
				final int realVh = (int) (vh * ratio);

				final int left = (bw - realVw) / 2;
				final int top = (bh - realVh) / 2;

				srcRect.set(left, top, left + realVw, top + realVh);
				dstRect.set(0f, 0f, vw, vh);

				canvas.drawBitmap(targetBitmap, srcRect, dstRect, null);
			}
		} catch (Exception e) {
			// Drawing errors are logged instead of thrown.
			Log.e("UsersContentThumbImageView", "Exception while drawing view: " + e.getMessage());
		}
	}

    public void setDefaultThumbBitmap(Bitmap defaultBitmap) {
        this.defaultBitmap = defaultBitmap;
    }
}
