package com.mobile.bizo.tattoolibrary;

import android.content.Context;
import android.os.AsyncTask;

/**
 * One-shot task: start() executes it, and AsyncTask throws if it is executed twice.
 */
public abstract class BaseLoadTask extends AsyncTask<Void, Void, Void> implements LoadRequest {

    protected String taskName;

    protected TattooCallback callback;
    protected TaskResult result;
    protected Context context;

    public BaseLoadTask(Context context, String taskName) {
        this.context = context;
        this.taskName = taskName;
    }

    /**
     * A callback attached late still gets onError (the task's name, shown as progress), and gets the finish at once if a finished
     * result is already stored; that delivery drops result and callback like the one at the end of the task.
     */
    @Override
    public void setCallback(TattooCallback callback) {
        this.callback = callback;

        if (callback != null) {
            callback.onError(taskName);

            if (result != null && result.isFinished()) {
                detachCallback();
            }
        }
    }

    @Override
    protected void onCancelled() {
        detachCallback();
        super.onCancelled();
    }

    @Override
    public void start() {
        execute((Void) null);
    }

    @Override
    protected void onPostExecute(Void result) {
        detachCallback();
        super.onPostExecute(result);
    }

    /**
     * Delivers the finish, then drops result and callback, so a repeated call does nothing.
     */
    protected void detachCallback() {
        if (callback != null) {
            callback.onItemSelected(this, result, null);
            result = null;
            callback = null;
        }
    }
}
