/*
 * Drives the create-tattoo flow. A 400×400 photo, left half black and right half white, is saved
 * as a PNG and handed to MainActivity.onPhotoSelected. The test waits for CreateTattooFragment and
 * then tries the threshold bar, an empty selection and a real confirm. A StubServer is started for
 * each test, and HOMECLOUD_IP is pointed at it before the activity is built. Both waits alternate
 * idling the main looper with 10 ms sleeps, up to 500 rounds, because the loading and saving
 * finish on work that the loop has to let through.
 */
package com.mobile.bizo.tattoolibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;

import com.mobile.bizo.common.AppLibraryApp;
import com.mobile.bizo.tattoolibrary.social.UsersContentViewer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import stubserver.StubServer;

/**
 * Create your own tattoo: the photo loads, the threshold masks its dark half, an empty area is
 * refused and confirm saves the crop as the first tattoo of the "custom" category.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class CreateTattooJobTest {

	private StubServer server;

	@Before
	public void startServer() throws Exception {
		server = StubServer.start(0);
		AppLibraryApp.HOMECLOUD_IP = "127.0.0.1:" + server.getPort();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	@Test
	public void thresholdMaskThenConfirmSavesACustomTattoo() throws Exception {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		Bitmap photo = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
		photo.eraseColor(Color.BLACK);
		// Overwrites columns 200 to 399 on every row with white, using offset 0 and stride 200
		// into the 200×400 array.
		photo.setPixels(whiteHalf(), 0, 200, 200, 0, 200, 400);
		File file = new File(activity.getCacheDir(), "source.png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			photo.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		activity.onPhotoSelected((UsersContentViewer) null, Uri.fromFile(file));
		CreateTattooFragment create = null;
		// Loops until the fragment exists, has its view and reports ready. Idling on each pass
		// lets posted loading work complete.
		for (int i = 0; i < 500 && (create == null || create.getView() == null || !create.ready); i++) {
			ShadowLooper.idleMainLooper();
			create = (CreateTattooFragment) activity.getSupportFragmentManager().findFragmentByTag(MainActivity.FragmentTag.CREATE_TATTOO.getTag());
			Thread.sleep(10);
		}
		assertNotNull(create);

		create.thresholdSeekBar.setProgress(64);
		Bitmap mask = create.outlineBitmap;
		// At progress 64, black at x = 100 becomes opaque ink and white at x = 300 becomes
		// transparent.
		assertEquals(255, Color.alpha(mask.getPixel(mask.getWidth() / 4, mask.getHeight() / 2)));
		assertEquals(0, Color.alpha(mask.getPixel(mask.getWidth() * 3 / 4, mask.getHeight() / 2)));

		Rect selection = create.imageView.selectedArea;
		create.imageView.selectedArea = new Rect();
		create.confirmButton.performClick();
		// An empty Rect must be refused with the invalid-area toast, and nothing may be written to
		// customTattoos.
		assertEquals(activity.getString(R.string.create_tattoo_invalid_area), ShadowToast.getTextOfLatestToast());
		File dir = new File(activity.getFilesDir(), "customTattoos");
		// list() returns null while the directory does not exist yet, and that counts as zero
		// files.
		assertEquals(0, dir.list() == null ? 0 : dir.list().length);

		create.imageView.selectedArea = selection;
		create.confirmButton.performClick();
		CategoryItem custom = null;
		for (CategoryItem category : activity.getPicturesManager().getCategories()) {
			if (PicturesManager.CUSTOM_ID.equals(category.getKey())) {
				custom = category;
			}
		}
		// the new tattoo goes first, right after the "create" button
		for (int i = 0; i < 500 && custom.getItems().size() < 2; i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(10);
		}
		File[] saved = dir.listFiles();
		// Exactly one file shows that the refused confirm saved nothing and the accepted one saved
		// once.
		assertEquals(1, saved.length);
		assertEquals(saved[0], ((FilePictureSource) custom.getItems().get(1)).getFile());
		Bitmap crop;
		try (FileInputStream in = new FileInputStream(saved[0])) {
			crop = BitmapFactory.decodeStream(in);
		}
		// An opaque left edge and a transparent right edge show that the crop kept the mask's
		// black and white split.
		assertEquals(255, Color.alpha(crop.getPixel(0, crop.getHeight() / 2)));
		assertEquals(0, Color.alpha(crop.getPixel(crop.getWidth() - 1, crop.getHeight() / 2)));
		// The final idle runs any work the save left posted on the main looper.
		ShadowLooper.idleMainLooper();
	}

	/**
	 * Only the white half is built here; the black half comes from eraseColor on the whole photo.
	 */
	private static int[] whiteHalf() {
		int[] pixels = new int[200 * 400];
		java.util.Arrays.fill(pixels, Color.WHITE);
		return pixels;
	}
}
