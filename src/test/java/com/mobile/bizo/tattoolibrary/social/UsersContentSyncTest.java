/*
 * Runs UsersContentDownloadingService against a StubServer and checks two round trips. In the
 * first, a pending upload in UsersContentDatabase reaches the server and comes back as a
 * downloaded photo in the popular list. In the second, a like, a report and a delete made locally
 * each reach the server exactly once, even across two syncs. UsersContentScreensTest uses jpeg and
 * sync too, to fill its server and database.
 */
package com.mobile.bizo.tattoolibrary.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Parcel;

import androidx.work.Data;
import androidx.work.WorkerFactory;
import androidx.work.WorkerParameters;

import com.mobile.bizo.common.AppLibraryApp;
import com.mobile.bizo.common.HashHelper;
import com.mobile.bizo.content.ContentHelper;
import com.mobile.bizo.tattoolibrary.TattooApplication;
import com.mobile.bizo.tattoolibrary.TattooLibraryApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import stubserver.StubServer;
import stubserver.UsersContentHandler;

@RunWith(RobolectricTestRunner.class)
@Config(application = TattooApplication.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UsersContentSyncTest {
	private static final String ME = "me@example.com";

	private StubServer server;
	private UsersContentHandler handler;
	private TattooLibraryApp app;
	private UsersContentDatabase db;

	@Before
	public void setUp() throws Exception {
		server = StubServer.start(0);
		handler = new UsersContentHandler();
		server.addContext(UsersContentHandler.CONTEXT_PATH, handler);
		AppLibraryApp.HOMECLOUD_IP = "127.0.0.1:" + server.getPort();
		app = (TattooLibraryApp) RuntimeEnvironment.getApplication();
		db = app.getUsersContentDatabase();
		// ME is the local author, so uploads and removals queued for ME count as this device's
		// own.
		db.setLocalAuthor(ME);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * A solid 40×30 JPEG at quality 90, used both as server photo content and as the uploaded
	 * file.
	 */
	static byte[] jpeg() {
		Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(0xFF336699);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		return out.toByteArray();
	}

	/** Runs the users-content worker once, with the helper in its input as ContentHelper.downloadContent puts it. */
	static void sync(TattooLibraryApp app) throws Exception {
		// The helper is written into a Parcel and its raw bytes are stored under HELPER_KEY, the
		// form the worker reads from its input. The parcel is recycled once marshall has returned
		// the bytes.
		Parcel parcel = Parcel.obtain();
		new UsersContentHelper().writeToParcel(parcel, 0);
		Data data = new Data.Builder().putByteArray(ContentHelper.HELPER_KEY, parcel.marshall()).build();
		parcel.recycle();
		// Run attempt 0, no tags, and a Runnable::run background executor, so the work runs on the
		// calling thread; the remaining collaborators are null.
		WorkerParameters params = new WorkerParameters(UUID.randomUUID(), data, Collections.<String>emptyList(),
				new WorkerParameters.RuntimeExtras(), 0, Runnable::run, null, WorkerFactory.getDefaultWorkerFactory(), null, null);
		// startWork returns a future. get waits up to 20 seconds and throws a TimeoutException if
		// the work has not finished, so a stuck sync fails the test.
		new UsersContentDownloadingService(app, params).startWork().get(20, TimeUnit.SECONDS);
	}

	@Test
	public void workerUploadsAPendingPhotoAndDownloadsItBackIntoThePopularList() throws Exception {
		File file = new File(app.getFilesDir(), "saved.jpg");
		FileOutputStream out = new FileOutputStream(file);
		out.write(jpeg());
		out.close();
		Uri uri = Uri.fromFile(file);
		// The key comes from the file Uri, and after the sync hasPhoto must find that key under
		// ME's hash.
		String key = TattooUploader.buildFileKey(uri);
		db.addUpload(new PendingUpload(ME, key, 2, uri.toString(), true));

		sync(app);

		List<UsersContentHandler.Photo> onServer = handler.getPhotos();
		// Exactly one photo reaches the server, with ME's hash and category 2. The upload queue is
		// empty afterwards, and the download makes that photo the only entry in the popular list.
		assertEquals(1, onServer.size());
		assertEquals(HashHelper.calculateSHA256(ME), onServer.get(0).authorHash);
		assertEquals(2, onServer.get(0).categoryId);
		assertTrue(db.getPendingUploads().isEmpty());
		List<Integer> popular = db.getPhotoIdsByLikes(false, false, null, null, null, null, null);
		assertEquals(Collections.singletonList(onServer.get(0).id), popular);
		assertTrue(db.hasPhoto(key, HashHelper.calculateSHA256(ME)));
	}

	@Test
	public void aLikeAReportAndADeleteReachTheServerOnce() throws Exception {
		int mine = handler.addPhoto(HashHelper.calculateSHA256(ME), "mine", 1, true, jpeg());
		int theirs = handler.addPhoto(HashHelper.calculateSHA256("other@example.com"), "theirs", 1, true, jpeg());
		// The first sync downloads both photos; on the server, index 0 is mine and index 1 is
		// theirs, in the order they were added.
		sync(app);

		// what the viewer does on like, report and delete
		db.setLiked(theirs, true);
		db.incrementLikes(theirs);
		db.setReportIssue(theirs, UsersContentPhoto.ReportIssue.SPAM.issueId);
		db.setReported(theirs, true);
		db.addRemoval(new PendingDelete(mine, ME));
		db.setDeleted(mine, true);
		// The second sync must not send the like, the report or the delete again, so the server
		// still shows 1 like and 1 report.
		sync(app);
		sync(app);

		assertEquals(1, handler.getPhotos().get(1).likes);
		assertEquals(1, handler.getReports().size());
		assertEquals(theirs, handler.getReports().get(0)[0]);
		assertEquals(UsersContentPhoto.ReportIssue.SPAM.issueId, handler.getReports().get(0)[1]);
		assertTrue(handler.getPhotos().get(0).deleted);
		assertTrue(db.getPendingRemovals().isEmpty());
		// The deleted photo drops out of the popular list, leaving only theirs, with its local
		// like count at 1.
		assertEquals(Collections.singletonList(theirs), db.getPhotoIdsByLikes(false, false, null, null, null, null, null));
		assertEquals(1, db.getPhoto(theirs).getLikesCount());
	}
}
