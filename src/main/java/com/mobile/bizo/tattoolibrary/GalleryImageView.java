/*
 * An ImageView that paints a thumbnail centre-cropped to fill its whole area. The thumbnail goes
 * down before the normal ImageView drawing, so whatever the ImageView itself draws lands on top.
 * setThumbBitmap swaps the bitmap and requests a redraw.
 */
package com.mobile.bizo.tattoolibrary;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

public class GalleryImageView extends ImageView {
	private Bitmap thumbBitmap;
	private Rect sourceRect = new Rect();
	private RectF viewRect = new RectF();
	
	public GalleryImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	public GalleryImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public GalleryImageView(Context context) {
		super(context);
	}
	
	@Override
	public void draw(Canvas canvas) {
		// Any exception is logged and swallowed, which skips the rest of this frame, including
		// super.draw.
		try {
			int viewWidth = getWidth();
			int viewHeight = getHeight();
			
			if(thumbBitmap != null && viewWidth > 0 && viewHeight > 0) {
				int bmWidth = thumbBitmap.getWidth();
				int bmHeight = thumbBitmap.getHeight();
				
				// The smaller ratio picks the largest region with the view's aspect ratio that
				// fits inside the bitmap. For a 400x300 bitmap in a 200x200 view, scale is min(2,
				// 1.5) = 1.5, giving a 300x300 region at left 50 and top 0.
				float scale = Math.min(bmWidth / (float)viewWidth, bmHeight / (float)viewHeight);
				int scaledWidth = (int) (viewWidth * scale);
				int scaledHeight = (int) (viewHeight * scale);
				
				int sourceLeft = (bmWidth - scaledWidth) / 2;
				int sourceTop = (bmHeight - scaledHeight) / 2;
				
				sourceRect.set(sourceLeft, sourceTop, scaledWidth + sourceLeft, scaledHeight + sourceTop);
				viewRect.set(0, 0, viewWidth, viewHeight);
				// Nothing is drawn here when there is no thumbnail or the view has not been laid
				// out yet.
				canvas.drawBitmap(thumbBitmap, sourceRect, viewRect, null);
			}
			
			super.draw(canvas);
		} catch(Exception ex) {
			Log.e("GalleryImageView", "Exception while drawing view: " + ex.getMessage());
		}
	}
	
	public Bitmap getThumbBitmap() {
		return thumbBitmap;
	}
	public void setThumbBitmap(Bitmap thumbBitmap) {
		this.thumbBitmap = thumbBitmap;
		invalidate();
	}
}
