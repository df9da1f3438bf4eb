/*
 * Unchecked, so overriding getters need no throws clause; it carries no message.
 */
package com.mobile.bizo.tattoolibrary;

/**
 * Thrown by getters that a concrete application must override.
 */
public class NotImplementedException extends RuntimeException {

	public NotImplementedException() {
		super();
	}
}
