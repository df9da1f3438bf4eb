/*
 * Hands the base boot receiver the app's extra-tattoos content helper, casting the application
 * context to TattooLibraryApp.
 */
package com.mobile.bizo.tattoolibrary;

import android.content.Context;

import com.mobile.bizo.content.AbstractContentBootReceiver;
import com.mobile.bizo.content.ContentHelper;

public class ContentBootReceiver extends AbstractContentBootReceiver {

	@Override
	public ContentHelper getContentHelper(Context context) {
		return ((TattooLibraryApp)context.getApplicationContext()).createExtraTattoosContentHelper();
	}
}
