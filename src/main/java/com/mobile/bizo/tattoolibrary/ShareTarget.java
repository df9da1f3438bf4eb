/*
 * Holds one chooser row. The adapter reads icon and name directly through package access, and
 * getAction hands out the action to run when the row is picked.
 */
package com.mobile.bizo.tattoolibrary;

import android.graphics.drawable.Drawable;

/**
 * One entry of a chooser list: an app icon (may be null), its name and what picking it does.
 */
public class ShareTarget {
	final Drawable icon;
	final String name;
	private final Runnable action;

	public ShareTarget(Drawable icon, String name, Runnable action) {
		this.icon = icon;
		this.name = name;
		this.action = action;
	}

	public Runnable getAction() {
		return action;
	}
}
