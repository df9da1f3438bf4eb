// Stand-in for Google Play services' com.google.android.gms.tasks.Task; only the members this
// project calls. Tasks.forResult makes a finished one.
package com.google.android.gms.tasks;

public abstract class Task<TResult> {
	public abstract boolean isComplete();

	public abstract boolean isSuccessful();

	public abstract TResult getResult();

	/** The listener is called on the main thread once the task is complete. */
	public abstract Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener);
}
