/*
 * Checks undo on three levels: a round trip of EffectProperty lists through
 * EffectPropertyManager's string form, erasing and undoing on a laid-out EffectView, and erase
 * paths kept in the store across a picture replacement. A fourth test covers double-tap zoom on
 * the photo with undo and the zoom cap. The helpers share one geometry: layoutView makes the view
 * 200 x 200, touch and doubleTap send events at (100, 100), and centre renders the view and reads
 * that same pixel.
 */
package com.mobile.bizo.tattoolibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

/**
 * Native graphics mode makes Canvas drawing produce real pixels, which centre's getPixel reads.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EffectUndoTest {

	@Test
	public void undoListSurvivesTheStore() {
		Matrix position = new Matrix();
		position.setTranslate(12f, -3.5f);
		List<EffectProperty> actions = Arrays.asList(new AddEffectAction(), new UndoPositionEffect(position), new EraseEffect(),
				new TransparencyUndoAction(0.5f), new TattooHeightSetting(1.5f), new TattooWidthUndo(0.75f), new FlipHorizontalEffect(),
				new FlipVerticalEffect(), new ColorUndoEffect(Color.RED, Color.BLUE), new ContrastEffect(2f), new BrightnessEffect(-30f),
				new BlurEffect(3f));
		// Order matters, so each restored entry is compared by index, by class and by label
		// resource.
		String stored = EffectPropertyManager.serialize(actions);
		LinkedList<EffectProperty> restored = EffectPropertyManager.deserialize(stored);
		assertEquals(actions.size(), restored.size());
		for (int i = 0; i < actions.size(); i++) {
			assertEquals(actions.get(i).getClass(), restored.get(i).getClass());
			assertEquals(actions.get(i).getLabelResId(), restored.get(i).getLabelResId());
		}
		// Serializing the restored list must give back the exact same string, so nothing the
		// format carries is lost or reordered.
		assertEquals(stored, EffectPropertyManager.serialize(restored));
		// Matrix equality compares the values, so the translation of 12 and -3.5 must come through
		// intact.
		assertEquals(position, ((UndoPositionEffect) restored.get(1)).getMatrix());
		// An empty stored string yields an empty list rather than an error.
		assertTrue(EffectPropertyManager.deserialize("").isEmpty());
	}

	@Test
	public void eraseThenUndoBringsThePixelsBack() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		EffectView view = layoutView(activity);
		Bitmap photo = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
		photo.eraseColor(Color.WHITE);
		// The photo is white all over, so any centre pixel that is not covered by ink reads as
		// white.
		view.setBaseBitmap(photo, false, false);
		Bitmap ink = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
		ink.eraseColor(Color.BLACK);
		// The ink is 100 x 100 and black, with transparency set to 1. The first check shows it
		// covers the view's centre once added.
		EffectEditor tattoo = new EffectEditor(activity, 1, "ink", ink, "resource=0", false, false);
		tattoo.setTransparency(1f);
		view.addTattoo(tattoo, true);
		assertEquals(Color.BLACK, centre(view));

		// In ERASE mode, a press and release at the centre erase ink there, which uncovers the
		// white photo.
		view.setMode(EffectFragment.Mode.ERASE);
		touch(view, MotionEvent.ACTION_DOWN);
		touch(view, MotionEvent.ACTION_UP);
		assertEquals(Color.WHITE, centre(view));

		// undoCurrentTattooAction returns true when it took back an action, here the erase, so the
		// black ink shows again.
		assertTrue(view.undoCurrentTattooAction());
		assertEquals(Color.BLACK, centre(view));
	}

	/** Erasing after the picture is replaced with its erase history cleared is kept in the store and comes back on restore. */
	@Test
	public void eraseAfterReplacingThePictureIsRestored() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// Id 7 is the key that the second EffectEditor, built from the id alone, uses to read back
		// what restoreAll stored.
		EffectEditor tattoo = new EffectEditor(activity, 7, "ink", Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888), "resource=0", false, true);
		tattoo.saveState();
		tattoo.addCircle(10f, 10f, 5f);
		TattooSource next = new AssetPicture(activity.getAssets(), "tattoos/transparent_tattoo.png", "transparent", true, 0, false, false);
		// The replacement asset's bitmap is loaded on this thread before it is handed to
		// replacePicture.
		TattooLoadTask.loadBitmap(activity, next);
		tattoo.replacePicture(next, true);
		tattoo.saveState();
		tattoo.addCircle(20f, 20f, 5f);
		// restoreAll writes the current state to the store. The new editor below then rebuilds its
		// erase path from that store.
		tattoo.restoreAll();

		RectF erased = new RectF();
		new EffectEditor(activity, 7).currentPath().computeBounds(erased, true);
		// The bounds 15..25 are the second circle's centre of 20 plus or minus its radius of 5.
		// The circle at (10, 10) was dropped by the replacement; had it been kept, the bounds
		// would stretch down to 5.
		assertEquals(new RectF(15f, 15f, 25f, 25f), erased);
	}

	/** On the photo a double tap zooms by 1.5 up to the max zoom the view reports, and undo takes a double tap's zoom back. */
	@Test
	public void photoDoubleTapZoomUndoesAndStopsAtMaxZoom() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		EffectView view = layoutView(activity);
		view.setBaseBitmap(Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888), false, false);
		// With touch turned off, the taps reach the photo zoom, as the zoom checks below show.
		view.setTouchEnabled(false);
		long time = SystemClock.uptimeMillis();

		doubleTap(view, time);
		// One double tap multiplies the zoom by 1.5, starting from 1.
		assertEquals(1.5f, view.getCurrentZoom(), 0.001f);
		view.undo();
		assertEquals(1f, view.getCurrentZoom(), 0.001f);

		// 1.5 to the 6th is past any limit, so the zoom ends at the max
		for (int i = 1; i <= 6; i++) {
			// Each pair of taps starts 1000 ms after the one before, so every pair counts as a
			// separate double tap and not as part of a longer run. Six steps give 1.5^6 ≈ 11.4.
			doubleTap(view, time + i * 1000);
		}
		assertEquals(view.getMaxZoom(), view.getCurrentZoom(), 0.001f);
	}

	private static void doubleTap(View view, long time) {
		// The two presses are 150 ms apart and each lasts 50 ms, well inside Android's default
		// double-tap timeout. Every event is at the view's centre.
		view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 100f, 100f, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, 100f, 100f, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(time + 150, time + 150, MotionEvent.ACTION_DOWN, 100f, 100f, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(time + 150, time + 200, MotionEvent.ACTION_UP, 100f, 100f, 0));
	}

	private static void touch(View view, int action) {
		// Sends a single event stamped with the current uptime, used for press or release at the
		// centre.
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 100f, 100f, 0));
	}

	private static int centre(EffectView view) {
		// Draws the whole 200 x 200 view into a fresh bitmap and reads the pixel at (100, 100),
		// its centre.
		Bitmap screen = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(screen));
		return screen.getPixel(100, 100);
	}

	/** An EffectView measured and laid out at 200 x 200 px. */
	private static EffectView layoutView(Activity activity) {
		EffectView view = new EffectView(activity);
		// EXACTLY specs fix the size at 200 x 200 regardless of the view's own preferences, so the
		// centre coordinates used by the helpers are known.
		view.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, 200, 200);
		return view;
	}
}
