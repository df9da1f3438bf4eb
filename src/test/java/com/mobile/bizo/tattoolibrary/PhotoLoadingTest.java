package com.mobile.bizo.tattoolibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A picked photo goes through TaskManager and LoadImageTask as MainActivity queues it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoLoadingTest {

	private final List<Object[]> results = new ArrayList<>();

	private Object[] load(Activity activity, LoadRequest task) throws Exception {
		TaskManager manager = new TaskManager(activity, new TattooCallback() {
			@Override
			public void onItemSelected(LoadRequest request, TaskResult result, Object argument) {
				results.add(new Object[] {result, argument});
			}

			@Override
			public void onError(String message) {
			}
		});
		manager.execute(task, "photo");
		for (int i = 0; i < 500 && results.isEmpty(); i++) {
			Thread.sleep(10);
			ShadowLooper.idleMainLooper();
		}
		assertEquals(1, results.size());
		assertEquals("photo", results.get(0)[1]);
		return results.remove(0);
	}

	@Test
	public void photoLoadsAndNonImageGivesTheLoadingError() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

		File photo = new File(activity.getCacheDir(), "photo.png");
		Bitmap source = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		source.eraseColor(Color.RED);
		try (FileOutputStream out = new FileOutputStream(photo)) {
			source.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		TaskResult loaded = (TaskResult) load(activity, new LoadImageTask(Uri.fromFile(photo), activity, false))[0];
		assertTrue(loaded.isFinished());
		Bitmap bitmap = ((LoadImageTask.LoadedImage) loaded.getPayload()).bitmap;
		assertEquals(40, bitmap.getWidth());
		assertEquals(30, bitmap.getHeight());
		assertTrue(bitmap.isMutable());
		assertEquals(Color.RED, bitmap.getPixel(20, 15));

		File text = new File(activity.getCacheDir(), "notes.jpg");
		try (FileOutputStream out = new FileOutputStream(text)) {
			out.write("not an image".getBytes("UTF-8"));
		}
		TaskResult failed = (TaskResult) load(activity, new LoadImageTask(Uri.fromFile(text), activity, false))[0];
		assertFalse(failed.isFinished());
		assertTrue(failed.isError());
		assertEquals(activity.getString(R.string.loading_error), failed.getMessage());
	}
}
