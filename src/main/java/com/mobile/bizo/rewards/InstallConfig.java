/*
 * Holds a rewarded app's package name and display name; parse turns a JSON string into one of
 * these or into null.
 */
package com.mobile.bizo.rewards;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app whose installation is rewarded, read from a remote config value such as
 * {"packageName":"com.example.app","name":"Example"}.
 */
public class InstallConfig {

    public final String packageName;
    public final String name;

    public InstallConfig(String pPackageName, String pName) {
        packageName = pPackageName;
        name = pName;
    }

    /**
     * Returns null for an empty or unreadable value, and for one without a package name.
     */
    public static InstallConfig parse(String pValue) {
        if (pValue == null || pValue.length() == 0) {
            return null;
        }
        try {
            JSONObject json = new JSONObject(pValue);
            // A missing key defaults to empty, so an object that has only a name is rejected
            // below.
            String packageName = json.optString("packageName", "");
            if (packageName.length() == 0) {
                return null;
            }
            // The name is optional and stays null when absent.
            return new InstallConfig(packageName, json.optString("name", null));
        } catch (JSONException e) {
            // Malformed JSON, such as plain text, gives null instead of an exception.
            return null;
        }
    }
}
