/*
 * Shows a stack of EffectEditor layers over a base image and lets the user place the active one
 * with drag, pinch scaling and two-finger rotation. It also erases parts of a layer with a
 * circular brush, flips, resizes and colour-adjusts layers, and deletes them through a corner
 * icon. Layer transforms live in the space where the base image is drawn by baseMatrix:
 * inverseMatrix maps current screen points into that space, and renderMatrix maps it back for
 * drawing. tattooMatrix holds the active layer's transform and is the object every gesture edits.
 * setImageBitmap clears tattooMatrix and rebuilds a fit matrix, so each selection method reads the
 * layer's transform first and hands it back afterwards. The static renderTattoos and
 * drawTattoosOnto bake all layers into the base bitmap at its own resolution.
 */
package com.mobile.bizo.tattoolibrary;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.Region.Op;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.Pair;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;

import com.mobile.bizo.tattoolibrary.EffectFragment.Mode;

import java.util.LinkedList;
import java.util.List;

public class EffectView extends BaseEffectView {
	
	/**
	 * Fired on ACTION_UP only when the press began on the delete icon and is released still inside
	 * it; the view removes nothing itself, it only hands over the current tattoo.
	 */
	public interface DeleteTattooCallback {
	    public void onDeleteTattoo(EffectEditor tattoo);
	}
	
	/**
	 * Called for a press in MOVE mode outside the delete icon while first-move layer select is on;
	 * hitTattoo is null when no tattoo's bounds hold the touch.
	 */
	public interface FirstMoveTouchCallback {
	    public void onFirstMoveTouch(EffectEditor hitTattoo, EffectEditor current);
	}

	/**
	 * Only onTattooChanged must be implemented; each other hook does nothing by default.
	 */
	public static abstract class ActionListener {
		
		public void onActionBegin() {}
		
		public void onActionEnd() {}
		
		public void onActionCancel() {}
		
		public abstract void onTattooChanged();
		
		public void onPositionChanged(float x, float y) {}
		
		public void onDragStart() {}
		
		public void onZoomStart() {}
		
		public void onZoomChange() {}
		
		public void onZoomEnd() {}
	}
	
	public static final int NO_INDEX = -1;
	
	private static final String KEY_SUPER_STATE = "EffectView_save";
	private static final String KEY_ACTIVE_TATTOO_INDEX = "activeTattooIndex";
	private static final String KEY_MATRIX = "matrix_save";
	private static final String KEY_ORG_SCALE = "org_scale_save";
	/**
	 * With a fit scale of 0.4 this gives a minimum zoom of 0.4 * 0.025 = 0.01.
	 */
	public static final float DEFAULT_MIN_SCALE_MULT = 0.025f;
	/**
	 * A freshly placed tattoo is scaled to 85% of its fit scale, and getOrgZoom reports that same
	 * product.
	 */
	private static final float FIT_SCALE = 0.85f;
	
	/**
	 * Minimum zoom of the tattoo matrix
	 */
	protected float minZoom;
	/**
	 * Maximum zoom of the tattoo matrix
	 */
	protected float maxZoom;
	
	/**
	 * Fit scale of the current tattoo bitmap, taken from values[0] of the computed base matrix or
	 * from saved state; minZoom and maxZoom are derived from it.
	 */
	protected float scale = 1f;
	/**
	 * Minimum scale = scale * minScaleMult
	 */
	protected float minScaleMult = DEFAULT_MIN_SCALE_MULT;
	
	/**
	 * Null after setImageBitmap until updateBaseMatrix builds a fit matrix, and stays null while
	 * sourceBitmap is null, which turns off touch handling in onTouchEvent.
	 */
	protected Matrix tattooMatrix;
	/**
	 * Move events restart from this snapshot each time, so drag and pinch apply the total change
	 * since the press rather than accumulating per-event deltas.
	 */
	protected Matrix dragStartMatrix = new Matrix();
	protected Matrix invertedMatrix = new Matrix();
	
	/**
	 * Maps tattoo space to screen; rebuilt on every draw from baseMatrix and the current base
	 * matrix.
	 */
	private Matrix renderMatrix = new Matrix();
	/**
	 * Maps screen points into tattoo space; it is refreshed only by updateInverseMatrix, so each
	 * gesture refreshes it at its start.
	 */
	private Matrix inverseMatrix = new Matrix();
	/**
	 * Scratch for the inverse of inverseMatrix, which maps tattoo space back to the screen.
	 */
	private Matrix inverseMatrixCopy = new Matrix();
	
	private MoveMode tattooMoveMode = MoveMode.NONE;
	private PointF dragStartPoint = new PointF();
	private PointF zoomCenter = new PointF();
	private float initialZoomDistance = 1f;
	private PointF zoomStartPoint = new PointF();
	private PointF rotateStartVector = new PointF();
	private PointF previousVector = new PointF();
	private PointF currentVector = new PointF();
	private PointF previousPoint0 = new PointF();
	private PointF previousPoint1 = new PointF();
	private PointF touchPoint0 = new PointF();
	private PointF touchPoint1 = new PointF();
	
	private Rect deleteRect = new Rect();
	
	private Bitmap deleteIconNormal;
	private Bitmap deleteIconPressed;
	
	protected Bitmap sourceBitmap;
	
	private float[] matrixValues = new float[9];
	private float[] clampPoints = new float[2];
	private float[] eraseTouchPoint = new float[2];
	private float[] scaleValues = new float[9];
	private float[] centerPoint = new float[2];
	private float[] rotatePoint = new float[2];
	private float[] sizePoint = new float[2];
	private float[] flipPoint = new float[2];
	private float[] hitPoint = new float[2];
	private float[] deletePoint = new float[2];
	
	private Paint tattooPaint = new Paint();
	private Paint borderPaint = new Paint();
	private Path borderPath = new Path();
	
	private Path clipPath = new Path();
	
	private ColorMatrix filterMatrix = new ColorMatrix();
	
	private Mode mode = Mode.MOVE;
	
	private Path tattooPath = new Path();
	
	private float eraseRadius = 75f;
	private Paint eraserPaint = new Paint();
	private boolean showEraserPreview;
	private float eraserX;
    private float eraserY;

	/**
	 * Drawing order: later entries are painted over earlier ones, and activeTattooIndex indexes
	 * this list.
	 */
	private LinkedList<EffectEditor> tattoos = new LinkedList<EffectEditor>();
	private int activeTattooIndex;
	private ColorFilter filterColorFilter;
	private boolean tattooTouchEnabled = true;
	private ActionListener tattooActionListener;
	private boolean erasing = false;
	private boolean firstMoveLayerSelect = false;
	private FirstMoveTouchCallback firstMoveListener;
	private boolean deleting = false;
    private boolean deletePressed = false;
    private DeleteTattooCallback deleteCallback;
    /**
     * Index read from saved state, held until getAndClearRestoredActiveTattooIndex hands it out
     * once.
     */
    private int restoredActiveIndex = NO_INDEX;

	public EffectView(Context context) {
		super(context);
		initPaints();
	}

	public EffectView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initPaints();
	}

	public EffectView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initPaints();
	}
	
	/**
	 * Example: scale 0.4 with the default multiplier gives minZoom 0.01 and maxZoom max(0.8, 5) =
	 * 5; scale 3 gives maxZoom 6.
	 */
	private void updateScaleBounds(float newScale) {
		scale = newScale;
		minZoom = minScaleMult * scale;
		maxZoom = Math.max(scale * 2f, 5f);
	}
	
	/**
	 * Needs at least two pointers; the vector runs from pointer 0 to pointer 1 and is what
	 * rotateWithTouch measures angles from.
	 */
	private void storeTouchPoints(MotionEvent event) {
		touchPoint0.set(event.getX(0), event.getY(0));
		touchPoint1.set(event.getX(1), event.getY(1));
		currentVector.set(event.getX(1) - event.getX(0), event.getY(1) - event.getY(0));
	}
	
	private void saveTouchState() {
		previousPoint0.set(touchPoint0);
		previousPoint1.set(touchPoint1);
		previousVector.set(currentVector);
	}
	
	private void saveCurrentTattooState() {
		getCurrentTattoo().saveState();
	}
	
	/**
	 * Builds baseMatrix combined with the inverse of the current base matrix, so a screen point is
	 * first unmapped from the current view and then mapped as the base image was laid out. If the
	 * view is zoomed 2x, a 100 px screen step becomes 50 units here.
	 */
	private void updateInverseMatrix() {
		if (baseMatrix != null) {
			getBaseCurrentMatrix().invert(inverseMatrix);
			inverseMatrix.postConcat(baseMatrix);
		}
	}
	
	public void setBitmaps(Bitmap delIcon, Bitmap delIconPressed) {
		this.deleteIconNormal = delIcon;
		this.deleteIconPressed = delIconPressed;
	}
	
	/**
	 * The new tattoo is appended at the end of the list, so it is drawn on top rather than at the
	 * removed tattoo's position; removeCurrentTattoo needs a selected tattoo.
	 */
	public EffectEditor replaceTattoo(EffectEditor newTattoo, boolean keepMatrix) {
		EffectEditor removed = removeCurrentTattoo();
		addTattoo(newTattoo, keepMatrix);
		return removed;
	}
	
	/**
	 * Runs a small state machine: a press on the delete icon becomes a delete gesture, any other
	 * press starts a drag, and a second finger more than 10 px away switches to pinch scale plus
	 * rotation.
	 */
	protected void handleMoveTouch(MotionEvent event) {
	    boolean hit = false;
	    // The hit is computed once per event against the icon rectangle of the current tattoo.
	    Rect deleteRect = getDeleteTattooPos();
	    if (deleteRect != null) {
	        hit = deleteRect.contains((int) event.getX(), (int) event.getY());
	    }
	    switch (event.getAction() & MotionEvent.ACTION_MASK) {
        case MotionEvent.ACTION_UP:
            // A delete gesture fires the callback only if released on the icon; otherwise the
            // finger-up ends any drag or pinch and reports onActionCancel.
            if (deleting) {
                if (hit) {
                    if (deleteCallback != null) {
                        deleteCallback.onDeleteTattoo(getCurrentTattoo());
                    }
                }
                deleting = false;
            } else {
                erasing = false;
                tattooMoveMode = MoveMode.NONE;
                if (tattooActionListener != null) {
                    tattooActionListener.onActionCancel();
                }
            }
            deletePressed = false;
            break;
        case MotionEvent.ACTION_DOWN:
            if (hit) {
                deleting = true;
                deletePressed = true;
            } else {
                deleting = false;
                deletePressed = false;
                erasing = true;
                // The start matrix and point are stored and the inverse matrix refreshed, so the
                // drag delta is converted with the view's zoom at press time.
                dragStartMatrix.set(tattooMatrix);
                dragStartPoint.set(event.getX(), event.getY());
                updateInverseMatrix();
                tattooMoveMode = MoveMode.DRAG;
                if (tattooActionListener != null) {
                    tattooActionListener.onDragStart();
                }
                saveState = false;
            }
            break;
        case MotionEvent.ACTION_MOVE:
            // During a delete gesture, moves only switch the pressed icon on and off as the finger
            // leaves or returns.
            if (deleting) {
                deletePressed = hit;
                break;
            }
            if (tattooMoveMode == MoveMode.DRAG) {
                // Resetting to the start matrix first makes the translation equal to the whole
                // distance from the press point.
                tattooMatrix.set(dragStartMatrix);
                translateMatrixToCenter(tattooMatrix, event.getX(), event.getY());
            } else if (tattooMoveMode == MoveMode.ZOOM) {
                float newDist = spacing(event);
                // Below 10 px between fingers the ratio is unstable, so the scale and rotate steps
                // are skipped for that event.
                if (newDist > 10f) {
                    tattooMatrix.set(dragStartMatrix);
                    // Example: fingers 200 px apart at the start and 300 px now give a factor of
                    // 1.5, which scaleClamped may reduce to stay within the zoom bounds, before
                    // rotation is added.
                    float scale = (newDist / initialZoomDistance);
                    scaleClamped(tattooMatrix, scale, zoomCenter.x, zoomCenter.y);
                    if (tattooActionListener != null) {
                        tattooActionListener.onZoomChange();
                    }
                    rotateWithTouch(tattooMatrix, event);
                }
            }
            break;
        case MotionEvent.ACTION_POINTER_DOWN:
            if (deleting) {
                break;
            }
            // If the fingers start 10 px apart or less, the mode is left unchanged, so an ongoing
            // drag simply continues.
            initialZoomDistance = spacing(event);
            if (initialZoomDistance > 10f) {
                dragStartMatrix.set(tattooMatrix);
                midpoint(zoomCenter, event);
                midpoint(zoomStartPoint, event);
                rotateStartVector.set(event.getX(1) - event.getX(0), event.getY(1) - event.getY(0));
                storeTouchPoints(event);
                tattooMoveMode = MoveMode.ZOOM;
                if (tattooActionListener != null) {
                    tattooActionListener.onZoomStart();
                }
            }
            break;
        case MotionEvent.ACTION_POINTER_UP:
            // Lifting any finger of a pinch ends the gesture entirely; the remaining finger does
            // not resume dragging until a new press.
            tattooMoveMode = MoveMode.NONE;
            if (tattooActionListener != null) {
                tattooActionListener.onActionCancel();
            }
            break;
        }
	}
	
	/**
	 * Returns an eighth of the view width, for example 135 for a 1080 px wide view.
	 */
	protected float pushUndoState() {
		return getWidth() / 8f;
	}
	
	public ActionListener getActionListener() {
		return tattooActionListener;
	}
	
	public int getActiveTattooIndex() {
		return activeTattooIndex;
	}
	
	public int getAndClearRestoredActiveTattooIndex() {
		// An index beyond the current list, for example 3 with only two tattoos, is turned into
		// NO_INDEX; either way the stored value is reset, so a second call returns NO_INDEX.
		if (tattoos == null || restoredActiveIndex >= tattoos.size()) {
			restoredActiveIndex = NO_INDEX;
		}
		int result = restoredActiveIndex;
		restoredActiveIndex = NO_INDEX;
		return result;
	}
	
	/**
	 * NO_INDEX or an index left past the end of the list both yield null.
	 */
	public EffectEditor getCurrentTattoo() {
		if (activeTattooIndex >= 0 && activeTattooIndex < tattoos.size()) {
			return tattoos.get(activeTattooIndex);
		} else {
			return null;
		}
	}
	
	/**
	 * Returns the current zoom, taken from the tattoo matrix when touch is enabled.
	 */
	@Override
	public float getCurrentZoom() {
	    // The length of the mapped x axis, so rotated and flipped tattoos report their real scale.
	    if (isTouchEnabled()) {
	        if (tattooMatrix != null) {
                tattooMatrix.getValues(matrixValues);
                return (float) Math.hypot(matrixValues[Matrix.MSCALE_X], matrixValues[Matrix.MSKEW_Y]);
	        }
	        return 1f;
        } else {
            return super.getCurrentZoom();
	    }
	}
	
	/**
	 * Places a square on the tattoo's top-right bitmap corner: the corner goes through the tattoo
	 * transform into tattoo space, then through the inverse of inverseMatrix onto the screen. Only
	 * shown in MOVE mode with touch on and both icons set.
	 */
	protected Rect getDeleteTattooPos() {
		EffectEditor tattoo = getCurrentTattoo();
		if (tattoo != null && isTouchEnabled() && mode == Mode.MOVE && deleteIconNormal != null && deleteIconPressed != null) {
		    Matrix transform = tattoo.getTransform();
			Bitmap bitmap = tattoo.getBitmap();
			if (bitmap != null && !bitmap.isRecycled() && transform != null) {
				deletePoint[0] = bitmap.getWidth();
                deletePoint[1] = 0;
                transform.mapPoints(deletePoint);
                updateInverseMatrix();
                inverseMatrix.invert(inverseMatrixCopy);
                inverseMatrixCopy.mapPoints(deletePoint);
				// Half the square's side is 6% of the view width; a 1000 px wide view gives a 120
				// px square centred on the corner.
				int size = (int) (getWidth() * 0.06f);
				deleteRect.set((int) deletePoint[0] - size, (int) deletePoint[1] - size, (int) deletePoint[0] + size, (int) deletePoint[1] + size);
				return deleteRect;
			}
		}
		return null;
	}
	
	public float getEraseRadius() {
		return eraseRadius;
	}
	
	protected ColorFilter getFilterColorFilter() {
		return filterColorFilter;
	}
	
	protected ColorMatrix getFilterColorMatrix() {
		return filterMatrix;
	}
	
	public Bitmap getFinalBitmap() {
		// Renders at the base bitmap's own size with EffectFilter.NONE and no label.
		return renderTattoos(baseBitmap, baseMatrix, tattoos, EffectFilter.NONE, null);
	}
	
	protected Matrix getInvertMatrix() {
		// Reuses invertedMatrix, so a result kept by a caller changes on the next call.
		tattooMatrix.invert(invertedMatrix);
		return invertedMatrix;
	}
	
    @Override
	public float getMaxZoom() {
		if (isTouchEnabled()) {
			// Never reports less than 2 while touch is on, even when maxZoom itself is lower.
			return Math.max(maxZoom, 2.0f);
		}
		return super.getMaxZoom();
	}

    @Override
	public float getMinZoom() {
		if (isTouchEnabled()) {
			return minZoom;
		} else {
			return super.getMinZoom();
		}
	}
	
	@Override
	public float getOrgZoom() {
		if (isTouchEnabled()) {
			// Example: a fit scale of 0.4 gives 0.34, matching the size a new tattoo is placed at.
			return scale * FIT_SCALE;
		} else {
			return super.getOrgZoom();
		}
	}
	
	public String getTattooUndoLabel() {
		EffectEditor tattoo = getCurrentTattoo();
		if (tattoo != null) {
			return tattoo.describeLastAction(getContext());
		}
		return "";
	}
	
	public LinkedList<EffectEditor> getTattoos() {
		return tattoos;
	}
	
	public int getTattoosCount() {
		return tattoos.size();
	}
	/**
	 * Clear tattoo canvas. Modifies tattoo.
	 */
	public void clearCurrentTattoo() {
		// Needs a selected tattoo, since clear is called on it without a null check.
		EffectEditor tattoo = getCurrentTattoo();
		tattoo.clear();
		invalidate();
	}
	
	public boolean flipCurrentHorizontal() {
		return flipCurrentTattoo(true, false);
	}
	
	public boolean flipCurrentVertical() {
		return flipCurrentTattoo(false, true);
	}

	protected void initPaints() {
		initLayerType();
		borderPaint.setColor(Color.parseColor("#282828"));
		borderPaint.setStyle(Style.STROKE);
		// Dashes and gaps are both 10 dp and the stroke is 2.5 dp, so the border looks the same
		// across screen densities.
		float dashSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
		borderPaint.setPathEffect(new DashPathEffect(new float[] {dashSize, dashSize}, 0));
		borderPaint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2.5f, getResources().getDisplayMetrics()));
		eraserPaint.setAntiAlias(true);
	}
	
	@SuppressLint("NewApi")
    protected void initLayerType() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
	}
	
	public boolean canUndoCurrentTattoo() {
		EffectEditor tattoo = getCurrentTattoo();
		if (tattoo != null) {
			return tattoo.canUndoAction();
		}
		return false;
	}
	
	public boolean isTouchEnabled() {
		return tattooTouchEnabled;
	}
	
	/**
	 * With NO_INDEX this asks LinkedList.remove for index -1, which throws, so a tattoo must be
	 * selected.
	 */
	public EffectEditor removeCurrentTattoo() {
		return removeTattooAt(activeTattooIndex);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
	    // The effect filter is set on the inherited paint before super.onDraw so the base image is
	    // drawn through it.
	    paint.setColorFilter(filterColorFilter);
		super.onDraw(canvas);
		if (baseBitmap != null && baseMatrix != null) {
		    boolean touchEnabled = isTouchEnabled();
	        baseMatrix.invert(renderMatrix);
		    renderMatrix.postConcat(getBaseCurrentMatrix());
		    canvas.save();
		    // The clip is the base bitmap's outline in screen space, so tattoos are cut off where
		    // they leave the image.
		    clipPath.reset();
		    clipPath.addRect(0, 0, baseBitmap.getWidth(), baseBitmap.getHeight(), Path.Direction.CW);
		    clipPath.transform(getBaseCurrentMatrix());
		    canvas.clipPath(clipPath, Op.INTERSECT);
	        canvas.concat(renderMatrix);
		    for (int i = 0; i < tattoos.size(); i++) {
		        // The active tattoo is drawn with the clip dropped so it stays fully visible
		        // beyond the image while being edited; the clip and transform are then set up
		        // again for the tattoos after it.
		        if (i == activeTattooIndex && touchEnabled) {
		            canvas.restore();
		            canvas.save();
		            canvas.concat(renderMatrix);
		            drawTattoo(canvas, tattoos.get(i), isTouchEnabled());
		            canvas.restore();
                    canvas.save();
                    canvas.clipPath(clipPath, Op.INTERSECT);
                    canvas.concat(renderMatrix);
		        } else {
		            drawTattoo(canvas, tattoos.get(i), false);
		        }
		    }
		    // After this restore the canvas is in plain screen coordinates, where the delete icon
		    // and eraser preview are placed.
		    canvas.restore();
		    Rect deletePos = getDeleteTattooPos();
		    if (deletePos != null) {
		        canvas.drawBitmap(deletePressed ? deleteIconPressed : deleteIconNormal, null, deletePos, null);
		    }
		    drawEraserPreview(canvas);
		}
	}
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// updateBaseMatrix acts only while tattooMatrix is null, so layout gives a bitmap set
		// earlier another chance to get its fit matrix and leaves an existing one alone.
		updateBaseMatrix();
	}
	
	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		if (state instanceof Bundle) {
			// Non-Bundle state is ignored. A missing active index reads as 0 from getInt and is
			// only held until getAndClearRestoredActiveTattooIndex is called.
			Bundle bundle = (Bundle) state;
			if (bundle.containsKey(KEY_ORG_SCALE)) {
				updateScaleBounds(bundle.getFloat(KEY_ORG_SCALE));
			}
			restoredActiveIndex = bundle.getInt(KEY_ACTIVE_TATTOO_INDEX);
			super.onRestoreInstanceState(bundle.getParcelable(KEY_SUPER_STATE));
		}
	}
	
	@Override
	protected Parcelable onSaveInstanceState() {
		Bundle state = new Bundle();
        state.putParcelable(KEY_SUPER_STATE, super.onSaveInstanceState());
		// The matrix and fit scale are written only when a tattoo matrix exists; the fit scale is
		// what restore uses to rebuild the zoom bounds.
		if (tattooMatrix != null) {
			tattooMatrix.getValues(matrixValues);
			state.putFloatArray(KEY_MATRIX, matrixValues);
			state.putFloat(KEY_ORG_SCALE, scale);
		}
		// restoreAll is called on each tattoo before the active index is stored.
		for (EffectEditor tattoo : tattoos) {
			tattoo.restoreAll();
		}
		state.putInt(KEY_ACTIVE_TATTOO_INDEX, activeTattooIndex);
		return state;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
	    Rect deleteRect = getDeleteTattooPos();
        // Layer picking runs only on the first finger-down, in MOVE mode, with the feature on, and
        // not on the delete icon.
        if ((deleteRect == null || !deleteRect.contains((int) event.getX(), (int) event.getY())) && firstMoveLayerSelect && mode == Mode.MOVE && tattoos != null && ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN)) {
	        EffectEditor hitTattoo = null;
	        Float hitDistance = null;
	        for (EffectEditor tattoo : tattoos) {
                Pair<Float, Boolean> hit = hitTestTattoo(tattoo, event.getX(), event.getY());
                if (hit != null) {
                    // Among tattoos whose bounds hold the touch, the one whose centre is nearest
                    // wins. The current tattoo replaces any earlier candidate when hit, but a
                    // later, nearer one can still replace it.
                    if (hit.second && ((hitTattoo == null || hit.first < hitDistance.floatValue()) || tattoo == getCurrentTattoo())) {
                        hitDistance = hit.first;
                        hitTattoo = tattoo;
                    }
                }
            }
	        if (firstMoveListener != null) {
	            firstMoveListener.onFirstMoveTouch(hitTattoo, getCurrentTattoo());
	        }
	    }
		// The event is consumed only when a tattoo bitmap and matrix exist and touch is enabled;
		// in MOVE mode the base gesture handler also sees it.
		if (sourceBitmap != null && tattooMatrix != null && tattooTouchEnabled) {
			if (mode == Mode.MOVE) {
				handleMoveTouch(event);
				handleGesture(event);
			} else if (mode == Mode.ERASE) {
				handleEraseTouch(event);
			}
			invalidate();
			return true;
		} else {
			return super.onTouchEvent(event);
		}
	}
	
	public EffectEditor undoLastTattoo() {
		if (tattoos.isEmpty()) {
			return null;
		}
		// Always removes the last tattoo in the list, which need not be the active one.
		EffectEditor removed = tattoos.removeLast();
		// An active index past the list moves to the new last tattoo, or NO_INDEX once empty.
		if (activeTattooIndex >= tattoos.size()) {
			activeTattooIndex = tattoos.size() - 1;
		}
		EffectEditor tattoo = getCurrentTattoo();
		if (tattoo != null) {
			tattoo.setMode(mode);
			Matrix newRotate = tattoo.getTransform();
			// setImageBitmap clears tattooMatrix and builds a fresh fit matrix. The transform is
			// read before it and handed back after, so the tattoo keeps its placement.
			setImageBitmap(tattoo.getBitmap());
			tattoo.setTransform(newRotate);
			// From here on, tattooMatrix and the object given to setTransform are the same
			// instance.
			tattooMatrix = newRotate;
		}
		invalidate();
		saveState = false;
		return removed;
	}
	
	/**
	 * Runs only while tattooMatrix is null. values[0] is taken as the fit scale for the zoom
	 * bounds.
	 */
	protected void updateBaseMatrix() {
		// Requires sourceBitmap; with no computed base matrix, tattooMatrix stays null.
		if (sourceBitmap != null) {
			if (tattooMatrix == null) {
				tattooMatrix = computeBaseMatrix(sourceBitmap);
				if (tattooMatrix != null) {
					tattooMatrix.getValues(matrixValues);
					updateScaleBounds(matrixValues[0]);
					if (baseMatrix != null) { // adjust matrix to match current to view
						Matrix oldMatrix = new Matrix();
						// Same composition as updateInverseMatrix, which carries the fit matrix
						// from screen space into tattoo space.
						getBaseCurrentMatrix().invert(oldMatrix);
						oldMatrix.postConcat(baseMatrix);
						tattooMatrix.postConcat(oldMatrix);
						// Shrinks the new placement to 85% around the view centre, within the zoom
						// bounds.
						scaleClamped(tattooMatrix, FIT_SCALE, getWidth() / 2, getHeight() / 2);
					}
					invalidate();
				}
			}
		}
	}
	
	public boolean undoCurrentTattooAction() {
	    EffectEditor tattoo = getCurrentTattoo();
	    if (tattoo == null) {
	        return false;
	    }
	    // The popped property applies itself back onto this view; false means there was nothing to
	    // undo.
	    EffectProperty prop = tattoo.popAction();
	    if (prop == null) {
	        return false;
	    }
	    prop.apply(this);
	    return true;
	}
	
	public void undoCurrentTattooErase() {
		EffectEditor tattoo = getCurrentTattoo();
		if (tattoo != null) {
			// Undoes erase strokes, whose snapshots handleEraseTouch stores on each press.
			tattoo.undo();
			invalidate();
		}
		saveState = false;
	}
	
	public void setActionListener(ActionListener listener) {
		tattooActionListener = listener;
	}
	
	public void setActiveTattooIndex(int index) {
		// The index is stored before the list lookup, and LinkedList.get throws for an index
		// outside the list. If the tattoo has no transform, tattooMatrix keeps the fresh fit
		// matrix but is not handed to the tattoo.
		activeTattooIndex = index;
		EffectEditor tattoo = tattoos.get(index);
		tattoo.setMode(mode);
		Matrix newRotate = tattoo.getTransform();
		setImageBitmap(tattoo.getBitmap());
		if (newRotate != null) {
			tattoo.setTransform(newRotate);
			tattooMatrix = newRotate;
		}
		invalidate();
		saveState = false;
	}
	
    /**
     * Sets an absolute zoom: the factor is target over current, so a current zoom of 2 and a
     * target of 3 scale by 1.5, around the tattoo centre and within the zoom bounds.
     */
    public void setCurrentZoom(float scale) {
        if (isTouchEnabled()) {
            EffectEditor tattoo = getCurrentTattoo();
            Matrix matrix = null;
            Bitmap bitmap = null;
            if (tattoo != null) {
                matrix = tattoo.getTransform();
            }
            if (tattoo != null) {
                bitmap = tattoo.getBitmap();
            }
            if (matrix != null && bitmap != null) {
                matrix.getValues(matrixValues);
                float currentZoom = (float) Math.hypot(matrixValues[Matrix.MSCALE_X], matrixValues[Matrix.MSKEW_Y]);
                float newScale = (scale / currentZoom);
                // Get center of the tattoo
                updateInverseMatrix();
                inverseMatrix.invert(inverseMatrixCopy);
                centerPoint[0] = bitmap.getWidth() / 2;
                centerPoint[1] = bitmap.getHeight() / 2;
                // The bitmap centre goes through the transform into tattoo space, then onto the
                // screen; scaleClamped maps it back through inverseMatrix as the pivot.
                matrix.mapPoints(centerPoint);
                inverseMatrixCopy.mapPoints(centerPoint);
                scaleClamped(matrix, newScale, centerPoint[0], centerPoint[1]);
                invalidate();
            }
        }
    }
    
    public void setDeleteTattooCallback(DeleteTattooCallback callback) {
        deleteCallback = callback;
    }
	
	public void setEffectFilter(EffectFilter filter) {
		// The same matrix also ends each tattoo's colour filter, so base and tattoos get the same
		// global effect.
		filterMatrix = createFilterMatrix(filter);
		filterColorFilter = new ColorMatrixColorFilter(filterMatrix);
		invalidate();
	}
	
	public void setEraseRadius(float radius) {
		eraseRadius = radius;
		invalidate();
	}
	
	public void setFirstMoveTouchCallback(FirstMoveTouchCallback callback) {
	    firstMoveListener = callback;
	}
	
	public void setFirstMoveTouchLayerSelect(boolean enabled) {
	    firstMoveLayerSelect = enabled;
	}
	
	@Override
	public void setImageBitmap(Bitmap bm) {
		super.setImageBitmap(bm);
		sourceBitmap = bm;
		tattooMatrix = null;
		updateBaseMatrix();
	}
	
	@Override
	public void setImageResource(int resId) {
		Bitmap bm = BitmapFactory.decodeResource(getResources(), resId);
		setImageBitmap(bm);
	}
	
	public void setMinScaleMult(float minScaleMult) {
		this.minScaleMult = minScaleMult;
		// Bounds are rebuilt from the current fit scale, so the change takes effect at once.
		updateScaleBounds(scale);
	}
	
	public void setMode(Mode mode) {
		EffectEditor tattoo = getCurrentTattoo();
		if (tattoo != null) {
			// The mode is pushed to the active tattoo before the view switches, which matters
			// because drawTattoo reads each tattoo's own mode.
			tattoo.setMode(mode);
		}
		this.mode = mode;
		invalidate();
	}

	public void setShowEraserPreview(boolean showEraserPreview) {
		this.showEraserPreview = showEraserPreview;
		invalidate();
	}
	
	public void setTattooBlur(float blur) {
		EffectEditor tattoo = getCurrentTattoo();
		// Needs a current tattoo and a loaded bitmap; otherwise nothing changes and saveState
		// keeps its value.
		if (tattoo != null && sourceBitmap != null) {
			tattoo.setBlur(blur);
			invalidate();
			saveState = false;
		}
	}
	
	public void setTattooBrightness(float brightness) {
		EffectEditor tattoo = getCurrentTattoo();
		if (tattoo != null && sourceBitmap != null) {
			tattoo.setBrightness(brightness);
			invalidate();
			saveState = false;
		}
	}
	
	public void setTattooContrast(float contrast) {
		EffectEditor tattoo = getCurrentTattoo();
		if (tattoo != null && sourceBitmap != null) {
			tattoo.setContrast(contrast);
			invalidate();
			saveState = false;
		}
	}
	
	public void setTattooHeight(float height) {
		setCurrentTattooSize(null, height);
	}
	
	public void setTattooTransparency(float t) {
		// Unlike the colour setters, only a current tattoo is required.
		EffectEditor tattoo = getCurrentTattoo();
		if (tattoo != null) {
			tattoo.setTransparency(t);
			invalidate();
			saveState = false;
		}
	}
	
	public void setTattooWidth(float width) {
		setCurrentTattooSize(width, null);
	}
	
	public void setTattoos(LinkedList<EffectEditor> tattoos) {
		// Compares references only; the active index is not adjusted to the new list.
		if (this.tattoos != tattoos) {
			this.tattoos = tattoos;
			invalidate();
			saveState = false;
		}
	}
	
	public void setTouchEnabled(boolean touchEnabled) {
		tattooTouchEnabled = touchEnabled;
		invalidate();
	}
	
	public void notifyTattooCanvasChanged() {
		EffectEditor tattoo = getCurrentTattoo();
		// The listener hears only when a tattoo and its bitmap exist.
		if (tattoo != null && sourceBitmap != null) {
			if (tattooActionListener != null) {
				tattooActionListener.onTattooChanged();
			}
		}
	}
	
	protected static ColorMatrix createFilterMatrix(EffectFilter filter) {
		// A null filter gives the identity matrix, leaving colours unchanged.
		if (filter != null) {
			return new ColorMatrix(filter.getMatrix());
		} else {
			return new ColorMatrix();
		}
	}
	
	/**
	 * Draws one layer with its erase path cut out, its transparency and colour filter, and for the
	 * selected layer a dashed border.
	 */
	private void drawTattoo(Canvas canvas, EffectEditor layer, boolean selected) {
		Bitmap b = layer.getBitmap();
		Matrix layerMatrix = layer.getTransform();
		if (b != null && !b.isRecycled() && layerMatrix != null) {
			canvas.save();
			tattooPath.set(layer.currentPath());
			// The path is treated as bitmap-local in MOVE mode and moved by the layer matrix; in
			// other modes it is drawn as already in tattoo space.
			if (layer.getMode() == Mode.MOVE) {
				tattooPath.transform(layerMatrix);
			}
			// Transparency 0.5 gives alpha 127. Values outside 0..1 are clamped to 0..255.
			tattooPaint.setAlpha((int) Math.max(0, Math.min(255, layer.getTransparency() * 255)));
			// DIFFERENCE removes the erased areas from what the bitmap may paint.
			canvas.clipPath(tattooPath, Op.DIFFERENCE);
			tattooPaint.setColorFilter(createTattooColorFilter(layer));
			canvas.drawBitmap(b, layerMatrix, tattooPaint);
			tattooPaint.setColorFilter(null);
			canvas.restore();
			if (selected) {
				// Example: a 400x200 bitmap gets a border 10 units wider and 5 units taller on
				// each side, drawn through the layer matrix so it turns and scales with the
				// tattoo.
				float borderOffsetY = b.getHeight() * 0.025f;
				float borderOffsetX = b.getWidth() * 0.025f;
				borderPath.reset();
				borderPath.addRect(-borderOffsetX, -borderOffsetY, b.getWidth() + borderOffsetX, b.getHeight() + borderOffsetY, Path.Direction.CW);
				canvas.save();
				canvas.concat(layerMatrix);
				canvas.drawPath(borderPath, borderPaint);
				canvas.restore();
			}
		}
	}
	
    /**
     * ColorMatrix arrays are 4x5 row-major. Indices 0, 6, 12 and 18 are the channel gains, and 4,
     * 9 and 14 are the RGB offsets. Each channel is scaled by the multiply color's fraction, and
     * the add color is added on top.
     */
    protected ColorFilter createTattooColorFilter(EffectEditor tattoo) {
        return createTattooColorFilter(tattoo, filterMatrix);
    }

    /**
     * Applied to a pixel, brightness is added first, then contrast, then the multiply and add
     * colours, and last the global filter.
     */
    protected static ColorFilter createTattooColorFilter(EffectEditor tattoo, ColorMatrix filterMatrix) {
        ColorMatrix colorMatrix = new ColorMatrix();
        float[] tattooMatrixValues = colorMatrix.getArray();
        tattooMatrixValues[0] = Color.red(tattoo.getMulColor()) / 255f;// r.red
        tattooMatrixValues[6] = Color.green(tattoo.getMulColor()) / 255f;// g.green;
        tattooMatrixValues[12] = Color.blue(tattoo.getMulColor()) / 255f;// b.blue;
        tattooMatrixValues[18] = 1f;// a.alpha;
        tattooMatrixValues[4] = Color.red(tattoo.getAddColor());// r offset
        tattooMatrixValues[9] = Color.green(tattoo.getAddColor());// g offset
        tattooMatrixValues[14] = Color.blue(tattoo.getAddColor());// b offset
        tattooMatrixValues[19] = 0f;// a offset

        // contrast around mid-gray
        float s = tattoo.getContrast();
        // With contrast 1 the offset is 0 and nothing changes. With 0.5 the offset is 63.75, so
        // 255 becomes 191.25, 0 becomes 63.75, and 127.5 stays put.
        float f2 = (1f - s) / 2f * 255f;
        
        ColorMatrix saturationMatrix = new ColorMatrix();
        float[] saturationMatrixValues = saturationMatrix.getArray();
        saturationMatrixValues[0] = s;
        saturationMatrixValues[6] = s;
        saturationMatrixValues[12] = s;
        
        saturationMatrixValues[4] = f2;
        saturationMatrixValues[9] = f2;
        saturationMatrixValues[14] = f2;

        float val = tattoo.getBrightness();
        
        ColorMatrix brightnessMatrix = new ColorMatrix();
        float[] brightnessMatrixValues = brightnessMatrix.getArray();
        // Brightness is an offset in 0..255 units added to each of red, green and blue.
        brightnessMatrixValues[4] = val;
        brightnessMatrixValues[9] = val;
        brightnessMatrixValues[14] = val;

        ColorMatrix combinedMatrix = new ColorMatrix();
        // setConcat(a, b) applies b first, so brightness runs before contrast, and each postConcat
        // runs after everything already combined.
        combinedMatrix.setConcat(saturationMatrix, brightnessMatrix);
        combinedMatrix.postConcat(colorMatrix);
        if (filterMatrix != null) {
        	combinedMatrix.postConcat(filterMatrix);
        }

        return new ColorMatrixColorFilter(combinedMatrix);
    }
	
	/**
	 * @param canvas
	 * @return True if preview will be drawn
	 */
	private boolean drawEraserPreview(Canvas canvas) {
		// The preview follows the last erase point while an erase stroke is active; otherwise,
		// when showEraserPreview is set, it sits at the canvas centre.
		boolean isEraseMode = mode == Mode.ERASE && isTouchEnabled() && erasing;
		if (!isEraseMode && !showEraserPreview) {
			return false;
		}
		float x;
        float y;
		if (isEraseMode) {
			x = eraserX;
            y = eraserY;
		} else {
			x = canvas.getWidth() / 2;
			y = canvas.getHeight() / 2;
		}
		eraserPaint.setStyle(Style.FILL);
		eraserPaint.setColor(Color.WHITE);
		// A white disc with a 3 px black outline, drawn at the screen radius.
		canvas.drawCircle(x, y, eraseRadius, eraserPaint);
		eraserPaint.setStyle(Style.STROKE);
		eraserPaint.setStrokeWidth(3f);
		eraserPaint.setColor(Color.BLACK);
		canvas.drawCircle(x, y, eraseRadius, eraserPaint);
		return true;
	}
	
	private void translateMatrixToCenter(Matrix matrix, float x, float y) {
		// The finger's offset is scaled by the inverse matrix's axis scales. With the view zoomed
		// 2x, a 100 px drag moves the tattoo 50 units, which renders as 100 px again. Only the
		// scale entries are read.
		inverseMatrix.getValues(scaleValues);
		matrix.postTranslate((x - dragStartPoint.x) * scaleValues[Matrix.MSCALE_X], (y - dragStartPoint.y) * scaleValues[Matrix.MSCALE_Y]);
	}
	
	/**
	 * The factor is clamped so that the larger of the first two matrix entries stays within
	 * minZoom..maxZoom. Example: an entry of 4 with factor 2 would give 8, above maxZoom 5, so the
	 * factor becomes 1.25.
	 */
	private void scaleClamped(Matrix matrix, float scale, float cx, float cy) {
		matrix.getValues(matrixValues);
		float maxSc = Math.max(Math.abs(matrixValues[0]), Math.abs(matrixValues[1]));
		float r = maxSc * scale;
		if (r < minZoom) {
			scale = minZoom / maxSc;
		} else if (r > maxZoom) {
			scale = maxZoom / maxSc;
		}
		centerPoint[0] = cx;
		centerPoint[1] = cy;
		// The pivot arrives in screen coordinates and is mapped into tattoo space, where the
		// matrix works.
		inverseMatrix.mapPoints(centerPoint);
		matrix.postScale(scale, scale, centerPoint[0], centerPoint[1]);
		matrix.getValues(matrixValues);
		maxSc = Math.max(Math.abs(matrixValues[0]), Math.abs(matrixValues[1]));
	}
	
	/**
	 * Mirrors around the tattoo centre in tattoo space. The tattoo is held in MOVE mode around the
	 * matrix change and set back after, as in setCurrentTattooSize and applySnapshot.
	 */
	private boolean flipCurrentTattoo(boolean horizontal, boolean vertical) {
		EffectEditor tattoo = getCurrentTattoo();
		if (tattoo != null && sourceBitmap != null) {
			final Mode previousMode = tattoo.getMode();
			tattoo.setMode(Mode.MOVE);
			flipPoint[0] = sourceBitmap.getWidth() / 2f;
			flipPoint[1] = sourceBitmap.getHeight() / 2f;
			tattooMatrix.mapPoints(flipPoint);
			tattooMatrix.postScale(horizontal ? -1 : 1, vertical ? -1 : 1, flipPoint[0], flipPoint[1]);
			tattoo.setMode(previousMode);
			invalidate();
			saveState = false;
			return true;
		}
		return false;
	}
	
	private void setCurrentTattooSize(Float newWidth, Float newHeight) {
		EffectEditor tattoo = getCurrentTattoo();
		if (tattoo != null && sourceBitmap != null) {
			final Mode previousMode = tattoo.getMode();
			tattoo.setMode(Mode.MOVE);
			sizePoint[0] = sourceBitmap.getWidth() / 2f;
			sizePoint[1] = sourceBitmap.getHeight() / 2f;
			tattooMatrix.mapPoints(sizePoint);
			// Example: a stored width of 200 and a new width of 300 give a factor of 1.5 on x
			// only; a null side keeps factor 1. No zoom clamp applies here.
			float scaleX = newWidth != null ? newWidth / tattoo.getWidth() : 1;
			float scaleY = newHeight != null ? newHeight / tattoo.getHeight() : 1;
			
			tattooMatrix.postScale(scaleX, scaleY, sizePoint[0], sizePoint[1]);
			if (newWidth != null) {
				tattoo.setWidth(newWidth);
			}
			if (newHeight != null) {
				tattoo.setHeight(newHeight);
			}
			tattoo.setMode(previousMode);
			invalidate();
			saveState = false;
		}
	}
	
	public void setCurrentTattooColors(int mulColor, int addColor) {
		EffectEditor tattoo = getCurrentTattoo();
		if (tattoo != null && sourceBitmap != null) {
			tattoo.setColors(mulColor, addColor);
			invalidate();
			saveState = false;
		}
	}
	
	/**
	 * Turns the tattoo about its centre, mapped through the matrix after scaling, by 1.5 times the
	 * angle between the start and current finger vectors.
	 */
	private boolean rotateWithTouch(Matrix rm, MotionEvent event) {
		rotatePoint[0] = sourceBitmap.getWidth() / 2;
		rotatePoint[1] = sourceBitmap.getHeight() / 2;
		rm.mapPoints(rotatePoint);
		if (event.getActionIndex() < 2) {
			saveTouchState();
			storeTouchPoints(event);
			// Example: turning the fingers 30 degrees rotates the tattoo 45 degrees.
			double rot = (Math.atan2(currentVector.y, currentVector.x) - Math.atan2(rotateStartVector.y, rotateStartVector.x)) * 1.5;
			float angle = (float) (rot * 180 / Math.PI);
			rm.postRotate(angle, rotatePoint[0], rotatePoint[1]);
			return true;
		} else {
			return false;
		}
	}

    /**
     * Returns null when the bitmap is missing or recycled or there is no transform. Otherwise it
     * gives the screen distance from the touch to the tattoo centre, and whether the touch lies
     * inside the bitmap.
     */
    protected Pair<Float, Boolean> hitTestTattoo(EffectEditor tattoo, float x, float y) {
        float dist = 0;
        boolean inMatrixBounds = false;
        Bitmap b = tattoo.getBitmap();
        Matrix layerMatrix = tattoo.getTransform();
        if (b != null && !b.isRecycled() && layerMatrix != null) {
            updateInverseMatrix();
            inverseMatrix.invert(inverseMatrixCopy);
            hitPoint[0] = x;
            hitPoint[1] = y;
            // The touch goes screen to tattoo space, then through the tattoo's inverse transform
            // into bitmap pixels, where bounds are checked half-open.
            inverseMatrix.mapPoints(hitPoint);
            Matrix inverseTransform = tattoo.invertTransform();
            inverseTransform.mapPoints(hitPoint);
            if (hitPoint[0] >= 0 && hitPoint[0] < b.getWidth() &&
                    hitPoint[1] >= 0 && hitPoint[1] < b.getHeight()) {
                inMatrixBounds = true;
            }
            // distance from the touch to the tattoo's center
            hitPoint[0] = b.getWidth() / 2;
            hitPoint[1] = b.getHeight() / 2;
            layerMatrix.mapPoints(hitPoint);
            inverseMatrixCopy.mapPoints(hitPoint);
            dist = distance(x, y, hitPoint[0], hitPoint[1]);
        } else {
            return null;
        }
        return new Pair<Float, Boolean>(dist, inMatrixBounds);
    }
	
	public void applySnapshot(UndoPositionEffect snapshot) {
		EffectEditor tattoo = getCurrentTattoo();
		if (tattoo != null) {
			final Mode previousMode = tattoo.getMode();
			tattoo.setMode(Mode.MOVE);
			// Matrix.set copies the snapshot's values, so the snapshot itself is not tied to the
			// live matrix.
			tattooMatrix.set(snapshot.getMatrix());
			tattoo.setMode(previousMode);
			invalidate();
			saveState = false;
		}
	}
	
	private void eraseAt(int x, int y) {
		eraseTouchPoint[0] = x;
		eraseTouchPoint[1] = y;
		// inverseMatrix must already be current; handleEraseTouch refreshes it once at the start
		// of each stroke.
		inverseMatrix.mapPoints(eraseTouchPoint);
		eraserX = x;
		eraserY = y;
		EffectEditor tattoo = getCurrentTattoo();
		// mapRadius converts the screen radius into tattoo space, so the brush keeps the same
		// on-screen size at any view zoom.
		tattoo.addCircle(eraseTouchPoint[0], eraseTouchPoint[1], inverseMatrix.mapRadius(eraseRadius));
		invalidate();
		if (tattooActionListener != null) {
			// The position is reported as a fraction of the view, for example x 540 in a 1080 px
			// wide view gives 0.5.
			tattooActionListener.onPositionChanged(x * 1f / getWidth(), y * 1f / getHeight());
		}
	}
	
	protected void handleEraseTouch(MotionEvent event) {
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			erasing = true;
			// Each new erase stroke snapshots the erase path, so undo can bring it back, before
			// drawing its first circle. The inverse matrix is refreshed once per stroke.
			saveCurrentTattooState();
			updateInverseMatrix();
			eraseAt((int) event.getX(), (int) event.getY());
			if (tattooActionListener != null) {
				tattooActionListener.onActionBegin();
			}
			saveState = false;
			break;
		case MotionEvent.ACTION_MOVE:
			eraseAt((int) event.getX(), (int) event.getY());
			break;
		case MotionEvent.ACTION_CANCEL:
		// Unlike the move handler, a cancelled gesture ends the stroke the same way as lifting the
		// finger.
		case MotionEvent.ACTION_UP:
			erasing = false;
			if (tattooActionListener != null) {
				tattooActionListener.onActionEnd();
			}
			break;
		}
	}
	
	public void addTattoo(EffectEditor tattoo, boolean keepMatrix) {
		// Appends at the end, so the new tattoo is drawn on top and becomes active.
		insertTattoo(tattoo, tattoos.size(), keepMatrix);
	}
	
	public void insertTattoo(EffectEditor tattoo, int index, boolean keepMatrix) {
		// Tattoos at or after the index shift one place up, and the new one becomes active at the
		// index.
		tattoos.add(index, tattoo);
		tattoo.setMode(mode);
		Matrix newRotate = tattoo.getTransform();
		setImageBitmap(tattoo.getBitmap());
		// Without keepMatrix the new tattoo gets the fresh fit matrix, and so does a tattoo with
		// no transform at all.
		if (newRotate != null && keepMatrix) {
			tattoo.setTransform(newRotate);
			tattooMatrix = newRotate;
		}
		if (tattoo.getTransform() == null || !keepMatrix) {
			tattoo.setTransform(tattooMatrix);
		}
		activeTattooIndex = index;
		invalidate();
		saveState = false;
	}
	
	public void zoomAtCurrentTattoo(float newScale) {
        // Falls back to the view centre when there is no tattoo matrix or bitmap.
        PointF center = new PointF(getWidth()/2, getHeight()/2);
        if (tattooMatrix != null && sourceBitmap != null) {
            centerPoint[0] = sourceBitmap.getWidth() / 2f;
            centerPoint[1] = sourceBitmap.getHeight() / 2f;
            updateInverseMatrix();
            // inverseMatrix is inverted in place and then combined with tattooMatrix, so it holds
            // a bitmap-to-screen mapping until the next updateInverseMatrix.
            inverseMatrix.invert(inverseMatrix);
            inverseMatrix.preConcat(tattooMatrix);
            inverseMatrix.mapPoints(centerPoint);
            center.set(centerPoint[0], centerPoint[1]);
        }
        zoomAt(newScale, center.x, center.y);
    }

	public EffectEditor removeTattooAt(int index) {
		// LinkedList.remove throws for an index outside the list. Afterwards the last remaining
		// tattoo is selected, not the one next to the removed one.
		EffectEditor removed = tattoos.remove(index);
		// Selects the last remaining tattoo, or none once the list is empty.
		if (tattoos.isEmpty()) {
			activeTattooIndex = NO_INDEX;
		} else {
			setActiveTattooIndex(getTattoosCount() - 1);
		}
		return removed;
	}
	
	public static Bitmap renderTattoos(Bitmap baseBitmap, Matrix baseMatrix, List<EffectEditor> tattoos, EffectFilter filter, TattooLabel label) {
		// The result is always ARGB_8888 at the base bitmap's size, independent of the view.
		Bitmap finalBitmap = Bitmap.createBitmap(baseBitmap.getWidth(), baseBitmap.getHeight(), Config.ARGB_8888);
		drawTattoosOnto(baseBitmap, finalBitmap, baseMatrix, tattoos, filter, label);
		return finalBitmap;
	}
	
	/**
	 * Draws the base bitmap unmoved, then each tattoo mapped into base-bitmap pixels with its
	 * erase path cut out, then the label if it is visible and non-empty.
	 */
	public static void drawTattoosOnto(Bitmap baseBitmap, Bitmap onBitmap, Matrix fitMatrix, List<EffectEditor> tattoos, EffectFilter filter, TattooLabel label) {
		Paint paint = new Paint();
		ColorMatrix filterMatrix = createFilterMatrix(filter);
		paint.setColorFilter(new ColorMatrixColorFilter(filterMatrix));
		Matrix invertedRotate = new Matrix();
		Canvas canvas = new Canvas(onBitmap);
		canvas.drawBitmap(baseBitmap, new Matrix(), paint);
		for (EffectEditor tattoo : tattoos) {
			Bitmap b = tattoo.getBitmap();
			Matrix rotate = tattoo.getTransform();
			// Tattoos with no bitmap or no transform are skipped.
			if (b != null && rotate != null) {
				canvas.save();
				Matrix invRotate = new Matrix();
				// The inverse of the fit matrix, combined after the tattoo transform, maps tattoo
				// bitmap pixels onto base-bitmap pixels.
				fitMatrix.invert(invRotate);
				invRotate.preConcat(rotate);
				Path finalPath = new Path(tattoo.currentPath());
				// In ERASE mode the path is held in tattoo space, so it is first brought back to
				// bitmap space; both modes then go through invRotate.
				if (tattoo.getMode() == Mode.ERASE) {
					rotate.invert(invertedRotate);
					finalPath.transform(invertedRotate);
				}
				finalPath.transform(invRotate);
				canvas.clipPath(finalPath, Op.DIFFERENCE);
				// One paint serves the base bitmap and all tattoos. The base is drawn before any
				// alpha is set, so only tattoos get their transparency alpha and, as on screen, their
				// own colour filter.
				paint.setAlpha((int) Math.max(0, Math.min(255, tattoo.getTransparency() * 255)));
				paint.setColorFilter(createTattooColorFilter(tattoo, filterMatrix));
				canvas.drawBitmap(b, invRotate, paint);
				canvas.restore();
			}
		}
		if (label != null && label.isVisible() && label.text.length() > 0) {
			drawLabel(canvas, label);
		}
		try {
		    // Detaches the canvas from the output bitmap; a NullPointerException from this call is
		    // swallowed.
		    canvas.setBitmap(null);
		} catch (NullPointerException ex) {
		    // ignored
		}
	}
	
	private void constrainToBounds(Matrix tattooMatrix) {
		clampPoints[0] = sourceBitmap.getWidth() / 2f;
		clampPoints[1] = sourceBitmap.getHeight() / 2f;
		tattooMatrix.mapPoints(clampPoints);
		
		if (clampPoints[0] > this.getWidth()) {
			tattooMatrix.postTranslate(this.getWidth() - clampPoints[0], 0);
		} else if (clampPoints[0] < 0) {
			tattooMatrix.postTranslate(0 - clampPoints[0], 0);
		}
		
		if (clampPoints[1] > this.getHeight()) {
			tattooMatrix.postTranslate(0, this.getHeight() - clampPoints[1]);
		} else if (clampPoints[1] < 0) {
			tattooMatrix.postTranslate(0, 0 - clampPoints[1]);
		}
		
	}
	
	/**
	 * Label bounds are fractions of the canvas. The text is measured at 20 px, resized to fit the
	 * box, aligned by gravity, then filled and outlined.
	 */
	private static void drawLabel(Canvas graphics, TattooLabel label) {
		Rect textBounds = new Rect();
		Paint textPaint = new Paint();
		textPaint.setAntiAlias(true);
		textPaint.setTextAlign(Paint.Align.CENTER);
		float textSize = 20f;
		textPaint.setTextSize(textSize);
		textPaint.getTextBounds(label.text, 0, label.text.length(), textBounds);

		Rect labelBounds = new Rect(
		        (int) (label.bounds.left * graphics.getWidth()),
				(int) (label.bounds.top * graphics.getHeight()),
				(int) (label.bounds.right * graphics.getWidth()),
				(int) (label.bounds.bottom * graphics.getHeight()));

		// Example: a 400x100 box and text measuring 200x15 at 20 px give ratios 2 and 6.67. The
		// smaller wins, so the size becomes 40 and the text keeps its shape.
		float scaleX = (float) labelBounds.width() / (float) textBounds.width();
		float scaleY = (float) labelBounds.height() / (float) textBounds.height();

		textSize *= Math.min(scaleX, scaleY);
		textPaint.setTextSize(textSize);
		textPaint.getTextBounds(label.text, 0, label.text.length(), textBounds);

		Point textLocation = new Point();
		// textLocation.x/y == bottom-left corner coordinates
		textLocation.x = labelBounds.centerX();
		// The baseline is put so the measured text height is centred vertically in the box.
		textLocation.y = (int) (labelBounds.centerY() - textPaint.descent() + (textBounds.height() / 2));

		// TOP or BOTTOM moves the text by half the spare height, and LEFT/START or RIGHT/END by
		// half the spare width, to reach that edge.
		if ((label.gravity & Gravity.TOP) == Gravity.TOP) {
			textLocation.y -= (labelBounds.height() - textBounds.height()) / 2;
		} else if ((label.gravity & Gravity.BOTTOM) == Gravity.BOTTOM) {
			textLocation.y += (labelBounds.height() - textBounds.height()) / 2;
		}

		if ((label.gravity & Gravity.LEFT) == Gravity.LEFT || (label.gravity & Gravity.START) == Gravity.START) {
			textLocation.x -= (labelBounds.width() - textBounds.width()) / 2;
		} else if ((label.gravity & Gravity.RIGHT) == Gravity.RIGHT || (label.gravity & Gravity.END) == Gravity.END) {
			textLocation.x += (labelBounds.width() - textBounds.width()) / 2;
		}

		textPaint.setStyle(Paint.Style.FILL);
		textPaint.setColor(label.textColor);
		graphics.drawText(label.text, textLocation.x, textLocation.y, textPaint);

		textPaint.setStyle(Paint.Style.STROKE);
		// The outline is drawn after the fill, with a width of 3% of the text height, in the
		// stroke colour.
		textPaint.setStrokeWidth(textBounds.height() * 0.03f);
		textPaint.setColor(label.strokeColor);
		graphics.drawText(label.text, textLocation.x, textLocation.y, textPaint);
	}
}
