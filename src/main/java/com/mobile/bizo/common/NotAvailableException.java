/*
 * Checked exception with an optional message; both constructors only pass it on to Exception.
 */
package com.mobile.bizo.common;

/**
 * Thrown when a resource (e.g. a bitmap stream) can not be obtained.
 */
public class NotAvailableException extends Exception {

	private static final long serialVersionUID = 1L;

	public NotAvailableException() {
		super();
	}

	public NotAvailableException(String message) {
		super(message);
	}
}
