/*
 * Drives whole screens and background jobs under MainActivity, with native graphics so bitmaps
 * hold real pixels. Each test starts a stub HTTP server that the app reaches through HOMECLOUD_IP,
 * plus a fake media store registered under the MediaStore authority. Background work is awaited by
 * polling: sleeping and idling the main looper in turns. Fragments are found by their FragmentTag,
 * and settings rows by their preference key.
 */
package com.mobile.bizo.tattoolibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Looper;
import android.preference.Preference;
import android.provider.MediaStore;
import android.view.View;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;
import com.mobile.bizo.common.AppLibraryApp;
import com.mobile.bizo.tattoolibrary.social.UsersContentDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import stubserver.StubServer;

/**
 * Save, gallery and viewer, share, settings and the pro screen as MainActivity hosts them.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreensJobsTest {

	/**
	 * A fresh server per test, started in setUp and stopped in tearDown.
	 */
	private StubServer server;
	/**
	 * Receives every MediaStore insert and query, and lets tests add images and map a URI back to
	 * its file.
	 */
	private FakeMediaStore media;

	@Before
	public void setUp() throws Exception {
		server = StubServer.start(0);
		AppLibraryApp.HOMECLOUD_IP = "127.0.0.1:" + server.getPort();
		media = Robolectric.setupContentProvider(FakeMediaStore.class, MediaStore.AUTHORITY);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * Twenty rounds of 20 ms sleep plus a main-looper idle, about 400 ms in all. This gives
	 * background threads time to post their results and runs those posts.
	 */
	private static void idle() throws Exception {
		for (int i = 0; i < 20; i++) {
			Thread.sleep(20);
			ShadowLooper.idleMainLooper();
		}
	}

	private MainActivity start() throws Exception {
		// setup drives the activity through create, start and resume; the idle then lets the
		// menu's startup work finish.
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		idle();
		return activity;
	}

	private MenuFragment menu(MainActivity activity) {
		return (MenuFragment) activity.getSupportFragmentManager().findFragmentByTag(MainActivity.FragmentTag.MENU.getTag());
	}

	/**
	 * A solid 30 x 20 image as JPEG bytes at quality 90. The loader test relies on the width 30
	 * and on the centre pixel (15, 10).
	 */
	private static byte[] jpeg(int color) {
		Bitmap bitmap = Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		return out.toByteArray();
	}

	@Test
	public void saveWritesJpegWithTheTattooAtPhotoResolution() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// The photo is 400 x 300 red and the tattoo 50 x 50 blue, translated to (100, 100). The
		// tattoo therefore covers 100 to 150 on both axes: pixel (125, 125) falls inside it and
		// (20, 20) stays red.
		Bitmap photo = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
		photo.eraseColor(Color.RED);
		BitmapInfo info = new BitmapInfo(Uri.EMPTY);
		info.setBitmap(photo);
		info.setMatrix(new Matrix());
		Bitmap tattooBitmap = Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888);
		tattooBitmap.eraseColor(Color.BLUE);
		EffectEditor tattoo = new EffectEditor(activity, 1, "rose", tattooBitmap, "rose", false, false);
		Matrix place = new Matrix();
		place.setTranslate(100, 100);
		tattoo.setTransform(place);

		final List<TaskResult> results = new ArrayList<>();
		TaskManager manager = new TaskManager(activity, new TattooCallback() {
			@Override
			public void onTaskFinished(LoadRequest request, TaskResult result, Object argument) {
				results.add(result);
			}

			@Override
			public void onProgress(String message) {
			}
		});
		// The buffer matches the photo size, and no filter is applied.
		manager.execute(new SaveImageTask(activity, info, Arrays.asList(tattoo), new ReusableBitmapBuffer(400, 300),
				EffectFilter.NONE), null);
		// Waits up to 500 rounds of 10 ms for the callback to deliver a result.
		for (int i = 0; i < 500 && results.isEmpty(); i++) {
			Thread.sleep(10);
			ShadowLooper.idleMainLooper();
		}
		assertTrue(results.get(0).isSuccessful());
		SaveImageTask.SaveResult saved = (SaveImageTask.SaveResult) results.get(0).getPayload();
		Bitmap written = BitmapFactory.decodeStream(activity.getContentResolver().openInputStream(saved.uri));
		assertEquals(400, written.getWidth());
		assertEquals(300, written.getHeight());
		// JPEG is lossy, so colours are checked against thresholds rather than exact values.
		int inside = written.getPixel(125, 125);
		assertTrue(Color.blue(inside) > 150 && Color.red(inside) < 100);
		assertTrue(Color.red(written.getPixel(20, 20)) > 200);
		// the photo on screen is given back untouched, the thumbnail fits 256 x 256
		assertEquals(Color.RED, photo.getPixel(125, 125));
		// Fitting 400 x 300 into 256 x 256 gives 256 x 192, so the width must be 256.
		assertEquals(256, saved.bitmap.getWidth());
	}

	@Test
	public void galleryListsNewestFirstAndTheViewerDeletes() throws Exception {
		android.app.Application app = RuntimeEnvironment.getApplication();
		String folder = PhotoSettings.getExternalRelativePath(app) + "/";
		long now = System.currentTimeMillis();
		// Media dates are in seconds: the old image is an hour old, the new one a minute old. The
		// internal file is set to half an hour old, in milliseconds, so newest first is new,
		// internal, old.
		Uri old = media.add("old.jpg", folder, now / 1000 - 3600, jpeg(Color.RED));
		Uri newest = media.add("new.jpg", folder, now / 1000 - 60, jpeg(Color.GREEN));
		File internal = PhotoSettings.getNewTattooFile(app);
		try (FileOutputStream out = new FileOutputStream(internal)) {
			out.write(jpeg(Color.BLUE));
		}
		internal.setLastModified(now - 1800 * 1000);

		MainActivity activity = start();
		activity.onGalleryClicked(menu(activity));
		idle();
		GalleryFragment gallery = (GalleryFragment) activity.getSupportFragmentManager().findFragmentByTag(MainActivity.FragmentTag.GALLERY.getTag());
		GridView grid = (GridView) gallery.getView().findViewById(R.id.galleryView);
		// The grid mixes media-store images and the internal tattoo file into one list ordered by
		// time.
		assertEquals(Arrays.asList(newest, Uri.fromFile(internal), old), uris(grid.getAdapter()));
		// the thumbnails stand side by side, each in its own cell
		assertEquals(0, grid.getChildAt(0).getLeft());
		assertTrue(grid.getChildAt(1).getLeft() >= grid.getChildAt(0).getRight());

		// Opening item 0 (the newest) in the viewer and deleting it must remove its file and drop
		// it from the gallery. The other two keep their order.
		grid.performItemClick(null, 0, 0);
		idle();
		PhotoFragment viewer = (PhotoFragment) activity.getSupportFragmentManager().findFragmentByTag(MainActivity.FragmentTag.RESULT_PHOTO.getTag());
		viewer.getView().findViewById(R.id.photo_delete).performClick();
		idle();
		assertFalse(media.file(newest).exists());
		grid = (GridView) gallery.getView().findViewById(R.id.galleryView);
		assertEquals(Arrays.asList(Uri.fromFile(internal), old), uris(grid.getAdapter()));
	}

	/**
	 * Unwraps each adapter item, which must be a TimedUri, to its uri so whole lists can be
	 * compared.
	 */
	private static List<Uri> uris(ListAdapter adapter) {
		List<Uri> result = new ArrayList<>();
		for (int i = 0; i < adapter.getCount(); i++) {
			result.add(((PhotoSettings.TimedUri) adapter.getItem(i)).uri);
		}
		return result;
	}

	@Test
	public void shareOffersTwoInstalledAppsAndOther() throws Exception {
		MainActivity activity = start();
		PackageInfo whatsapp = new PackageInfo();
		whatsapp.packageName = "com.whatsapp";
		PackageInfo twitter = new PackageInfo();
		twitter.packageName = "com.twitter.android";
		// Installs two packages so the share screen can offer them. Together with the "other"
		// option this fills all three upper slots.
		shadowOf(activity.getPackageManager()).installPackage(whatsapp);
		shadowOf(activity.getPackageManager()).installPackage(twitter);
		Uri saved = media.add("saved.jpg", "Pictures/x/", 1, jpeg(Color.RED));
		activity.showShare(saved, Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888), true);
		idle();

		ShareFragment share = (ShareFragment) activity.getSupportFragmentManager().findFragmentByTag(MainActivity.FragmentTag.SHARE.getTag());
		View view = share.getView();
		for (int id : new int[] {R.id.share_upper_option_first, R.id.share_upper_option_second, R.id.share_upper_option_third}) {
			assertEquals(View.VISIBLE, view.findViewById(id).getVisibility());
		}
		// The save-path text must contain the file path behind the saved media URI.
		assertTrue(((android.widget.TextView) view.findViewById(R.id.share_save_path)).getText().toString().contains(media.file(saved).getPath()));
		// thumbnail, targets and "Done" all lie on the screen
		int height = share.getDialog().getWindow().getDecorView().getHeight();
		for (int id : new int[] {R.id.share_thumb, R.id.share_upper_option_first, R.id.share_menu}) {
			int[] at = new int[2];
			view.findViewById(id).getLocationInWindow(at);
			// Each checked view must start at or right of the left edge, and its bottom must not
			// pass the height of the dialog's decor view.
			assertTrue(at[0] >= 0 && at[1] + view.findViewById(id).getHeight() <= height);
		}
	}

	@Test
	public void promoButtonWithoutTheAdsWindowListShowsTheAppAndOpensItsMoreAppsPage() throws Exception {
		// the server that would give the list is not reachable
		java.net.ServerSocket unused = new java.net.ServerSocket(0);
		AppLibraryApp.HOMECLOUD_IP = "127.0.0.1:" + unused.getLocalPort();
		unused.close();
		MainActivity activity = start();
		TextView promo = (TextView) menu(activity).getView().findViewById(R.id.menu_like);
		assertTrue(promo instanceof com.mobile.bizo.widget.TextFitButton);
		assertEquals(activity.getTattooApp().getAppName(), promo.getText().toString());
		// Advances the main looper by a second before the tap, as the pro-button test does.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		promo.performClick();
		Uri page = shadowOf(activity).getNextStartedActivity().getData();
		// The opened page must be on the configured host, and its path must name a file in the
		// stub server's data directory.
		assertEquals(AppLibraryApp.HOMECLOUD_IP, page.getAuthority());
		assertTrue(new File(server.getDataDir(), page.getPath()).isFile());
	}

	@Test
	public void settingsSwitchTheTutorialAndVersionOffersPro() throws Exception {
		MainActivity activity = start();
		activity.onSettingsClicked(menu(activity));
		idle();
		SettingsFragment settings = (SettingsFragment) activity.getSupportFragmentManager().findFragmentByTag(MainActivity.FragmentTag.SETTINGS.getTag());
		ListView list = (ListView) settings.getView();
		assertTrue(SettingsFragment.isTutorialEnabled(activity));
		// Clicking the tutorial row toggles the setting off.
		click(list, activity.getString(R.string.settings_tutorial_key));
		assertFalse(SettingsFragment.isTutorialEnabled(activity));

		Preference version = settings.findPreferenceByKey(activity.getString(R.string.settings_version_key));
		assertEquals(activity.getString(R.string.settings_app_version_free), version.getTitle());
		// In the free version the version row is titled as free, and clicking it must show a
		// dialog.
		click(list, activity.getString(R.string.settings_version_key));
		idle();
		// the free version offers the upgrade
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void settingsAccountRowPicksADeviceAccountAndBackKeepsItEmpty() throws Exception {
		AccountManager accounts = AccountManager.get(RuntimeEnvironment.getApplication());
		// Two accounts of type "com.google" and one of another type; the picker must later offer
		// only the two Google ones, in order.
		shadowOf(accounts).addAccount(new Account("ann@example.com", "com.google"));
		shadowOf(accounts).addAccount(new Account("bob@example.com", "com.google"));
		shadowOf(accounts).addAccount(new Account("carl@example.com", "com.example"));
		MainActivity activity = start();
		activity.onSettingsClicked(menu(activity));
		idle();
		SettingsFragment settings = (SettingsFragment) activity.getSupportFragmentManager().findFragmentByTag(MainActivity.FragmentTag.SETTINGS.getTag());
		ListView list = (ListView) settings.getView();
		String key = SettingsFragment.getUserAccountKey(activity);
		UsersContentDatabase db = ((TattooLibraryApp) activity.getApplication()).getUsersContentDatabase();

		click(list, key);
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		// The account row starts an activity for result that must resolve to SignInHubActivity.
		assertEquals(SignInHubActivity.class.getName(), started.intent.resolveActivity(activity.getPackageManager()).getClassName());
		SignInHubActivity picker = Robolectric.buildActivity(SignInHubActivity.class, new Intent(started.intent)).setup().get();
		// Backing out of the picker returns its result unchanged. The app must then keep no local
		// author and show an empty summary.
		picker.onBackPressed();
		shadowOf(activity).receiveResult(started.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		assertNull(db.getLocalAuthor());
		assertEquals("", settings.findPreferenceByKey(key).getSummary());

		click(list, key);
		started = shadowOf(activity).getNextStartedActivityForResult();
		picker = Robolectric.buildActivity(SignInHubActivity.class, new Intent(started.intent)).setup().get();
		// The list sits as the second child of the first child of the picker's content view, so
		// this lookup depends on that layout.
		ListView offered = (ListView) ((android.view.ViewGroup) ((android.view.ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1);
		assertEquals(Arrays.asList("ann@example.com", "bob@example.com"), Arrays.asList(offered.getAdapter().getItem(0), offered.getAdapter().getItem(1)));
		assertEquals(2, offered.getAdapter().getCount());
		// Choosing position 1 picks the second account, which must become both the local author
		// and the row's summary.
		offered.performItemClick(null, 1, 1);
		shadowOf(activity).receiveResult(started.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		assertEquals("bob@example.com", db.getLocalAuthor());
		assertEquals("bob@example.com", settings.findPreferenceByKey(key).getSummary());
	}

	/**
	 * Finds the row whose Preference key matches and clicks it; fails the test if no row has that
	 * key.
	 */
	private static void click(ListView list, String key) {
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			if (key.equals(((Preference) adapter.getItem(i)).getKey())) {
				list.performItemClick(null, i, 0);
				return;
			}
		}
		throw new AssertionError("no preference " + key);
	}

	@Test
	public void menuProOpensTheSubscriptionOfferWithItsPriceAndBillingLeavesTheUserFree() throws Exception {
		MainActivity activity = start();
		MenuFragment menu = (MenuFragment) activity.getSupportFragmentManager().findFragmentByTag(MainActivity.FragmentTag.MENU.getTag());
		// the menu takes taps half a second after the last one (here: its start)
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		menu.getView().findViewById(R.id.menu_help).performClick();
		idle();
		ProDialogFragment pro = (ProDialogFragment) activity.getSupportFragmentManager().findFragmentByTag(MainActivity.FragmentTag.PRO_DIALOG.getTag());
		View view = pro.getView();
		// the price comes from the billing stand-in's catalogue for the app's subscription SKU
		TextView details = (TextView) view.findViewById(R.id.menu_pro_details);
		assertTrue(details.getText().toString(), details.getText().toString().contains("$1.99"));
		TextView buy = (TextView) view.findViewById(R.id.menu_pro_buy);
		assertEquals(activity.getString(R.string.pro_window_try_now), buy.getText().toString());
		// Tapping buy and restore must still leave the user without pro.
		buy.performClick();
		view.findViewById(R.id.menu_pro_restore).performClick();
		idle();
		assertFalse(AdSettings.isPro(activity));

		// The details show the terms, which must include the tos_info3 string formatted with the
		// same price; the back button hides them again.
		details.performClick();
		assertTrue(pro.isDetailsShowing());
		String terms = ((TextView) view.findViewById(R.id.menu_pro_tos_text)).getText().toString();
		assertTrue(terms, terms.contains(activity.getString(R.string.pro_window_tos_info3, "$1.99")));
		view.findViewById(R.id.menu_pro_tos_back).performClick();
		assertFalse(pro.isDetailsShowing());
	}

	@Test
	public void galleryLoaderDecodesAnAssetAndAGivenStream() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		String asset = "tattoos/02_flowers/free/10_rose_color_new_flower.png";
		File photo = new File(activity.getCacheDir(), "photo.jpg");
		try (FileOutputStream out = new FileOutputStream(photo)) {
			out.write(jpeg(Color.GREEN));
		}
		final Map<Object, Bitmap> loaded = new ConcurrentHashMap<>();
		// One count per request, counted down on success or error, so the await ends once both
		// requests are answered even if one fails. A null bitmap is never stored, so a failed load
		// shows up later as a missing map entry.
		final CountDownLatch done = new CountDownLatch(2);
		BitmapLoader.LoadCallback callback = new BitmapLoader.LoadCallback() {
			@Override
			public void onLoaded(Object object, Bitmap bitmap) {
				if (bitmap != null) {
					loaded.put(object, bitmap);
				}
				done.countDown();
			}

			@Override
			public void onError(Object object, Exception ex) {
				done.countDown();
			}

			@Override
			public boolean shouldLoad(Object object) {
				return true;
			}
		};
		BitmapLoader loader = new BitmapLoader(activity, 4 * 1024 * 1024);
		loader.loadAsset(asset, callback);
		try (FileInputStream in = new FileInputStream(photo)) {
			loader.loadStream(in, "photo", callback);
			// The await stays inside the try so the file stream is still open while the loader
			// reads it.
			assertTrue(done.await(10, TimeUnit.SECONDS));
		}
		// The asset is decoded directly to get the width the loader must match.
		Bitmap expected = BitmapFactory.decodeStream(activity.getAssets().open(asset));
		assertEquals(expected.getWidth(), loaded.get(asset).getWidth());
		// The stream was the 30 x 20 green JPEG, so its width is 30 and its centre stays clearly
		// green.
		assertEquals(30, loaded.get("photo").getWidth());
		assertTrue(Color.green(loaded.get("photo").getPixel(15, 10)) > 200);
	}
}
