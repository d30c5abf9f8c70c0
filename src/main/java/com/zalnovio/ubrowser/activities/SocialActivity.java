package com.zalnovio.ubrowser.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.zalnovio.echo.Logger;
import com.zalnovio.echo.SafeHandler;
import com.zalnovio.echo.ServiceLocator;
import com.zalnovio.ubrowser.social.ISocialManager;
import com.zalnovio.ubrowser.social.SocialIdentity;
import com.facebook.Request;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.facebook.widget.UserSettingsFragment;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.plus.PlusClient;
import com.google.android.gms.plus.model.people.Person;

/**
 * Signs in with Google+ (splash screen) and Facebook (settings screen) and hands each connected
 * identity to ISocialManager. A Facebook log out removes the Facebook identity.
 */
public class SocialActivity extends AppCompatActivity {
	static final String PLUS_SCOPE = "oauth2:https://www.googleapis.com/auth/plus.login";

	private final PlusLifecycle plusLifecycle = new PlusLifecycle();

	final Session.StatusCallback facebookCallback = new Session.StatusCallback() {
		public void call(final Session session, SessionState state, Exception exception) {
			if (exception != null)
				Logger.e(exception);
			if (state.isOpened())
				Request.newMeRequest(session, new Request.GraphUserCallback() {
					public void onCompleted(GraphUser user) {
						ServiceLocator.getService(ISocialManager.class).addIdentity(
								SocialIdentity.Factory.fromGraph(session.getAccessToken(), user));
					}
				}).executeAsync();
			else if (state == SessionState.CLOSED)
				ServiceLocator.getService(ISocialManager.class).removeIdentity(SocialIdentity.TYPE_FACEBOOK);
		}
	};

	public PlusLifecycle getPlusLifecycle() {
		return plusLifecycle;
	}

	/**
	 * Fragments attach during onCreate's state restore too, so the settings screen always reports
	 * to facebookCallback.
	 */
	@Override
	public void onAttachFragment(Fragment fragment) {
		super.onAttachFragment(fragment);
		if (fragment instanceof UserSettingsFragment)
			((UserSettingsFragment)fragment).setSessionStatusCallback(facebookCallback);
	}

	@Override
	protected void onStop() {
		plusLifecycle.client.disconnect();
		super.onStop();
	}

	public class PlusLifecycle implements GooglePlayServicesClient.ConnectionCallbacks,
			GooglePlayServicesClient.OnConnectionFailedListener {
		final PlusClient client = new PlusClient(SocialActivity.this, this, this);

		/**
		 * An already connected client hands its identity over again (e.g. after a sign-out).
		 */
		public void connect() {
			if (client.isConnected())
				onConnected(null);
			else
				client.connect();
		}

		@Override
		public void onConnected(Bundle connectionHint) {
			final Person person = client.getCurrentPerson();
			final String email = client.getAccountName();
			// The token call blocks, so it runs off the main thread; the identity is added back on it.
			SafeHandler.bgPost(new Runnable() {
				public void run() {
					try {
						final String token = GoogleAuthUtil.getToken(SocialActivity.this, email, PLUS_SCOPE);
						SafeHandler.post(new Runnable() {
							public void run() {
								ServiceLocator.getService(ISocialManager.class).addIdentity(
										SocialIdentity.Factory.fromPlus(token, person, email));
							}
						});
					}
					catch (final Exception e) {
						Logger.e(e);
					}
				}
			});
		}

		@Override
		public void onDisconnected() {
		}

		@Override
		public void onConnectionFailed(ConnectionResult result) {
			Logger.e("Google+ connection error: %s", result.getErrorCode());
			Toast.makeText(SocialActivity.this, "Google sign-in failed", Toast.LENGTH_LONG).show();
		}
	}
}
