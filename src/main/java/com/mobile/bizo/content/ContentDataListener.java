/*
 * Callbacks a ContentHelper makes around its downloads; being Parcelable lets the helper write the
 * listener into the worker's input data along with its own state.
 */
package com.mobile.bizo.content;

import android.content.Context;
import android.os.Parcelable;

import com.mobile.bizo.common.ConfigDataManager;

import java.util.List;
import java.util.Map;

/**
 * Told about a ContentHelper's downloads; parcelled with the helper.
 */
public interface ContentDataListener extends Parcelable {
	/**
	 * Gets the rows the server gave; returns the rows to keep.
	 */
	List<Map<String, String>> filterData(Context context, ConfigDataManager cdm, List<Map<String, String>> byServer);

	/**
	 * Called after a download that brought data, with the rows then read back from shared
	 * preferences.
	 */
	void onDataLoaded(Context context, ConfigDataManager cdm, List<Map<String, String>> fromSharedPrefs);

	void onNoNewData(Context context, ConfigDataManager cdm);
}
