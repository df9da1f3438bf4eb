package com.mobile.bizo.common;

import java.util.List;
import java.util.Map;

/**
 * One download of a ConfigDataManager's list, passed through the manager's download steps. run()
 * downloads on the calling thread; loadConfig runs it on a thread of its own.
 */
public class ConfigDownloadTask implements Runnable {

	protected final ConfigDataManager manager;
	protected final ConfigDataManager.ConfigDataListener listener;
	protected volatile List<Map<String, String>> result;

	public ConfigDownloadTask(ConfigDataManager manager, ConfigDataManager.ConfigDataListener listener) {
		this.manager = manager;
		this.listener = listener;
	}

	@Override
	public void run() {
		result = manager.download(this, listener);
	}

	/**
	 * The rows kept, or null when no list could be downloaded.
	 */
	public List<Map<String, String>> getResult() {
		return result;
	}
}
