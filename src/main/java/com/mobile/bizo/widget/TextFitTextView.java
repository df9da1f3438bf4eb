/*
 * Finds, by binary search over text sizes, the largest size at which the displayed text fits the
 * content area, and applies it. requestFit is the entry point; it runs when the size, text,
 * maximum or mode changes. It either fits this view alone or hands off to the attached TextFitter,
 * which calls computeFitTextSize on every member and then applyFitTextSize with the smallest
 * result. The applyingSize flag keeps a fit from being requested while applyFitTextSize is setting
 * the size.
 */
package com.mobile.bizo.widget;

import android.content.Context;
import android.graphics.text.LineBreaker;
import android.os.Build;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.method.TransformationMethod;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * A text view that sets its text size to the biggest (not above its maximum, by default the size
 * it was created with) at which its text fits its size: within its lines, words unbroken. A
 * wrap_content side does not limit the text. Within a {@link TextFitter} all members share the
 * smallest of their sizes.
 */
public class TextFitTextView extends TextView implements TextFitter.Fittable {
	protected static final float MIN_TEXT_SIZE_SP = 4f;
	protected static final float PRECISION_PX = 0.5f;

	protected float maxSizePx;
	protected boolean fitOnlyHeight;
	protected TextFitter textFitter;
	protected boolean initialized;
	protected boolean applyingSize;

	public TextFitTextView(Context context) {
		super(context);
		init();
	}

	public TextFitTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public TextFitTextView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}

	protected void init() {
		// Captures the size set by XML or the style before any fitting changes it, so that size
		// becomes the default maximum.
		maxSizePx = getTextSize();
		// Until this flag is set, requestFit ignores fits requested from the superclass
		// constructor, for example when it sets the initial text, because maxSizePx is not yet
		// known.
		initialized = true;
	}

	/**
	 * The biggest text size, in sp.
	 */
	public void setMaxSize(float maxSize) {
		maxSizePx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, maxSize, getResources().getDisplayMetrics());
		requestFit();
	}

	/**
	 * Only the height limits the text; it may wrap (within its max lines) over the width.
	 */
	public void setFitOnlyHeight(boolean fitOnlyHeight) {
		this.fitOnlyHeight = fitOnlyHeight;
		requestFit();
	}

	@Override
	public void setTextFitter(TextFitter fitter) {
		this.textFitter = fitter;
	}

	@Override
	public void applyFitTextSize(float sizePx) {
		if (Math.abs(getTextSize() - sizePx) >= 0.01f) {
			applyingSize = true;
			setTextSize(TypedValue.COMPLEX_UNIT_PX, sizePx);
			applyingSize = false;
		}
	}

	@Override
	public float computeFitTextSize(float maxPx) {
		int width = getWidth() - getCompoundPaddingLeft() - getCompoundPaddingRight();
		int height = getHeight() - getCompoundPaddingTop() - getCompoundPaddingBottom();
		ViewGroup.LayoutParams params = getLayoutParams();
		boolean widthLimited = params == null || params.width != ViewGroup.LayoutParams.WRAP_CONTENT;
		boolean heightLimited = params == null || params.height != ViewGroup.LayoutParams.WRAP_CONTENT;
		if ((widthLimited && width <= 0) || (heightLimited && height <= 0)) {
			// A limited side with no room yet means the view has not been laid out; -1 tells a
			// TextFitter to leave this view out.
			return -1;
		}
		float high = Math.min(maxPx, maxSizePx);
		// Example: with a scaled density of 2, 4 sp is 8 px; if the maximum is below that, low
		// equals high and the loop does not run.
		float low = Math.min(high, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, MIN_TEXT_SIZE_SP,
				getResources().getDisplayMetrics()));
		CharSequence text = getFittedText();
		if (text.length() == 0 || fits(text, high, widthLimited ? width : -1, heightLimited ? height : -1)) {
			return high;
		}
		// low is returned even when it was never tested. With low 8 and high 40 the 32 px range
		// halves six times (to 0.5), and the search then stops.
		while (high - low > PRECISION_PX) {
			float middle = (low + high) / 2;
			if (fits(text, middle, widthLimited ? width : -1, heightLimited ? height : -1)) {
				low = middle;
			} else {
				high = middle;
			}
		}
		return low;
	}

	protected CharSequence getFittedText() {
		CharSequence text = getText();
		TransformationMethod method = getTransformationMethod();
		if (method != null) {
			// The fit measures what is displayed, such as the output of a password transformation,
			// rather than the raw text.
			text = method.getTransformation(text, this);
		}
		return text == null ? "" : text;
	}

	/**
	 * Whether the text fits at the size; a negative width or height is no limit.
	 */
	protected boolean fits(CharSequence text, float sizePx, int width, int height) {
		TextPaint paint = new TextPaint(getPaint());
		paint.setTextSize(sizePx);
		// With no width limit the layout is one pixel wider than the text's single-line width, so
		// only explicit line breaks split it.
		int layoutWidth = width >= 0 ? width : (int) Math.ceil(Layout.getDesiredWidth(text, paint)) + 1;
		StaticLayout.Builder builder = StaticLayout.Builder.obtain(text, 0, text.length(), paint, Math.max(1, layoutWidth))
				.setLineSpacing(getLineSpacingExtra(), getLineSpacingMultiplier())
				.setIncludePad(getIncludeFontPadding());
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			builder.setBreakStrategy(LineBreaker.BREAK_STRATEGY_SIMPLE);
		}
		StaticLayout layout = builder.build();
		int maxLines = getMaxLines();
		if (maxLines <= 0) {
			maxLines = Integer.MAX_VALUE;
		}
		int lines = Math.min(layout.getLineCount(), maxLines);
		// In height-only mode, or when the width is unlimited, neither the line count nor word
		// widths are checked; only the height of the first maxLines lines counts.
		if (!fitOnlyHeight && width >= 0) {
			if (layout.getLineCount() > maxLines) {
				return false;
			}
			// no word may be broken over lines
			for (String word : text.toString().split("\\s+")) {
				// A single word wider than the area would be broken across lines by the layout, so
				// that size fails.
				if (paint.measureText(word) > width) {
					return false;
				}
			}
		}
		// getLineTop(lines) is the bottom of the last counted line, that is, the total height of
		// the lines shown.
		return height < 0 || layout.getLineTop(lines) <= height;
	}

	/**
	 * Fits the text now, with the other members of its fitter if it has one.
	 */
	protected void requestFit() {
		if (!initialized || applyingSize) {
			return;
		}
		if (textFitter != null) {
			textFitter.fitAll();
		} else {
			float size = computeFitTextSize(Float.MAX_VALUE);
			if (size >= 0) {
				applyFitTextSize(size);
			}
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (w != oldw || h != oldh) {
			requestFit();
		}
	}

	@Override
	protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
		super.onTextChanged(text, start, lengthBefore, lengthAfter);
		requestFit();
	}
}
