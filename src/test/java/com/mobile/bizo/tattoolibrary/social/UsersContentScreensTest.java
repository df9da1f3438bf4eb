/*
 * Checks the users-content screens of MainActivity against a StubServer holding three photos: two
 * by ME, the first of them with 3 likes, and one by another author. setUp syncs these photos into
 * UsersContentDatabase and makes ME the local author. The tests then cover the Mine tab, the
 * viewer's wrapping and delete rules, the ranking after a sign-in result, paging after a gallery
 * page is rebuilt, and a new sign-in after a failed ranking fetch. Network work runs on other
 * threads, so the tests alternate sleeps with main-looper idles until a result appears or a time
 * limit passes.
 */
package com.mobile.bizo.tattoolibrary.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.mobile.bizo.common.AppLibraryApp;
import com.mobile.bizo.common.HashHelper;
import com.mobile.bizo.tattoolibrary.MainActivity;
import com.mobile.bizo.tattoolibrary.TattooApplication;
import com.mobile.bizo.tattoolibrary.TattooLibraryApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubserver.StubServer;
import stubserver.UsersContentHandler;

@RunWith(RobolectricTestRunner.class)
@Config(application = TattooApplication.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UsersContentScreensTest {
	private static final String ME = "me@example.com";

	private StubServer server;
	private UsersContentHandler handler;
	private MainActivity activity;
	private UsersContentDatabase db;
	/**
	 * Server ids of the photos added in setUp: mineLiked and mineNew are by ME, and theirs is by
	 * another author.
	 */
	private int mineLiked, mineNew, theirs;

	@Before
	public void setUp() throws Exception {
		server = StubServer.start(0);
		handler = new UsersContentHandler();
		server.addContext(UsersContentHandler.CONTEXT_PATH, handler);
		AppLibraryApp.HOMECLOUD_IP = "127.0.0.1:" + server.getPort();
		// The server stores authors as SHA-256 hashes of the email, so ME's hash marks both of
		// ME's photos.
		mineLiked = handler.addPhoto(HashHelper.calculateSHA256(ME), "a", 1, true, UsersContentSyncTest.jpeg());
		theirs = handler.addPhoto(HashHelper.calculateSHA256("other@example.com"), "b", 1, true, UsersContentSyncTest.jpeg());
		mineNew = handler.addPhoto(HashHelper.calculateSHA256(ME), "c", 2, true, UsersContentSyncTest.jpeg());
		// Index 0 is mineLiked, the first photo added, and it now has 3 likes; mineNew has none.
		handler.getPhotos().get(0).likes = 3;
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		TattooLibraryApp app = (TattooLibraryApp) activity.getApplication();
		// A direct sync puts the three photos in the database before any test runs.
		UsersContentSyncTest.sync(app);
		db = app.getUsersContentDatabase();
		// the sync MainActivity starts may still be running (the test's then does nothing): wait for it
		for (int i = 0; i < 1000 && db.getAuthorHash(mineNew) == null; i++) {
			Thread.sleep(10);
		}
		db.setLocalAuthor(ME);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private UsersContentViewer openViewer(Integer... ids) {
		// The gallery argument is null, and the ids are passed in order with start index 0, so the
		// viewer first shows ids[0].
		activity.onPhotoSelected((UsersContentGalleryFragment) null, Arrays.asList(ids), 0);
		idle();
		return (UsersContentViewer) activity.getSupportFragmentManager().findFragmentByTag(MainActivity.FragmentTag.USERS_CONTENT_VIEWER.getTag());
	}

	@Test
	public void theMineTabShowsOnlyTheLocalAuthorsPhotos() {
		activity.onUsersContentClicked(null);
		idle();
		UsersContentTabsFragment tabs = (UsersContentTabsFragment) activity.getSupportFragmentManager()
				.findFragmentByTag(MainActivity.FragmentTag.USERS_CONTENT.getTag());
		// Tab 3 is Mine, tab 1 is popular and tab 0 is the ranking, as the other tests use them.
		tabs.pager.setCurrentItem(3);
		idle();
		UsersContentGalleryFragment mine = (UsersContentGalleryFragment) tabs.adapter.getCachedFragment(3);
		// Mine holds only ME's two photos, in order, and leaves out theirs; popular holds all
		// three.
		assertEquals(Arrays.asList(mineLiked, mineNew), mine.photoIds);
		UsersContentGalleryFragment popular = (UsersContentGalleryFragment) tabs.adapter.getCachedFragment(1);
		assertEquals(3, popular.photoIds.size());
	}

	@Test
	public void theViewersPreviousAndNextWrapAround() {
		// The viewer opens on mineLiked at index 0. Previous wraps to the last photo, mineNew;
		// next wraps back to the first; and next again moves to theirs.
		UsersContentViewer viewer = openViewer(mineLiked, theirs, mineNew);
		viewer.prevButton.performClick();
		assertEquals(mineNew, viewer.photoId);
		viewer.nextButton.performClick();
		assertEquals(mineLiked, viewer.photoId);
		viewer.nextButton.performClick();
		assertEquals(theirs, viewer.photoId);
	}

	@Test
	public void aPhotoOfAnotherAuthorCannotBeDeleted() {
		UsersContentViewer viewer = openViewer(theirs, mineNew);
		// For another author's photo the delete option is GONE. Clicking delete anyway shows no
		// new dialog, because the latest dialog is unchanged, and queues no removal. On mineNew
		// the option is VISIBLE.
		assertEquals(View.GONE, viewer.deleteOption.getVisibility());
		android.app.AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
		viewer.deleteButton.performClick();
		assertSame(shown, ShadowAlertDialog.getLatestAlertDialog());
		assertTrue(db.getPendingRemovals().isEmpty());

		viewer.nextButton.performClick();
		assertEquals(View.VISIBLE, viewer.deleteOption.getVisibility());
	}

	@Test
	public void theRankingIsShownAfterASignInResult() throws Exception {
		activity.showUsersContentRanking();
		idle();
		// Asking for the ranking starts sign-in for a result, which is answered with ME in the
		// signInEmail extra.
		ShadowActivity.IntentForResult signIn = shadowOf(activity).getNextStartedActivityForResult();
		shadowOf(activity).receiveResult(signIn.intent, Activity.RESULT_OK, new Intent().putExtra("signInEmail", ME));
		UsersContentRankingFragment ranking = (UsersContentRankingFragment) activity.getSupportFragmentManager()
				.findFragmentByTag(MainActivity.FragmentTag.USERS_CONTENT_RANKING.getTag());
		// Polls for up to 10 seconds until the ranking list has an adapter.
		long end = System.currentTimeMillis() + 10000;
		while (ranking.rankingList.getAdapter() == null && System.currentTimeMillis() < end) {
			Thread.sleep(20);
			idle();
		}
		UsersContentAuthor first = (UsersContentAuthor) ranking.rankingList.getAdapter().getItem(0);
		assertTrue(first.isCurrentUser());
		// ME's photos total 3 likes (3 on mineLiked plus 0 on mineNew), so ME ranks first as the
		// current user. The sign-in also stored ME as the local author.
		assertEquals(3, first.getLikes());
		assertEquals(ME, db.getLocalAuthor());
	}

	private UsersContentTabsFragment openTabs() {
		activity.onUsersContentClicked(null);
		idle();
		return (UsersContentTabsFragment) activity.getSupportFragmentManager().findFragmentByTag(MainActivity.FragmentTag.USERS_CONTENT.getTag());
	}

	@Test
	public void aGalleryPageRestoredBySwipingBackKeepsAllItsPages() throws Exception {
		// These 55 extra photos bring the total to 58, so the popular tab must load more than its
		// first batch to list them all.
		for (int i = 0; i < 55; i++) {
			handler.addPhoto(HashHelper.calculateSHA256("other@example.com"), "more" + i, 2, true, UsersContentSyncTest.jpeg());
		}
		UsersContentSyncTest.sync((TattooLibraryApp) activity.getApplication());
		UsersContentTabsFragment tabs = openTabs();
		UsersContentGalleryFragment popular = (UsersContentGalleryFragment) tabs.adapter.getCachedFragment(1);
		// After this load the popular tab lists all 58 ids, and that list is kept to compare
		// against later.
		popular.loadPhotos();
		List<Integer> twoPages = new ArrayList<Integer>(popular.photoIds);
		assertEquals(58, twoPages.size());

		// two tabs away the popular page is torn down with its state saved, and made again on the way back
		tabs.pager.setCurrentItem(3, false);
		idle();
		// Coming back creates a new fragment instance from the saved state, which the identity
		// check below confirms.
		tabs.pager.setCurrentItem(1, false);
		idle();
		UsersContentGalleryFragment restored = (UsersContentGalleryFragment) tabs.adapter.getCachedFragment(1);
		assertTrue(restored != popular);
		// what scrolling near the end does
		restored.loadPhotos();
		// The restored page must hold the same 58 ids in the same order after loading again, with
		// none dropped or repeated.
		assertEquals(twoPages, restored.photoIds);
	}

	@Test
	public void theRankingTabSignsInAgainAfterAFailedFetch() throws Exception {
		UsersContentTabsFragment tabs = openTabs();
		// Selecting the ranking tab starts a sign-in for a result.
		tabs.pager.setCurrentItem(0);
		idle();
		ShadowActivity.IntentForResult signIn = shadowOf(activity).getNextStartedActivityForResult();
		String serverAddress = AppLibraryApp.HOMECLOUD_IP;
		// Nothing answers on port 1, so the ranking fetch after sign-in fails and shows the error
		// toast.
		AppLibraryApp.HOMECLOUD_IP = "127.0.0.1:1";
		shadowOf(activity).receiveResult(signIn.intent, Activity.RESULT_OK, new Intent().putExtra("signInEmail", ME));
		String error = activity.getString(com.mobile.bizo.tattoolibrary.R.string.users_content_ranking_error);
		long end = System.currentTimeMillis() + 10000;
		// Polls for up to 10 seconds until the latest toast is the ranking error.
		while (!error.equals(ShadowToast.getTextOfLatestToast()) && System.currentTimeMillis() < end) {
			Thread.sleep(20);
			idle();
		}
		assertEquals(error, ShadowToast.getTextOfLatestToast());
		// The real address is restored, so the next fetch can reach the server.
		AppLibraryApp.HOMECLOUD_IP = serverAddress;

		// Leaving tab 0 and returning to it must start another sign-in, because the previous
		// attempt ended in a failed fetch.
		tabs.pager.setCurrentItem(1);
		idle();
		tabs.pager.setCurrentItem(0);
		idle();
		assertTrue(shadowOf(activity).getNextStartedActivityForResult() != null);
	}
}
