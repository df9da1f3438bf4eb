/*
 * A two-step contract: attach or detach a TattooCallback, then start the work.
 */
package com.mobile.bizo.tattoolibrary;

/**
 * A task run by TaskManager: it reports to the attached callback (null detaches it).
 */
public interface LoadRequest {

	public void setCallback(TattooCallback callback);

	public void start();
}
