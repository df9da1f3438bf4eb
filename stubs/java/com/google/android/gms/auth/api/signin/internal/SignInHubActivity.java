// Stand-in for Google Play services' sign-in screen (com.google.android.gms.auth.api.signin.internal.
// SignInHubActivity, which Auth.GoogleSignInApi's intent opens) and for the GoogleSignInApi itself;
// it also serves AccountPicker's intent (action ACTION_CHOOSE_ACCOUNT) as the account picker.
// It lists the device's Google accounts (AccountManager, type "com.google"; for the picker, the
// allowed types) and returns the one picked; it makes up no account. Back cancels. Declared in the
// app's manifest.
package com.google.android.gms.auth.api.signin.internal;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInApi;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SignInHubActivity extends Activity {
	public static final String ACCOUNT_TYPE = "com.google";
	public static final String ACTION_CHOOSE_ACCOUNT = "com.google.android.gms.common.account.CHOOSE_ACCOUNT";
	public static final String EXTRA_ACCOUNT_TYPES = "allowableAccountTypes";
	static final String EXTRA_ACCOUNT_NAME = "accountName";
	static final String EXTRA_EMAIL = "signInEmail";
	static final String EXTRA_STATUS = "signInStatus";

	public static final GoogleSignInApi API = new GoogleSignInApi() {
		@Override
		public Intent getSignInIntent(GoogleApiClient client) {
			GoogleSignInOptions options = client.getSignInOptions();
			Intent intent = new Intent(client.getContext(), SignInHubActivity.class);
			intent.putExtra(EXTRA_ACCOUNT_NAME, options != null ? options.getAccountName() : null);
			return intent;
		}

		@Override
		public GoogleSignInResult getSignInResultFromIntent(Intent data) {
			String email = data != null ? data.getStringExtra(EXTRA_EMAIL) : null;
			if (email == null) {
				int code = data != null ? data.getIntExtra(EXTRA_STATUS, Status.CANCELED) : Status.CANCELED;
				return new GoogleSignInResult(null, new Status(code));
			}
			// The email doubles as the display name, and there is no photo or id token, unlike a
			// Play services account.
			return new GoogleSignInResult(new GoogleSignInAccount(email, email, null), new Status(Status.SUCCESS));
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setResult(RESULT_CANCELED, new Intent().putExtra(EXTRA_STATUS, Status.CANCELED));

		final boolean picker = ACTION_CHOOSE_ACCOUNT.equals(getIntent().getAction());
		String[] types = picker ? getIntent().getStringArrayExtra(EXTRA_ACCOUNT_TYPES) : new String[] {ACCOUNT_TYPE};
		final List<Account> accounts = new ArrayList<Account>();
		final List<String> names = new ArrayList<String>();
		String hint = getIntent().getStringExtra(EXTRA_ACCOUNT_NAME);
		for (Account account : AccountManager.get(this).getAccounts()) {
			// no allowed types lets every type through; the hinted account comes first
			if (types == null || Arrays.asList(types).contains(account.type)) {
				int at = account.name.equals(hint) ? 0 : names.size();
				accounts.add(at, account);
				names.add(at, account.name);
			}
		}

		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		TextView title = new TextView(this);
		title.setText(names.isEmpty() ? "No Google account on this device" : "Choose an account");
		title.setPadding(32, 32, 32, 32);
		layout.addView(title);
		ListView list = new ListView(this);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Account account = accounts.get(position);
				setResult(RESULT_OK, picker ? new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, account.name)
						.putExtra(AccountManager.KEY_ACCOUNT_TYPE, account.type) : new Intent().putExtra(EXTRA_EMAIL, account.name));
				finish();
			}
		});
		layout.addView(list);
		setContentView(layout);
	}
}
