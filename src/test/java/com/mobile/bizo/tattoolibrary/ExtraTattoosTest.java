/*
 * Checks the extra-tattoos download from start to finish. A StubServer serves a list and images,
 * downloadContent starts the download, and the test polls until UsageManager records that the
 * "downloaded" dialog should show. It then reads the results back through
 * ExtraTattoosContentHelper. Every test starts its own server through downloadFrom, and stopServer
 * shuts it down afterwards.
 */
package com.mobile.bizo.tattoolibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import androidx.work.impl.WorkManagerImpl;

import com.mobile.bizo.common.AppLibraryApp;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ExtraTattoosTest {

	private StubServer server;

	@After
	public void stopServer() {
		server.stop();
	}

	/**
	 * WorkManager keeps its instance in statics, which outlive a test's application in the same
	 * sandbox: drop it so the program initializes one for this test's application.
	 */
	static void forgetWorkManager() throws Exception {
		// Both private static fields are set to null by reflection, so the names must match
		// WorkManagerImpl's field names.
		for (String name : new String[] {"sDelegatedInstance", "sDefaultInstance"}) {
			Field field = WorkManagerImpl.class.getDeclaredField(name);
			field.setAccessible(true);
			field.set(null, null);
		}
	}

	private TattooLibraryApp downloadFrom(File dataDir) throws Exception {
		forgetWorkManager();
		// Port 0 lets the system choose a free port, which the server then reports.
		server = StubServer.start(0, dataDir);
		// This static address is where the program sends its requests, so it has to point at the
		// stub before downloadContent runs.
		AppLibraryApp.HOMECLOUD_IP = "127.0.0.1:" + server.getPort();
		TattooLibraryApp app = (TattooLibraryApp) RuntimeEnvironment.getApplication();
		new ExtraTattoosContentHelper().downloadContent(app, true);
		// Polls for up to 2400 × 25 ms, about 60 s, and idles the main looper on each round so
		// work posted there can run. The loop stops as soon as the flag is set.
		for (int i = 0; i < 2400 && !UsageManager.isShowExtraTattoosDownloadedDialog(app); i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(25);
		}
		// Checked after the loop, so a download that never finishes fails here.
		assertTrue(UsageManager.isShowExtraTattoosDownloadedDialog(app));
		return app;
	}

	/** Serves list as the extra tattoos list, with the bundled comet image under each of imageNames, and downloads it. */
	private TattooLibraryApp downloadList(String list, String... imageNames) throws Exception {
		// Builds a fresh server data directory with the lists and files subfolders the server
		// reads from.
		File dir = Files.createTempDirectory("server-data").toFile();
		new File(dir, "lists").mkdirs();
		new File(dir, "files").mkdirs();
		// The bundled comet image provides the bytes for every requested name, so each name gets a
		// valid image.
		File comet = new File(StubServer.DEFAULT_DATA_DIR, "files/extraTattoos/comet.png");
		for (String name : imageNames) {
			Files.copy(comet.toPath(), new File(dir, "files/" + name).toPath());
		}
		// The list is written as lists/extraTattoos.json, in UTF-8.
		FileOutputStream out = new FileOutputStream(new File(dir, "lists/extraTattoos.json"));
		out.write(list.getBytes(StandardCharsets.UTF_8));
		out.close();
		return downloadFrom(dir);
	}

	private static Map<String, TattooSource> byName(List<TattooSource> items) {
		Map<String, TattooSource> result = new HashMap<String, TattooSource>();
		// A later item with the same name replaces an earlier one in the map.
		for (TattooSource item : items) result.put(item.getName(), item);
		return result;
	}

	@Test
	public void workerDownloadsThePackAndItsTattoosComeOutOfTheHelper() throws Exception {
		TattooLibraryApp app = downloadFrom(new File(StubServer.DEFAULT_DATA_DIR));
		ExtraTattoosContentHelper helper = new ExtraTattoosContentHelper();

		Map<String, TattooSource> space = byName(helper.loadTattoos(app).get("space"));
		// The default pack's "space" category holds three tattoos, and the checks below read their
		// pro, new and tag flags.
		assertEquals(3, space.size());
		FilePictureSource planet = (FilePictureSource) space.get("planet");
		assertTrue(planet.getFile().length() > 0);
		assertFalse(planet.isFree()); // pro
		assertTrue(space.get("comet").isFree());
		assertTrue(space.get("comet").isMarkedNew()); // new: newest batch
		assertFalse(space.get("rocket").isMarkedNew()); // older batch, "new" off
		assertTrue(space.get("comet").getTags().contains("star"));

		assertEquals("space", helper.loadCategories(app).get(0).getKey());
		assertEquals("star", helper.loadTags(app).get(0).getKey());
		// The recorded count matches the three tattoos downloaded.
		assertEquals(3, UsageManager.getExtraTattoosDownloadedCount(app));
	}

	@Test
	public void missingImageDropsATattooRowButNotACategoryOrTagRow() throws Exception {
		// The list holds one category, one tag and two tattoos, but only comet.png is served. The
		// category icon, the tag image and ghost.png all fail to download.
		String list = "[{\"categorykey\":\"lost\",\"gfx\":\"http://{host}/files/lost_icon.png\",\"label\":\"Lost\"},"
				+ "{\"tagkey\":\"gone\",\"text\":\"Gone\",\"gfx\":\"http://{host}/files/gone.png\"},"
				+ "{\"name\":\"ghost\",\"category\":\"lost\",\"gfx\":\"http://{host}/files/ghost.png\"},"
				+ "{\"name\":\"comet\",\"category\":\"lost\",\"gfx\":\"http://{host}/files/comet.png\"}]";

		TattooLibraryApp app = downloadList(list, "comet.png");
		ExtraTattoosContentHelper helper = new ExtraTattoosContentHelper();

		Map<String, TattooSource> lost = byName(helper.loadTattoos(app).get("lost"));
		// Only ghost is gone. The category and the tag rows are still present even though their
		// images were missing.
		assertEquals(1, lost.size());
		assertNotNull(lost.get("comet"));
		assertEquals("lost", helper.loadCategories(app).get(0).getKey());
		assertEquals("gone", helper.loadTags(app).get(0).getKey());
	}

	@Test
	public void categoryEntryWithANameIsDownloadedAndSavedOnce() throws Exception {
		// This category row also carries a name, which is the case this test covers.
		String list = "[{\"categorykey\":\"moon\",\"name\":\"moon\",\"gfx\":\"http://{host}/files/moon_icon.png\",\"label\":\"Moon\"},"
				+ "{\"name\":\"comet\",\"category\":\"moon\",\"gfx\":\"http://{host}/files/comet.png\"}]";
		TattooLibraryApp app = downloadList(list, "comet.png", "moon_icon.png");
		ExtraTattoosContentHelper helper = new ExtraTattoosContentHelper();
		// Exactly one category means the row was saved once, not twice.
		assertEquals(1, helper.loadCategories(app).size());
	}
}
