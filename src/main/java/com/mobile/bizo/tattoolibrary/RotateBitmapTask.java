/*
 * Rotates bitmaps by a multiple of 90 degrees, either directly through the static helpers or as a
 * background load task. The task writes into a reusable bitmap from a BitmapPair and hands it back
 * as the result payload. rotatedSize picks the destination size, rotateBitmapInto builds a
 * rotation matrix, and drawWithMatrix shifts the rotated image back onto the destination.
 */
package com.mobile.bizo.tattoolibrary;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;

public class RotateBitmapTask extends BaseLoadTask {
	private Bitmap sourceBitmap;
	private BitmapPair bitmapPair;
	private RotationAngle rotationAngle;
	
	public static enum RotationAngle {
		ANGLE_0(0),
		ANGLE_90(90),
		ANGLE_180(180),
		ANGLE_270(270);
		
		/**
		 * The remainder handles whole turns, so 450 gives 90 and ANGLE_90. A negative input keeps
		 * its sign (-90 % 360 is -90) and, like any value that is not a multiple of 90, yields
		 * null.
		 */
		public static RotationAngle fromDegrees(int degrees) {
			int result = degrees % 360;
			for(RotationAngle angle : values()) {
				if(angle.degrees == result) return angle;
			}
			return null;
		}
		
		public final int degrees;
		
		private RotationAngle(int degrees) {
			this.degrees = degrees; 
		}
	}

	public RotateBitmapTask(Context context, Bitmap sourceBitmap, RotationAngle angle, BitmapPair bitmapPair) {
		super(context, context.getString(R.string.loading_wait));
		
		this.sourceBitmap = sourceBitmap;
		this.rotationAngle = angle;
		this.bitmapPair = bitmapPair;
	}
	
	public static Bitmap rotateBitmap(Bitmap sourceBitmap, RotationAngle rotationAngle) {
		if(rotationAngle == null) throw new NullPointerException("RotationAngle cannot be null");
		
		// No rotation returns the same source instance, not a copy, so recycling one recycles the
		// other.
		if(rotationAngle == RotationAngle.ANGLE_0) return sourceBitmap;
		
		Point size = rotatedSize(sourceBitmap, rotationAngle);
		Bitmap.Config config = sourceBitmap.getConfig() != null ? sourceBitmap.getConfig() : Bitmap.Config.ARGB_8888;
		Bitmap destBitmap = Bitmap.createBitmap(size.x, size.y, config);
		
		rotateBitmapInto(sourceBitmap, destBitmap, rotationAngle);
		return destBitmap;
	}
	
	@Override
	protected Void doInBackground(Void... params) {
		Point size = rotatedSize(sourceBitmap, rotationAngle);
		Bitmap freeBitmap = bitmapPair.getFreeBitmap(size.x, size.y, sourceBitmap);
		
		rotateBitmapInto(sourceBitmap, freeBitmap, rotationAngle);
		result = new TaskResult(true, true, null);
		result.setPayload(freeBitmap);
		return null;
	}
	
	// Width and height are swapped for 90 and 270 degrees
	private static Point rotatedSize(Bitmap sourceBitmap, RotationAngle rotationAngle) {
		boolean keep = rotationAngle == RotationAngle.ANGLE_0 || rotationAngle == RotationAngle.ANGLE_180;
		// A 100x50 source at 90 degrees gives a 50x100 destination.
		return new Point(keep ? sourceBitmap.getWidth() : sourceBitmap.getHeight(), keep ? sourceBitmap.getHeight() : sourceBitmap.getWidth());
	}
	
	public static void rotateBitmapInto(Bitmap sourceBitmap, Bitmap destBitmap, RotationAngle rotationAngle) {
		if(rotationAngle == null) throw new NullPointerException("RotationAngle cannot be null");
		
		// A canvas backed by the source would overwrite pixels while they are still being read, so
		// the same instance is rejected.
		if(sourceBitmap == destBitmap) throw new IllegalArgumentException("srcBitmap should be different than dstBitmap");
		
		Matrix matrix = new Matrix();
		matrix.postRotate(rotationAngle.degrees);
		
		drawWithMatrix(sourceBitmap, destBitmap, matrix);
	}
	
	public static void drawWithMatrix(Bitmap srcBitmap, Bitmap dstBitmap, Matrix matrix) {
		Rect src = new Rect(0, 0, srcBitmap.getWidth(), srcBitmap.getHeight());
		
		RectF srcF = new RectF(0, 0, srcBitmap.getWidth(), srcBitmap.getHeight());
		RectF dstF = new RectF();
		
		// postRotate turns about the origin, so for a 100x50 source at 90 degrees the mapped
		// bounds are left -50, top 0, right 0, bottom 100. Translating by (50, 0) then puts the
		// image exactly on a 50x100 destination.
		matrix.mapRect(dstF, srcF);
		Canvas canvas = new Canvas(dstBitmap);
		// The destination may be a reused bitmap, so its old pixels are cleared first or they
		// would show through.
		canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
		canvas.translate(-dstF.left, -dstF.top);
		canvas.concat(matrix);
		
		canvas.drawBitmap(srcBitmap, src, srcF, null);
		
		try{
			canvas.setBitmap(null);
		} catch(NullPointerException e){
		}
	}
}
