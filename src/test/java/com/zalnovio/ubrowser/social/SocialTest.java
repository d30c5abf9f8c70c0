/*
 * Covers the social sign-in layer: Google sign-in from the splash screen, Facebook linking on the
 * settings screen, session restore and rejection after a restart, and the ProfileImpl and
 * StatusCallback rules beneath them. UI tests go through the App helpers and poll with App.idle
 * until the expected fragment or profile state appears, then assert it again. Server.utoken gives
 * the token the server issues for an id, which tests compare with the profile id. Server.expire
 * makes a later STATUS check for that token fail.
 */
package com.zalnovio.ubrowser.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.widget.UserSettingsFragment;
import com.parse.PushService;
import com.zalnovio.echo.ServiceLocator;
import com.zalnovio.ubrowser.App;
import com.zalnovio.ubrowser.R;
import com.zalnovio.ubrowser.ServerCase;
import com.zalnovio.ubrowser.activities.MainActivity;
import com.zalnovio.ubrowser.fragments.SplashFragment;
import com.zalnovio.ubrowser.fragments.TimelineFragment;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import server.Server;

public class SocialTest extends ServerCase {
	static final String EMAIL = "joe@example.com";

	/**
	 * Casts to the concrete class so tests can reach its profile field and loadState.
	 */
	static SocialManager manager() {
		return (SocialManager) ServiceLocator.getService(ISocialManager.class);
	}

	/** A process restart: UApp registers the services again, which read the saved profile. */
	static MainActivity restart() {
		App.restart();
		return App.start().get();
	}

	/** Job 2: Google sign-in from the splash screen to the timeline, utoken saved, push channel joined. */
	@Test
	public void googleSignInReachesTimeline() {
		final MainActivity activity = App.signIn(EMAIL);
		assertTrue(App.content(activity) instanceof TimelineFragment);
		final SocialProfile profile = manager().getActiveUser();
		assertEquals(Server.utoken(profile.getId()), profile.getProfileId());
		assertEquals(SocialIdentity.TYPE_GPLUS, profile.getType());
		// Joining the channel happens asynchronously; the channel name is u_ followed by the user
		// id.
		App.idle(() -> PushService.getSubscriptions(activity).contains("u_" + profile.getId()));
		assertTrue(PushService.getSubscriptions(activity).contains("u_" + profile.getId()));
	}

	/** Without a Google account on the device the splash screen stays. */
	@Test
	public void noGoogleAccountStaysOnSplash() {
		// No account is added here, so the Google button has nothing to sign in with.
		final MainActivity activity = App.start().get();
		activity.findViewById(R.id.google).performClick();
		// A fixed 300 ms wait, since there is no state change to poll for.
		App.idle(300);
		assertTrue(App.content(activity) instanceof SplashFragment);
		assertFalse(manager().getActiveUser().isValid());
	}

	/** Job 3: Facebook log in and log out on the settings screen. */
	@Test
	public void facebookOnSettingsScreen() {
		// The Facebook account is on the device before sign-in, so the settings screen's button
		// can link it.
		App.addAccount("Jane Roe", "com.facebook.auth.login");
		final MainActivity activity = App.signIn(EMAIL);
		shadowOf(activity).clickMenuItem(R.id.action_settings);
		App.idle(() -> App.content(activity) instanceof UserSettingsFragment);
		// The login button is taken as the second child of the fragment's root view.
		final View button = ((ViewGroup) ((UserSettingsFragment) App.content(activity)).getView()).getChildAt(1);
		button.performClick();
		// Linking adds a second identity and makes Facebook the active type, and the profile id
		// then moves to the utoken for the Facebook name.
		App.idle(() -> manager().getActiveUser().getIdentities().size() == 2);
		assertEquals(SocialIdentity.TYPE_FACEBOOK, manager().getActiveUser().getType());
		App.idle(() -> manager().getActiveUser().getProfileId().equals(Server.utoken("Jane Roe")));
		assertEquals(Server.utoken("Jane Roe"), manager().getActiveUser().getProfileId());

		// A second click logs out, leaving the single Google identity and a profile that is still
		// valid.
		button.performClick();
		App.idle(() -> manager().getActiveUser().getIdentities().size() == 1);
		assertEquals(SocialIdentity.TYPE_GPLUS, manager().getActiveUser().getType());
		assertTrue(manager().getActiveUser().isValid());
	}

	/** Job 4: a restart with a saved profile checks STATUS and stays signed in. */
	@Test
	public void restartKeepsSession() {
		App.signIn(EMAIL);
		final String id = manager().getActiveUser().getId();
		final MainActivity activity = restart();
		App.idle(300);
		assertTrue(App.content(activity) instanceof TimelineFragment);
		assertEquals(id, manager().getActiveUser().getId());
		assertEquals(Server.utoken(id), manager().getActiveUser().getProfileId());
	}

	/** Jobs 4 and 5: a STATUS that the server rejects signs out to the splash screen, channels left. */
	@Test
	public void rejectedStatusSignsOut() {
		final MainActivity first = App.signIn(EMAIL);
		final String id = manager().getActiveUser().getId();
		// Expiring the token before the restart makes the STATUS check that runs on restart fail.
		Server.expire(Server.utoken(id));
		final MainActivity activity = restart();
		App.idle(() -> App.content(activity) instanceof SplashFragment);
		assertTrue(App.content(activity) instanceof SplashFragment);
		assertNull(manager().getActiveUser().getProfileId());
		// Channels are checked through the first activity's context, from before the restart.
		App.idle(() -> PushService.getSubscriptions(first).isEmpty());
		assertTrue(PushService.getSubscriptions(first).isEmpty());
	}

	/** Job 5: a LOGIN that the server rejects (an empty access token) signs out and stays on the splash screen. */
	@Test
	public void rejectedLoginSignsOut() {
		App.addAccount(EMAIL, "com.google");
		final AccountManager accounts = AccountManager.get(RuntimeEnvironment.getApplication());
		// An empty auth token for the plus.login scope is what the server rejects at LOGIN.
		accounts.setAuthToken(accounts.getAccountsByType("com.google")[0], "oauth2:https://www.googleapis.com/auth/plus.login", "");
		final MainActivity activity = App.start().get();
		activity.findViewById(R.id.google).performClick();
		App.idle(() -> ShadowToast.getLatestToast() != null);
		assertEquals("Error connecting to server", ShadowToast.getTextOfLatestToast());
		assertTrue(App.content(activity) instanceof SplashFragment);
		assertFalse(manager().getActiveUser().isValid());
		// A rejected login drops the Google identity too, not just the profile id.
		assertTrue(manager().getActiveUser().getIdentities().isEmpty());
	}

	/** Job 5: removing the last identity returns to the splash screen. */
	@Test
	public void removingLastIdentitySignsOut() {
		final MainActivity activity = App.signIn(EMAIL);
		manager().removeIdentity(SocialIdentity.TYPE_GPLUS);
		App.idle(() -> App.content(activity) instanceof SplashFragment);
		assertTrue(App.content(activity) instanceof SplashFragment);
	}

	static SocialIdentity identity(int type, String id, String token) throws Exception {
		// Builds an identity from JSON, with the name and email derived from the id.
		return new JSONIdentity(new JSONObject().put("type", type).put("id", id).put("token", token)
				.put("name", id).put("email", id + "@example.com"));
	}

	/** ProfileImpl: one identity per type, the newest the default; removing it falls back to another. */
	@Test
	public void profileKeepsOneIdentityPerType() throws Exception {
		final ProfileImpl profile = new ProfileImpl();
		assertTrue(profile.addIdentity(identity(SocialIdentity.TYPE_GPLUS, "g", "t1")));
		// The same type, id and token is refused as a duplicate; a new token for the same type is
		// accepted and replaces the old identity, as the count of 2 below shows.
		assertFalse(profile.addIdentity(identity(SocialIdentity.TYPE_GPLUS, "g", "t1")));
		assertTrue(profile.addIdentity(identity(SocialIdentity.TYPE_GPLUS, "g", "t2")));
		assertTrue(profile.addIdentity(identity(SocialIdentity.TYPE_FACEBOOK, "f", "t3")));
		assertEquals(2, profile.getIdentities().size());
		// Facebook was added last, so it is the default and supplies getId.
		assertEquals("f", profile.getId());
		// Identities alone do not make a profile valid; a profile id is needed as well.
		assertFalse(profile.isValid());
		profile.profileId = "u";
		assertTrue(profile.isValid());
		profile.removeIdentity(SocialIdentity.TYPE_FACEBOOK);
		assertEquals("g", profile.getId());
		// Falling back to Google yields its latest token, t2, not the replaced t1.
		assertEquals("t2", profile.getToken());
	}

	/** saveState/loadState round trip and StatusCallback's disconnect only for the same utoken. */
	@Test
	public void savedStateAndStatusRules() throws Exception {
		App.signIn(EMAIL);
		final SocialManager manager = manager();
		final String utoken = manager.getActiveUser().getProfileId();
		// Swapping in an empty profile before loadState shows that the values come from saved
		// state and not from memory.
		manager.profile = new ProfileImpl();
		manager.loadState();
		assertEquals(utoken, manager.getActiveUser().getProfileId());
		assertEquals(EMAIL, manager.getActiveUser().getEmail());
		assertEquals(SocialIdentity.TYPE_GPLUS, manager.getActiveUser().getType());

		// The same error reply is fed to both callbacks, so only the utoken differs between them.
		final JSONObject rejected = new JSONObject().put("status", "error").put("error_code", 119);
		// A callback made for another utoken leaves the current session alone; only the matching
		// one signs it out.
		new StatusCallback(manager, "another").callback(App.result(rejected));
		assertTrue(manager.getActiveUser().isValid());
		new StatusCallback(manager, utoken).callback(App.result(rejected));
		assertFalse(manager.getActiveUser().isValid());
	}
}
