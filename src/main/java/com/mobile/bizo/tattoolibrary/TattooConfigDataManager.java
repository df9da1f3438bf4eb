/*
 * Extends ConfigDataManager to download each entry's additional data in priority order, but only
 * while the network is connected and the tattoo chooser is enabled. pendingEntries is an ordered
 * map from tattoo name to entry, guarded by this object's lock. onEntriesDownloaded fills it and
 * drains it from the tail, and refreshEntry moves a name to the tail so that entry is downloaded
 * next. Each download that finishes is reported to the DownloadCompleteListener under the tattoo's
 * name. When downloads are disabled, the superclass handles everything.
 */
package com.mobile.bizo.tattoolibrary;

import android.content.Context;

import com.mobile.bizo.common.ConfigDataManager;
import com.mobile.bizo.common.ConfigDownloadTask;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TattooConfigDataManager extends ConfigDataManager {

	/**
	 * Insertion order matters here: the last key is the next one pollLastEntry hands out.
	 */
	protected LinkedHashMap<String, Map<String, String>> pendingEntries = new LinkedHashMap<String, Map<String,String>>();

	protected DownloadCompleteListener downloadListener;
	
	public TattooConfigDataManager(Context context, String[] configListAddresses, boolean allLocales, String defaultLocale) {
        super(context, configListAddresses, allLocales, defaultLocale);
    }

	public TattooConfigDataManager(Context context, String[] configListAddresses, String defaultLocale) {
        super(context, configListAddresses, defaultLocale);
    }
	
	public TattooConfigDataManager(Context context, ConfigListsAddresses configListsAddresses, String defaultLocale) {
        super(context, configListsAddresses, defaultLocale);
    }
    
    public void setListener(DownloadCompleteListener listener) {
    	this.downloadListener = listener;
    }
	
	protected TattooLibraryApp getApp() {
		return (TattooLibraryApp) context.getApplicationContext();
	}
	
	protected boolean isDownloadEnabled() {
		// Both conditions are checked again on every downloadAdditionalData call, so losing the
		// connection partway through stops the moves and the listener calls for the remaining
		// entries.
		return isConnectionAvailable() && getApp().isTattooChooserEnabled(); 
	}
	
	protected boolean isConnectionAvailable() {
		// Only CONNECTED counts as available.
		return ConnectivityHelper.getConnectionState(this.context) == ConnectivityHelper.CONNECTED;
	}
	
	@Override
	protected boolean downloadAdditionalData(ConfigDownloadTask configDownloadTask, Map<String, String> configEntry) {
		boolean result = super.downloadAdditionalData(configDownloadTask, configEntry);
        
		// Temp files are moved and the listener called only while downloads are enabled. The
		// result returned is always the superclass's download result.
		if(isDownloadEnabled()) {
			moveTempFilesToDestinationFiles(configEntry);
			
			String tattooName = configEntry.get("name");
			if(tattooName != null) {
				if(downloadListener != null) downloadListener.onDownloadFinished(tattooName, result);
			}
		}
		
		return result;
	}
	
	protected synchronized void putPending(String tattooName, Map<String, String> configEntry) {
		pendingEntries.put(tattooName, configEntry);
	}
	
	protected synchronized void clearPending() {
		pendingEntries.clear();
	}
	
	/**
	 * Walks to the last value and removes it through the same iterator, which takes time
	 * proportional to the map size. Returns null when the map is empty, which ends the drain loop.
	 */
	protected synchronized Map<String, String> pollLastEntry() {
		Map<String, String> entry = null;
		
		Iterator<Map<String, String>> i = pendingEntries.values().iterator();
		while(i.hasNext()) {
			entry = i.next();
		}
		
		if(entry != null) {
			i.remove();
		}
		
		return entry;
	}
	
	/**
	 * Re-putting an existing key in a LinkedHashMap leaves its position unchanged, so the entry is
	 * removed first to move it to the tail. Returns false if the name is not pending, whether it
	 * was already polled or never queued.
	 */
	public synchronized boolean refreshEntry(String tattooName) {
		Map<String, String> entry = pendingEntries.remove(tattooName);
		if(entry == null) return false;
		
		pendingEntries.put(tattooName, entry);
		
		return true;
	}
    
    @Override
    protected List<Map<String, String>> onEntriesDownloaded(ConfigDownloadTask task, List<Map<String, String>> entries, ConfigDataListener listener) {
    	// Paths are saved first. Downloads then run in three passes: entries with a category, then
    	// the named entries without a category, newest first, then the rest.
    	if(isDownloadEnabled()) {
    		List<Map<String, String>> processedEntries = new ArrayList<Map<String,String>>();
			for(Map<String, String> entry : entries) {
				// A copy, so the path keys added below do not change the maps in entries, which
				// are the ones downloaded and returned.
				Map<String, String> processedEntry = new HashMap<String, String>(entry);
				processedEntries.add(processedEntry);
				
				for(AdditionalDataDownloadConfiguration config : additionalDownloadConfigurations) {
		            File destinationFile = config.getDownloadDestinationFile(entry.get(config.keyWithAddress));
		            processedEntry.put(config.getDownloadFilePersistanceLabel(), destinationFile.getAbsolutePath());
				}
			}
			// Destination paths are saved before any download starts.
			saveInSharedPreferences(processedEntries, true);
			
			// Set membership uses map equality, so two entries with equal contents count as one.
			Set<Map<String, String>> entriesWithCategory = new LinkedHashSet<Map<String, String>>();
			for(Map<String, String> entry : entries) {
				if(entry.get("categorykey") != null) entriesWithCategory.add(entry);
			}
			
			clearPending();
			for(Map<String, String> entry : entries) {
				String name = entry.get("name");
				// Entries with a category are downloaded in their own pass.
				if(name != null && !entriesWithCategory.contains(entry)) {
					// For a duplicate name, the later entry replaces the earlier value but keeps
					// the earlier position.
					putPending(name, entry);
				}
			}
			
			Set<Map<String, String>> entriesWithoutCategory = new LinkedHashSet<Map<String, String>>();
			for(Map<String, String> entry : entries) {
				// containsEntry compares maps by equality. Named entries without a category are
				// pending here, so this set keeps only entries with neither a category nor a name.
				if(!entriesWithCategory.contains(entry) && !containsEntry(entry)) entriesWithoutCategory.add(entry);
			}
			
			// The cache is refreshed after the paths are saved and before the downloads begin.
			getApp().getCacheManager().refresh();
			
			List<Map<String, String>> resultEntries = new ArrayList<Map<String,String>>();
			
			for(Map<String, String> entry : entriesWithCategory) {
				if(downloadAdditionalData(task, entry)) {
					resultEntries.add(entry);
				}
			}
			
			Map<String, String> entry;
			// Takes entries newest first. A refreshEntry call from another thread during this loop
			// puts that tattoo next in line.
			while((entry = pollLastEntry()) != null) {
				if(downloadAdditionalData(task, entry)) {
					resultEntries.add(entry);
				}
			}
			
			for(Map<String, String> entryWithoutCategory : entriesWithoutCategory) {
				if(downloadAdditionalData(task, entryWithoutCategory)) {
					resultEntries.add(entryWithoutCategory);
				}
			}
			
			// The listener can filter or replace the list before it is saved.
			if(listener != null) resultEntries = listener.onConfigEntriesObtained(this, resultEntries);
			
			saveInSharedPreferences(resultEntries, true);
			
			return resultEntries;
		} else {
			return super.onEntriesDownloaded(task, entries, listener);
		}
    }
	
	protected synchronized boolean containsEntry(Map<String, String> entry) {
		// Linear search by map equality over the pending values.
		return pendingEntries.containsValue(entry);
	}
	
	public static interface DownloadCompleteListener {
		public void onDownloadFinished(String tattooName, boolean status);
	}
}
