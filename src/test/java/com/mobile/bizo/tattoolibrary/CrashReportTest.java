/*
 * Sends two exceptions through TattooLibraryApp.reportException to a local StubServer. The server
 * writes each report it receives as a JSON file into a temporary folder, and the test then reads
 * those files back. ACRA's JobSenderService is started by hand from the job pending in
 * JobScheduler and polled until it finishes, so all sending is done before any file is read. The
 * server is stopped even when an assertion fails.
 */
package com.mobile.bizo.tattoolibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Context;

import com.mobile.bizo.common.AppLibraryApp;

import org.acra.sender.JobSenderService;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import stubserver.StubServer;

/**
 * Silent crash reports made through TattooLibraryApp.reportException reach the stand-in server's
 * report form, each as its own report with its stack trace and the custom data.
 */
@RunWith(RobolectricTestRunner.class)
public class CrashReportTest {

	/**
	 * The folder is new for each test, so report files from other runs are never counted.
	 */
	@Rule
	public TemporaryFolder reports = new TemporaryFolder();

	@Test
	public void twoSilentReportsArriveAsTwoWithTheirStackTraces() throws Exception {
		// Port 0 lets the server take any free port, and HOMECLOUD_IP is then pointed at that port
		// on the loopback address.
		StubServer server = StubServer.start(0, new File(StubServer.DEFAULT_DATA_DIR), reports.getRoot());
		AppLibraryApp.HOMECLOUD_IP = "127.0.0.1:" + server.getPort();
		try {
			TattooLibraryApp app = (TattooLibraryApp) RuntimeEnvironment.getApplication();
			app.reportException(new IllegalStateException("first failure"), Collections.singletonMap("tattoo", "7"));
			// Custom data is given only with the first report. The second report passes null.
			app.reportException(new IllegalArgumentException("second failure"), null);

			// ACRA schedules its sender job; the test runs it as the device's JobScheduler would
			JobInfo job = ((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getAllPendingJobs().get(0);
			assertEquals(JobSenderService.class.getName(), job.getService().getClassName());
			JobSenderService sender = Robolectric.setupService(JobSenderService.class);
			// The parameters carry the pending job's id and extras, and everything else is left
			// empty.
			sender.onStartJob(new JobParameters(null, null, job.getId(), job.getExtras(), null, null, 0, false, false,
					false, null, null, null));
			// Waits at most 1000 times 10 ms, about ten seconds, and stops as soon as the job
			// reports that it has finished.
			for (int i = 0; i < 1000 && !shadowOf(sender).getIsJobFinished(); i++) {
				Thread.sleep(10);
			}

			List<String> traces = new ArrayList<String>();
			for (File report : reports.getRoot().listFiles()) {
				JSONObject json = new JSONObject(new String(Files.readAllBytes(report.toPath()), StandardCharsets.UTF_8));
				String trace = json.getString("STACK_TRACE");
				// the custom data goes with the report it was given for, not with the later one
				JSONObject custom = json.optJSONObject("CUSTOM_DATA");
				assertEquals(trace.startsWith("java.lang.IllegalStateException") ? "7" : null,
						custom != null ? custom.optString("tattoo", null) : null);
				traces.add(trace);
			}
			// listFiles gives no order. After sorting, the IllegalArgumentException trace comes
			// first because 'A' sorts before 'S'.
			Collections.sort(traces);
			assertEquals(2, traces.size());
			assertTrue(traces.get(0), traces.get(0).startsWith("java.lang.IllegalArgumentException: second failure"));
			assertTrue(traces.get(1), traces.get(1).startsWith("java.lang.IllegalStateException: first failure"));
		} finally {
			server.stop();
		}
	}
}
