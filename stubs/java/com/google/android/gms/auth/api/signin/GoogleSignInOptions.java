// Stand-in for Google Play services' com.google.android.gms.auth.api.signin.GoogleSignInOptions
// (+Builder); only the members this project calls.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInOptions {
	public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions(false, false, null);

	private final boolean email;
	private final boolean profile;
	private final String accountName;

	private GoogleSignInOptions(boolean email, boolean profile, String accountName) {
		this.email = email;
		this.profile = profile;
		this.accountName = accountName;
	}

	/** The account to offer first, or null. */
	public String getAccountName() {
		return accountName;
	}

	public static final class Builder {
		private boolean email;
		private boolean profile;
		private String accountName;

		public Builder(GoogleSignInOptions options) {
			email = options.email;
			profile = options.profile;
			accountName = options.accountName;
		}

		/**
		 * Neither flag is read anywhere, so requesting email or profile changes nothing here,
		 * unlike the library.
		 */
		public Builder requestEmail() {
			email = true;
			return this;
		}

		public Builder requestProfile() {
			profile = true;
			return this;
		}

		public Builder setAccountName(String accountName) {
			this.accountName = accountName;
			return this;
		}

		public GoogleSignInOptions build() {
			return new GoogleSignInOptions(email, profile, accountName);
		}
	}
}
