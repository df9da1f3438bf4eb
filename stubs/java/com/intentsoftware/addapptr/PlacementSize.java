// Stand-in for AATKit's com.intentsoftware.addapptr.PlacementSize; the values this project uses.
package com.intentsoftware.addapptr;

public enum PlacementSize {
	Banner320x53, Fullscreen
}
