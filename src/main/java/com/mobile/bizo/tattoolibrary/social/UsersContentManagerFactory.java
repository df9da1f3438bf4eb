/*
 * Supplies the content framework with the users-content config manager by casting the given
 * Application to TattooLibraryApp, so any other Application type throws ClassCastException.
 */
package com.mobile.bizo.tattoolibrary.social;

import android.app.Application;

import com.mobile.bizo.common.ConfigDataManager;
import com.mobile.bizo.content.IContentDataManagerFactory;
import com.mobile.bizo.tattoolibrary.TattooLibraryApp;

public class UsersContentManagerFactory implements IContentDataManagerFactory {
    private static final long serialVersionUID = 1L;

    @Override
    public ConfigDataManager getDataManager(Application application) {
        return ((TattooLibraryApp)application).getUsersContentConfig();
    }

}
