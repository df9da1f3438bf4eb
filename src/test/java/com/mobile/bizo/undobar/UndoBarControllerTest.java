/*
 * Shows three UndoBars on one plain activity and ends each one a different way: with its button,
 * with the style's timeout and with clear. Each time it checks that the bar's container has been
 * detached. All bars log to the same listener, so the final string proves that each ending called
 * exactly one listener method, in order.
 */
package com.mobile.bizo.undobar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.os.Looper;
import android.os.Parcelable;

import com.mobile.bizo.tattoolibrary.R;
import com.mobile.bizo.undobar.UndoBarController.AdvancedUndoListener;
import com.mobile.bizo.undobar.UndoBarController.UndoBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class UndoBarControllerTest {

	/**
	 * Shared by every bar made here; each callback appends a single word.
	 */
	private final StringBuilder calls = new StringBuilder();

	private UndoBar bar(Activity activity) {
		return new UndoBar(activity).message(R.string.lib_undobar_undo).style(UndoBarController.UNDO_STYLE)
				.listener(new AdvancedUndoListener() {
					@Override
					public void onUndo(Parcelable token) {
						calls.append("undo ");
					}

					@Override
					public void onHide(Parcelable token) {
						calls.append("hide ");
					}

					@Override
					public void onClear(Parcelable[] tokens) {
						calls.append("clear ");
					}
				});
	}

	@Test
	public void undoButtonTimeoutAndClearEachEndTheBarOnce() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

		UndoBar undone = bar(activity);
		undone.show();
		assertNotNull(undone.getContainer().getParent());
		undone.getContainer().findViewById(R.id.lib_undobar_button).performClick();
		assertNull(undone.getContainer().getParent());
		// Clearing a bar that undo has already ended must log nothing more.
		undone.clear();

		UndoBar timedOut = bar(activity);
		timedOut.show();
		// Advances the main-looper clock 1 ms past the style's duration, so the bar's hide timer
		// fires.
		Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(UndoBarController.UNDO_STYLE.durationMs + 1));
		assertNull(timedOut.getContainer().getParent());

		UndoBar cleared = bar(activity);
		cleared.show();
		cleared.clear();
		assertNull(cleared.getContainer().getParent());

		// One word per bar: undo from the button, hide from the timeout, and clear from clear.
		assertEquals("undo hide clear ", calls.toString());
	}
}
