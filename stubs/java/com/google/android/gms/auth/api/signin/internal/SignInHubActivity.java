// Stand-in for Google Play services' sign-in screen (com.google.android.gms.auth.api.signin.internal.
// SignInHubActivity, which Auth.GoogleSignInApi's intent opens) and for the GoogleSignInApi itself.
// It lists the device's Google accounts (AccountManager, type "com.google") and returns the one
// picked; it makes up no account. Back cancels. Declared in the app's manifest.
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
import java.util.List;

public class SignInHubActivity extends Activity {
	public static final String ACCOUNT_TYPE = "com.google";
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
			return new GoogleSignInResult(new GoogleSignInAccount(email, email, null), new Status(Status.SUCCESS));
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setResult(RESULT_CANCELED, new Intent().putExtra(EXTRA_STATUS, Status.CANCELED));

		Account[] accounts = AccountManager.get(this).getAccountsByType(ACCOUNT_TYPE);
		final List<String> names = new ArrayList<String>();
		String hint = getIntent().getStringExtra(EXTRA_ACCOUNT_NAME);
		for (Account account : accounts) {
			// the hinted account comes first
			if (account.name.equals(hint)) {
				names.add(0, account.name);
			} else {
				names.add(account.name);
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
				setResult(RESULT_OK, new Intent().putExtra(EXTRA_EMAIL, names.get(position)));
				finish();
			}
		});
		layout.addView(list);
		setContentView(layout);
	}
}
