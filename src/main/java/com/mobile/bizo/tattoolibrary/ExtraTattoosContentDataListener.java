/*
 * Reacts to content refreshes for extra tattoos. Server rows pass through filterData unchanged. On
 * load from storage it clears the app cache, stores how many tattoos are now available and may
 * post a notification. The notification appears only when the new count exceeds the stored one,
 * extra tattoos are enabled in settings and the data manager does not disable notifications. The
 * class holds no state, so its Parcelable code writes and reads nothing.
 */
package com.mobile.bizo.tattoolibrary;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.mobile.bizo.common.ConfigDataManager;
import com.mobile.bizo.content.ContentDataListener;

import java.util.List;
import java.util.Map;

public class ExtraTattoosContentDataListener implements ContentDataListener {

    @Override
    public List<Map<String, String>> filterData(Context context, ConfigDataManager cdm, List<Map<String, String>> byServer) {
        return byServer;
    }

    @Override
    public void onDataLoaded(Context context, ConfigDataManager cdm, List<Map<String, String>> fromSharedPrefs) {
        TattooLibraryApp app = ((TattooLibraryApp)context.getApplicationContext());
        app.getCacheManager().invalidate();

        int previousDownloadedCount = UsageManager.getExtraTattoosDownloadedCount(context);
        int nextDownloadedCount = countTattoos(cdm);
        // The new count is stored before the comparison below, so the next load compares against
        // it. For example, going from 40 to 52 notifies, but 52 to 52 does not.
        UsageManager.setExtraTattoosDownloadedCount(context, nextDownloadedCount);

        if(nextDownloadedCount > previousDownloadedCount && SettingsFragment.isExtraTattoosEnabled(context) && !cdm.isDisableNotification()) {
            ExtraTattoosContentHelper.showNotification(context);
        }

        // Set on every load, whether or not the count grew.
        UsageManager.setShowExtraTattoosDownloadedDialog(context, true);
    }

    private int countTattoos(ConfigDataManager cdm) {
        int count = 0;
        // Sums items across all categories. Rows that groupByCategory drops, those missing a name,
        // category or file path, are not counted.
        for(List<TattooSource> items : ExtraTattoosContentHelper.groupByCategory(cdm).values()) {
            count += items.size();
        }
        return count;
    }

    public ExtraTattoosContentDataListener() {

    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void onNoNewData(Context context, ConfigDataManager cdm) {
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
    }

    public ExtraTattoosContentDataListener(Parcel parcel) {
    }

    public static final Parcelable.Creator<ExtraTattoosContentDataListener> CREATOR = new Parcelable.Creator<ExtraTattoosContentDataListener>() {
        @Override
        public ExtraTattoosContentDataListener createFromParcel(Parcel source) {
            return new ExtraTattoosContentDataListener(source);
        }

        @Override
        public ExtraTattoosContentDataListener[] newArray(int size) {
            return new ExtraTattoosContentDataListener[size];
        }
    };
}
