/*
 * Starts the app the way the launcher does. It checks that the manifest's application is
 * TattooApplication, that the launch intent names MainActivity, that the menu fragment is visible,
 * and that the menu's banner is shown with a height. The StubServer listens on the port named in
 * AppLibraryApp.HOMECLOUD_IP, or on a free port if that one is taken, and serves the users path.
 * At the end the whole window is drawn into a bitmap and written as a PNG under target.
 */
package com.mobile.bizo.tattoolibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;


import com.mobile.bizo.common.AppLibraryApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.net.BindException;

import stubserver.StubServer;
import stubserver.UsersContentHandler;

/**
 * The start: the launcher intent of the manifest starts MainActivity in the manifest's application,
 * with the stand-in server on the port of the server_host setting; a free user's menu shows its
 * banner. Also the README's start command: it writes a screenshot of the first screen to
 * target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class StartAppTest {

	private StubServer server;

	@Before
	public void startServer() throws Exception {
		String host = AppLibraryApp.HOMECLOUD_IP;
		try {
			server = StubServer.start(Integer.parseInt(host.substring(host.indexOf(':') + 1)));
		} catch (BindException portTaken) {
			// If the configured port is taken, a free port is used instead and HOMECLOUD_IP is
			// rewritten, so the app still reaches this server.
			server = StubServer.start(0);
			AppLibraryApp.HOMECLOUD_IP = "127.0.0.1:" + server.getPort();
		}
		// Requests under /users are answered by UsersContentHandler.
		server.addContext("/users", new UsersContentHandler());
	}

	@After
	public void stopServer() {
		server.stop();
	}

	@Test
	public void launcherShowsTheMainMenu() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		assertTrue(app instanceof TattooApplication);
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// The launch intent is resolved from the manifest, not built by hand, so this checks the
		// manifest's launcher entry.
		assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());

		// The launch intent is passed in, so MainActivity starts with the same intent the launcher
		// would give it.
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
		MainActivity activity = controller.get();
		MenuFragment menu = (MenuFragment) activity.getSupportFragmentManager()
				.findFragmentByTag(MainActivity.FragmentTag.MENU.getTag());
		assertTrue(menu.isVisible());
		// Queued main-thread work is run before the banner is read, because the checks below need
		// it shown with a height above zero.
		shadowOf(Looper.getMainLooper()).idle();
		// The banner is taken as the first child of linearLayout1 in the menu's view.
		View banner = ((ViewGroup) menu.getView().findViewById(R.id.linearLayout1)).getChildAt(0);
		assertTrue(banner.isShown());
		assertTrue(banner.getHeight() > 0);

		View screen = activity.getWindow().getDecorView();
		// The bitmap has the decor view's size, so drawing the decor view captures the whole
		// window, including the menu and its banner.
		Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(shot));
		// The target folder must already exist, because FileOutputStream creates no folders and
		// throws if the folder is missing.
		try (FileOutputStream out = new FileOutputStream(new File("target", "start-screen.png"))) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
