/*
 * Worker side of a ContentHelper download. The constructor keeps the input data, and startWork
 * rebuilds the helper from it, runs the download on a new thread and then completes a future. The
 * helper's shouldDownload and the data manager's in-progress flag decide whether a download runs,
 * and notifyDownloadFinished reports the outcome either way. Subclasses only supply the Parcelable
 * creator of their concrete helper.
 */
package com.mobile.bizo.content;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;
import androidx.work.impl.utils.futures.SettableFuture;

import com.google.common.util.concurrent.ListenableFuture;
import com.mobile.bizo.common.ConfigDataManager;
import com.mobile.bizo.common.ConfigDownloadTask;

import java.util.List;
import java.util.Map;

/**
 * The worker a ContentHelper enqueues. It rebuilds the helper from the parcel in its input data
 * (extras), downloads the helper's list when it is due and tells the helper it finished.
 */
public abstract class ContentDownloadingService extends ListenableWorker {

	protected Data extras;

	public ContentDownloadingService(Context context, WorkerParameters params) {
		super(context, params);
		extras = params.getInputData();
	}

	/**
	 * Must create the same helper class that ContentHelper.downloadContent wrote, because the
	 * parcel stores only field values and no type.
	 */
	protected abstract Parcelable.Creator<? extends ContentHelper> getHelperCreator();

	/**
	 * The helper parcelled in the extras, or null when there is none.
	 */
	protected ContentHelper getContentHelper(Data extras) {
		byte[] bytes = extras == null ? null : extras.getByteArray(ContentHelper.HELPER_KEY);
		if (bytes == null) return null;
		Parcel parcel = Parcel.obtain();
		try {
			parcel.unmarshall(bytes, 0, bytes.length);
			// unmarshall leaves the position at the end; rewinding is needed so that
			// createFromParcel reads from the first field.
			parcel.setDataPosition(0);
			return getHelperCreator().createFromParcel(parcel);
		} finally {
			// The parcel goes back to the pool even when reading fails.
			parcel.recycle();
		}
	}

	@Override
	@SuppressLint("RestrictedApi")
	public ListenableFuture<Result> startWork() {
		final SettableFuture<Result> future = SettableFuture.create();
		// The worker's context is cast to Application because the helper's data manager factory
		// takes one.
		final Application app = (Application) getApplicationContext();
		final ContentHelper helper = getContentHelper(extras);
		// Without a helper there is nothing to run, so the work fails at once.
		if (helper == null) {
			Log.e("ContentDownloadingService", "No ContentHelper in job's extras, aborting");
			future.set(Result.failure());
			return future;
		}
		final boolean disableNotification = extras.getBoolean(ContentHelper.DISABLE_NOTIFICATION_KEY, false);

		// startWork runs on the main thread, so the blocking download moves to its own thread and
		// the future is returned right away.
		new Thread(new Runnable() {
			@SuppressLint("RestrictedApi")
			@Override
			public void run() {
				boolean updated = false;
				try {
					final ConfigDataManager cdm = helper.getDataManager(app);
					// Skips the download when it is not yet due or one is already running for this
					// manager; the helper is still notified, with updated false.
					if (helper.shouldDownload(app) && !cdm.isDownloadInProgress()) {
						cdm.setDisableNotification(disableNotification);
						ConfigDownloadTask task = new ConfigDownloadTask(cdm, new ConfigDataManager.ConfigDataListener() {
							@Override
							public List<Map<String, String>> onConfigEntriesObtained(ConfigDataManager manager, List<Map<String, String>> entries) {
								ContentDataListener listener = helper.dataListener;
								// With no listener, every row the server gave is kept.
								return listener != null ? listener.filterData(app, manager, entries) : entries;
							}
						});
						task.run();
						// A non-null result counts as new data, and that decides whether the
						// download time is stored.
						updated = task.getResult() != null;
					}
					helper.notifyDownloadFinished(app, updated);
				} catch (Throwable t) {
					Log.e("ContentDownloadingService", "Downloading content failed", t);
				}
				// Set after the catch, so the work always ends as a success and WorkManager does
				// not retry it.
				future.set(Result.success());
			}
		}).start();
		return future;
	}
}
