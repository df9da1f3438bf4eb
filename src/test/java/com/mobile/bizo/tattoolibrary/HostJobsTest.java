/*
 * Drives MainActivity through Robolectric. Startup always goes through start, dialogs are found
 * through ShadowDialog and checked by their visible text, and static state left by earlier tests
 * is cleared by reflection where a test needs it. The ad test points the app at a StubServer to
 * get its ads-order list.
 */
package com.mobile.bizo.tattoolibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.mobile.bizo.common.AppLibraryApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;

import stubserver.StubServer;

/**
 * Jobs MainActivity hosts: the editor tutorial chain, scene ads by the ads-order list, the
 * rewarded-video unlock of locked tattoos and the "new tattoos" dialog at start.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class HostJobsTest {

	private static MainActivity start() {
		// setup runs the create, start and resume steps, and idling afterwards lets work posted at
		// startup run, such as showing dialogs.
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		ShadowLooper.idleMainLooper();
		return activity;
	}

	private static boolean shows(Dialog dialog, String text) {
		ArrayList<View> found = new ArrayList<View>();
		// Searches the dialog's whole view tree for the text. A dialog that is no longer showing
		// does not count, even if it still contains the text.
		dialog.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		return dialog.isShowing() && !found.isEmpty();
	}

	/** Taps the latest tutorial dialog, which must show the text, and returns once the next one is up. */
	private static void tapTutorial(MainActivity activity, int textId) {
		// Clicking the first child of the content view dismisses the dialog. Idling then lets the
		// next tutorial step show before the dialog is checked as closed.
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(activity.getString(textId), shows(dialog, activity.getString(textId)));
		((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0).performClick();
		ShadowLooper.idleMainLooper();
		assertFalse(dialog.isShowing());
	}

	@Test
	public void tutorialStepsChainAndRecordTheTutorialShown() {
		MainActivity activity = start();
		assertFalse(UsageManager.isTutorialEverShowed(activity));

		// The first part covers three steps in a row (rotate, resize, add), after which the
		// tutorial is recorded as shown.
		activity.onTutorialRequested(null, TutorialManager.TutorialPart.FIRST);
		tapTutorial(activity, R.string.tutorial_rotate);
		tapTutorial(activity, R.string.tutorial_resize);
		tapTutorial(activity, R.string.tutorial_add);
		assertTrue(UsageManager.isTutorialEverShowed(activity));

		// The layers part adds two more steps, and finishing it turns the tutorial setting off.
		activity.showLayersTutorial();
		tapTutorial(activity, R.string.tutorial_morelayers);
		tapTutorial(activity, R.string.tutorial_layer1);
		assertFalse(SettingsFragment.isTutorialEnabled(activity));
	}

	@Test
	public void sceneAdFollowsTheAdsOrderList() throws Exception {
		StubServer server = StubServer.start(0);
		AppLibraryApp.HOMECLOUD_IP = "127.0.0.1:" + server.getPort();
		try {
			MainActivity activity = start();
			activity.getAdManager();
			// Waits up to 500 × 10 ms for the menu's ads order. It sleeps without idling the
			// looper, so the wait is for work done off the main thread.
			for (int i = 0; i < 500 && activity.adsOrderConfig.getAdsOrder(MainActivity.MENU_FRAGMENT_TAG) == null; i++) {
				Thread.sleep(10);
			}
			// Idling once afterwards delivers whatever the loading posted to the main thread,
			// after which an ad is ready.
			ShadowLooper.idleMainLooper();
			assertTrue(activity.getAdManager().isAdReady());

			// the list names no ads for the editor
			assertFalse(activity.showAdsForScene(MainActivity.EFFECT_FRAGMENT_TAG));
			// No ad was shown, so the admob interstitial is still ready.
			assertTrue(activity.getAdManager().isAdReady());

			// the result scene's row starts with fb, whose interstitial shows; admob's stays ready
			assertTrue(activity.showAdsForScene(MainActivity.RESULT_FRAGMENT_TAG));
			assertTrue(activity.getAdManager().isAdReady());

			// the menu's first entry, admob, shows its interstitial
			assertTrue(activity.showAdsForScene(MainActivity.MENU_FRAGMENT_TAG));
			assertFalse(activity.getAdManager().isAdReady());
		} finally {
			server.stop();
		}
	}

	/**
	 * PicsActivity.showBuyDialog's showDialog(id, args) as a device runs it (Robolectric's
	 * showDialog calls only onCreateDialog(int), which PicsActivity does not use).
	 */
	private static void showBuyDialog(MainActivity activity, String name) throws Exception {
		// BUY_DIALOG_ID is private to PicsActivity, so it is read by reflection.
		Field idField = PicsActivity.class.getDeclaredField("BUY_DIALOG_ID");
		idField.setAccessible(true);
		int id = idField.getInt(null);
		Bundle args = new Bundle();
		args.putString("name", name);
		// The dialog is created on the first call and reused afterwards, like a device's cached
		// managed dialog. onPrepareDialog then fills it with the new name each time.
		Dialog dialog = activity.buyDialog != null ? activity.buyDialog : activity.onCreateDialog(id, args);
		dialog.show();
		activity.onPrepareDialog(id, dialog, args);
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void rewardedVideoUnlocksLockedTattoosUpToTheLimit() throws Exception {
		// the unlocked-names cache is static: drop what an earlier test in this process left
		Field cache = UsageManager.class.getDeclaredField("unlockedTattooCache");
		// Clears the cache so that the unlock count starts at zero.
		cache.setAccessible(true);
		cache.set(null, null);
		MainActivity activity = start();
		// The number of rewarded unlocks allowed equals the grid's column count.
		int limit = activity.getTattooApp().getGridColumnCount();
		// Runs one more time than the limit. With 3 columns, for example, locked0 to locked2 are
		// unlocked through the neutral button, and on locked3 that button is hidden.
		for (int i = 0; i <= limit; i++) {
			String name = "locked" + i;
			showBuyDialog(activity, name);
			Button unlock = activity.buyDialog.getButton(AlertDialog.BUTTON_NEUTRAL);
			if (i == limit) {
				assertEquals(View.GONE, unlock.getVisibility());
				break;
			}
			assertEquals(View.VISIBLE, unlock.getVisibility());
			unlock.performClick();
			ShadowLooper.idleMainLooper();
			assertTrue(name, UsageManager.isTattooUnlocked(activity, name));
		}
		// Exactly limit names were unlocked, none more.
		assertEquals(limit, UsageManager.getUnlockedTattooCount(activity));
	}

	@Test
	public void startShowsTheNewTattoosDialogWithTheDownloadedCount() {
		Context context = RuntimeEnvironment.getApplication();
		// as the extra-tattoos worker records a download of 7 packs' tattoos
		UsageManager.setExtraTattoosDownloadedCount(context, 7);
		// Together with the count, this flag is what makes start show the dialog.
		UsageManager.setShowExtraTattoosDownloadedDialog(context, true);

		MainActivity activity = start();
		String title = activity.getString(R.string.tattoos_downloaded_dialog_title);
		AlertDialog shown = null;
		// Scans every dialog shown so far and keeps the last alert whose window shows the title.
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog instanceof AlertDialog && shows(dialog, title)) {
				shown = (AlertDialog) dialog;
			}
		}
		assertNotNull(shown);
		TextView message = shown.findViewById(android.R.id.message);
		// The message includes the downloaded count of 7.
		assertTrue(message.getText().toString().contains("7"));
		// Showing the dialog clears the flag, so it does not appear again on the next start.
		assertFalse(UsageManager.isShowExtraTattoosDownloadedDialog(activity));
	}
}
