// Stand-in for the Facebook SDK 3 Session, for this project's build: logs in with the device's
// Facebook account (AccountManager type "com.facebook.auth.login"). The access token is that
// account's auth token of the same type, issued (random) and stored there when it has none. The
// logged-in account's name is kept in SharedPreferences so the session reopens after a restart.
package com.facebook;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class Session {
	public static final String ACCOUNT_TYPE = "com.facebook.auth.login";
	private static Session activeSession;

	final Context context;
	final SharedPreferences prefs;
	Account account;
	String accessToken;
	SessionState state = SessionState.CLOSED;

	Session(Context context) {
		this.context = context.getApplicationContext();
		prefs = this.context.getSharedPreferences("com.facebook.Session", Context.MODE_PRIVATE);
		final String name = prefs.getString("account", null);
		if (name != null)
			open(name);
	}

	public static synchronized Session getActiveSession(Context context) {
		if (activeSession == null || activeSession.context != context.getApplicationContext())
			activeSession = new Session(context);
		return activeSession;
	}

	/** Opens with the named account, or the first Facebook account when name is null. */
	boolean open(String name) {
		final AccountManager manager = AccountManager.get(context);
		for (Account candidate : manager.getAccountsByType(ACCOUNT_TYPE))
			if (name == null || candidate.name.equals(name)) {
				String token = manager.peekAuthToken(candidate, ACCOUNT_TYPE);
				if (token == null) {
					token = UUID.randomUUID().toString();
					manager.setAuthToken(candidate, ACCOUNT_TYPE, token);
				}
				account = candidate;
				accessToken = token;
				state = SessionState.OPENED;
				prefs.edit().putString("account", candidate.name).apply();
				return true;
			}
		state = SessionState.CLOSED_LOGIN_FAILED;
		return false;
	}

	/** Opens with the device's Facebook account; false (state CLOSED_LOGIN_FAILED) without one. */
	public boolean open() {
		return open(null);
	}

	public void closeAndClearTokenInformation() {
		account = null;
		accessToken = null;
		state = SessionState.CLOSED;
		prefs.edit().remove("account").apply();
	}

	public SessionState getState() {
		return state;
	}

	public boolean isOpened() {
		return state.isOpened();
	}

	public String getAccessToken() {
		return accessToken;
	}

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}
}
