/*
 * Static helpers that build a ConfigDataManager for the ads window list and start its download;
 * the activity class itself adds no lifecycle code. Each call builds a new manager that registers
 * the image column as an extra download.
 */
package com.mobile.bizo.ads;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import com.mobile.bizo.common.AppLibraryApp;
import com.mobile.bizo.common.ConfigDataManager;

import java.io.File;

/**
 * The maker's own ads window. Its list is downloaded (downloadAdsAsync) from /lists/adsWindow.json:
 * rows {"title", "url", "image" (image URL)}; the images are kept in files/adsWindow.
 */
public class AdsWindowActivity extends Activity {

	public static final String LIST_NAME = "adsWindow";
	public static final String KEY_IMAGE = "image";

	public static ConfigDataManager getDataManager(Context context) {
		ConfigDataManager manager = new ConfigDataManager(context,
				new String[] {"http://" + AppLibraryApp.HOMECLOUD_IP + "/lists/" + LIST_NAME + ".json"}, LIST_NAME);
		// Each row's image value is also downloaded, into the adsWindow folder of the app's files
		// directory.
		manager.getAdditionalDownloadConfigurations().add(new ConfigDataManager.AdditionalDataDownloadConfiguration(
				KEY_IMAGE, new File(context.getFilesDir(), LIST_NAME), true));
		return manager;
	}

	public static void downloadAdsAsync(Application app, ConfigDataManager.ConfigDataListener callback) {
		// Starts the load with a fresh manager; the result reaches callback through
		// ConfigDataManager's listener.
		getDataManager(app).loadConfig(callback);
	}
}
