// Stand-in for Google Play services' token source, for this project's build: the token is the
// device's AccountManager auth token of the Google account for the scope; when the account has
// none yet, a new random one is issued and stored there.
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import java.io.IOException;
import java.util.UUID;

public final class GoogleAuthUtil {
	private GoogleAuthUtil() {
	}

	public static String getToken(Context context, String accountName, String scope)
			throws IOException, GoogleAuthException {
		final AccountManager manager = AccountManager.get(context);
		for (Account account : manager.getAccountsByType("com.google"))
			if (account.name.equals(accountName)) {
				String token = manager.peekAuthToken(account, scope);
				if (token == null) {
					token = UUID.randomUUID().toString();
					manager.setAuthToken(account, scope, token);
				}
				return token;
			}
		throw new GoogleAuthException("No Google account " + accountName);
	}
}
