/*
 * Keeps weak references to Fittable views and gives them all the smallest of their separately
 * computed fit sizes. Adding a view registers this fitter on it and refits the group; from then on
 * the view calls fitAll itself whenever its size or text changes. A view that reports a negative
 * size because it is not laid out does not limit the result, but it still receives that result.
 */
package com.mobile.bizo.widget;

import android.util.TypedValue;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Gives all its text views one text size: the biggest at which every one of them fits (and not
 * above the fitter's maximum). Views are fitted again whenever their size or text changes.
 */
public class TextFitter {

	/**
	 * A view whose text can be fitted to its size.
	 */
	public interface Fittable {
		/**
		 * The biggest text size in px, not above maxSizePx, at which the text fits the view; a
		 * negative value while the view has no size yet.
		 */
		float computeFitTextSize(float maxSizePx);

		/** Sets the text size in px. */
		void applyFitTextSize(float sizePx);

		void setTextFitter(TextFitter fitter);
	}

	/** Maximum text size in sp; 0 or less means each view's own maximum. */
	protected float maxTextSize;
	/**
	 * Weak references let the views be collected without being removed first; cleared entries are
	 * pruned whenever getViews runs.
	 */
	protected final List<WeakReference<Fittable>> views = new ArrayList<WeakReference<Fittable>>();

	public TextFitter() {
		this(0);
	}

	public TextFitter(float maxTextSize) {
		this.maxTextSize = maxTextSize;
	}

	/**
	 * Sets the maximum text size in sp and fits the views again.
	 */
	public void setMaxTextSize(float maxTextSize) {
		this.maxTextSize = maxTextSize;
		fitAll();
	}

	public void addTextView(Fittable view) {
		if (view == null) {
			return;
		}
		// Adding a view that is already a member only refits; the identity check keeps one entry
		// per view.
		if (!contains(view)) {
			views.add(new WeakReference<Fittable>(view));
			view.setTextFitter(this);
		}
		fitAll();
	}

	/**
	 * Fits the view (after its text has been set) together with the others.
	 */
	public void fit(Fittable view) {
		addTextView(view);
	}

	/**
	 * Fits every view to the size the tightest of them allows. Views not laid out yet are left
	 * out until they are.
	 */
	public void fitAll() {
		float size = Float.MAX_VALUE;
		List<Fittable> members = getViews();
		for (Fittable view : members) {
			float maxPx = Float.MAX_VALUE;
			// Converting the sp maximum needs a view's display metrics, so a member that is not a
			// View is limited only by its own maximum.
			if (maxTextSize > 0 && view instanceof android.view.View) {
				maxPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, maxTextSize,
						((android.view.View) view).getResources().getDisplayMetrics());
			}
			float viewSize = view.computeFitTextSize(maxPx);
			if (viewSize >= 0) {
				// Example: sizes 30, 24 and -1 give 24 to all three views, including the one not
				// yet laid out.
				size = Math.min(size, viewSize);
			}
		}
		// No member had a size yet, so nothing is applied.
		if (size == Float.MAX_VALUE) {
			return;
		}
		for (Fittable view : members) {
			view.applyFitTextSize(size);
		}
	}

	protected List<Fittable> getViews() {
		List<Fittable> result = new ArrayList<Fittable>();
		Iterator<WeakReference<Fittable>> iterator = views.iterator();
		while (iterator.hasNext()) {
			Fittable view = iterator.next().get();
			if (view == null) {
				iterator.remove();
			} else {
				result.add(view);
			}
		}
		return result;
	}

	protected boolean contains(Fittable view) {
		for (Fittable member : getViews()) {
			if (member == view) {
				return true;
			}
		}
		return false;
	}
}
