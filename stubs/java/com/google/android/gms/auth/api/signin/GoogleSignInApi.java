// Stand-in for Google Play services' com.google.android.gms.auth.api.signin.GoogleSignInApi; only
// the members this project calls.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;

public interface GoogleSignInApi {
	Intent getSignInIntent(GoogleApiClient client);

	GoogleSignInResult getSignInResultFromIntent(Intent data);
}
