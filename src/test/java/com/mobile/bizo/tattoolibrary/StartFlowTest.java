/*
 * Walks MainActivity from the menu's Start through the method dialog and the photo source dialog
 * to the gallery picker. It then returns a picked PNG and checks that the effect editor opens.
 * With a tattoo in the editor, back keeps the editor open until the leave dialog is confirmed, and
 * confirming returns to the menu. A second test launches MainActivity again while it is not the
 * task root and checks that the new activity finishes at once without touching the running
 * activity's selected tattoo. waitForFragment polls the fragment manager and runs the main looper
 * between tries, so work that ends on other threads has time to finish.
 */
package com.mobile.bizo.tattoolibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Start -> method dialog -> photo source -> the picked photo opens the editor; back from the
 * editor with a tattoo asks before leaving.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class StartFlowTest {

	/**
	 * Returns the tagged fragment once it is added and has a view. It makes up to 500 tries with a
	 * 10 ms sleep between them, about 5 seconds plus looper time, and returns null if the fragment
	 * never appears.
	 */
	private static Fragment waitForFragment(MainActivity activity, MainActivity.FragmentTag tag) throws Exception {
		for (int i = 0; i < 500; i++) {
			ShadowLooper.idleMainLooper();
			Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(tag.getTag());
			if (fragment != null && fragment.isAdded() && fragment.getView() != null) {
				return fragment;
			}
			Thread.sleep(10);
		}
		return null;
	}

	@Test
	public void pickedPhotoOpensTheEditorAndBackAsksBeforeLeaving() throws Exception {
		// The permission is granted before the activity is built, so the whole flow runs with it
		// already held.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = controller.get();
		MenuFragment menu = (MenuFragment) waitForFragment(activity, MainActivity.FragmentTag.MENU);
		activity.onStartClicked(menu);

		AlertDialog method = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.main_method_dialog_title), shadowOf(method).getTitle().toString());
		// The negative button of the method dialog leads to the photo source screen, as the wait
		// for PHOTO_SOURCE below shows.
		method.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

		PhotoSourceFragment source = (PhotoSourceFragment) waitForFragment(activity, MainActivity.FragmentTag.PHOTO_SOURCE);
		Intent gallery = activity.createGalleryIntent();
		ResolveInfo galleryApp = new ResolveInfo();
		galleryApp.activityInfo = new ActivityInfo();
		galleryApp.activityInfo.packageName = "gallery.app";
		galleryApp.activityInfo.name = "gallery.app.Pick";
		// A gallery activity is registered for exactly the intent createGalleryIntent builds, so
		// that intent resolves to an activity when the app looks it up.
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(gallery, galleryApp);
		source.getDialog().findViewById(R.id.menu_source_gallery_layout).performClick();
		ShadowLooper.idleMainLooper();

		// The click started the picker for a result. Its intent is taken back so the result can be
		// delivered to it, and its action must match the gallery intent's action.
		Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(gallery.getAction(), picker.getAction());
		File photo = new File(activity.getCacheDir(), "picked.png");
		// A solid blue 800×600 PNG in the cache folder is the picked photo, and its file Uri goes
		// into the result data.
		Bitmap bitmap = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.BLUE);
		try (FileOutputStream out = new FileOutputStream(photo)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// Pausing before the result and resuming after it matches a return from another activity,
		// where the result arrives while the activity is paused.
		controller.pause();
		shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
		controller.resume();

		Fragment editor = waitForFragment(activity, MainActivity.FragmentTag.EFFECT);
		assertNotNull(editor);
		assertTrue(editor instanceof EffectFragment);

		// with a tattoo added, back asks before leaving; yes returns to the menu
		TattooSource tattoo = activity.getPicturesManager().createTransparentTattoo();
		// The tattoo's bitmap is loaded before the tattoo is handed to the editor.
		TattooLoadTask.loadBitmap(activity, tattoo);
		((EffectFragment) editor).onTattooLoaded(tattoo);
		activity.onBackPressed();
		ShadowLooper.idleMainLooper();
		// back asked instead of leaving: the editor stays. Robolectric's showDialog does not call
		// onCreateDialog(int, Bundle), so the asked dialog is built here as the framework would.
		assertTrue(editor.isAdded());
		// The dialog id is read by reflection with access forced; getInt(null) works because the
		// field is static.
		java.lang.reflect.Field backDialog = MainActivity.class.getDeclaredField("DIALOG_BACK_WITHOUT_SAVE");
		backDialog.setAccessible(true);
		AlertDialog leave = (AlertDialog) activity.onCreateDialog(backDialog.getInt(null), null);
		leave.show();
		assertEquals(activity.getString(R.string.effect_menu_dialog_title), shadowOf(leave).getTitle().toString());
		assertNotNull(leave);
		// The positive button leaves the editor, and the menu fragment must then come back.
		leave.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertNotNull(waitForFragment(activity, MainActivity.FragmentTag.MENU));
	}

	@Test
	public void launchOverARunningTaskFinishesAndLeavesTheRunningTattoosAlone() throws Exception {
		MainActivity running = Robolectric.buildActivity(MainActivity.class).setup().get();
		TattooSource tattoo = running.getPicturesManager().createTransparentTattoo();
		// The running activity holds a selected tattoo, which the second launch must leave as the
		// same instance.
		running.setSelectedSource(tattoo);

		ActivityController<MainActivity> again = Robolectric.buildActivity(MainActivity.class);
		// The flag is set before create, because the finishing check runs during onCreate and
		// isFinishing is asserted right after create.
		shadowOf(again.get()).setIsTaskRoot(false);
		again.create();
		assertTrue(again.get().isFinishing());
		assertSame(tattoo, running.getSelectedSource());
		// The finishing activity never adds its menu fragment.
		assertNull(again.get().getSupportFragmentManager().findFragmentByTag(MainActivity.FragmentTag.MENU.getTag()));
		again.destroy();
	}
}
