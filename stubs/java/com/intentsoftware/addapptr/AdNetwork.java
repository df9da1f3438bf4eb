// Stand-in for AATKit's com.intentsoftware.addapptr.AdNetwork; the values this project uses.
package com.intentsoftware.addapptr;

public enum AdNetwork {
	UNITYADS
}
