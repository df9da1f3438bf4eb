/*
 * An ImageView for grid cells that draws a main picture and then stacks optional layers over it: a
 * lock bitmap, a "new" label bitmap and a fitted text label. onDraw first finds where the scaled
 * picture actually sits in the view. It then places each overlay bitmap either over that area or
 * in a rectangle returned by a caller-supplied SizeObtainer. Nothing at all is drawn, not even the
 * ImageView content, while the main bitmap is missing or recycled.
 */
package com.mobile.bizo.tattoolibrary;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

public class GridPictureImageView extends ImageView {
	
    /**
     * Bounds of the main bitmap in view coordinates, refreshed on every draw and shared with the
     * overlay layers.
     */
    private RectF imageRect = new RectF();
    
    private Bitmap mainBitmap;
    private Bitmap lockBitmap;
    private Bitmap newLabelBitmap;
    
    private SizeObtainer lockSizeObtainer;
    private SizeObtainer newLabelSizeObtainer;
    
    private String labelText;
    
    private Paint labelPaint;
    private Rect labelTextBounds;
    private Rect labelRect;
    
	public GridPictureImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	public GridPictureImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public GridPictureImageView(Context context) {
		super(context);
	}
	
	public void setBitmaps(Bitmap mainBitmap, Bitmap lockBitmap, Bitmap newLabelBitmap, String labelText) {
		this.mainBitmap = mainBitmap;
		this.lockBitmap = lockBitmap;
		this.newLabelBitmap = newLabelBitmap;
		this.labelText = labelText;
		super.setImageBitmap(mainBitmap);
	}
	
	public Bitmap getBitmap() {
		return mainBitmap;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		if(mainBitmap != null && !mainBitmap.isRecycled()) {	
			super.onDraw(canvas);
			
			imageRect.set(0, 0, mainBitmap.getWidth(), mainBitmap.getHeight());
			// The image matrix maps bitmap pixels to their scaled and translated position, so
			// overlays follow the picture rather than the full view.
			getImageMatrix().mapRect(imageRect);
			
			drawBitmapLayer(canvas, lockBitmap, lockSizeObtainer);
			drawBitmapLayer(canvas, newLabelBitmap, newLabelSizeObtainer);
			
			drawLabel(canvas);
		}
	}
	
    /**
     * Returns whether the layer was drawn. Without a SizeObtainer the bitmap is stretched over the
     * whole picture area.
     */
    private boolean drawBitmapLayer(Canvas canvas, Bitmap bitmap, SizeObtainer sizeObtainer) {
    	if(bitmap != null && !bitmap.isRecycled()) {
    		canvas.drawBitmap(bitmap, null, sizeObtainer != null ? sizeObtainer.obtainRect(imageRect, canvas.getWidth(), canvas.getHeight()) : imageRect, null);
    		return true;
    	}
    	return false;
    }
    
    private void drawLabel(Canvas canvas) {
		if(labelText != null && labelText.length() > 0) {
			// The paint and rects are created once and reused, so later frames allocate nothing.
			if(labelPaint == null) {
				labelPaint = new Paint();
				labelPaint.setAntiAlias(true);
				labelPaint.setTextAlign(Paint.Align.CENTER);
				labelPaint.setStyle(Paint.Style.FILL);
				labelPaint.setColor(Color.BLACK);
			}

			// Measured at a fixed base size of 20 each time, because the fit below scales from
			// this same base (initialSize).
			labelPaint.setTextSize(20);
			
			if(labelTextBounds == null) {
				labelTextBounds = new Rect();
			}
			labelPaint.getTextBounds(labelText, 0, labelText.length(), labelTextBounds);
			
			if(labelRect == null) {
				labelRect = new Rect();
			}
			// The label box spans 10% to 90% of the width and 65% to 85% of the height. On a
			// 200x200 canvas that is (20,130)-(180,170), 160x40.
			labelRect.set((int)(0.1f * canvas.getWidth()), (int)(0.65f * canvas.getHeight()), (int)(0.9f * canvas.getWidth()), (int)(0.85f * canvas.getHeight()));

			float initialSize = 20;
			
			// Scale the text so that it fills the label area
			float hScale = labelRect.width() / (float)labelTextBounds.width();
			float vScale = labelRect.height() / (float)labelTextBounds.height();
			
			// If the text measures 80x15 at size 20 in that 160x40 box, the scales are 2 and about
			// 2.67, so the size becomes 40, limited by the width.
			float newSize = Math.min(hScale, vScale) * initialSize;
			labelPaint.setTextSize(newSize);
			
			// Measured again at the new size, because the vertical centring below needs the final
			// text height.
			labelPaint.getTextBounds(labelText, 0, labelText.length(), labelTextBounds);
			
			int x = labelRect.centerX();
			// drawText takes a baseline, so half the text height is added to the box centre and
			// the descent is taken off to centre the glyphs.
			int y = (int)(labelRect.centerY() - labelPaint.descent() + labelTextBounds.height() / 2);
			canvas.drawText(labelText, x, y, labelPaint);
		}
    }
    
    public void setLockSizeObtainer(SizeObtainer lockSizeObtainer) {
    	this.lockSizeObtainer = lockSizeObtainer;
    }
    
    public void setNewLabelSizeObtainer(SizeObtainer newLabelSizeObtainer) {
    	this.newLabelSizeObtainer = newLabelSizeObtainer;
    }
    
    /**
     * Given the picture's view bounds and the canvas size, it returns where an overlay bitmap
     * should be drawn.
     */
    public static interface SizeObtainer {
    	public RectF obtainRect(RectF imageRect, int canvasWidth, int canvasHeight);
    }
    
}
