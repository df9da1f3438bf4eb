// Stand-in for Google Play services' com.google.android.gms.common.AccountPicker. Its intent opens
// the sign-in stand-in (SignInHubActivity, which the app's manifest lists under this action), which
// lists the device's accounts of the allowed types (AccountManager) and returns the one picked as
// AccountManager.KEY_ACCOUNT_NAME / KEY_ACCOUNT_TYPE; back cancels.
package com.google.android.gms.common;

import android.accounts.Account;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;

import java.util.ArrayList;

public final class AccountPicker {
	/**
	 * Only allowableAccountTypes is used; the selected account, the account list, the prompt flag
	 * and all add-account arguments are ignored, unlike the library, which honours them.
	 */
	public static Intent newChooseAccountIntent(Account selectedAccount, ArrayList<Account> allowableAccounts,
			String[] allowableAccountTypes, boolean alwaysPromptForAccount, String descriptionOverrideText,
			String addAccountAuthTokenType, String[] addAccountRequiredFeatures, Bundle addAccountOptions) {
		return new Intent(SignInHubActivity.ACTION_CHOOSE_ACCOUNT)
				.putExtra(SignInHubActivity.EXTRA_ACCOUNT_TYPES, allowableAccountTypes);
	}
}
