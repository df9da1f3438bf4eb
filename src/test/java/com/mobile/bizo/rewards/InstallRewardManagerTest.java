/*
 * Tests InstallRewardManager. The first test reads the config from remote-config defaults, opens
 * the store page and reports completion once the package appears. The second covers the error path
 * when no activity can handle the store intent. The third checks which values parse to no config.
 * Completion is reported through the error listener with a null exception.
 */
package com.mobile.bizo.rewards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class InstallRewardManagerTest {

	@Test
	public void remoteConfigAppIsOpenedInStoreAndItsInstallationReported() {
		// The config is set as a remote-config default under the key the manager is given.
		FirebaseRemoteConfig.getInstance().setDefaultsAsync(Collections.<String, Object>singletonMap("installReward",
				"{\"packageName\":\"com.example.rewarded\",\"name\":\"Rewarded\"}"));
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		final List<Exception> reports = new ArrayList<Exception>();
		InstallRewardManager manager = new InstallRewardManager(activity, "installReward", new InstallRewardManager.InstallErrorListener() {
			@Override
			public void onError(Exception pException) {
				reports.add(pException);
			}
		});
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(manager.isInstallable());
		assertEquals("Rewarded", manager.getName());

		manager.install();
		Intent store = shadowOf(activity).getNextStartedActivity();
		assertEquals("market://details?id=com.example.rewarded", store.getDataString());
		// Two seconds pass while the package is not installed, and nothing is reported.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertTrue(reports.isEmpty());

		PackageInfo info = new PackageInfo();
		info.packageName = "com.example.rewarded";
		// Installing the package in the shadow package manager lets the manager find it within one
		// second of looper time.
		shadowOf(activity.getPackageManager()).installPackage(info);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(1, reports.size());
		// A null entry marks success: the listener receives null instead of an exception.
		assertNull(reports.get(0));
		assertFalse(manager.isInstalling());
		assertFalse(manager.isInstallable());
	}

	@Test
	public void withoutAStoreTheErrorIsReportedAndNoInstallationIsAwaited() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// Makes startActivity fail for intents that no installed activity handles, so the store
		// intent throws.
		shadowOf(activity.getApplication()).checkActivities(true);
		final List<Exception> reports = new ArrayList<Exception>();
		InstallRewardManager manager = new InstallRewardManager(activity,
				InstallConfig.parse("{\"packageName\":\"com.example.rewarded\",\"name\":\"Rewarded\"}"),
				new InstallRewardManager.InstallErrorListener() {
					@Override
					public void onError(Exception pException) {
						reports.add(pException);
					}
				});
		manager.install();
		assertEquals(1, reports.size());
		assertTrue(reports.get(0) instanceof ActivityNotFoundException);
		assertFalse(manager.isInstalling());
		// The saved state shows that no installation was started after the failure.
		assertFalse(manager.saveState().installationInited);
	}

	@Test
	public void configIsNullForEmptyOrBadValues() {
		// Empty text, a plain package name and JSON without packageName all give null.
		assertNull(InstallConfig.parse(""));
		assertNull(InstallConfig.parse("com.example.app"));
		assertNull(InstallConfig.parse("{\"name\":\"No package\"}"));
	}
}
