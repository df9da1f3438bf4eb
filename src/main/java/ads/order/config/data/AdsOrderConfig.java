/*
 * Answers two questions from the per-scene ad list that ConfigDataManager downloads and stores.
 * Both queries walk the stored rows from fromSharedPreferences on every call, so they only see the
 * copy saved last. isDisabled looks at every row, while getAdsOrder stops at the first row for the
 * scene. createBlockDialog does not use the list: it builds a dialog that only lets the user close
 * the activity.
 */
package ads.order.config.data;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;

import com.mobile.bizo.common.AppLibraryApp;
import com.mobile.bizo.common.ConfigDataManager;
import com.mobile.bizo.tattoolibrary.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The downloaded list (at /lists/<name>.json) of the ads to try per scene, in order: rows
 * {"scene": ..., "order": "admob,fb,..."}; a row {"disabled": "true"} turns scene ads off.
 */
public class AdsOrderConfig extends ConfigDataManager {

	public static final String KEY_SCENE = "scene";
	public static final String KEY_ORDER = "order";
	public static final String KEY_DISABLED = "disabled";

	public AdsOrderConfig(Activity activity, String name) {
		// The list name is used twice: in the download address and as the store name passed to the
		// superclass.
		super(activity, new String[] {"http://" + AppLibraryApp.HOMECLOUD_IP + "/lists/" + name + ".json"}, name);
	}

	public boolean isDisabled() {
		for (Map<String, String> entry : fromSharedPreferences()) {
			// One row with disabled true, in any letter case, turns ads off for every scene,
			// wherever that row sits in the list.
			if ("true".equalsIgnoreCase(entry.get(KEY_DISABLED))) return true;
		}
		return false;
	}

	/**
	 * The ads for the scene in the order they are tried, or null when the list has no such scene.
	 */
	public List<String> getAdsOrder(String scene) {
		for (Map<String, String> entry : fromSharedPreferences()) {
			String order = entry.get(KEY_ORDER);
			// The first matching row wins. A row that names the scene but has no order is skipped,
			// and the search goes on. A null scene never matches, so the result is null.
			if (scene != null && scene.equals(entry.get(KEY_SCENE)) && order != null) {
				List<String> result = new ArrayList<String>();
				// Example: "admob, ,fb" gives [admob, fb]. An empty order "" gives an empty list,
				// not null, so callers must tell "no ads" apart from "no such scene".
				for (String ad : order.split(",")) {
					if (ad.trim().length() > 0) result.add(ad.trim());
				}
				return result;
			}
		}
		return null;
	}

	/**
	 * The dialog of the "block" action: the app can't be used; OK closes the activity.
	 */
	public static Dialog createBlockDialog(final Activity activity) {
		return new AlertDialog.Builder(activity)
				.setMessage(R.string.ads_order_block_message)
				.setCancelable(false)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						activity.finish();
					}
				})
				.create();
	}
}
