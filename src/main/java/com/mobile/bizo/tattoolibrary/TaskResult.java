package com.mobile.bizo.tattoolibrary;

/**
 * Outcome of a load task: finished and successful flags, an optional message and an optional
 * payload. The constructor takes finished first, then successful.
 */
public class TaskResult {
	private boolean finished;
	private boolean successful;
	private String message;
	private Object payload;
	
	public TaskResult(boolean finished, boolean successful, String message) {
		this.finished = finished;
		this.successful = successful;
        this.message = message;
	}
	
	public void setFinished(boolean finished) {
		this.finished = finished;
	}
	
	public void setSuccessful(boolean successful) {
		this.successful = successful;
	}
	
	public boolean isFinished() {
		return finished;
	}
	
	public boolean isSuccessful() {
		return successful;
	}

	public String getMessage() {
		return message;
	}

	public Object getPayload() {
		return payload;
	}

	public void setMessage(String message) {
		this.message = message;
	}
	
	public void setPayload(Object payload) {
		this.payload = payload;
	}
}
