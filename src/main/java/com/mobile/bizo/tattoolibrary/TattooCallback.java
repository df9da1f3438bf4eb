package com.mobile.bizo.tattoolibrary;

/**
 * Receives the outcome of a LoadRequest, or a progress message.
 */
public interface TattooCallback {
    
    public void onTaskFinished(LoadRequest request, TaskResult result, Object argument);
    public void onProgress(String message);
}
