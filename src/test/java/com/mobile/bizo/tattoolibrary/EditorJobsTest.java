/*
 * Drives the advanced editor in EffectFragment over a 300×400 white photo. It covers adding
 * tattoos up to the limit and the option bars for opacity, size, colour, flip and blur. It also
 * covers the layers drawer, delete with the undo bar, filters, drag and pinch gestures with undo,
 * and reuse of tattoo ids after a delete. openEditor sets the static MainActivity.baseBitmapInfo
 * before showEffect, and the teardown clears it together with selectedTattoos, because static
 * state outlives each activity. Most checks render the view with draw before and after a change
 * and compare the two bitmaps with sameAs, rather than testing exact pixels.
 */
package com.mobile.bizo.tattoolibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.MotionEvent.PointerCoords;
import android.view.MotionEvent.PointerProperties;
import android.net.Uri;
import android.widget.ListView;
import android.widget.SeekBar;

import com.mobile.bizo.common.AppLibraryApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import stubserver.StubServer;

/**
 * The advanced editor as MainActivity hosts it, on a loaded photo.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class EditorJobsTest {

	private StubServer server;

	@Before
	public void startServer() throws Exception {
		// The server starts before any activity is built, so HOMECLOUD_IP points at a live port
		// from the first request on.
		server = StubServer.start(0);
		AppLibraryApp.HOMECLOUD_IP = "127.0.0.1:" + server.getPort();
	}

	@After
	public void stopServer() {
		server.stop();
		// These are static fields, so they are reset here to keep one test's photo and selection
		// out of the next test.
		MainActivity.baseBitmapInfo = null;
		MainActivity.selectedTattoos.clear();
	}

	static EffectFragment openEditor(MainActivity activity) {
		Bitmap photo = Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888);
		photo.eraseColor(Color.WHITE);
		BitmapInfo info = new BitmapInfo(Uri.parse("file:///photo.jpg"));
		info.setBitmap(photo);
		// The editor is given its photo through this static field, so the field is set before
		// showEffect.
		MainActivity.baseBitmapInfo = info;
		activity.showEffect(null);
		// Idling lets the posted fragment work run, so findFragmentByTag can return the editor.
		ShadowLooper.idleMainLooper();
		return (EffectFragment) activity.getSupportFragmentManager().findFragmentByTag(MainActivity.FragmentTag.EFFECT.getTag());
	}

	@Test
	public void addTattooThenLimit() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		EffectFragment editor = openEditor(activity);
		assertNotNull(editor.effectView);
		// The photo is already counted as a layer, so the count starts at 1 before any tattoo is
		// added.
		assertEquals(1, editor.effectView.getTattoosCount());

		TattooSource tattoo = activity.getPicturesManager().createTransparentTattoo();
		// loadBitmap is called directly, so the tattoo already has its bitmap when onTattooLoaded
		// receives it.
		TattooLoadTask.loadBitmap(activity, tattoo);
		editor.onTattooLoaded(tattoo);
		assertEquals(2, editor.effectView.getTattoosCount());
		// The new tattoo becomes the active one at index 1, after the photo at index 0.
		assertEquals(1, editor.effectView.getActiveTattooIndex());
		// the layers drawer lists the photo and the tattoo
		assertEquals(2, activity.getLeftDrawerHelper().getLayers().size());

		// ten tattoos at most: the eleventh add is refused
		for (int i = 2; i <= 10; i++) {
			TattooSource next = activity.getPicturesManager().createTransparentTattoo();
			TattooLoadTask.loadBitmap(activity, next);
			editor.onTattooLoaded(next);
		}
		// One photo plus ten tattoos makes 11, which is the count at which further adds are
		// refused.
		assertEquals(11, editor.effectView.getTattoosCount());
		editor.addTattoo();
		assertEquals("You can't add more tattoos", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
	}

	private static EffectEditor addInk(MainActivity activity, EffectFragment editor) {
		TattooSource tattoo = activity.getPicturesManager().createTransparentTattoo();
		TattooLoadTask.loadBitmap(activity, tattoo);
		Bitmap ink = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
		ink.eraseColor(Color.BLACK);
		// Zeroes the left 100×100 square, making it transparent and leaving the right half black.
		// Every later change then shows up in the rendered pixels.
		ink.setPixels(new int[100 * 100], 0, 100, 0, 0, 100, 100);
		tattoo.setBitmap(ink, false);
		editor.onTattooLoaded(tattoo);
		return editor.effectView.getCurrentTattoo();
	}

	static Bitmap draw(EffectView view) {
		// Draws the whole view into an offscreen bitmap of the same size so that two states can be
		// compared with sameAs.
		Bitmap screen = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(screen));
		return screen;
	}

	private static void pick(ListView list, Object wanted) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object item = list.getItemAtPosition(i);
			// Matches either the item itself or an OptionElement of the wanted type. This lets one
			// helper pick both option types and plain list items such as filters.
			if (item == wanted || (item instanceof OptionElement && ((OptionElement) item).type == wanted)) {
				// performItemClick with a null view goes through the list's item-click listener.
				list.performItemClick(null, i, i);
				return;
			}
		}
		throw new AssertionError("no " + wanted + " in the list");
	}

	@Test
	public void optionsChangeTheTattoo() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		EffectFragment editor = openEditor(activity);
		EffectEditor tattoo = addInk(activity, editor);
		ListView options = activity.getRightDrawerHelper().getOptionsListView();
		SeekBar bar = activity.getLeftDrawerHelper().getSeekBar();
		Bitmap before = draw(editor.effectView);

		pick(options, OptionElement.OptionType.OPACITY);
		bar.setProgress(30);
		// Progress 30 on the opacity bar is read back as a transparency of 0.3.
		assertEquals(0.3f, tattoo.getTransparency(), 0.01f);
		Bitmap faded = draw(editor.effectView);
		assertFalse(before.sameAs(faded));

		pick(options, OptionElement.OptionType.HEIGHT);
		bar.setProgress(bar.getMax());
		assertEquals(3f, tattoo.getHeight(), 0.01f);
		pick(options, OptionElement.OptionType.WIDTH);
		bar.setProgress(0);
		// The full height bar gives a height of 3, and a width bar at 0 gives a width of 0.25.
		assertEquals(0.25f, tattoo.getWidth(), 0.01f);
		Bitmap resized = draw(editor.effectView);
		assertFalse(faded.sameAs(resized));

		pick(options, OptionElement.OptionType.COLOR);
		bar.setProgress(bar.getMax() / 2);
		// The middle of the colour bar is not white, so the multiply colour now tints the ink.
		assertNotEquals(Color.WHITE, tattoo.getMulColor());
		Bitmap coloured = draw(editor.effectView);
		assertFalse(resized.sameAs(coloured));

		pick(options, OptionElement.OptionType.FLIP_HORIZONTAL);
		// Flip has no bar: picking it changes the render at once.
		assertFalse(coloured.sameAs(draw(editor.effectView)));
	}

	/** The drawer offers blur for a tattoo layer, and its bar softens the ink. */
	@Test
	public void blurOptionSoftensTheTattoo() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		EffectFragment editor = openEditor(activity);
		EffectEditor tattoo = addInk(activity, editor);
		SeekBar bar = activity.getLeftDrawerHelper().getSeekBar();
		Bitmap sharp = draw(editor.effectView);

		pick(activity.getRightDrawerHelper().getOptionsListView(), OptionElement.OptionType.BLUR);
		bar.setProgress(bar.getMax());
		// The blur bar at its maximum gives a blur of 12.5.
		assertEquals(12.5f, tattoo.getBlur(), 0.01f);
		assertFalse(sharp.sameAs(draw(editor.effectView)));
	}

	/** The layers drawer lists the layers it is given, also in a list of their own. */
	@Test
	public void layersDrawerShowsTheGivenList() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		LeftDrawerHelper drawer = activity.getLeftDrawerHelper();
		Bitmap thumb = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
		java.util.List<Layer> layers = new java.util.ArrayList<Layer>();
		layers.add(new Layer("photo", thumb));
		layers.add(new Layer("tattoo", thumb, 1));
		drawer.setLayers(layers);
		assertEquals(2, drawer.getLayersList().getAdapter().getCount());
		assertEquals("tattoo", ((Layer) drawer.getLayersList().getItemAtPosition(1)).name);
	}

	/** A layer whose picture is replaced releases the new bitmap as its source asks: a pooled one is not recycled. */
	@Test
	public void replacedPictureIsReleasedAsItsSourceAsks() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		EffectEditor tattoo = new EffectEditor(activity, 1, "own", Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888), "resource=0", false, true);
		TattooSource pooled = activity.getPicturesManager().createTransparentTattoo();
		TattooLoadTask.loadBitmap(activity, pooled);
		// The transparent tattoo comes from a pool, so its source reports that its bitmap must not
		// be recycled.
		assertFalse(pooled.shouldRecycle());
		tattoo.replacePicture(pooled, false);
		tattoo.release();
		// Releasing the layer must leave the pooled bitmap usable.
		assertFalse(pooled.getBitmap().isRecycled());
	}

	@Test
	public void deleteThenUndoAndFilter() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		EffectFragment editor = openEditor(activity);
		EffectEditor tattoo = addInk(activity, editor);
		assertEquals(2, editor.effectView.getTattoosCount());

		activity.findViewById(R.id.effect_delete).performClick();
		// Delete removes the current tattoo. The undo bar then restores the same object and makes
		// it current again.
		assertEquals(1, editor.effectView.getTattoosCount());
		activity.findViewById(R.id.lib_undobar_button).performClick();
		assertEquals(2, editor.effectView.getTattoosCount());
		assertEquals(tattoo, editor.effectView.getCurrentTattoo());

		Bitmap plain = draw(editor.effectView);
		pick(activity.getRightDrawerHelper().getOptionsListView(), OptionElement.OptionType.FILTERS);
		pick(activity.getLeftDrawerHelper().getFiltersList(), EffectFilter.values()[3]);
		// The chosen filter is remembered by the fragment, and the render changes with it.
		assertEquals(EffectFilter.values()[3], editor.getSavedFilter());
		assertFalse(plain.sameAs(draw(editor.effectView)));
	}
	private static void touch(EffectView view, int action, float... xy) {
		// xy holds x and y pairs, one pair per pointer, and the pointer ids are assigned 0, 1 and
		// so on in that order.
		int count = xy.length / 2;
		PointerProperties[] props = new PointerProperties[count];
		PointerCoords[] coords = new PointerCoords[count];
		for (int i = 0; i < count; i++) {
			props[i] = new PointerProperties();
			props[i].id = i;
			props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
			coords[i].pressure = 1f;
			coords[i].size = 1f;
		}
		long now = SystemClock.uptimeMillis();
		// Builds one multi-pointer event with the same down and event time, then dispatches it
		// like real touch input.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, count, props, coords, 0, 0, 1f, 1f, 0, 0, 0, 0));
	}

	private static float[] values(EffectEditor tattoo) {
		float[] values = new float[9];
		// Reads the tattoo's 3×3 transform so that the Matrix index constants can pick out
		// translation and scale.
		tattoo.getTransform().getValues(values);
		return values;
	}

	/** Drag moves the current tattoo, a pinch scales it, and each undo brings back the place before that gesture. */
	@Test
	public void dragAndPinchThenUndo() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		EffectFragment editor = openEditor(activity);
		EffectEditor tattoo = addInk(activity, editor);
		EffectView view = editor.effectView;
		float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
		float[] start = values(tattoo);

		touch(view, MotionEvent.ACTION_DOWN, x, y);
		// Two moves of 30,20 add up to 60,40 before the finger lifts.
		touch(view, MotionEvent.ACTION_MOVE, x + 30, y + 20);
		touch(view, MotionEvent.ACTION_MOVE, x + 60, y + 40);
		touch(view, MotionEvent.ACTION_UP, x + 60, y + 40);
		float[] moved = values(tattoo);
		// the view is not zoomed, so the tattoo follows the finger pixel for pixel
		assertEquals(start[Matrix.MTRANS_X] + 60, moved[Matrix.MTRANS_X], 0.5f);
		assertEquals(start[Matrix.MTRANS_Y] + 40, moved[Matrix.MTRANS_Y], 0.5f);
		assertEquals(start[Matrix.MSCALE_X], moved[Matrix.MSCALE_X], 0.001f);

		touch(view, MotionEvent.ACTION_DOWN, x - 50, y);
		// Shifting 1 into the pointer-index bits marks the second finger, at index 1, as the one
		// going down.
		touch(view, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x - 50, y, x + 50, y);
		touch(view, MotionEvent.ACTION_MOVE, x - 100, y, x + 100, y);
		// The second finger lifts before the first, ending the pinch before the single-finger UP.
		touch(view, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x - 100, y, x + 100, y);
		touch(view, MotionEvent.ACTION_UP, x - 100, y);
		float[] grown = values(tattoo);
		// fingers 100 px apart spread to 200 px: twice the scale
		assertEquals(2 * moved[Matrix.MSCALE_X], grown[Matrix.MSCALE_X], 0.01f);
		assertEquals(2 * moved[Matrix.MSCALE_Y], grown[Matrix.MSCALE_Y], 0.01f);

		activity.findViewById(R.id.effect_undo).performClick();
		// Each gesture is one undo step: the first undo restores the matrix after the drag
		// exactly, and the second restores the starting matrix.
		assertTrue(java.util.Arrays.equals(moved, values(tattoo)));
		activity.findViewById(R.id.effect_undo).performClick();
		assertTrue(java.util.Arrays.equals(start, values(tattoo)));
	}

	/** Undoing the active last tattoo selects the one before it, the only tattoo can be replaced, and a tattoo inserted without its matrix follows a drag. */
	@Test
	public void undoReplaceAndInsertKeepAnActiveTattoo() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		EffectFragment editor = openEditor(activity);
		EffectView view = editor.effectView;
		EffectEditor base = view.getCurrentTattoo();
		EffectEditor ink = addInk(activity, editor);

		// undoLastTattoo returns the tattoo it removed, and the tattoo before it, the photo layer,
		// becomes current.
		assertEquals(ink, view.undoLastTattoo());
		assertEquals(base, view.getCurrentTattoo());
		// replaceTattoo returns the tattoo it displaced and makes the given tattoo current.
		assertEquals(base, view.replaceTattoo(ink, true));
		assertEquals(ink, view.getCurrentTattoo());

		assertEquals(ink, view.removeTattooAt(0));
		// After being removed and inserted again at index 0, the tattoo must still follow a drag
		// by the finger's own offset.
		view.insertTattoo(ink, 0, false);
		float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
		float[] start = values(ink);
		touch(view, MotionEvent.ACTION_DOWN, x, y);
		touch(view, MotionEvent.ACTION_MOVE, x + 60, y + 40);
		touch(view, MotionEvent.ACTION_UP, x + 60, y + 40);
		assertEquals(start[Matrix.MTRANS_X] + 60, values(ink)[Matrix.MTRANS_X], 0.5f);
		assertEquals(start[Matrix.MTRANS_Y] + 40, values(ink)[Matrix.MTRANS_Y], 0.5f);
	}

	@Test
	public void deletedTattooIdIsReused() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		EffectFragment editor = openEditor(activity);
		for (int i = 1; i <= 3; i++) {
			// Three inks added in turn get ids 1, 2 and 3.
			assertEquals(i, addInk(activity, editor).getPictureId());
		}
		ListView layers = activity.getLeftDrawerHelper().getLayersList();
		for (int i = 0; i < layers.getAdapter().getCount(); i++) {
			Layer layer = (Layer) layers.getItemAtPosition(i);
			if (layer.index == 2) {
				// Selecting a row in the layers drawer makes that layer's tattoo current. Here
				// that is id 2, which is then deleted.
				layers.performItemClick(null, i, i);
			}
		}
		assertEquals(2, editor.effectView.getCurrentTattoo().getPictureId());
		activity.findViewById(R.id.effect_delete).performClick();
		assertEquals(3, editor.effectView.getTattoosCount());
		// the next add takes the lowest free id (2), not the next after the highest or the count
		editor.addTattoo();
		assertEquals(2, addInk(activity, editor).getPictureId());
		// The photo plus ids 1, 3 and the new 2 gives four layers.
		assertEquals(4, editor.effectView.getTattoosCount());
	}
}
