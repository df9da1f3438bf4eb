/*
 * Shows a bitmap drawn through a transform matrix that the user pans with one finger, pinch-zooms
 * with two and zooms by double tap. Once the view has a size, initBaseMatrix fits the bitmap into
 * the view as baseMatrix, whose scale sets the zoom limits, while currentMatrix holds the live
 * transform used by onDraw. Every touch-down pushes a copy of currentMatrix onto a bounded undo
 * stack, and each move is rebuilt from savedMatrix, taken at gesture start, then clamped in scale
 * and kept overlapping the view center. Saved instance state holds both matrices, the limits and
 * the undo stack as text, but not the bitmap, so a later setBaseBitmap call with restoreState true
 * must supply it before that state is applied.
 */
package com.mobile.bizo.tattoolibrary;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ImageView;

import java.io.Serializable;
import java.util.LinkedList;

public class BaseEffectView extends ImageView {
	
	/**
	 * pushUndoState trims only while the size exceeds 50 and then adds, so the stack can reach 51
	 * entries.
	 */
	public static final int MAX_UNDO_SIZE = 50;
	
	/**
	 * Snapshot built in onSaveInstanceState and consumed by setBaseBitmap; the two matrix arrays
	 * stay null when no base matrix existed, which hasBaseMatrix reports so that restoring is
	 * skipped.
	 */
	public static class BaseEffectSave implements Serializable {
		private static final long serialVersionUID = 1L;
		private float orgScale;
		private float minScale;
		private float maxScale;
		private float[] baseMatrixValues;
		private float[] matrixValues;
		/**
		 * Undo stack in the text form produced by serializeUndoStack.
		 */
		private String basePositionUndoListStr;
		
		private boolean hasBaseMatrix() {
			return baseMatrixValues != null;
		}
	}
	
	public static class BaseActionListener {
		@SuppressWarnings("unused")
		public void onAction() {
		};
	}
	
	protected enum MoveMode {
		NONE, DRAG, ZOOM
	}
	
	protected static final String stateKey = "baseEffectState";
	protected static final String superStateKey = "baseEffectSuperState";
	
	/**
	 * Guards baseBitmap and the matrices between onDraw and setBaseBitmap, so a bitmap is not
	 * drawn while it is being replaced or recycled.
	 */
	private final Object lock = new Object();
	
	protected Bitmap baseBitmap;
	
	protected Matrix baseMatrix;
	/**
	 * Held from onRestoreInstanceState until a setBaseBitmap call with restoreState and a non-null
	 * bitmap applies it and sets it back to null.
	 */
	private BaseEffectSave savedState; 
	/**
	 * X scale of the fitted base matrix; setScaleLimits derives minScale and maxScale from it.
	 */
	private float orgScale = 1;
	private float minScale;
	private float maxScale;
	private MoveMode moveMode = MoveMode.NONE;
	private PointF lastPoint = new PointF();
	private PointF midPoint = new PointF();
	private float oldDistance = 1f;
	private Matrix currentMatrix = new Matrix();
	/**
	 * Copy of currentMatrix at gesture start; each MOVE starts again from it, so the translation
	 * or scale reflects the total change since the gesture began rather than accumulating per
	 * event.
	 */
	private Matrix savedMatrix = new Matrix();
	protected Paint paint = new Paint();
	protected LinkedList<Matrix> undoStack = new LinkedList<Matrix>();
	protected BaseActionListener actionListener;

	protected boolean touchEnabled = true;
	
	/**
	 * Cleared on each touch-down and undo; only setSaveState sets it to true.
	 */
	protected boolean saveState = false;
	
	/**
	 * Scratch arrays reused to avoid allocation per call; valueBuffer is shared by getCurrentZoom,
	 * initBaseMatrix and scaleClamped.
	 */
	private float[] valueBuffer = new float[9];
	private float[] pointBuffer = new float[4];
	private float[] centerBuffer = new float[2];
	
	private float doubleTapScaleFactor = 1.5f;
	
	/**
	 * onDown returns true so the detector keeps receiving the rest of the sequence and can
	 * recognize a double tap.
	 */
	private GestureDetector gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
		@Override
		public boolean onDown(MotionEvent e) {
			return true;
		}
		
		@Override
		public boolean onDoubleTap(MotionEvent e) {
			zoomAt(doubleTapScaleFactor, e.getX(), e.getY());
			return true;
		}
	});
	
	public BaseEffectView(Context context) {
		super(context);
	}

	public BaseEffectView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public BaseEffectView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	private void pushUndoState() {
		while (undoStack.size() > MAX_UNDO_SIZE) {
			undoStack.removeFirst();
		}

		undoStack.add(new Matrix(currentMatrix));
	}

	public boolean isBaseTouchEnabled() {
		return touchEnabled;
	}

	public boolean isSaveState() {
		return saveState;
	}

	/**
	 * Does nothing once a base matrix exists; while the view still has zero size computeBaseMatrix
	 * returns null, baseMatrix stays null and the next onLayout retries.
	 */
	protected void initBaseMatrix() {
		if(baseMatrix == null && baseBitmap != null) {
			baseMatrix = computeBaseMatrix(baseBitmap);
			
			currentMatrix.set(baseMatrix);
			
			if(baseMatrix != null) {
				baseMatrix.getValues(valueBuffer);
				// Example: a 2000 px wide bitmap fitted into a 1000 px wide view gives scale 0.5,
				// so the limits become 0.05 and 5.
				setScaleLimits(valueBuffer[Matrix.MSCALE_X]);
				
				invalidate();
			}
		}
	}

	/**
	 * Pops the newest entry, which is the matrix from before the latest touch-down, including any
	 * double-tap zoom applied in it.
	 */
	public void undo() {
		if(!canUndo()) {
			return;
		}

		Matrix lastState = undoStack.removeLast();
		
		currentMatrix.set(lastState);
		
		invalidate();
		
		saveState = false;
	}

	/**
	 * Joins the entries with ';', each being nine comma-separated floats from matrixToString; an
	 * empty stack gives an empty string.
	 */
	protected String serializeUndoStack() {
		StringBuilder result = new StringBuilder();
		for(Matrix matrix : undoStack) {
			result.append(matrixToString(matrix));
			result.append(";");
		}
		
		if(result.length() > 0) {
			result.deleteCharAt(result.length() - 1);
		}
		
		return result.toString();
	}

	public Bitmap getBaseBitmap() {
		return baseBitmap;
	}

	public Matrix getBaseCurrentMatrix() {
		return currentMatrix;
	}

	public Matrix getBaseMatrix() {
		return baseMatrix;
	}

	public float getCurrentZoom() {
		if(currentMatrix != null) {
			currentMatrix.getValues(valueBuffer);
			// Zoom is estimated from the first row of the matrix (scale and skew parts)
			return Math.max(Math.abs(valueBuffer[Matrix.MSCALE_X]), Math.abs(valueBuffer[Matrix.MSKEW_X]));
		} else {
			return 1;
		}
	}

	public float getDoubleTapScaleFactor() {
		return doubleTapScaleFactor;
	}

	/**
	 * A quarter of the view diagonal, e.g. a 600x800 view has diagonal 1000, giving 250.
	 */
	protected float getMaxPartialPhotoCenteringTranslateDistance() {
		return distance(getWidth(), getHeight(), 0, 0) * 0.25f;
	}

	/**
	 * Reports at least 2 even when maxScale is lower, as it is (0) before any limits are set.
	 */
	public float getMaxZoom() {
		return Math.max(maxScale, 2.0f);
	}

	public float getMinZoom() {
		return minScale;
	}

	public float getOrgZoom() {
		return orgScale;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		synchronized (lock) {
			// Nothing is drawn until baseMatrix exists, so the bitmap never appears under the
			// identity matrix currentMatrix starts with.
			if(baseBitmap != null && baseMatrix != null) {
				canvas.drawBitmap(baseBitmap, currentMatrix, paint);
			}
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// Layout is the first point where getWidth and getHeight are known, so fitting is
		// attempted here.
		initBaseMatrix();
	}

	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		// Assumes the state is the Bundle built by onSaveInstanceState.
		Bundle bundle = (Bundle) state;
		savedState = (BaseEffectSave)bundle.getSerializable(stateKey);
		super.onRestoreInstanceState(bundle.getParcelable(superStateKey));
		
		// Reapplies the current bitmap with restoring enabled; if no bitmap is set yet, savedState
		// waits for a later setBaseBitmap call.
		setBaseBitmap(baseBitmap, false, true);
	}

	@Override
	protected Parcelable onSaveInstanceState() {
		Bundle bundle = new Bundle();
		bundle.putParcelable(superStateKey, super.onSaveInstanceState());
		
		BaseEffectSave state = new BaseEffectSave();
		state.orgScale = this.orgScale;
		state.minScale = this.minScale;
		state.maxScale = this.maxScale;
		// Without a base matrix the arrays stay null, so a restore falls back to fitting afresh.
		if(baseMatrix != null) {
			state.baseMatrixValues = new float[9];
			baseMatrix.getValues(state.baseMatrixValues);
			state.matrixValues = new float[9];
			currentMatrix.getValues(state.matrixValues);
		}
		state.basePositionUndoListStr = serializeUndoStack();
		bundle.putSerializable(stateKey, state);
		
		return bundle;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if(baseBitmap != null && touchEnabled) {
			// Runs before the switch, so a double-tap zoom is applied during the same down event
			// that this method then handles. The undo entry is pushed before it, so undo also
			// takes back that zoom.
			if((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN) {
				pushUndoState();
			}
			handleGesture(event);
			
			switch(event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				// Records the start matrix and point; DRAG moves then translate savedMatrix by the
				// total finger offset since this down.
				savedMatrix.set(currentMatrix);
				lastPoint.set(event.getX(), event.getY());
				moveMode = MoveMode.DRAG;
				
				saveState = false;
			
				if(actionListener != null) {
					actionListener.onAction();
				}
				break;
			case MotionEvent.ACTION_POINTER_DOWN:
				oldDistance = spacing(event);
				// Spacing of 10 px or less is ignored and the mode stays DRAG, since a tiny
				// oldDistance would make the scale ratio jump.
				if(oldDistance > 10f) {
					savedMatrix.set(currentMatrix);
					midpoint(midPoint, event);
					moveMode = MoveMode.ZOOM;
				}
				break;
			case MotionEvent.ACTION_POINTER_UP:
				// Lifting one finger of a pinch stops all movement until the next down instead of
				// switching back to dragging.
				moveMode = MoveMode.NONE;
				break;
			case MotionEvent.ACTION_UP:
				moveMode = MoveMode.NONE;
				break;
			case MotionEvent.ACTION_MOVE:
				if(moveMode == MoveMode.DRAG) {
					currentMatrix.set(savedMatrix);
					currentMatrix.postTranslate(event.getX() - lastPoint.x, event.getY() - lastPoint.y);
				} else if(moveMode == MoveMode.ZOOM) {
					float newDistance = spacing(event);
					if(newDistance > 10f) {
						currentMatrix.set(savedMatrix);
						float scale = newDistance / oldDistance;
						
						scaleClamped(currentMatrix, scale, midPoint.x, midPoint.y);
					}
				}
				// Runs after every MOVE, whatever the mode.
				constrainToBounds(currentMatrix);
				break;
			}
			
			invalidate();
			return true;
			
		} else {
			return super.onTouchEvent(event);
		}
	}

	public void setBaseActionListener(BaseActionListener listener) {
		actionListener = listener;
	}

	public void setBaseTouchEnabled(boolean enabled) {
		touchEnabled = enabled;
	}

	public void setDoubleTapScaleFactor(float scale) {
		doubleTapScaleFactor = scale;
	}

	public void setSaveState(boolean saveState) {
		this.saveState = saveState;
	}
	
	/**
	 * Minimum is a tenth of the fit scale and maximum twice it but never below 5; e.g. orgScale 3
	 * gives 0.3 and 6.
	 */
	private void setScaleLimits(float orgScale) {
		this.orgScale = orgScale;
		this.minScale = this.orgScale / 10; 
		this.maxScale = Math.max(this.orgScale * 2, 5);
	}

	/**
	 * With free set, the previous bitmap is recycled only if it differs from the new one, under
	 * the lock so onDraw cannot use it. Restoring needs restoreState, a non-null bitmap and a
	 * savedState with matrices; otherwise the bitmap is fitted anew, which resets currentMatrix
	 * but keeps the existing undo stack.
	 */
	public void setBaseBitmap(Bitmap bitmap, boolean free, boolean restoreState) {
		synchronized (lock) {
			if (baseBitmap != null && baseBitmap != bitmap && free) {
				Bitmap oldBitmap = baseBitmap;
				baseBitmap = null;
				oldBitmap.recycle();
			}
			baseBitmap = bitmap;
			
			if(restoreState && this.baseBitmap != null && savedState != null && savedState.hasBaseMatrix()) {
				this.orgScale = savedState.orgScale;
				this.minScale = savedState.minScale; 
				this.maxScale = savedState.maxScale;
				
				baseMatrix = new Matrix();
				baseMatrix.setValues(savedState.baseMatrixValues);
				currentMatrix.setValues(savedState.matrixValues);
				undoStack = parseUndoStack(savedState.basePositionUndoListStr);
				
				savedState = null;
			} else {
				baseMatrix = null;
				initBaseMatrix();
			}
		}
		
		// postInvalidate, unlike invalidate, may be called from a thread other than the UI thread.
		postInvalidate();
	}

	/**
	 * Shifts the image half the way from the tap point toward the view center, then scales about
	 * the center; e.g. in a 1000x800 view a tap at (700, 200) translates by (-100, 100).
	 */
	protected boolean zoomAt(float scale, float x, float y) {
		return translateAndZoom((getWidth() / 2 - x) / 2, (getHeight() / 2 - y) / 2, scale);
	}

	/**
	 * Returns 0 with fewer than two pointers, which fails the callers' 10 px checks.
	 */
	protected float spacing(MotionEvent event) {
		float result = 0f;
		if(event.getPointerCount() >= 2) {
			float x = event.getX(0) - event.getX(1);
			float y = event.getY(0) - event.getY(1);
			result = (float)Math.sqrt(x * x + y * y);
		}
		return result;
	}

	// Keeps the mapped bitmap overlapping the center of the view
	private void constrainToBounds(Matrix matrix) {		      
		// Maps the bitmap's top-left and bottom-right corners; a left or top edge past the view
		// center is pulled back to it, and a right or bottom edge short of the center is pushed
		// out to it.
		if(baseBitmap != null) {
			pointBuffer[0] = 0;
			pointBuffer[1] = 0;
			pointBuffer[2] = baseBitmap.getWidth() - 1;
			pointBuffer[3] = baseBitmap.getHeight() - 1;
			matrix.mapPoints(pointBuffer);
			
			if (pointBuffer[0] > getWidth() * 2 / 4) {
			    matrix.postTranslate((getWidth() * 2 / 4) - pointBuffer[0], 0);
			} else if (pointBuffer[2] < getWidth() / 2) {
			    matrix.postTranslate(getWidth() / 2 - (pointBuffer[2]), 0);
			}

			if (pointBuffer[1] > getHeight() * 2 / 4) {
			    matrix.postTranslate(0, (getHeight() * 2 / 4) - pointBuffer[1]);
			} else if (pointBuffer[3] < getHeight() / 2) {
			    matrix.postTranslate(0, getHeight() / 2 - (pointBuffer[3]));
			}
		}
	}
	
	/**
	 * Returns null while the view or bitmap has a zero dimension; otherwise fits the bitmap into
	 * getBaseRect keeping its aspect ratio and centering it, e.g. 2000x1000 into a 1000x1000 view
	 * gives scale 0.5 and a 250 px vertical offset.
	 */
	protected Matrix computeBaseMatrix(Bitmap bitmap) {
		Matrix result = null;
		int viewWidth = getWidth();
		int viewHeight = getHeight();
		if(viewWidth != 0 && viewHeight != 0 && bitmap.getWidth() != 0 && bitmap.getHeight() != 0) {
			result = new Matrix();
			
			RectF baseRect = getBaseRect(viewWidth, viewHeight, bitmap);
			result.setRectToRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()), 
					baseRect, 
					Matrix.ScaleToFit.CENTER);
		}
		
		return result;
	}
	
	/**
	 * The length check matters because splitting an empty string yields one empty part, which
	 * Float.parseFloat would reject.
	 */
	protected LinkedList<Matrix> parseUndoStack(String string) {
		LinkedList<Matrix> result = new LinkedList<Matrix>();
		
		String[] parts = string.split(";");
		if(string.length() > 0) {
			for(String matrixStr : parts) {
				Matrix matrix = stringToMatrix(matrixStr);
				result.add(matrix);
			}
		}
		return result;
	}
	
	/**
	 * Default target is the whole view; subclasses can return another area.
	 */
	protected RectF getBaseRect(int viewWidth, int viewHeight, Bitmap bitmap) {
		return new RectF(0, 0, viewWidth, viewHeight);
	}

	/**
	 * Moves the mapped bitmap center partly toward the view center, then multiplies the current
	 * scale by zoom about the view center, so zoom is a factor, not an absolute level.
	 */
	public void centerAtZoom(float zoom) {
		PointF offset = new PointF(0, 0);
		if(getBaseCurrentMatrix() != null && getBaseBitmap() != null) {
			centerBuffer[0] = getBaseBitmap().getWidth() / 2.f;
			centerBuffer[1] = getBaseBitmap().getHeight() / 2.f;
			getBaseCurrentMatrix().mapPoints(centerBuffer);
			
			offset = centeringOffset(centerBuffer[0], centerBuffer[1]);
		}
		translateAndZoom (offset.x , offset.y, zoom);
	}
	
	/**
	 * Within 0.1 px the offset is zero; otherwise the full offset is used if it fits the maximum,
	 * else scaled down. Example: 600x800 view, point 500 px away, maximum 250, speed 0.5, so it
	 * moves 250 px toward the center.
	 */
	protected PointF centeringOffset(float x, float y) {
		PointF result = new PointF(0f, 0f);
		float distance = distance(x, y, getWidth() / 2, getHeight() / 2);
	
		if(distance < 0.1f) {
			return result;
		}
	
		float maxTranslate = getMaxPartialPhotoCenteringTranslateDistance();
		float speed = Math.min(1f, maxTranslate / distance);
	
		result.x = (getWidth() / 2 - x) * speed;
		result.y = (getHeight() / 2 - y) * speed;
	
		return result;
	}

	protected float distance(float x1, float y1, float x2, float y2) {
		return (float)Math.sqrt(Math.pow(x1 - x2, 2) + Math.pow(y1 - y2, 2));
	}

	/**
	 * Order is translate, scale about the view center within limits, then constrain to bounds.
	 */
	protected boolean translateAndZoom(float translationX, float translationY, float scale) {
		if(currentMatrix != null) {
			currentMatrix.postTranslate(translationX, translationY);
			scaleClamped(currentMatrix, scale, getWidth() / 2, getHeight() / 2);
			constrainToBounds(currentMatrix);
			
			invalidate();
			
			return true;
		} else {
			return false;
		}
	}
	
	protected void midpoint(PointF point, MotionEvent event) {
		float x = event.getX(0) + event.getX(1);
		float y = event.getY(0) + event.getY(1);
		point.set(x / 2, y / 2);
	}

	/**
	 * Takes the current scale as the larger of the absolute x scale and x skew, then adjusts the
	 * factor so the result stays within minScale and maxScale; e.g. scale 4, max 5, factor 2
	 * becomes 1.25.
	 */
	private void scaleClamped(Matrix matrix, float factor, float centerX, float centerY) {
		matrix.getValues(valueBuffer);
		float scale = Math.max(Math.abs(valueBuffer[Matrix.MSCALE_X]), Math.abs(valueBuffer[Matrix.MSKEW_X]));
	
		if(factor * scale < minScale) {
			factor = minScale / scale;
		} else if(factor * scale > maxScale) {
			factor = maxScale / scale;
		}
		
		matrix.postScale(factor, factor, centerX, centerY);
	}

	public boolean canUndo() {
		return !undoStack.isEmpty();
	}
	
	protected void handleGesture(MotionEvent event) {
		gestureDetector.onTouchEvent(event);
	}
	
	/**
	 * Writes all nine values (MPERSP_2 is the last index) comma-separated; a null matrix gives
	 * null.
	 */
	protected String matrixToString(Matrix matrix) {
		if(matrix == null) {
			return null;
		}
		
		float[] values = new float[Matrix.MPERSP_2 + 1];
		matrix.getValues(values);
		
		StringBuilder result = new StringBuilder();
		for(float value : values) {
			result.append(value);
			result.append(",");
		}
		if(result.length() > 0) {
			result.deleteCharAt(result.length() - 1);
		}
		return result.toString();
	}
	
	/**
	 * Reverses matrixToString; a non-numeric part makes Float.parseFloat throw
	 * NumberFormatException.
	 */
	protected Matrix stringToMatrix(String string) {
		Matrix result = null;
		if(string != null) {
			String[] parts = string.split(",");
			
			float[] values = new float[parts.length];
			for(int i = 0; i < parts.length; i++) {
				values[i] = Float.parseFloat(parts[i]);
			}
			result = new Matrix();
			result.setValues(values);
		}
		return result;
	}

}
