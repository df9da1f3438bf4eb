/*
 * Restyles the inherited more-apps screen after the parent onCreate: black background, and a white
 * title in default-locale upper case using the app's locale font when it matches.
 */
package com.mobile.bizo.tattoolibrary;

import android.graphics.Color;
import android.os.Bundle;

import com.mobile.bizo.moreapps.MoreAppsActivity;

import java.util.Locale;

public class TattooMoreAppsActivity extends MoreAppsActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mainLayout.setBackgroundColor(Color.BLACK);
		
		titleTextView.setText(getString(R.string.menu_more).toUpperCase(Locale.getDefault()));
		titleTextView.setTextColor(Color.WHITE);
		((TattooLibraryApp)getApplication()).getFontSet().applyIfMatches(titleTextView);
	}
}
