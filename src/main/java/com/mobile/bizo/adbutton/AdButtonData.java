/*
 * Fixed holder for an advertised app's link, title and icon; getBitmap decodes the icon again on
 * every call, trying the file path first and then the resource id.
 */
package com.mobile.bizo.adbutton;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * An app advertised on a button: the page it opens, its title and its icon (a downloaded file, else
 * a drawable resource).
 */
public class AdButtonData {

	protected final String url;
	protected final String title;
	protected final String iconPath;
	protected final int iconResId;

	public AdButtonData(String url, String title, String iconPath, int iconResId) {
		this.url = url;
		this.title = title;
		this.iconPath = iconPath;
		this.iconResId = iconResId;
	}

	public String getUrl() {
		return url;
	}

	public Bitmap getBitmap(Context context) {
		// decodeFile returns null for a missing or unreadable file, so the code falls through to
		// the resource. An iconResId of 0 means there is no fallback, and the result may then be
		// null.
		Bitmap bitmap = iconPath != null ? BitmapFactory.decodeFile(iconPath) : null;
		if (bitmap == null && iconResId != 0) {
			bitmap = BitmapFactory.decodeResource(context.getResources(), iconResId);
		}
		return bitmap;
	}

	public String getTitle(Context context) {
		return title;
	}
}
