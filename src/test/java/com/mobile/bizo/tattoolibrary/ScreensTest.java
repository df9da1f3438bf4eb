/*
 * Shows PhotoSourceFragment as a dialog over a small host activity and checks that clicks on its
 * camera and gallery rows reach the host through PhotoSourceFragment.PhotoSourceCallback. The
 * nested Host records each callback in the order it arrives, so one string comparison checks the
 * whole sequence.
 */
package com.mobile.bizo.tattoolibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * The menu's screens as an activity hosts them.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	public static class Host extends FragmentActivity implements PhotoSourceFragment.PhotoSourceCallback {
		final List<String> calls = new ArrayList<>();

		@Override
		public void onTakePhotoClicked(PhotoSourceFragment fragment) {
			calls.add("camera");
		}

		@Override
		public void onChoosePhotoClicked(PhotoSourceFragment fragment) {
			calls.add("gallery");
		}
	}

	@Test
	public void photoSourceDialogReportsCameraAndGallery() {
		Host host = Robolectric.buildActivity(Host.class).setup().get();
		PhotoSourceFragment fragment = new PhotoSourceFragment();
		fragment.show(host.getSupportFragmentManager(), "source");
		// show only queues the transaction, so it is run here to create the dialog and its view;
		// without this, getView and getDialog below would still be null.
		host.getSupportFragmentManager().executePendingTransactions();

		View content = fragment.getView();
		assertTrue(fragment.getDialog().isShowing());
		content.findViewById(R.id.menu_source_camera_layout).performClick();
		content.findViewById(R.id.menu_source_gallery_layout).performClick();
		// One camera click and then one gallery click give "[camera, gallery]"; a doubled, missing
		// or swapped callback changes the string.
		assertEquals("[camera, gallery]", host.calls.toString());
	}
}
