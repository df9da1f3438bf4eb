/*
 * Starts the library's application class and checks that the crash reporter is initialised and
 * that its report URI is built from the server setting.
 */
package com.mobile.bizo.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.acra.ACRA;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = AppLibraryApp.class)
public class AppLibraryAppTest {

	@Test
	public void startTakesTheServerFromTheSettingAndStartsTheCrashReporter() {
		assertEquals("127.0.0.1:8765", AppLibraryApp.HOMECLOUD_IP);
		assertTrue(ACRA.isInitialised());
		// The static field is read on every call, so changing it changes the URI at once.
		AppLibraryApp.HOMECLOUD_IP = "127.0.0.1:1234";
		assertEquals("http://127.0.0.1:1234/acra/report", AppLibraryApp.getACRAFormUri());
	}
}
