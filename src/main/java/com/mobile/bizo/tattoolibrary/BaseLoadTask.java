package com.mobile.bizo.tattoolibrary;

import android.content.Context;
import android.os.AsyncTask;

/**
 * One-shot task: start() executes it, and AsyncTask throws if it is executed twice.
 */
public abstract class BaseLoadTask extends AsyncTask<Void, Void, Void> implements LoadRequest {

    protected String progressMessage;

    protected TattooCallback callback;
    protected TaskResult result;
    protected Context context;

    public BaseLoadTask(Context context, String progressMessage) {
        this.context = context;
        this.progressMessage = progressMessage;
    }

    /**
     * A callback attached late still gets onProgress (the progress message), and gets the finish at once if a finished
     * result is already stored; that delivery drops result and callback like the one at the end of the task.
     */
    @Override
    public void setCallback(TattooCallback callback) {
        this.callback = callback;

        if (callback != null) {
            callback.onProgress(progressMessage);

            if (result != null && result.isFinished()) {
                deliverResult();
            }
        }
    }

    @Override
    protected void onCancelled() {
        deliverResult();
        super.onCancelled();
    }

    @Override
    public void start() {
        execute((Void) null);
    }

    @Override
    protected void onPostExecute(Void result) {
        deliverResult();
        super.onPostExecute(result);
    }

    /**
     * Delivers the finish, then drops result and callback, so a repeated call does nothing.
     */
    protected void deliverResult() {
        if (callback != null) {
            callback.onTaskFinished(this, result, null);
            result = null;
            callback = null;
        }
    }
}
