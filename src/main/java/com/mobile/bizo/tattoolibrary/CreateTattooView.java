/*
 * Shows the base image inside a frame inset by 5% of the view on each side, masks it with the
 * tattoo bitmap, and lets the user drag a rectangular selection over it. initBaseMatrix sizes the
 * frame and the default selection once the view has a size. onDraw clips the image and mask to
 * that frame and then draws four edge handles on top. onTouchEvent picks a handle or the interior
 * with hitTest on finger down and feeds each move into resizeSelection, which keeps the selection
 * inside the frame and no smaller than a quarter of it. getSelectedOrgArea turns the selection
 * back into fractions of the base bitmap for callers.
 */
package com.mobile.bizo.tattoolibrary;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class CreateTattooView extends BaseEffectView {
    protected Bitmap tattooBitmap;

    enum SelectMode {
        NONE, LEFT, TOP, RIGHT, BOTTOM, MOVE
    };

    protected static final String SAVED_AREA_KEY = "screenSelectedArea";
    private static final int RED_COLOR = 0xffff0000;
    private static final int MAGENTA_COLOR = 0xffff00ff;

    /**
     * LightingColorFilter multiplies each pixel's RGB by the multiplier's RGB, which is zero here,
     * and then adds the given color, so the arrow becomes a flat red or magenta shape that keeps
     * its own alpha.
     */
    private static final ColorFilter RED_FILTER = new LightingColorFilter(0xff000000, RED_COLOR);
    private static final ColorFilter MAGENTA_FILTER = new LightingColorFilter(0xff000000, MAGENTA_COLOR);

    /**
     * Edges in the base order used by drawHandles; MOVE and NONE are left out because they have no
     * handle.
     */
    private static final SelectMode[] EDGE_MODES = new SelectMode[] {
        SelectMode.LEFT, SelectMode.TOP, SelectMode.RIGHT, SelectMode.BOTTOM 
    };
    
    protected int handleCount;
    protected Bitmap arrowBitmap;
    protected float strokeWidth;
    /**
     * Last finger position seen during a drag; resizeSelection measures each step from it.
     */
    protected Point lastTouch = new Point();
    protected PointF handleStart = new PointF();
    protected PointF handleEnd = new PointF();
    protected Matrix arrowMatrix = new Matrix();
    protected RectF arrowBounds = new RectF();
    protected RectF handleBounds = new RectF();
    protected Paint arrowPaint = new Paint();
    protected List<SelectMode> drawOrder = new ArrayList<SelectMode>();
    /**
     * With DST_IN the tattoo bitmap's alpha multiplies what is already drawn, so the base image
     * survives only where the tattoo is opaque.
     */
    protected Paint maskPaint;

    /**
     * Selection in view pixels; it stays null until initBaseMatrix runs with a non-zero view size
     * or saved state is restored.
     */
    protected Rect selectedArea;
    /**
     * Inset frame, 5% of width and height on each side; the selection is clamped into it.
     */
    protected Rect bounds;
    protected Point minSize;
    protected boolean dragging;
    protected boolean initialized;
    protected Paint strokePaint;
    /**
     * Which part the current gesture holds; NONE when idle. It also decides handle colors.
     */
    protected SelectMode activeMode = SelectMode.NONE;

    /**
     * Total margin per axis; half goes on each side, and the same fraction sizes the handle
     * arrows.
     */
    protected static final PointF MARGIN_FRACTION = new PointF(0.1f, 0.1f);

    public CreateTattooView(Context context) {
        super(context);
        initView(context);
    }

    public CreateTattooView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    public CreateTattooView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    protected void initView(Context context) {
        // Every constructor calls initView; the flag turns repeat calls into no-ops.
        if (!initialized) {
            // The DST_IN mask in onDraw composites against pixels already drawn, so rendering into
            // this view's own hardware layer keeps the mask acting on this view's content.
            setLayerType(View.LAYER_TYPE_HARDWARE, null);

            maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
            
            this.strokePaint = new Paint();
            this.strokePaint.setStyle(Paint.Style.STROKE);
            // 4 dp converted to pixels for the current density, e.g. 8 px at density 2.0.
            this.strokeWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4,
                    getResources().getDisplayMetrics());
            this.strokePaint.setStrokeWidth(strokeWidth);

            this.arrowBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.create_tattoo_arrow);
            // The arrow's own pixel rect, used as the source side of the rect-to-rect mapping in
            // drawHandle.
            this.arrowBounds.set(0, 0, arrowBitmap.getWidth(), arrowBitmap.getHeight());
            initialized = true;
        }
    }

    public void setTattooBitmap(Bitmap originalBitmap, Bitmap inputTattooBitmap) {
        // Assigned first so the mask is already present when setBaseBitmap runs.
        tattooBitmap = inputTattooBitmap;
        setBaseBitmap(originalBitmap, false, true);
    }
    
    /**
     * Returns whether the current selection covers a valid part of the image
     */
    public boolean hasValidSelection() {
        return isValidArea(getSelectedOrgArea());
    }

    /**
     * Get area in original bitmap
     */
    public RectF getSelectedOrgArea() {
        // The base matrix places bitmap pixels in the view, so its inverse takes the selection
        // from view pixels back to bitmap pixels.
        Matrix inverseBaseMatrix = new Matrix();
        getBaseCurrentMatrix().invert(inverseBaseMatrix);
        RectF result = new RectF(selectedArea);
        inverseBaseMatrix.mapRect(result);

        RectF selectedOrgAreaFraction = new RectF();
        Bitmap baseBitmap = getBaseBitmap();
        // Clamp, then normalize: for a 2000 px wide bitmap, left -100 becomes 0 and right 2500
        // becomes 1999/2000 = 0.9995. With no base bitmap the empty rect is returned, and
        // isValidArea rejects it for zero width.
        if (baseBitmap != null) {
            selectedOrgAreaFraction.left = Math.max(0f, result.left) / baseBitmap.getWidth();
            selectedOrgAreaFraction.top = Math.max(0f, result.top) / baseBitmap.getHeight();
            selectedOrgAreaFraction.right = Math.min(baseBitmap.getWidth() - 1, result.right) / baseBitmap.getWidth();
            selectedOrgAreaFraction.bottom = Math.min(baseBitmap.getHeight() - 1, result.bottom) / baseBitmap.getHeight();
        }

        return selectedOrgAreaFraction;
    }

    /**
     * Get selected area in orginal bitmap if valid (eg. some area were
     * selected) otherwise returns null
     */
    public RectF getSelectedOrgAreaIfValid() {
        RectF selectedOrgArea = getSelectedOrgArea();
        if (selectedOrgArea != null && isValidArea(selectedOrgArea)) {
            return selectedOrgArea;
        }
        return null;
    }

    protected boolean isValidArea(RectF selectedOrgArea) {
        // A selection wholly left of the image clamps to left 0 with a negative right, so its
        // width is negative and it fails here.
        return RectF.intersects(selectedOrgArea, new RectF(0, 0, 1, 1)) && selectedOrgArea.width() > 0 && selectedOrgArea.height() > 0;
    }

    @Override
    protected RectF getBaseRect(int viewWidth, int viewHeight, Bitmap bitmap) {
        // Uses the view's current size rather than the passed sizes, e.g. a 1000x800 view gives
        // (50,40,950,760), the same frame as bounds.
        return new RectF((int) (MARGIN_FRACTION.x / 2f * getWidth()), (int) (MARGIN_FRACTION.y / 2f * getHeight()),
                (int) ((1 - MARGIN_FRACTION.x / 2f) * getWidth()), (int) ((1 - MARGIN_FRACTION.y / 2f) * getHeight()));
    }

    @Override
    protected void initBaseMatrix() {
        super.initBaseMatrix();

        if (this.getWidth() > 0 && this.getHeight() > 0) {
            // A non-null selection, such as one restored from saved state, is kept across
            // re-initialization.
            if (this.selectedArea == null) {
                // Default selection is the middle 40% of the view, e.g. (300,240,700,560) for
                // 1000x800.
                this.selectedArea = new Rect((int) (0.3f * this.getWidth()), (int) (0.3f * this.getHeight()),
                        (int) (0.7f * this.getWidth()), (int) (0.7f * this.getHeight()));
            }

            this.bounds = new Rect((int) (MARGIN_FRACTION.x / 2f * this.getWidth()),
                    (int) (MARGIN_FRACTION.y / 2f * this.getHeight()), (int) ((1 - MARGIN_FRACTION.x / 2f) * this
                            .getWidth()), (int) ((1 - MARGIN_FRACTION.y / 2f) * this.getHeight()));
            // E.g. a 900x720 frame gives a minimum of 225x180.
            this.minSize = new Point((int) (this.bounds.width() * 0.25f), (int) (this.bounds.height() * 0.25f));
        }

        invalidate();
    }

    @Override
    @SuppressLint("WrongCall")
    protected void onDraw(Canvas canvas) {
        canvas.save();
        if (bounds != null) {
            // Keeps image and mask inside the frame. The clip is restored before the handles are
            // drawn, so arrows reaching half a handle box past an edge are not cut at the frame.
            canvas.clipRect(bounds);
        }
        super.onDraw(canvas);
        if(tattooBitmap != null) {
            // Drawn with the base image's matrix so the mask shares its placement.
            canvas.drawBitmap(tattooBitmap, this.getBaseCurrentMatrix(), maskPaint);  
        }
        canvas.restore();

        if (this.getBaseBitmap() != null && this.selectedArea != null) {
            this.drawHandles(canvas);
        }
    }

    protected void drawHandles(Canvas canvas) {
        // the active handle is drawn last so it stays on top
        this.drawOrder.clear();
        for (SelectMode mode : EDGE_MODES) {
            if (mode == activeMode) {
                this.drawOrder.add(mode);
            } else {
                this.drawOrder.add(0, mode);
            }
        }

        for (SelectMode mode : this.drawOrder) {
            this.drawHandle(canvas, this.selectedArea, mode);
        }
    }

    private void drawHandle(Canvas canvas, Rect rect, SelectMode mode) {
        // Arrow box of 10% of view width and height, centered on the edge midpoint, e.g. 100x80
        // for a 1000x800 view.
        float hw = MARGIN_FRACTION.x * this.getWidth();
        float hh = MARGIN_FRACTION.y * this.getHeight();

        boolean rot = true;
        boolean draw = true;

        switch (mode) {
        case LEFT:
            rot = false;
            // Lines run half a stroke past each end so adjacent edges meet in full corners without
            // gaps.
            this.handleStart.set(rect.left, rect.top - this.strokeWidth / 2);
            this.handleEnd.set(rect.left, rect.bottom + this.strokeWidth / 2);
            this.handleBounds.set(rect.left - hw / 2, rect.centerY() - hh / 2, rect.left + hw / 2,
                    rect.centerY() + hh / 2);
            break;
        case TOP:
            rot = true;
            this.handleStart.set(rect.left - this.strokeWidth / 2, rect.top);
            this.handleEnd.set(rect.right + this.strokeWidth / 2, rect.top);
            this.handleBounds.set(rect.centerX() - hw / 2, rect.top - hh / 2, rect.centerX() + hw / 2, rect.top + hh
                    / 2);
            break;
        case RIGHT:
            rot = false;
            this.handleStart.set(rect.right, rect.top - this.strokeWidth / 2);
            this.handleEnd.set(rect.right, rect.bottom + this.strokeWidth / 2);
            this.handleBounds.set(rect.right - hw / 2, rect.centerY() - hh / 2, rect.right + hw / 2,
                    rect.centerY() + hh / 2);
            break;
        case BOTTOM:
            rot = true;
            this.handleStart.set(rect.left - this.strokeWidth / 2, rect.bottom);
            this.handleEnd.set(rect.right + this.strokeWidth / 2, rect.bottom);
            this.handleBounds.set(rect.centerX() - hw / 2, rect.bottom - hh / 2, rect.centerX() + hw / 2, rect.bottom
                    + hh / 2);
            break;
        default:
            draw = false;
            break;
        }

        if (draw) {
            // Magenta while the whole selection is moved or this edge is held, red otherwise.
            this.strokePaint.setColor(this.activeMode == SelectMode.MOVE || this.activeMode == mode ? MAGENTA_COLOR
                    : RED_COLOR);
            canvas.drawLine(this.handleStart.x, this.handleStart.y, this.handleEnd.x, this.handleEnd.y,
                    this.strokePaint);

            // CENTER keeps the arrow's aspect ratio and centers it inside handleBounds.
            this.arrowMatrix.setRectToRect(this.arrowBounds, this.handleBounds, Matrix.ScaleToFit.CENTER);

            if (rot) {
                // preRotate turns the arrow 90 degrees about its own center before the scaling, so
                // horizontal edges (TOP, BOTTOM) get a vertical arrow.
                this.arrowMatrix.preRotate(90, this.arrowBitmap.getWidth() / 2, this.arrowBitmap.getHeight() / 2);
            }

            this.arrowPaint
                    .setColorFilter(this.activeMode == SelectMode.MOVE || this.activeMode == mode ? MAGENTA_FILTER
                            : RED_FILTER);

            canvas.drawBitmap(this.arrowBitmap, this.arrowMatrix, this.arrowPaint);
        }
    }

    private SelectMode hitTest(int x, int y) {
        float minDistance = Float.MAX_VALUE;
        // Grab distance per axis is the smaller of 30% of the selection and 15% of the frame, e.g.
        // selection width 400 in a 900 frame gives min(120, 135) = 120 px.
        float thresholdH = Math.min(this.selectedArea.width() * 0.3f, this.bounds.width() * 0.15f);
        float thresholdV = Math.min(this.selectedArea.height() * 0.3f, this.bounds.height() * 0.15f);

        SelectMode result = SelectMode.NONE;

        // Side edges count only within the selection's vertical span; left is tested first and
        // wins when both are in reach.
        if (Math.abs(y - this.selectedArea.centerY()) <= this.selectedArea.height() / 2) {
            float dl = Math.abs(x - this.selectedArea.left);
            float dr = Math.abs(x - this.selectedArea.right);
            if (dl <= thresholdH && dl < minDistance) {
                minDistance = dl;
                result = SelectMode.LEFT;
            } else if (dr <= thresholdH && dr < minDistance) {
                minDistance = dr;
                result = SelectMode.RIGHT;
            }
        }

        // Top and bottom are compared against the chosen side edge's distance, so a closer
        // horizontal edge replaces it; e.g. dl = 50 and dt = 20 gives TOP.
        if (Math.abs(x - this.selectedArea.centerX()) <= this.selectedArea.width() / 2) {
            float dt = Math.abs(y - this.selectedArea.top);
            float db = Math.abs(y - this.selectedArea.bottom);
            if (dt <= thresholdV && dt < minDistance) {
                result = SelectMode.TOP;
            } else if (db <= thresholdV && db < minDistance) {
                result = SelectMode.BOTTOM;
            }
        }

        // A touch inside but away from every edge moves the whole selection; a touch outside gives
        // NONE.
        if (result == SelectMode.NONE && this.selectedArea.contains(x, y)) {
            result = SelectMode.MOVE;
        }

        return result;
    }

    private void resizeSelection(int x, int y, Point from) {
        // Previous minus current, so finger motion is the negative, e.g. moving from 300 to 330
        // gives dx = -30.
        int dx = from.x - x;
        int dy = from.y - y;

        switch (activeMode) {
        case LEFT:
            // The left edge follows the finger, clamped between bounds.left and right - minSize.x;
            // e.g. left 300, right 700, minSize.x 225, dragged +300 reaches 600 but is capped at
            // 475.
            this.selectedArea.left = Math.min(this.selectedArea.right - this.minSize.x,
                    Math.max(this.bounds.left, this.selectedArea.left - dx));
            break;
        case TOP:
            this.selectedArea.top = Math.min(this.selectedArea.bottom - this.minSize.y,
                    Math.max(this.bounds.top, this.selectedArea.top - dy));
            break;
        case RIGHT:
            this.selectedArea.right = Math.max(this.selectedArea.left + this.minSize.x,
                    Math.min(this.bounds.right, this.selectedArea.right - dx));
            break;
        case BOTTOM:
            this.selectedArea.bottom = Math.max(this.selectedArea.top + this.minSize.y,
                    Math.min(this.bounds.bottom, this.selectedArea.bottom - dy));
            break;
        case MOVE:
            // Clamps the shift so the whole rect stays in bounds: left 60 with bounds.left 50 and
            // a 30 px move left gives max(-10, -30) = -10, stopping at the frame.
            dx = Math.min(this.bounds.right - this.selectedArea.right,
                    Math.max(this.bounds.left - this.selectedArea.left, -dx));
            dy = Math.min(this.bounds.bottom - this.selectedArea.bottom,
                    Math.max(this.bounds.top - this.selectedArea.top, -dy));
            this.selectedArea.offset(dx, dy);
            break;
        default:
            break;
        }
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Bundle bundle = null;

        // Casts to Bundle, so the superclass's state must be a Bundle; the selection is stored in
        // view pixels under SAVED_AREA_KEY.
        bundle = (Bundle) super.onSaveInstanceState();
        bundle.putParcelable(SAVED_AREA_KEY, this.selectedArea);

        return bundle;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // Set before the superclass restores, and initBaseMatrix keeps a non-null selection
        // instead of creating the default.
        this.selectedArea = ((Bundle) state).getParcelable(SAVED_AREA_KEY);

        super.onRestoreInstanceState(state);
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Without a base bitmap no handles are drawn, so touches go to the superclass.
        if (this.getBaseBitmap() == null) {
            return super.onTouchEvent(event);
        }

        int x = (int) event.getX();
        int y = (int) event.getY();

        switch (event.getAction() & MotionEvent.ACTION_MASK) {
        case MotionEvent.ACTION_DOWN:
            // Touches missing both selection and handles leave dragging false, so the gesture
            // passes to the superclass.
            this.activeMode = this.hitTest(x, y);
            this.lastTouch.set(x, y);
            this.dragging = this.activeMode != SelectMode.NONE;
            break;
        case MotionEvent.ACTION_MOVE:
            if (this.dragging) {
                this.resizeSelection((int) event.getX(), (int) event.getY(), lastTouch);
                // lastTouch advances even when the edge was clamped, so later moves count from
                // where it stopped and the edge does not catch up to the finger.
                this.lastTouch.set(x, y);
            }
            break;
        case MotionEvent.ACTION_CANCEL:
        case MotionEvent.ACTION_UP:
            this.activeMode = SelectMode.NONE;
            this.dragging = false;
            // Redraws the edges without the highlight.
            this.invalidate();
            break;
        default:
            break;
        }

        // Returning true during a drag claims the gesture so further MOVE events keep arriving;
        // the redraw shows the new selection and highlight.
        if (this.dragging) {
            this.invalidate();
            return true;
        }

        return super.onTouchEvent(event);
    }
}
