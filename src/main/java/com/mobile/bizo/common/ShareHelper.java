/*
 * Builds ACTION_SEND image intents. getShareOptions makes one for each known share app that is
 * installed, pins it to that package and pairs it with its icon, while getOtherShareOption makes
 * an unpinned one for a chooser. Both go through createShareIntent, so the stream, subject and
 * text extras are set the same way. canResolveActivity lets a caller check an intent before
 * starting it.
 */
package com.mobile.bizo.common;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.mobile.bizo.tattoolibrary.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Share intents for the social apps installed on the device, each with its icon.
 */
public class ShareHelper {

	public static class ShareOption {
		public final int resIconId;
		public final Intent intent;

		public ShareOption(int resIconId, Intent intent) {
			this.resIconId = resIconId;
			this.intent = intent;
		}
	}

	/** Package names of the known share targets, in the order they are offered. */
	protected static final String[] SHARE_PACKAGES = new String[] {
		"com.facebook.katana", "com.instagram.android", "com.whatsapp", "com.twitter.android"
	};
	/**
	 * Parallel to SHARE_PACKAGES: index i holds the icon of package i, so both arrays must keep
	 * the same length and order.
	 */
	protected static final int[] SHARE_ICONS = new int[] {
		R.drawable.lib_share_facebook, R.drawable.lib_share_instagram, R.drawable.lib_share_whatsapp, R.drawable.lib_share_twitter
	};

	/**
	 * Options of the known apps that are installed. The stream may be null and put into the
	 * intent later.
	 */
	public static List<ShareOption> getShareOptions(Context context, Uri stream, String subject, String text) {
		List<ShareOption> options = new ArrayList<ShareOption>();
		for (int i = 0; i < SHARE_PACKAGES.length; i++) {
			if (Util.isAppInstalled(context, SHARE_PACKAGES[i])) {
				Intent intent = createShareIntent(stream, subject, text);
				// Pinning the package skips the chooser and sends straight to that app.
				intent.setPackage(SHARE_PACKAGES[i]);
				options.add(new ShareOption(SHARE_ICONS[i], intent));
			}
		}
		return options;
	}

	/**
	 * An option that lets the user pick any app that shares images.
	 */
	public static ShareOption getOtherShareOption(Context context, Uri stream, String subject, String text) {
		return new ShareOption(R.drawable.lib_share_other, createShareIntent(stream, subject, text));
	}

	public static boolean canResolveActivity(Context context, Intent intent) {
		return intent.resolveActivity(context.getPackageManager()) != null;
	}

	protected static Intent createShareIntent(Uri stream, String subject, String text) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("image/*");
		// Lets the receiving app read a content URI given as the stream.
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		// Null values are left out, so a caller can still add those extras to the returned intent
		// later.
		if (stream != null) {
			intent.putExtra(Intent.EXTRA_STREAM, stream);
		}
		if (subject != null) {
			intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		}
		if (text != null) {
			intent.putExtra(Intent.EXTRA_TEXT, text);
		}
		return intent;
	}
}
