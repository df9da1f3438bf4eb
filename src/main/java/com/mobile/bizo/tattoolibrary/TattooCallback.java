package com.mobile.bizo.tattoolibrary;

/**
 * Receives the outcome of a LoadRequest, or an error message.
 */
public interface TattooCallback {
    
    public void onItemSelected(LoadRequest request, TaskResult result, Object resultData);
    public void onError(String message);
}
