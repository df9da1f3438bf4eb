package com.mobile.bizo.tattoolibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;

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
		server = StubServer.start(0);
		AppLibraryApp.HOMECLOUD_IP = "127.0.0.1:" + server.getPort();
	}

	@After
	public void stopServer() {
		server.stop();
		MainActivity.baseBitmapInfo = null;
		MainActivity.selectedTattoos.clear();
	}

	private EffectFragment openEditor(MainActivity activity) {
		Bitmap photo = Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888);
		photo.eraseColor(Color.WHITE);
		BitmapInfo info = new BitmapInfo(Uri.parse("file:///photo.jpg"));
		info.setBitmap(photo);
		MainActivity.baseBitmapInfo = info;
		activity.showEffect(null);
		ShadowLooper.idleMainLooper();
		return (EffectFragment) activity.getSupportFragmentManager().findFragmentByTag(MainActivity.FragmentTag.EFFECT.getTag());
	}

	@Test
	public void addTattooThenLimit() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		EffectFragment editor = openEditor(activity);
		assertNotNull(editor.effectView);
		assertEquals(1, editor.effectView.getTattoosCount());

		TattooSource tattoo = activity.getPicturesManager().createTransparentTattoo();
		TattooLoadTask.loadBitmap(activity, tattoo);
		editor.onTattooLoaded(tattoo);
		assertEquals(2, editor.effectView.getTattoosCount());
		assertEquals(1, editor.effectView.getActiveTattooIndex());
		// the layers drawer lists the photo and the tattoo
		assertEquals(2, activity.getLeftDrawerHelper().getLayers().size());

		// ten tattoos at most: the eleventh add is refused
		for (int i = 2; i <= 10; i++) {
			TattooSource next = activity.getPicturesManager().createTransparentTattoo();
			TattooLoadTask.loadBitmap(activity, next);
			editor.onTattooLoaded(next);
		}
		assertEquals(11, editor.effectView.getTattoosCount());
		editor.addTattoo();
		assertEquals("You can't add more tattoos", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
	}
}
