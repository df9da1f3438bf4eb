/*
 * Checks that TextFitTextView lowers its text size when a single line does not fit the width,
 * keeps its maximum size when it does, and that TextFitGroup gives all its members one size.
 * layOut builds, measures and lays out a view at an exact size, outside any window.
 */
package com.mobile.bizo.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.util.TypedValue;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TextFitTextViewTest {

	private static TextFitTextView layOut(Activity activity, String text, int width, int height) {
		TextFitTextView view = new TextFitTextView(activity);
		view.setLayoutParams(new FrameLayout.LayoutParams(width, height));
		view.setMaxLines(1);
		view.setTextSize(TypedValue.COMPLEX_UNIT_PX, 40);
		// The maximum is 40 px expressed in scaled units; for example, a scaledDensity of 2 gives
		// 20, which is 40 px again, so the start size and the cap agree.
		view.setMaxSize(40 / activity.getResources().getDisplayMetrics().scaledDensity);
		view.setText(text);
		// Exact measure specs fix the view at width × height, so fitting works against exactly
		// that box.
		view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, width, height);
		return view;
	}

	@Test
	public void longTextShrinksToFitAndShortTextKeepsItsSize() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		TextFitTextView shortView = layOut(activity, "Ok", 400, 60);
		// "Ok" fits within 400 px, so the size stays at 40 px.
		assertEquals(40f, shortView.getTextSize(), 0.01f);

		TextFitTextView longView = layOut(activity, "A rather long label that can not fit", 200, 60);
		assertTrue(longView.getTextSize() < 40f);
		// The shrunk text, measured with the view's own paint, fits within the 200 px width.
		assertTrue(longView.getPaint().measureText(longView.getText().toString()) <= 200);
	}

	@Test
	public void groupGivesItsMembersOneSize() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		TextFitTextView shortView = layOut(activity, "Ok", 200, 60);
		TextFitTextView longView = layOut(activity, "A rather long label that can not fit", 200, 60);
		TextFitGroup group = new TextFitGroup();
		// Once grouped, shortView, which alone would stay at 40, takes the long view's smaller
		// size.
		group.add(shortView, longView);
		assertTrue(longView.getTextSize() < 40f);
		assertEquals(longView.getTextSize(), shortView.getTextSize(), 0.01f);
	}
}
