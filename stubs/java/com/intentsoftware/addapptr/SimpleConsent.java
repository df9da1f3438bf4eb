// Stand-in for AATKit's com.intentsoftware.addapptr.SimpleConsent (a consent given without an IAB
// consent string); only the members this project calls.
package com.intentsoftware.addapptr;

public class SimpleConsent {
	public SimpleConsent(NonIABConsent consent) {
	}
}
