// Stand-in for Google Play services' com.google.android.gms.auth.api.signin.GoogleSignInAccount;
// only the members this project calls. Holds an account of the device (see SignInHubActivity);
// there is no profile photo.
package com.google.android.gms.auth.api.signin;

import android.net.Uri;

public class GoogleSignInAccount {
	private final String email;
	private final String displayName;
	private final Uri photoUrl;

	public GoogleSignInAccount(String email, String displayName, Uri photoUrl) {
		this.email = email;
		this.displayName = displayName;
		this.photoUrl = photoUrl;
	}

	public String getEmail() {
		return email;
	}

	public String getDisplayName() {
		return displayName;
	}

	public Uri getPhotoUrl() {
		return photoUrl;
	}
}
