package com.mobile.bizo.common;

import android.app.Application;

import com.mobile.bizo.tattoolibrary.R;

import org.acra.ACRA;
import org.acra.config.CoreConfigurationBuilder;
import org.acra.data.StringFormat;

/**
 * Base application: reads the server setting and starts the crash reporter. Subclasses add to the
 * crash reporter's configuration by overriding configureACRA.
 */
public class AppLibraryApp extends Application {

	/**
	 * "host:port" of the server every address of the app is made from; set in onCreate from the
	 * string resource server_host.
	 */
	public static String HOMECLOUD_IP;

	@Override
	public void onCreate() {
		super.onCreate();
		HOMECLOUD_IP = getString(R.string.server_host);
		ACRA.init(this, configureACRA());
	}

	protected CoreConfigurationBuilder configureACRA() {
		return configureACRAFormUri();
	}

	/**
	 * Reports are sent as JSON to getACRAFormUri(), which is made from HOMECLOUD_IP when a report
	 * is sent.
	 */
	protected CoreConfigurationBuilder configureACRAFormUri() {
		return new CoreConfigurationBuilder(this)
				.setReportFormat(StringFormat.JSON)
				.setReportSenderFactoryClasses(ACRAFormSender.Factory.class);
	}

	public static String getACRAFormUri() {
		return "http://" + HOMECLOUD_IP + "/acra/report";
	}

	protected boolean isAppAdButtonEnabled() {
		return false;
	}
}
