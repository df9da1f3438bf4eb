// Stand-in for Google Play services' com.google.android.gms.tasks.Tasks; only forResult (a task
// that has already succeeded). Listeners are called on the main thread, like the library's.
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

public final class Tasks {
	private Tasks() {
	}

	public static <TResult> Task<TResult> forResult(final TResult result) {
		return new Task<TResult>() {
			@Override
			public boolean isComplete() {
				return true;
			}

			@Override
			public boolean isSuccessful() {
				return true;
			}

			@Override
			public TResult getResult() {
				return result;
			}

			@Override
			public Task<TResult> addOnCompleteListener(final OnCompleteListener<TResult> listener) {
				final Task<TResult> task = this;
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						listener.onComplete(task);
					}
				});
				return this;
			}
		};
	}
}
