package com.mobile.bizo.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * A list of rows (Map<String,String>) downloaded from the primary addresses, else from the
 * secondary ones, and kept in SharedPreferences under the manager's name. A list is a JSON array
 * of objects whose values are strings. Each AdditionalDataDownloadConfiguration names a row key
 * holding a file's URL; the file is downloaded into its folder and its path is written into the
 * row under the configuration's persistence label.
 */
public class ConfigDataManager {

	protected static final String TAG = "ConfigDataManager";
	protected static final String PREFS_ENTRIES_KEY = "entries";
	protected static final String TEMP_SUFFIX = ".tmp";
	protected static final int TIMEOUT_MILLIS = 5000;

	protected final Context context;
	protected final ConfigListsAddresses addresses;
	protected final String name;
	protected final List<AdditionalDataDownloadConfiguration> additionalDownloadConfigurations = new ArrayList<AdditionalDataDownloadConfiguration>();
	protected volatile boolean disableNotification;
	protected volatile boolean downloadInProgress;

	public ConfigDataManager(Context context, String[] configListAddresses, String name) {
		this(context, new ConfigListsAddresses(configListAddresses, null), name);
	}

	public ConfigDataManager(Context context, String[] configListAddresses, boolean disableNotification, String name) {
		this(context, configListAddresses, name);
		this.disableNotification = disableNotification;
	}

	public ConfigDataManager(Context context, ConfigListsAddresses configListsAddresses, String name) {
		this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		this.addresses = configListsAddresses;
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public List<AdditionalDataDownloadConfiguration> getAdditionalDownloadConfigurations() {
		return additionalDownloadConfigurations;
	}

	public boolean isDisableNotification() {
		return disableNotification;
	}

	public void setDisableNotification(boolean disableNotification) {
		this.disableNotification = disableNotification;
	}

	public boolean isDownloadInProgress() {
		return downloadInProgress;
	}

	public void setDownloadInProgress(boolean downloadInProgress) {
		this.downloadInProgress = downloadInProgress;
	}

	/**
	 * Downloads the list in the background; the listener (may be null) gets the rows.
	 */
	public ConfigDownloadTask loadConfig(ConfigDataListener listener) {
		ConfigDownloadTask task = new ConfigDownloadTask(this, listener);
		new Thread(task, TAG + "-" + name).start();
		return task;
	}

	/**
	 * Runs on the task's thread. Returns the rows kept, or null when no address gave a list.
	 */
	protected List<Map<String, String>> download(ConfigDownloadTask task, ConfigDataListener listener) {
		setDownloadInProgress(true);
		try {
			String text = downloadList(addresses.primary);
			if (text == null) {
				text = downloadList(addresses.secondary);
			}
			if (text == null) {
				return null;
			}
			List<Map<String, String>> entries = parseEntries(text);
			return onEntriesDownloaded(task, entries, listener);
		} catch (JSONException e) {
			Log.e(TAG, "Parsing list " + name + " failed", e);
			return null;
		} finally {
			setDownloadInProgress(false);
		}
	}

	protected String downloadList(String[] listAddresses) {
		if (listAddresses == null) return null;
		for (String address : listAddresses) {
			try {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				HttpURLConnection connection = openConnection(address);
				try {
					copy(connection.getInputStream(), out);
				} finally {
					connection.disconnect();
				}
				return out.toString("UTF-8");
			} catch (IOException e) {
				Log.w(TAG, "Downloading list " + name + " from " + address + " failed: " + e);
			}
		}
		return null;
	}

	protected static List<Map<String, String>> parseEntries(String text) throws JSONException {
		JSONArray array = new JSONArray(text);
		List<Map<String, String>> entries = new ArrayList<Map<String, String>>();
		for (int i = 0; i < array.length(); i++) {
			JSONObject object = array.getJSONObject(i);
			Map<String, String> entry = new HashMap<String, String>();
			Iterator<String> keys = object.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				entry.put(key, object.getString(key));
			}
			entries.add(entry);
		}
		return entries;
	}

	/**
	 * Downloads each row's additional files and keeps the rows whose files came (or whose failure
	 * the configuration tolerates); the listener may replace the list; the result is saved.
	 */
	protected List<Map<String, String>> onEntriesDownloaded(ConfigDownloadTask task, List<Map<String, String>> entries, ConfigDataListener listener) {
		List<Map<String, String>> resultEntries = new ArrayList<Map<String, String>>();
		for (Map<String, String> entry : entries) {
			if (downloadAdditionalData(task, entry)) {
				moveTempFilesToDestinationFiles(entry);
				resultEntries.add(entry);
			}
		}
		if (listener != null) resultEntries = listener.onConfigEntriesObtained(this, resultEntries);
		saveInSharedPreferences(resultEntries, true);
		return resultEntries;
	}

	/**
	 * Downloads the row's files into temp files beside their destinations (a file that is up to date
	 * is kept) and puts each destination's path under the persistence label. Returns false when a
	 * file failed and its configuration does not tolerate it.
	 */
	protected boolean downloadAdditionalData(ConfigDownloadTask task, Map<String, String> configEntry) {
		boolean result = true;
		for (AdditionalDataDownloadConfiguration config : additionalDownloadConfigurations) {
			String url = configEntry.get(config.keyWithAddress);
			if (url == null) continue;
			File destination = config.getDownloadDestinationFile(url);
			if (!config.isExistingFileUpToDateBeforeConnection(destination, url, configEntry)) {
				try {
					downloadFile(url, getTempFile(destination));
				} catch (IOException e) {
					Log.w(TAG, "Downloading " + url + " failed: " + e);
					if (!config.onDownloadingError(configEntry)) {
						result = false;
					}
					continue;
				}
			}
			configEntry.put(config.getDownloadFilePersistanceLabel(), destination.getAbsolutePath());
		}
		return result;
	}

	/**
	 * Puts the row's downloaded temp files in place of their destination files.
	 */
	protected void moveTempFilesToDestinationFiles(Map<String, String> configEntry) {
		for (AdditionalDataDownloadConfiguration config : additionalDownloadConfigurations) {
			String url = configEntry.get(config.keyWithAddress);
			if (url == null) continue;
			File destination = config.getDownloadDestinationFile(url);
			File temp = getTempFile(destination);
			if (temp.exists()) {
				destination.delete();
				if (!temp.renameTo(destination)) {
					Log.w(TAG, "Moving " + temp + " failed");
				}
			}
		}
	}

	protected static File getTempFile(File destination) {
		return new File(destination.getPath() + TEMP_SUFFIX);
	}

	protected void downloadFile(String url, File target) throws IOException {
		target.getParentFile().mkdirs();
		HttpURLConnection connection = openConnection(url);
		boolean completed = false;
		try {
			OutputStream out = new FileOutputStream(target);
			try {
				copy(connection.getInputStream(), out);
				completed = true;
			} finally {
				out.close();
			}
		} finally {
			connection.disconnect();
			if (!completed) target.delete();
		}
	}

	protected static HttpURLConnection openConnection(String address) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
		connection.setConnectTimeout(TIMEOUT_MILLIS);
		connection.setReadTimeout(TIMEOUT_MILLIS);
		if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
			connection.disconnect();
			throw new IOException("HTTP " + connection.getResponseCode() + " for " + address);
		}
		return connection;
	}

	protected static void copy(InputStream in, OutputStream out) throws IOException {
		try {
			byte[] buffer = new byte[8 * 1024];
			int count;
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
		} finally {
			in.close();
		}
	}

	protected SharedPreferences getPreferences() {
		return context.getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	/**
	 * Keeps the rows under the manager's name; commit writes them before returning, otherwise
	 * they are written in the background.
	 */
	public void saveInSharedPreferences(List<Map<String, String>> entries, boolean commit) {
		JSONArray array = new JSONArray();
		for (Map<String, String> entry : entries) {
			array.put(new JSONObject(entry));
		}
		SharedPreferences.Editor editor = getPreferences().edit().putString(PREFS_ENTRIES_KEY, array.toString());
		if (commit) {
			editor.commit();
		} else {
			editor.apply();
		}
	}

	/**
	 * The rows last saved; empty when none were.
	 */
	public List<Map<String, String>> fromSharedPreferences() {
		String text = getPreferences().getString(PREFS_ENTRIES_KEY, null);
		if (text != null) {
			try {
				return parseEntries(text);
			} catch (JSONException e) {
				Log.e(TAG, "Reading saved list " + name + " failed", e);
			}
		}
		return new ArrayList<Map<String, String>>();
	}

	public static class ConfigListsAddresses {
		public final String[] primary;
		public final String[] secondary;

		public ConfigListsAddresses(String[] primary, String[] secondary) {
			this.primary = primary;
			this.secondary = secondary;
		}
	}

	/**
	 * The row key keyWithAddress holds a file's URL; the file is saved in directory under the URL's
	 * last path segment. With skipExisting, a file already there is up to date.
	 */
	public static class AdditionalDataDownloadConfiguration {
		public final String keyWithAddress;
		public final File directory;
		public final boolean skipExisting;

		public AdditionalDataDownloadConfiguration(String keyWithAddress, File directory, boolean skipExisting) {
			this.keyWithAddress = keyWithAddress;
			this.directory = directory;
			this.skipExisting = skipExisting;
		}

		public File getDownloadDestinationFile(String url) {
			String fileName = url == null ? "" : url.substring(url.lastIndexOf('/') + 1);
			int query = fileName.indexOf('?');
			if (query >= 0) fileName = fileName.substring(0, query);
			return new File(directory, fileName);
		}

		public String getDownloadFilePersistanceLabel() {
			return keyWithAddress + "_filepath";
		}

		public boolean isExistingFileUpToDateBeforeConnection(File file, String url, Map<String, String> properties) {
			return skipExisting && file.isFile() && file.length() > 0;
		}

		/**
		 * Returns true to keep the row even though its file could not be downloaded.
		 */
		public boolean onDownloadingError(Map<String, String> properties) {
			return false;
		}
	}

	public interface ConfigDataListener {
		/**
		 * Gets the rows downloaded; returns the rows to keep.
		 */
		List<Map<String, String>> onConfigEntriesObtained(ConfigDataManager manager, List<Map<String, String>> entries);
	}
}
