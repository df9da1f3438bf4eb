// Stand-in for Firebase Remote Config's com.google.firebase.remoteconfig.FirebaseRemoteConfig; only
// the members this project (and its tests) call. There is no server: fetchAndActivate succeeds
// without new values, and getString returns a value only where the app or a test has set one as a
// default (setDefaultsAsync), else "" like the library.
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;

public final class FirebaseRemoteConfig {
	public static final String DEFAULT_VALUE_FOR_STRING = "";

	private static FirebaseRemoteConfig instance;
	private final Map<String, Object> values = new HashMap<String, Object>();

	private FirebaseRemoteConfig() {
	}

	public static synchronized FirebaseRemoteConfig getInstance() {
		if (instance == null) {
			instance = new FirebaseRemoteConfig();
		}
		return instance;
	}

	public Task<Boolean> fetchAndActivate() {
		return Tasks.forResult(false);
	}

	/**
	 * The defaults are applied before the task is returned, not asynchronously as in the library.
	 */
	public synchronized Task<Void> setDefaultsAsync(Map<String, Object> defaults) {
		values.clear();
		values.putAll(defaults);
		return Tasks.forResult(null);
	}

	public synchronized String getString(String key) {
		Object value = values.get(key);
		return value != null ? String.valueOf(value) : DEFAULT_VALUE_FOR_STRING;
	}
}
