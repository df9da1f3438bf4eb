/*
 * Runs the app's list downloads against a local stub server, pointing the shared server setting at
 * it before each test. Each test starts a download and polls until rows reach shared preferences.
 * It then checks either the ad order for each scene or the more-apps list, with its icon file and
 * the rows shown on screen.
 */
package com.mobile.bizo.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ListView;
import android.widget.TextView;

import ads.order.config.data.AdsOrderConfig;
import com.mobile.bizo.common.AppLibraryApp;
import com.mobile.bizo.common.ConfigDataManager;
import com.mobile.bizo.moreapps.MoreAppsActivity;
import com.mobile.bizo.tattoolibrary.MainActivity;
import com.mobile.bizo.tattoolibrary.R;
import com.mobile.bizo.tattoolibrary.TattooMoreAppsActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;
import java.util.Map;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class DownloadedListsTest {

	private StubServer server;

	@Before
	public void startServer() throws Exception {
		server = StubServer.start(0);
		// The static setting is changed before any download starts, so requests reach the stub
		// server.
		AppLibraryApp.HOMECLOUD_IP = "127.0.0.1:" + server.getPort();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	static void waitForRows(ConfigDataManager manager) throws InterruptedException {
		// Waits at most 200 * 25 ms = 5 s; if the download has not finished by then, the
		// assertions that follow fail.
		for (int i = 0; i < 200 && manager.fromSharedPreferences().isEmpty(); i++) {
			Thread.sleep(25);
		}
	}

	@Test
	public void adsOrderComesFromTheListPerScene() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).create().get();
		AdsOrderConfig config = new AdsOrderConfig(activity, "adsOrder");
		config.loadConfig(null);
		waitForRows(config);

		assertFalse(config.isDisabled());
		// Only the result-fragment scene has an order in the served list; any other scene gets
		// null.
		assertEquals(Arrays.asList("fb", "applovin", "admob"), config.getAdsOrder(MainActivity.RESULT_FRAGMENT_TAG));
		assertNull(config.getAdsOrder("photo"));
	}

	@Test
	public void moreAppsListIsDownloadedWithIconsAndShown() throws Exception {
		MoreAppsActivity.downloadMoreAppsAsync(RuntimeEnvironment.getApplication(), null);
		ConfigDataManager manager = MoreAppsActivity.getDataManager(RuntimeEnvironment.getApplication());
		waitForRows(manager);
		Map<String, String> first = manager.fromSharedPreferences().get(0);
		// The icon was saved to a local file whose path is stored in the row.
		assertTrue(new File(first.get(MoreAppsActivity.KEY_ICON_FILEPATH)).length() > 0);

		TattooMoreAppsActivity activity = Robolectric.buildActivity(TattooMoreAppsActivity.class).setup().get();
		ListView list = activity.findViewById(R.id.more_apps_list);
		assertEquals(2, list.getAdapter().getCount());
		// The adapter builds row 1 so that its title text can be checked.
		TextView title = list.getAdapter().getView(1, null, list).findViewById(R.id.more_apps_row_title);
		assertEquals("Puzzle Box", title.getText().toString());
	}
}
