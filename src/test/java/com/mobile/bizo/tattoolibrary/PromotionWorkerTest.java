package com.mobile.bizo.tattoolibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.work.Data;
import androidx.work.WorkerParameters;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class PromotionWorkerTest {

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
		long first = UsageManager.getLastPromotionUpdateTime(app);
		assertTrue(first > 0);

		runWorker(app);
		assertEquals(first, UsageManager.getLastPromotionUpdateTime(app));

		long weekAgo = System.currentTimeMillis() - PromotionManager.WEEK_MILLIS;
		UsageManager.setLastPromotionUpdateTime(app, weekAgo);
		runWorker(app);
		assertTrue(UsageManager.getLastPromotionUpdateTime(app) > weekAgo);
	}
}
