package com.mobile.bizo.tattoolibrary.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UsersContentStoreTest {

	@Test
	public void likesAndReportsStayPendingUntilSentAndSurviveAServerRefresh() throws Exception {
		UsersContentDatabase db = new UsersContentDatabase(RuntimeEnvironment.getApplication());
		db.upgradeDatabase();
		UsersContentStore store = new UsersContentStore(db);
		UsersContentPhoto photo = new UsersContentPhoto(7, "hash", "name", 2, 3, false, "2024-05-01 12:00:00", false, false);
		store.updatePhotos(Arrays.asList(photo));
		assertTrue(store.getPhotosToLike().isEmpty());

		db.setLiked(7, true);
		db.setReportIssue(7, UsersContentPhoto.ReportIssue.SPAM.issueId);
		db.setReported(7, true);
		store.updatePhotos(Arrays.asList(photo));
		assertEquals(7, store.getPhotosToLike().get(0).getId());
		assertEquals(UsersContentPhoto.ReportIssue.SPAM.issueId, store.getPhotosToReport().get(0).getLikeCount());

		store.setPhotoLiked(7, true);
		store.setPhotoReported(7, true);
		assertTrue(store.getPhotosToLike().isEmpty());
		assertTrue(store.getPhotosToReport().isEmpty());
		assertTrue(db.isLiked(7));
		assertTrue(db.isReported(7));
		assertEquals("2000-01-01 00:00:00", store.getModifyDatetime());
		db.close();
	}
}
