/*
 * Each UndoBar inflates its own view and is configured through chained message, style and listener
 * calls before show. show records the bar as a tag on the activity's content view, so the next bar
 * can find and hide it, and posts a delayed hide on the bar's own view. Undo, timeout and clear
 * all go through finish, which runs only once. finish cancels the pending hide, drops the tag if
 * it still points to this bar and removes the view; only the first of these three calls reaches
 * the listener.
 */
package com.mobile.bizo.undobar;

import android.app.Activity;
import android.os.Parcelable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mobile.bizo.tattoolibrary.R;

/**
 * A bar at the bottom of an activity telling what was just done, with a button that undoes it.
 * The bar hides itself after its style's duration. One bar shows at a time in an activity: a new
 * one hides the one before.
 */
public class UndoBarController {

	public static class UndoBarStyle {
		public final int buttonTextResId;
		public final long durationMs;

		public UndoBarStyle(int buttonTextResId, long durationMs) {
			this.buttonTextResId = buttonTextResId;
			this.durationMs = durationMs;
		}
	}

	/**
	 * The default style, which hides the bar after 5000 ms (5 seconds).
	 */
	public static final UndoBarStyle UNDO_STYLE = new UndoBarStyle(R.string.lib_undobar_undo, 5000);

	public interface AdvancedUndoListener {
		/** The undo button was pressed. */
		void onUndo(Parcelable token);

		/** The bar timed out (or another bar took its place). */
		void onHide(Parcelable token);

		/** The bar was cleared by the program. */
		void onClear(Parcelable[] tokens);
	}

	public static class UndoBar {
		protected final Activity activity;
		protected final LinearLayout container;
		protected final TextView messageView;
		protected final TextView buttonView;
		protected UndoBarStyle style = UNDO_STYLE;
		protected AdvancedUndoListener listener;
		protected Parcelable token;
		/**
		 * Set once by finish and never reset, so show does nothing after the bar has been undone,
		 * hidden or cleared.
		 */
		protected boolean finished;

		/**
		 * Posted on the container, so removeCallbacks on that same view cancels it.
		 */
		protected final Runnable hideRunnable = new Runnable() {
			@Override
			public void run() {
				hide();
			}
		};

		public UndoBar(Activity activity) {
			this.activity = activity;
			// Inflated without a parent so it can be added to the content view later. The
			// FrameLayout params assume that content view is a FrameLayout and pin the bar to the
			// bottom centre.
			container = (LinearLayout) LayoutInflater.from(activity).inflate(R.layout.lib_undobar, null, false);
			container.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
			messageView = (TextView) container.findViewById(R.id.lib_undobar_message);
			buttonView = (TextView) container.findViewById(R.id.lib_undobar_button);
			buttonView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					undo();
				}
			});
		}

		public UndoBar message(int messageResId) {
			messageView.setText(messageResId);
			return this;
		}

		public UndoBar style(UndoBarStyle style) {
			this.style = style;
			return this;
		}

		public UndoBar listener(AdvancedUndoListener listener) {
			this.listener = listener;
			return this;
		}

		/**
		 * The bar's view; it is added to the activity's content by {@link #show()}.
		 */
		public LinearLayout getContainer() {
			return container;
		}

		public void show() {
			if (finished) {
				return;
			}
			ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
			Object shown = content.getTag(R.id.lib_undobar_container);
			// The identity check stops a repeated show on the recorded bar from hiding itself;
			// hiding the other bar fires that bar's onHide.
			if (shown instanceof UndoBar && shown != this) {
				((UndoBar) shown).hide();
			}
			// The button text is applied at show time, so a style set after construction still
			// takes effect.
			buttonView.setText(style.buttonTextResId);
			// Calling show again on a bar that is already displayed adds nothing; it only restarts
			// the timeout.
			if (container.getParent() == null) {
				content.addView(container);
			}
			content.setTag(R.id.lib_undobar_container, this);
			// Removing the pending hide first restarts the timer instead of queueing a second
			// hide.
			container.removeCallbacks(hideRunnable);
			container.postDelayed(hideRunnable, style.durationMs);
		}

		/**
		 * Removes the bar; the listener's onClear is told, unless the bar was already undone or
		 * hidden.
		 */
		public void clear() {
			if (finish() && listener != null) {
				listener.onClear(new Parcelable[] {token});
			}
		}

		/**
		 * Called by hideRunnable on timeout and by the next bar's show.
		 */
		protected void hide() {
			if (finish() && listener != null) {
				listener.onHide(token);
			}
		}

		protected void undo() {
			if (finish() && listener != null) {
				listener.onUndo(token);
			}
		}

		/**
		 * Takes the bar off the screen. Returns false when it was finished before.
		 */
		protected boolean finish() {
			if (finished) {
				return false;
			}
			finished = true;
			container.removeCallbacks(hideRunnable);
			ViewGroup parent = (ViewGroup) container.getParent();
			if (parent != null) {
				// The tag is cleared only when it still points to this bar, so finishing an older
				// bar does not lose track of a newer one.
				if (parent.getTag(R.id.lib_undobar_container) == this) {
					parent.setTag(R.id.lib_undobar_container, null);
				}
				parent.removeView(container);
			}
			return true;
		}
	}
}
