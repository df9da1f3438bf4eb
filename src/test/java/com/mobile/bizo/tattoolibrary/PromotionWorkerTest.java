/*
 * Checks that PromotionWorker refreshes promotions at most once a week and always leaves a next
 * check queued. Each test clears the work manager first. It then runs the worker synchronously
 * through runWorker and inspects two things: the last-update time kept by UsageManager, and the
 * ENQUEUED entries of the unique work named "PromotionWorker".
 */
package com.mobile.bizo.tattoolibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.work.Data;
import androidx.work.WorkInfo;
import androidx.work.WorkerParameters;

import com.mobile.bizo.content.ContentHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class PromotionWorkerTest {

	/**
	 * Builds parameters with a random id, empty input data and no tags. Blocking on the future
	 * from startWork means the worker has finished before the caller reads any stored state.
	 */
	private static void runWorker(TattooLibraryApp app) throws Exception {
		WorkerParameters params = new WorkerParameters(UUID.randomUUID(), Data.EMPTY, Collections.<String>emptyList(),
				new WorkerParameters.RuntimeExtras(), 0, null, null, null, null, null);
		new PromotionWorker(app, params).startWork().get();
	}

	@Test
	public void promotionsAreRefreshedAtMostOnceAWeek() throws Exception {
		ExtraTattoosTest.forgetWorkManager();
		TattooLibraryApp app = (TattooLibraryApp) RuntimeEnvironment.getApplication();
		runWorker(app);
		// The first run on a fresh app must record a positive update time.
		long first = UsageManager.getLastPromotionUpdateTime(app);
		assertTrue(first > 0);

		runWorker(app);
		// A second run straight away is inside the week, so the stored time must stay exactly the
		// same.
		assertEquals(first, UsageManager.getLastPromotionUpdateTime(app));

		// Backdating the last update by exactly WEEK_MILLIS makes a refresh due, so the third run
		// must store a time later than weekAgo.
		long weekAgo = System.currentTimeMillis() - PromotionManager.WEEK_MILLIS;
		UsageManager.setLastPromotionUpdateTime(app, weekAgo);
		runWorker(app);
		assertTrue(UsageManager.getLastPromotionUpdateTime(app) > weekAgo);
	}

	/**
	 * Collects only the ENQUEUED entries under the unique name. Running, finished or cancelled
	 * entries are skipped, so the set holds just the checks still waiting to run.
	 */
	private static Set<UUID> pendingChecks(TattooLibraryApp app) throws Exception {
		Set<UUID> ids = new HashSet<UUID>();
		for (WorkInfo info : ContentHelper.getWorkManager(app).getWorkInfosForUniqueWork("PromotionWorker").get()) {
			if (info.getState() == WorkInfo.State.ENQUEUED) {
				ids.add(info.getId());
			}
		}
		return ids;
	}

	@Test
	public void earlyRunFromScheduleSoonLeavesTheNextCheckScheduled() throws Exception {
		ExtraTattoosTest.forgetWorkManager();
		TattooLibraryApp app = (TattooLibraryApp) RuntimeEnvironment.getApplication();
		runWorker(app);
		// a start schedules an early check in place of the weekly one; this run is that check
		PromotionManager.scheduleSoon(app, true);
		Set<UUID> soon = pendingChecks(app);
		// After scheduleSoon exactly one early check must be waiting.
		assertEquals(1, soon.size());
		runWorker(app);

		Set<UUID> next = pendingChecks(app);
		// Removing the ids seen before the second run leaves only checks queued by that run, and
		// exactly one must remain.
		next.removeAll(soon);
		assertEquals(1, next.size());
	}
}
