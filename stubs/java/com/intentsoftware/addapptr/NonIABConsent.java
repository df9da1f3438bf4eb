// Stand-in for AATKit's com.intentsoftware.addapptr.NonIABConsent; the values this project uses.
package com.intentsoftware.addapptr;

public enum NonIABConsent {
	OBTAINED, WITHHELD, UNKNOWN
}
