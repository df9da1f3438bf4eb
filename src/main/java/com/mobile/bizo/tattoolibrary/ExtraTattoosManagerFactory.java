package com.mobile.bizo.tattoolibrary;

import android.app.Application;

import com.mobile.bizo.common.ConfigDataManager;
import com.mobile.bizo.content.IContentDataManagerFactory;

import java.io.Serializable;

/**
 * Serializable, with a fixed serialVersionUID. The cast means getDataManager works only when
 * the Application is a TattooLibraryApp and otherwise throws ClassCastException.
 */
public class ExtraTattoosManagerFactory implements IContentDataManagerFactory, Serializable
{
    private static final long serialVersionUID = 1L;

    @Override
	public ConfigDataManager getDataManager(Application app)
	{
		return ((TattooLibraryApp)app).getExtraTattoosDataManager();
	}
}
