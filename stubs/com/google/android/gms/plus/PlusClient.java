// Stand-in for Google Play services' Google+ sign-in client, for this project's build: connects
// with the device's first Google account (AccountManager type "com.google") and reports a failed
// connection (SIGN_IN_REQUIRED) when there is none. The account name is both the person's id and
// e-mail; its part before '@' is the display name; there is no image.
package com.google.android.gms.plus;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.plus.model.people.Person;

public class PlusClient implements GooglePlayServicesClient {
	public static final String ACCOUNT_TYPE = "com.google";

	final Context context;
	final ConnectionCallbacks callbacks;
	final OnConnectionFailedListener failedListener;
	Account account;

	public PlusClient(Context context, ConnectionCallbacks callbacks,
			OnConnectionFailedListener failedListener) {
		this.context = context;
		this.callbacks = callbacks;
		this.failedListener = failedListener;
	}

	@Override
	public void connect() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (account != null)
					return;
				final Account[] accounts = AccountManager.get(context).getAccountsByType(ACCOUNT_TYPE);
				if (accounts.length == 0)
					failedListener.onConnectionFailed(
							new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED));
				else {
					account = accounts[0];
					callbacks.onConnected(null);
				}
			}
		});
	}

	@Override
	public void disconnect() {
		account = null;
	}

	@Override
	public boolean isConnected() {
		return account != null;
	}

	public String getAccountName() {
		return account != null ? account.name : null;
	}

	public Person getCurrentPerson() {
		if (account == null)
			return null;
		final String name = account.name;
		return new Person() {
			public String getId() {
				return name;
			}

			public String getDisplayName() {
				return name.indexOf('@') > 0 ? name.substring(0, name.indexOf('@')) : name;
			}

			public boolean hasImage() {
				return false;
			}

			public Image getImage() {
				return null;
			}
		};
	}
}
