/*
 * Background worker for extra-tattoo downloads. It leaves the work to ContentDownloadingService
 * and only supplies ExtraTattoosContentHelper.CREATOR, so the helper can be rebuilt from a Parcel.
 */
package com.mobile.bizo.tattoolibrary;

import android.content.Context;
import android.os.Parcelable;

import androidx.work.WorkerParameters;

import com.mobile.bizo.content.ContentDownloadingService;
import com.mobile.bizo.content.ContentHelper;

public class ExtraTattoosDownloadingService extends ContentDownloadingService
{
    public ExtraTattoosDownloadingService(Context context, WorkerParameters params) {
        super(context, params);
    }

    @Override
    protected Parcelable.Creator<? extends ContentHelper> getHelperCreator()
    {
        return ExtraTattoosContentHelper.CREATOR;
    }
}
