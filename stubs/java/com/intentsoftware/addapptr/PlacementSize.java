// Stand-in for AATKit's com.intentsoftware.addapptr.PlacementSize; the values this project uses,
// each with its banner size in dp (what the AATKit stand-in's placeholder takes).
package com.intentsoftware.addapptr;

public enum PlacementSize {
	Banner320x53(320, 53), Fullscreen(0, 0);

	final int width;
	final int height;

	PlacementSize(int width, int height) {
		this.width = width;
		this.height = height;
	}
}
