/*
 * Hosts a PreferenceScreen in a support Fragment. onAttach creates the PreferenceManager,
 * onCreateView makes a bare ListView, and addPreferencesFromXml inflates screens and binds them
 * whenever a list exists. Screens added before the view exists are bound in onCreateView instead.
 */
package com.mobile.bizo.tattoolibrary;

import android.app.Activity;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

/**
 * A support-library fragment that shows android.preference Preferences as a list. Values are
 * stored in the default shared preferences.
 */
public class BaseSettingsFragment extends Fragment {
	private static final int FIRST_REQUEST_CODE = 100;

	private PreferenceManager preferenceManager;
	private PreferenceScreen preferenceScreen;
	private ListView listView;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if (preferenceManager == null) {
			// Created once; a later attach reuses the same manager and its screen.
			preferenceManager = new PreferenceManager(activity, FIRST_REQUEST_CODE);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		listView = new ListView(getActivity());
		listView.setId(android.R.id.list);
		if (preferenceScreen != null) {
			preferenceScreen.bind(listView);
		}
		return listView;
	}

	@Override
	public void onDestroyView() {
		// Cleared so that a later addPreferencesFromXml does not bind to a destroyed view.
		listView = null;
		super.onDestroyView();
	}

	/**
	 * The first XML becomes the shown screen (keeping its root key); later ones are added to it.
	 */
	public void addPreferencesFromXml(int xmlResId) {
		// Needs onAttach to have run, because the manager is created there; passing the current
		// screen lets the new XML merge into it.
		preferenceScreen = preferenceManager.inflateFromResource(getActivity(), xmlResId, preferenceScreen);
		if (listView != null) {
			preferenceScreen.bind(listView);
		}
	}

	public Preference findPreferenceByKey(CharSequence key) {
		return preferenceScreen == null ? null : preferenceScreen.findPreference(key);
	}
}
