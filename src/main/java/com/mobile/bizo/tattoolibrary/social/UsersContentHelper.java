/*
 * Configures the shared content framework for users' content. It supplies
 * UsersContentDownloadingService as the worker class, returns null as the update interval, names
 * itself and creates its data manager through UsersContentManagerFactory. As a Parcelable, CREATOR
 * rebuilds it through the Parcel constructor, which hands the parcel to ContentHelper.
 */
package com.mobile.bizo.tattoolibrary.social;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.work.ListenableWorker;

import com.mobile.bizo.content.ContentHelper;

public class UsersContentHelper extends ContentHelper implements Parcelable {

    private static final long serialVersionUID = 1L;

    public UsersContentHelper() {
        super(1, new UsersContentManagerFactory());
    }

    @Override
    protected Class<? extends ListenableWorker> getWorkerClass() {
        return UsersContentDownloadingService.class;
    }

    @Override
    public Long getUpdateInterval() {
        return null;
    }

    @Override
    protected String getHelperName() {
        return "UsersContentHelper";
    }

    public static final Parcelable.Creator<UsersContentHelper> CREATOR = new Creator<UsersContentHelper>() {
        @Override
        public UsersContentHelper createFromParcel(Parcel source) {
            return new UsersContentHelper(source);
        }

        @Override
        public UsersContentHelper[] newArray(int size) {
            return new UsersContentHelper[size];
        }
    };

    public UsersContentHelper(Parcel source) {
        super(source);
    }
}
