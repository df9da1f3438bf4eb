/*
 * Tests photo loading through TaskManager. collectingManager records each finished task in
 * results, load runs one task and waits for its single result, and writePhoto saves a 40 x 30 red
 * PNG in the cache directory. The tests cover success and decode failure, the shared-buffer
 * fallback, a task attached again being delivered only once, streams being closed, and a download
 * timing out.
 */
package com.mobile.bizo.tattoolibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLooper;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * A picked photo goes through TaskManager and LoadImageTask as MainActivity queues it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoLoadingTest {

	/**
	 * Each element is {result, argument}. JUnit creates a new instance for every test, so the list
	 * starts empty each time.
	 */
	private final List<Object[]> results = new ArrayList<>();

	/** A TaskManager whose finished loads land in results. */
	private TaskManager collectingManager(Activity activity) {
		return new TaskManager(activity, new TattooCallback() {
			@Override
			public void onTaskFinished(LoadRequest request, TaskResult result, Object argument) {
				// argument is the tag given to execute, which load checks is "photo".
				results.add(new Object[] {result, argument});
			}

			@Override
			public void onProgress(String message) {
			}
		});
	}

	private Object[] load(Activity activity, LoadRequest task) throws Exception {
		TaskManager manager = collectingManager(activity);
		// The finish callback arrives on the main looper, so the wait below idles it on every
		// round, for up to 500 × 10 ms.
		manager.execute(task, "photo");
		for (int i = 0; i < 500 && results.isEmpty(); i++) {
			Thread.sleep(10);
			ShadowLooper.idleMainLooper();
		}
		assertEquals(1, results.size());
		assertEquals("photo", results.get(0)[1]);
		// Removing the result leaves the list empty, so the next load in the same test can wait
		// for its own result.
		return results.remove(0);
	}

	private static Uri writePhoto(Activity activity) throws Exception {
		File photo = new File(activity.getCacheDir(), "photo.png");
		// Width and height differ, so a load that swapped them would fail the size checks.
		Bitmap source = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		source.eraseColor(Color.RED);
		try (FileOutputStream out = new FileOutputStream(photo)) {
			// PNG ignores the quality setting and is lossless, so the centre pixel reads back as
			// exactly red.
			source.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return Uri.fromFile(photo);
	}

	@Test
	public void photoLoadsAndNonImageGivesTheLoadingError() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		Uri photo = writePhoto(activity);
		TaskResult loaded = (TaskResult) load(activity, new LoadImageTask(photo, activity, false))[0];
		assertTrue(loaded.isSuccessful());
		Bitmap bitmap = ((LoadImageTask.LoadedImage) loaded.getPayload()).bitmap;
		assertEquals(40, bitmap.getWidth());
		assertEquals(30, bitmap.getHeight());
		assertTrue(bitmap.isMutable());
		assertEquals(Color.RED, bitmap.getPixel(20, 15));

		// The text file has a .jpg name but cannot be decoded; the failure must still finish and
		// report the loading_error string.
		File text = new File(activity.getCacheDir(), "notes.jpg");
		try (FileOutputStream out = new FileOutputStream(text)) {
			out.write("not an image".getBytes("UTF-8"));
		}
		TaskResult failed = (TaskResult) load(activity, new LoadImageTask(Uri.fromFile(text), activity, false))[0];
		assertFalse(failed.isSuccessful());
		assertTrue(failed.isFinished());
		assertEquals(activity.getString(R.string.loading_error), failed.getMessage());
	}

	@Test
	public void failedLoadIntoTheSharedBufferLeavesItForTheNextPhoto() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		Uri photo = writePhoto(activity);
		// The buffer is exactly the photo's size, 40 x 30.
		ReusableBitmapBuffer buffer = new ReusableBitmapBuffer(40, 30);

		// a target bigger than the buffer cannot be made in it: the plain load takes over
		ReusableLoadImageTask tooBig = new ReusableLoadImageTask(photo, activity, buffer);
		// A target of 80 x 60 is larger than the buffer, so the plain load is used instead. The
		// width of 80 shows that the target size was still honoured.
		tooBig.setTargetSize(80, 60);
		TaskResult fallback = (TaskResult) load(activity, tooBig)[0];
		assertTrue(fallback.isSuccessful());
		assertEquals(80, ((LoadImageTask.LoadedImage) fallback.getPayload()).bitmap.getWidth());

		// At its default size, the next load fits in the buffer, and assertSame proves the result
		// is the buffer's own bitmap, not recycled by the failed attempt.
		TaskResult next = (TaskResult) load(activity, new ReusableLoadImageTask(photo, activity, buffer))[0];
		Bitmap bitmap = ((LoadImageTask.LoadedImage) next.getPayload()).bitmap;
		assertSame(buffer.getPrimaryBitmap(), bitmap);
		assertFalse(bitmap.isRecycled());
		assertEquals(Color.RED, bitmap.getPixel(20, 15));
	}

	@Test
	public void loadAttachedAgainAfterItsWorkIsDoneIsDeliveredOnce() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		TaskManager manager = collectingManager(activity);
		LoadImageTask task = new LoadImageTask(writePhoto(activity), activity, false);
		manager.execute(task, "photo");
		// Polls task.result without idling the looper. The background work is done, but its finish
		// callback has not been delivered yet.
		for (int i = 0; i < 500 && task.result == null; i++) {
			Thread.sleep(10);
		}
		// the screen takes the task back after its work, before the task itself reports the end
		manager.attachTask(task);
		// Twenty idle rounds over about 200 ms give a second delivery time to arrive, if there is
		// one.
		for (int i = 0; i < 20; i++) {
			Thread.sleep(10);
			ShadowLooper.idleMainLooper();
		}
		assertEquals(1, results.size());
		assertTrue(((TaskResult) results.get(0)[0]).isSuccessful());
	}

	@Test
	public void photoLoadClosesTheStreamsItOpens() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		final File file = new File(writePhoto(activity).getPath());
		// A content uri with no file behind it, so every open goes through the supplier registered
		// below.
		Uri photo = Uri.parse("content://media/external/images/media/7");
		final List<Closeable> open = Collections.synchronizedList(new ArrayList<Closeable>());
		ShadowContentResolver resolver = Shadow.extract(activity.getContentResolver());
		resolver.registerInputStreamSupplier(photo, () -> {
			try {
				// Each stream adds itself to open when created and removes itself when closed. The
				// list is synchronized because the loader opens streams off the main thread.
				FileInputStream stream = new FileInputStream(file) {
					@Override
					public void close() throws IOException {
						open.remove(this);
						super.close();
					}
				};
				open.add(stream);
				return stream;
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		});
		TaskResult loaded = (TaskResult) load(activity, new LoadPhotoTask(activity, photo))[0];
		assertTrue(loaded.isSuccessful());
		assertEquals(40, ((LoadPhotoTask.LoadPhotoResult) loaded.getPayload()).photo.getWidth());
		// An empty list means every stream the load opened was also closed.
		assertEquals(0, open.size());
	}

	@Test
	public void downloadFromAServerThatNeverAnswersFailsAfterItsTimeout() throws Exception {
		final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		ExecutorService executor = Executors.newSingleThreadExecutor();
		// the server takes the connection but never answers
		try (ServerSocket silent = new ServerSocket(0)) {
			// The server socket accepts the connection into its backlog but never reads or
			// replies, so only the downloader's own timeout can end the request.
			final Uri uri = Uri.parse("http://127.0.0.1:" + silent.getLocalPort() + "/photo.png");
			Future<File> download = executor.submit(() -> FileDownloader.download(activity, uri, activity.getCacheDir()));
			try {
				// get waits at most 30 s. A hang past that throws TimeoutException, which is not
				// caught here, so the test ends in an error.
				download.get(30, TimeUnit.SECONDS);
				fail("the download returned without data");
			} catch (ExecutionException e) {
				// The download fails with an IOException inside the task, which surfaces as the
				// cause of the ExecutionException.
				assertTrue(e.getCause() instanceof IOException);
			}
		} finally {
			// shutdownNow interrupts the worker thread if it is still running.
			executor.shutdownNow();
		}
		// No photo.png is left in the cache directory after the failed download.
		assertFalse(new File(activity.getCacheDir(), "photo.png").exists());
	}
}
