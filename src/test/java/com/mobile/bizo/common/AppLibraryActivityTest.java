/*
 * Tests AppLibraryActivity's consent rules: whether the age and consent questions are asked
 * depends on the default locale, and the answers are stored and read back through its static
 * helpers. The second test drives MainActivity's first-start dialogs by clicking their buttons.
 */
package com.mobile.bizo.common;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;

import com.mobile.bizo.tattoolibrary.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class AppLibraryActivityTest {

	@After
	public void tearDown() {
		// Locale.setDefault is global to the JVM, so it is reset after each test to keep later
		// tests on a US locale.
		Locale.setDefault(Locale.US);
	}

	@Test
	public void consentIsAskedOnlyInTheEuAndKeepsTheChoice() {
		Context context = RuntimeEnvironment.getApplication();
		Locale.setDefault(Locale.US);
		assertFalse(AppLibraryActivity.isGDPRRequired(context));
		assertFalse(AppLibraryActivity.isCookiesRequired(context));

		Locale.setDefault(Locale.GERMANY);
		assertTrue(AppLibraryActivity.isGDPRRequired(context));
		assertTrue(AppLibraryActivity.isCookiesRequired(context));
		assertFalse(AppLibraryActivity.isGDPRAccepted(context));
		assertFalse(AppLibraryActivity.isPersonalizedAdsAccepted(context));

		// Answering either way marks consent as given; the flag records only whether personalised
		// ads were chosen.
		AppLibraryActivity.setPersonalizedAdsAccepted(context, false);
		assertTrue(AppLibraryActivity.isGDPRAccepted(context));
		assertFalse(AppLibraryActivity.isPersonalizedAdsAccepted(context));
		AppLibraryActivity.setPersonalizedAdsAccepted(context, true);
		assertTrue(AppLibraryActivity.isPersonalizedAdsAccepted(context));
	}

	@Test
	public void firstStartAsksTheAgeThenTheConsent() {
		Locale.setDefault(Locale.GERMANY);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog ageDialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertFalse(AppLibraryActivity.isUserAdult(activity));
		// The age dialog comes first; its positive button records the user as an adult, and the
		// consent dialog then appears.
		ageDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(AppLibraryActivity.isUserAdult(activity));

		AlertDialog consentDialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertTrue(consentDialog != ageDialog);
		// The negative button gives consent without personalised ads.
		consentDialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(AppLibraryActivity.isGDPRAccepted(activity));
		assertFalse(AppLibraryActivity.isPersonalizedAdsAccepted(activity));
		// Both methods return false once the questions are answered, so the dialogs are not shown
		// again.
		assertFalse(activity.showUserAgeDialogIfNecessary());
		assertFalse(activity.showGDPRDialogIfNecessary());
	}
}
