/*
 * Stores app settings in the default SharedPreferences, using static getters and setters whose
 * keys come from string resources, and builds the settings screen for them. Boolean flags read as
 * true until something is stored, and the mode string reads as empty, so neither isSimpleMode nor
 * isAdvancedMode is true before a mode is written. onCreateView loads the preference XML once,
 * sets up the version entry, and wires click listeners that forward to the host activity's
 * SettingsCallback. That callback is captured in onAttach, so onAttach must run before any click.
 * Entries are removed when their visibility hooks return false or GDPR is not required, and the
 * account and mode entries are added in code depending on the app's configuration.
 */
package com.mobile.bizo.tattoolibrary;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mobile.bizo.common.AppLibraryActivity;
import com.mobile.bizo.common.Log;

/**
 * Default settings
 */
public class SettingsFragment extends BaseSettingsFragment {
	/**
	 * Implemented by the host activity; each method receives this fragment so the activity can act
	 * on the screen that raised the event.
	 */
	public static interface SettingsCallback {
		public void onPolicyClicked(SettingsFragment settings);
		public void onGdprChanged(SettingsFragment settings, boolean enabled);
		public void onVersionClicked(SettingsFragment settings);
		public void onPhotosClicked(SettingsFragment settings);
	}

	/**
	 * Stored under the app method key and compared by exact string, so they must equal the entry
	 * values the mode list preference stores for isSimpleMode and isAdvancedMode to report true.
	 */
	protected static final String SIMPLE_MODE="simple";
	protected static final String ADVANCED_MODE="advanced";

	protected ListPreference appMethodPreference;
	/**
	 * Set in onCreateView only when the app has extra config, otherwise it stays null;
	 * updateUserAccountSummary checks for that.
	 */
	protected Preference accountPreference;
	protected Preference rankingPreference;
	
	private SettingsCallback callback;

	/**
	 * commit writes synchronously, so the new mode is visible to the next read on this thread.
	 */
	public static void setSimpleMode(Context ctx) {
		PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString(getAppMethodKey(ctx), SIMPLE_MODE).commit();
	}
	
	protected static String getDownloadKey(Context ctx) {
		return ctx.getString(R.string.settings_download_key);
	}
	
	private static String getExtraTattoosKey(Context ctx) {
		return ctx.getString(R.string.settings_extratattoos_key);
	}

	protected static String getGdprKey(Context ctx) {
		return ctx.getString(R.string.settings_gdpr_key);
	}

	protected static String getAppMethodKey(Context ctx) {
		return ctx.getString(R.string.settings_app_method_key);
	}

	protected static String getNotificationCategoryKey(Context ctx) {
		return ctx.getString(R.string.settings_notification_category_key);
	}

	protected static String getOtherCategoryKey(Context ctx) {
		return ctx.getString(R.string.settings_other_category_key);
	}

	protected static String getPhotosKey(Context ctx) {
		return ctx.getString(R.string.settings_photos_key);
	}

	protected static String getPolicyKey(Context ctx) {
		return ctx.getString(R.string.settings_policy_key);
	}

	protected static String getProfilerKey(Context ctx) {
		return ctx.getString(R.string.settings_profiler_key);
	}

	protected static String getPromotionKey(Context ctx) {
		return ctx.getString(R.string.settings_promotion_key);
	}

	private static String getRateKey(Context ctx) {
		return ctx.getString(R.string.settings_rate_key);
	}
	
	protected static String getRootKey(Context ctx) {
		return ctx.getString(R.string.settings_root_key);
	}

	protected static String getTutorialKey(Context ctx) {
		return ctx.getString(R.string.settings_tutorial_key);
	}

	protected static String getVersionKey(Context ctx) {
		return ctx.getString(R.string.settings_version_key);
	}

	/**
	 * With nothing stored the default "" matches neither constant, so this returns false, and so
	 * does isSimpleMode.
	 */
	public static boolean isAdvancedMode(Context ctx) {
		return ADVANCED_MODE.equals(PreferenceManager
				.getDefaultSharedPreferences(ctx).getString(
						getAppMethodKey(ctx), ""));
	}

	/**
	 * Defaults to true when the flag was never written; the other boolean getters below follow the
	 * same rule.
	 */
	public static boolean isDownloadEnabled(Context ctx) {
		return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean(getDownloadKey(ctx), true);
	}
	
	public static boolean isExtraTattoosEnabled(Context ctx) {
		return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean(getExtraTattoosKey(ctx), true);
	}
	
	public static boolean isGdprEnabled(Context ctx) {
		return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean(getGdprKey(ctx), true);
	}

	public static boolean isSimpleMode(Context ctx) {
		return SIMPLE_MODE.equals(PreferenceManager.getDefaultSharedPreferences(ctx).getString(getAppMethodKey(ctx), ""));
	}

	public static boolean isPromotionEnabled(Context ctx) {
		return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean(getPromotionKey(ctx), true);
	}

	public static boolean isRateEnabled(Context ctx) {
		return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean(getRateKey(ctx), true);
	}

	public static boolean isTutorialEnabled(Context ctx) {
		return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean(getTutorialKey(ctx), true);
	}

	public static void setAdvancedMode(Context ctx) {
		PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString(getAppMethodKey(ctx), ADVANCED_MODE).commit();
	}
	
	/**
	 * Creates the account entry at the top of the app category; clicking it asks MainActivity to
	 * choose an account.
	 */
	protected Preference createAccountPreference() {
		PreferenceCategory mainCategory = (PreferenceCategory) findPreferenceByKey(getAppCategoryKey(getActivity()));
		
		// create account preference
		Preference accountPreference = new Preference(getActivity());
		// account preference is sorted first
		accountPreference.setKey(getUserAccountKey(getContext()));
		accountPreference.setTitle(R.string.users_content_account_pref_title);
		accountPreference
				.setOnPreferenceClickListener(new OnPreferenceClickListener() {

					@Override
					public boolean onPreferenceClick(Preference preference) {
						((MainActivity)getActivity()).chooseAccount(new MainActivity.AccountCallback() {
							
							@Override
							public void onSuccess(String user) {
								// Stores the chosen user as the local author and refreshes the
								// summary; any Throwable is only logged, so a failed database
								// write leaves the old summary in place.
								try {
									((TattooLibraryApp) getActivity().getApplication()).getUsersContentDatabase().setLocalAuthor(user);
									updateUserAccountSummary();
								} catch (Throwable t) {
									Log.e("SettingsFragment", "updateUserAccountPrefSummary has failed", t);
								}
							}
							
							// A cancelled or failed choice changes nothing.
							@Override
							public void onFailure() {							
							}
						});			
						// Returning true marks the click as handled.
						return true;
					}
				});
		// Acts on the accountPreference field, not the local variable; on first creation the field
		// is still null here, so onCreateView refreshes the summary again after assigning the
		// result.
		updateUserAccountSummary();
		accountPreference.setOrder(0);
		mainCategory.addPreference(accountPreference);
		
		return accountPreference;
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// This makes sure that the container activity has implemented
		// the callback interface. If not, it throws an exception
		try {
			// Any host that does not implement SettingsCallback fails here at attach time instead
			// of on the first click.
			callback = (SettingsCallback) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnSettingsChosenCallback");
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View result = super.onCreateView(inflater, container, savedInstanceState);

		// The XML is added only when its root key is not found yet, so creating the view again
		// does not add the entries twice.
		if (findPreferenceByKey(getRootKey(getContext())) == null) {
			addPreferencesFromXml(R.xml.preferences);
		}
		
		// setupVersionPreference does not check for null, so it has to run after the XML has been
		// loaded.
		setupVersionPreference();
		
		final Preference policyPreference = findPreferenceByKey(getPolicyKey(getActivity()));
		if (policyPreference != null) {
			policyPreference.setOnPreferenceClickListener(new OnPreferenceClickListener() {
				
				@Override
				public boolean onPreferenceClick(Preference preference) {
					callback.onPolicyClicked(SettingsFragment.this);
					return true;
				}
			});
			
			// The listener is attached first; when the hook returns false the entry is removed
			// from the "other" category.
			if (!isPolicyVisible()) {
				((PreferenceCategory)findPreferenceByKey(getOtherCategoryKey(getActivity()))).removePreference(policyPreference);
			}
		}
		
		final CheckBoxPreference gdprPreference = (CheckBoxPreference) findPreferenceByKey(getGdprKey(getActivity()));
		if (gdprPreference != null) {
			// The checkbox shows whether personalized ads were accepted in AppLibraryActivity, not
			// the value stored under the GDPR key.
			gdprPreference.setChecked(AppLibraryActivity.isPersonalizedAdsAccepted(getActivity()));
			gdprPreference.setOnPreferenceClickListener(new OnPreferenceClickListener() {
				
				@Override
				public boolean onPreferenceClick(Preference preference) {
					// A CheckBoxPreference toggles and persists its value before the click
					// listener runs, so isGdprEnabled already returns the new state here.
					callback.onGdprChanged(SettingsFragment.this, isGdprEnabled(getActivity()));
					return true;
				}
			});
			
			// Hidden where GDPR consent is not required.
			if (!AppLibraryActivity.isGDPRRequired(getActivity())) {
				((PreferenceCategory)findPreferenceByKey(getOtherCategoryKey(getActivity()))).removePreference(gdprPreference);
			}
		}
		
		// The profiler entry gets no listener here; it is only removed when the hook returns
		// false.
		Preference profilerPreference = findPreferenceByKey(getProfilerKey(getActivity()));
		if (profilerPreference != null && !isProfilerVisible()) {
			((PreferenceCategory)findPreferenceByKey(getOtherCategoryKey(getActivity()))).removePreference(profilerPreference);
		}
		
		Preference photosPreference = findPreferenceByKey(getPhotosKey(getActivity()));
		if (photosPreference != null) {
			photosPreference.setOnPreferenceClickListener(new OnPreferenceClickListener() {
				
				@Override
				public boolean onPreferenceClick(Preference preference) {
					callback.onPhotosClicked(SettingsFragment.this);
					return true;
				}
			});
			
			if (!isPhotosVisible()) {
				((PreferenceCategory)findPreferenceByKey(getOtherCategoryKey(getActivity()))).removePreference(photosPreference);
			}
		}

		TattooLibraryApp app = (TattooLibraryApp) getActivity().getApplication();		
				
		// The account entry is reused when it already exists, so repeated view creation adds only
		// one.
		if(app.hasExtraConfig()) {
			accountPreference = findPreferenceByKey(getUserAccountKey(getContext()));
			if(accountPreference == null) {
				accountPreference = createAccountPreference();
			}
			updateUserAccountSummary();
		}
		

		// The mode chooser needs both the simple method and ads to be allowed; it is built in code
		// only when no entry with its key exists yet.
		if (app.isSimpleMethodEnabled() && app.isAdsAllowed()) {
			if(findPreferenceByKey(getAppMethodKey(getContext())) == null) {
				final ListPreference methodPreference = new ListPreference(getContext());
				methodPreference.setKey(getAppMethodKey(getContext()));
				methodPreference.setTitle(R.string.settings_app_method);
				methodPreference.setEntries(R.array.settings_app_method_labels_array);
				methodPreference.setEntryValues(R.array.settings_app_method_values_array);
				// With no stored value, the first entry value is the default.
				methodPreference.setDefaultValue(methodPreference.getEntryValues()[0]);
				methodPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
					
					@Override
					public boolean onPreferenceChange(Preference preference, Object newValue) {
						// The value is set explicitly so that getEntry returns the new label for
						// the summary; returning true lets the framework persist it too.
						methodPreference.setValue((String)newValue);
						methodPreference.setSummary(methodPreference.getEntry());
						return true;
					}
				});
				
				((PreferenceCategory)findPreferenceByKey(getAppCategoryKey(getActivity()))).addPreference(methodPreference);
				// Set after adding, because attaching the preference loads its stored or default
				// value, and only then does getEntry return the matching label.
				methodPreference.setSummary(methodPreference.getEntry());
			}
		}
		
		return result;
	}

	protected static String getAppCategoryKey(Context ctx) {
		return ctx.getString(R.string.settings_app_category_key);
	}

	/**
	 * Written with commit, so later reads on this thread see the new flag.
	 */
	public static void setTutorialEnabled(Context context, boolean enabled) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(getTutorialKey(context), enabled).commit();
	}
	
	/**
	 * Adds a "Ranking" entry at order 0 in the app category; clicking it asks MainActivity to show
	 * the users' content ranking.
	 */
	protected Preference createRankingPreference() {
		PreferenceCategory mainCategory = (PreferenceCategory) findPreferenceByKey(getAppCategoryKey(getActivity()));

		Preference rankingPreference = new Preference(getActivity());
		// ranking preference is sorted first
		rankingPreference.setKey(getRankingKey(getContext()));
		rankingPreference.setTitle("Ranking");
		rankingPreference
				.setOnPreferenceClickListener(new OnPreferenceClickListener() {

					@Override
					public boolean onPreferenceClick(Preference preference) {
						((MainActivity) getActivity()).showUsersContentRanking();
						return true;
					}
				});
		rankingPreference.setOrder(0);
		mainCategory.addPreference(rankingPreference);

		return rankingPreference;
	}
	
	/**
	 * Shows the stored local author as the account summary, or an empty string when none is set;
	 * any failure is logged and the summary is left unchanged.
	 */
	protected void updateUserAccountSummary() {
		if(accountPreference != null) {
			try {
				String userId = ((TattooLibraryApp)getActivity().getApplication()).getUsersContentDatabase().getLocalAuthor();
				accountPreference.setSummary(userId == null ? "" : userId);
			} catch (Throwable t) {
				Log.e("SettingsFragment", "updateUserAccountPrefSummary has failed", t);
			}
		}
	}
	
	/**
	 * isPro is read once here, so a later change only shows after this runs again; clicks are
	 * forwarded to the callback only in the free version.
	 */
	public void setupVersionPreference() {
		Preference versionPreference = findPreferenceByKey(getVersionKey(getActivity()));
		
		final boolean isPro = AdSettings.isPro(getActivity());
		versionPreference.setTitle(isPro ? R.string.settings_app_version_pro : R.string.settings_app_version_free);
		versionPreference.setSummary(isPro ? R.string.main_pro_info : R.string.settings_app_version_free_summary);
		
		versionPreference.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference clicked) {
				if (!isPro) {
					callback.onVersionClicked(SettingsFragment.this);
				}
				return true;
			}
		});
	}
	

	/**
	 * Each visibility hook returns false here, so the profiler, policy and photos entries are
	 * removed unless a subclass overrides its hook.
	 */
	protected boolean isProfilerVisible() {
		return false;
	}
	
	protected boolean isPolicyVisible() {
		return false;
	}
	
	protected boolean isPhotosVisible() {
		return false;
	}

	/**
	 * commit writes the flag synchronously under the same key that isGdprEnabled reads.
	 */
	public static void setGdprEnabled(Context ctx, boolean enabled) {
		PreferenceManager.getDefaultSharedPreferences(ctx).edit().putBoolean(getGdprKey(ctx), enabled).commit();
	}
	
	/**
	 * Fixed literal key, unlike the resource-based keys above.
	 */
	protected static String getRankingKey(Context context) {
		return "ranking";
	}
	
	/**
	 * onCreateView looks up the account entry by this key to decide whether it needs to create
	 * one.
	 */
	protected static String getUserAccountKey(Context ctx) {
		return "userAccount";
	}
}
