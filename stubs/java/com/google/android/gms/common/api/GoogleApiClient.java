// Stand-in for Google Play services' com.google.android.gms.common.api.GoogleApiClient (+Builder,
// OnConnectionFailedListener); only the members this project calls. There is no Play services
// connection: the client only carries the sign-in options to Auth.GoogleSignInApi.
package com.google.android.gms.common.api;

import android.content.Context;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;

public class GoogleApiClient {

	public interface OnConnectionFailedListener {
		void onConnectionFailed(ConnectionResult result);
	}

	private final Context context;
	private final GoogleSignInOptions signInOptions;

	private GoogleApiClient(Context context, GoogleSignInOptions signInOptions) {
		this.context = context;
		this.signInOptions = signInOptions;
	}

	public Context getContext() {
		return context;
	}

	public GoogleSignInOptions getSignInOptions() {
		return signInOptions;
	}

	public void disconnect() {
	}

	public void stopAutoManage(FragmentActivity activity) {
	}

	public static final class Builder {
		private final Context context;
		private GoogleSignInOptions signInOptions;

		public Builder(Context context) {
			this.context = context;
		}

		/**
		 * The activity and the listener are dropped, so onConnectionFailed is never called, and
		 * nothing is tied to the activity's lifecycle as in the library.
		 */
		public Builder enableAutoManage(FragmentActivity activity, OnConnectionFailedListener listener) {
			return this;
		}

		public <O> Builder addApi(Api<O> api, O options) {
			if (options instanceof GoogleSignInOptions) {
				signInOptions = (GoogleSignInOptions) options;
			}
			return this;
		}

		public GoogleApiClient build() {
			return new GoogleApiClient(context, signInOptions);
		}
	}
}
