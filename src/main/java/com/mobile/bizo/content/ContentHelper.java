/*
 * Client side of a content download. downloadContent parcels the helper's flags, data manager
 * factory and listener into bytes and enqueues the worker from getWorkerClass as unique work named
 * by getHelperName. That worker rebuilds the helper, checks shouldDownload and ends with
 * notifyDownloadFinished, which stores the time of a download that brought data and calls the
 * listener. getWorkManager initializes WorkManager when the app has not done so.
 */
package com.mobile.bizo.content;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.work.Configuration;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.ListenableWorker;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.mobile.bizo.common.ConfigDataManager;

/**
 * Downloads one kind of content through its worker (getWorkerClass), which rebuilds the helper from
 * the parcel in its input data. The data manager comes from the factory; the data listener is told
 * what was downloaded.
 */
public abstract class ContentHelper implements Parcelable {

	public static final String HELPER_KEY = "contentHelper";
	public static final String DISABLE_NOTIFICATION_KEY = "disableNotification";
	protected static final String PREFS_NAME = "contentHelpers";
	protected static final String LAST_DOWNLOAD_KEY = "lastDownload_";
	/**
	 * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
	 */
	protected static final long DEFAULT_UPDATE_INTERVAL = 24 * 60 * 60 * 1000L;

	protected int flags;
	protected IContentDataManagerFactory dataManagerFactory;
	protected ContentDataListener dataListener;

	public ContentHelper(int flags, IContentDataManagerFactory dataManagerFactory) {
		this.flags = flags;
		this.dataManagerFactory = dataManagerFactory;
	}

	/**
	 * Reads the fields in the order writeToParcel writes them; changing one side without the other
	 * breaks the helper that the worker rebuilds.
	 */
	public ContentHelper(Parcel parcel) {
		flags = parcel.readInt();
		dataManagerFactory = (IContentDataManagerFactory) parcel.readSerializable();
		dataListener = parcel.readParcelable(getClass().getClassLoader());
	}

	@Override
	public void writeToParcel(Parcel parcel, int parcelFlags) {
		parcel.writeInt(flags);
		// The factory is written as a Serializable, so all of its fields must be serializable too.
		parcel.writeSerializable(dataManagerFactory);
		parcel.writeParcelable(dataListener, parcelFlags);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	protected abstract String getHelperName();

	protected abstract Class<? extends ListenableWorker> getWorkerClass();

	/**
	 * Milliseconds between downloads; null downloads whenever asked.
	 */
	public Long getUpdateInterval() {
		return DEFAULT_UPDATE_INTERVAL;
	}

	public boolean isEnabled(Context context) {
		return true;
	}

	public void setDataListener(ContentDataListener dataListener) {
		this.dataListener = dataListener;
	}

	public ConfigDataManager getDataManager(Application app) {
		return dataManagerFactory.getDataManager(app);
	}

	protected SharedPreferences getPrefs(Context context) {
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * True when the update interval has passed since the last download that brought data.
	 */
	public boolean shouldDownload(Context context) {
		Long interval = getUpdateInterval();
		if (interval == null) return true;
		// Keyed by helper name, so helpers sharing the prefs file keep separate times; it is 0
		// when never stored, which makes the first check due.
		long last = getPrefs(context).getLong(LAST_DOWNLOAD_KEY + getHelperName(), 0);
		long now = System.currentTimeMillis();
		// A stored time later than now, as after the clock is set back, also counts as due. For
		// example, a last download 1 hour ago gives 3,600,000 < 86,400,000, so false; 25 hours ago
		// gives true.
		return now < last || now - last >= interval;
	}

	/**
	 * Records the time of a download that brought data and tells the listener.
	 */
	public void notifyDownloadFinished(Context context, boolean updated) {
		if (updated) {
			// Only downloads that brought data move the time, so an empty or failed download is
			// retried at the next request; commit writes synchronously.
			getPrefs(context).edit().putLong(LAST_DOWNLOAD_KEY + getHelperName(), System.currentTimeMillis()).commit();
		}
		if (dataListener != null) {
			ConfigDataManager cdm = getDataManager((Application) context.getApplicationContext());
			if (updated) {
				dataListener.onDataLoaded(context, cdm, cdm.fromSharedPreferences());
			} else {
				dataListener.onNoNewData(context, cdm);
			}
		}
	}

	/**
	 * Enqueues the worker (one at a time per helper) with this helper parcelled in its input data.
	 */
	public void downloadContent(Context context, boolean disableNotification) {
		// A disabled helper schedules nothing.
		if (!isEnabled(context)) return;
		Parcel parcel = Parcel.obtain();
		byte[] bytes;
		try {
			writeToParcel(parcel, 0);
			bytes = parcel.marshall();
		} finally {
			// The bytes are taken before the parcel is recycled.
			parcel.recycle();
		}
		Data data = new Data.Builder()
				.putByteArray(HELPER_KEY, bytes)
				.putBoolean(DISABLE_NOTIFICATION_KEY, disableNotification)
				.build();
		OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(getWorkerClass())
				.setInputData(data)
				.addTag(getHelperName())
				.build();
		// KEEP drops this request while work of the same name is pending or running, so each
		// helper runs at most one download at a time.
		getWorkManager(context).enqueueUniqueWork(getHelperName(), ExistingWorkPolicy.KEEP, request);
	}

	/**
	 * WorkManager, initialized on first use with the default configuration.
	 */
	public static synchronized WorkManager getWorkManager(Context context) {
		// getInstance throws IllegalStateException when WorkManager has not been initialized; the
		// method is synchronized so that two callers can't both initialize it.
		try {
			return WorkManager.getInstance(context);
		} catch (IllegalStateException e) {
			WorkManager.initialize(context.getApplicationContext(), new Configuration.Builder().build());
			return WorkManager.getInstance(context);
		}
	}
}
