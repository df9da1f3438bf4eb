/*
 * Drives MainActivity into the simple editor and checks that an option in its strip opens the bar
 * panel and that moving the bar changes the drawn tattoo. Each test gets a StubServer on a free
 * port, and the app's requests are sent to it. Afterwards the static state that MainActivity keeps
 * across activities is reset, so the next test starts with no base bitmap and no selected tattoos.
 */
package com.mobile.bizo.tattoolibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;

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
 * The simple editor, chosen in the settings: an option of its strip opens the bar panel and the
 * bar changes the tattoo.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class SimpleEditorJobsTest {

	private StubServer server;

	@Before
	public void startServer() throws Exception {
		// Port 0 lets the system choose a free port, and HOMECLOUD_IP is then set to that port so
		// the app's requests reach this server.
		server = StubServer.start(0);
		AppLibraryApp.HOMECLOUD_IP = "127.0.0.1:" + server.getPort();
	}

	@After
	public void stopServer() {
		server.stop();
		// These fields are static and outlive the activity, so without this reset this test's
		// photo and tattoos would carry into the next test.
		MainActivity.baseBitmapInfo = null;
		MainActivity.selectedTattoos.clear();
	}

	@Test
	public void opacityPanelChangesTheTattoo() throws Exception {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Simple mode is set before Start is clicked, so the editor that opens is a
		// SimpleEffectFragment; the cast below depends on this order.
		SettingsFragment.setSimpleMode(activity);
		ShadowLooper.idleMainLooper();
		activity.onStartClicked((MenuFragment) activity.getSupportFragmentManager().findFragmentByTag(MainActivity.FragmentTag.MENU.getTag()));
		ShadowLooper.idleMainLooper();

		SimpleEffectFragment editor = (SimpleEffectFragment) EditorJobsTest.openEditor(activity);

		TattooSource tattoo = activity.getPicturesManager().createTransparentTattoo();
		TattooLoadTask.loadBitmap(activity, tattoo);
		// A solid black 100×100 bitmap replaces the loaded pixels, so any change in transparency
		// shows up in the drawn output.
		Bitmap ink = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
		ink.eraseColor(Color.BLACK);
		tattoo.setBitmap(ink, false);
		editor.onTattooLoaded(tattoo);
		ShadowLooper.idleMainLooper();
		Bitmap before = EditorJobsTest.draw(editor.effectView);

		assertEquals(View.INVISIBLE, editor.seekBarContainer.getVisibility());
		// The option at adapter position 3 is the one that shows the bar. The panel starts
		// INVISIBLE and must be VISIBLE after the click.
		editor.optionsList.findViewHolderForAdapterPosition(3).itemView.performClick();
		assertEquals(View.VISIBLE, editor.seekBarContainer.getVisibility());
		editor.seekBar.setProgress(30);
		// A progress of 30 must give a transparency of 0.3, within 0.01. The drawing must then
		// differ from the one made before the change.
		assertEquals(0.3f, editor.effectView.getCurrentTattoo().getTransparency(), 0.01f);
		assertFalse(before.sameAs(EditorJobsTest.draw(editor.effectView)));
	}
}
