// Stand-in for AATKit's com.intentsoftware.addapptr.SimpleConsent (a consent given without an IAB
// consent string); only the members this project calls.
package com.intentsoftware.addapptr;

public class SimpleConsent {
	private final NonIABConsent consent;

	public SimpleConsent(NonIABConsent consent) {
		this.consent = consent;
	}

	public NonIABConsent getConsent() {
		return consent;
	}
}
