/*
 * Lists the saved more-apps rows. getDataManager builds the ConfigDataManager for the list and its
 * icons, downloadMoreAppsAsync loads it in the background, and onCreate reads the rows already
 * saved in shared preferences into a ListView. Each row shows a title and a local icon file, and a
 * tap opens the row's URL in a viewer. The screen itself starts no download; it shows what is
 * stored.
 */
package com.mobile.bizo.moreapps;

import android.app.Activity;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.mobile.bizo.common.AppLibraryApp;
import com.mobile.bizo.common.ConfigDataManager;
import com.mobile.bizo.tattoolibrary.R;

import java.io.File;
import java.util.List;
import java.util.Map;

/**
 * The list of the maker's other apps, downloaded (downloadMoreAppsAsync) from /lists/moreApps.json:
 * rows {"title", "url", "icon" (image URL)}. A tap opens the app's page.
 */
public class MoreAppsActivity extends Activity {

	public static final String LIST_NAME = "moreApps";
	public static final String KEY_TITLE = "title";
	public static final String KEY_URL = "url";
	public static final String KEY_ICON = "icon";
	/**
	 * Row key from which the list reads the icon's local file path.
	 */
	public static final String KEY_ICON_FILEPATH = "icon_filepath";

	protected ViewGroup mainLayout;
	protected TextView titleTextView;
	protected ListView listView;

	public static ConfigDataManager getDataManager(Context context) {
		ConfigDataManager manager = new ConfigDataManager(context,
				new String[] {"http://" + AppLibraryApp.HOMECLOUD_IP + "/lists/" + LIST_NAME + ".json"}, LIST_NAME);
		// Registers KEY_ICON as an additional download, with a folder named after the list inside
		// the app's files directory.
		manager.getAdditionalDownloadConfigurations().add(new ConfigDataManager.AdditionalDataDownloadConfiguration(
				KEY_ICON, new File(context.getFilesDir(), LIST_NAME), true));
		return manager;
	}

	public static void downloadMoreAppsAsync(Application app, ConfigDataManager.ConfigDataListener callback) {
		getDataManager(app).loadConfig(callback);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.more_apps);
		mainLayout = findViewById(R.id.more_apps_main);
		titleTextView = findViewById(R.id.more_apps_title);
		listView = findViewById(R.id.more_apps_list);

		// Read once; the adapter and the click listener share this list, so a position means the
		// same row in both.
		final List<Map<String, String>> apps = getDataManager(this).fromSharedPreferences();
		listView.setAdapter(new ArrayAdapter<Map<String, String>>(this, R.layout.more_apps_row, apps) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Reuses a recycled row when the ListView offers one and inflates only when none
				// is given.
				View row = convertView != null ? convertView : getLayoutInflater().inflate(R.layout.more_apps_row, parent, false);
				Map<String, String> app = getItem(position);
				((TextView) row.findViewById(R.id.more_apps_row_title)).setText(app.get(KEY_TITLE));
				String icon = app.get(KEY_ICON_FILEPATH);
				((ImageView) row.findViewById(R.id.more_apps_row_icon)).setImageBitmap(icon != null ? BitmapFactory.decodeFile(icon) : null);
				return row;
			}
		});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String url = apps.get(position).get(KEY_URL);
				// Rows without a URL ignore the tap.
				if (url == null) return;
				try {
					// No NEW_TASK flag is needed because an Activity starts it; with no app to
					// view the URL, the tap does nothing.
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				} catch (ActivityNotFoundException e) {
					// no browser
				}
			}
		});
	}
}
