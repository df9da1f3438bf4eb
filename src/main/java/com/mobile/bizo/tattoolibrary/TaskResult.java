package com.mobile.bizo.tattoolibrary;

/**
 * Outcome of a load task: error and finished flags, an optional message and an optional payload.
 * The constructor takes error first, then finished.
 */
public class TaskResult {
	private boolean error;
	private boolean finished;
	private String message;
	private Object payload;
	
	public TaskResult(boolean error, boolean finished, String message) {
		this.error = error;
		this.finished = finished;
        this.message = message;
	}
	
	public void setError(boolean error) {
		this.error = error;
	}
	
	public void setFinished(boolean finished) {
		this.finished = finished;
	}
	
	public boolean isError() {
		return error;
	}
	
	public boolean isFinished() {
		return finished;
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
