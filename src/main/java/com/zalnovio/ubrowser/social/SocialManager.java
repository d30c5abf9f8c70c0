/*
 * Keeps the signed-in social profile, persists it in shared preferences and syncs it with the
 * server. A new identity triggers a login request, and that request's callback stores the server's
 * utoken, saves state and notifies listeners. At construction loadState restores the saved JSON,
 * and a valid profile is rechecked by a status request. SOCIAL_MAP holds the utoken, app type and
 * social id, and it reaches the params provider as a finder through Select.
 */
package com.zalnovio.ubrowser.social;

import android.text.TextUtils;

import com.zalnovio.echo.IFinder;
import com.zalnovio.echo.IPreload;
import com.zalnovio.echo.Logger;
import com.zalnovio.echo.SafeHandler;
import com.zalnovio.echo.ServiceLocator;
import com.zalnovio.echo.data.IParamsProvider;
import com.zalnovio.echo.data.IPreferencesManager;
import com.zalnovio.echo.data.IPreferencesManager.Level;
import com.zalnovio.echo.data.ISelector;
import com.zalnovio.echo.helpers.JSONHelpers;
import com.zalnovio.echo.helpers.PropertyUtils;
import com.zalnovio.echo.network.IRequestManager;
import com.zalnovio.echo.network.Requester;
import com.zalnovio.ubrowser.Common;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Manages the user login/profile state and network interaction.
 */

public class SocialManager implements IPreload, ISelector<IFinder>, ISocialManager {
	ProfileImpl profile = new ProfileImpl();
	final Requester requester = ServiceLocator.getService(IRequestManager.class).get();
	private final Map<String, String> SOCIAL_MAP = new HashMap<String, String>(4);
	private final IFinder SOCIAL_FINDER = PropertyUtils.getFinder(SOCIAL_MAP);

	public SocialManager() {
		final IParamsProvider params = ServiceLocator.getService(IParamsProvider.class);
		params.registerSelector(this);
		// Loading comes before the validity check, so verifyStatus only runs for a restored
		// profile.
		loadState();
		if (profile.isValid())
			verifyStatus();
	}

	@Override
	public void addIdentity(SocialIdentity identity) {
		// Login goes to the server only when addIdentity reports a new type or a changed token.
		if (profile.addIdentity(identity)) {
			updateGlobals();
			notifyServer();
		}
	}


	void saveState() {
		final JSONObject json = new JSONObject();
		try {
			json.put("utoken", profile.profileId);
			final JSONArray identities = new JSONArray();
			json.put("identities", identities);
			// Each identity is written under the same keys JSONIdentity reads back in loadState.
			for (final SocialIdentity identity : profile.getIdentities()) {
				final JSONObject jsonIdentity = new JSONObject();
				jsonIdentity.put("name", identity.getName());
				jsonIdentity.put("id", identity.getId());
				jsonIdentity.put("token", identity.getToken());
				jsonIdentity.put("imageUrl", identity.getImageUrl());
				jsonIdentity.put("type", identity.getType());
				jsonIdentity.put("email", identity.getEmail());
				identities.put(jsonIdentity);
			}
			ServiceLocator.getService(IPreferencesManager.class).saveString(
					Level.SHARED, "social_profile", json.toString());
		}
		catch (final JSONException e) {
			Logger.e(e);
		}
	}

	void loadState() {
		final String stored = ServiceLocator.getService(IPreferencesManager.class)
				.getStringSetting(Level.SHARED, "social_profile", null);
		if (stored != null)
			try {
				final JSONObject json = new JSONObject(stored);
				profile.profileId = json.optString("utoken");
				final JSONArray array = json.optJSONArray("identities");
				// Entries are re-added in array order, so the last stored identity becomes the
				// default.
				for (final SocialIdentity identity :
						JSONHelpers.map(array, new IdentityBuilder()))
					profile.addIdentity(identity);
				updateGlobals();
				// Puts the restored utoken back into SOCIAL_MAP; an empty one removes the key.
				setUToken(profile.profileId);
			}
			catch (final JSONException e) {
				Logger.e(e);
			}
	}

	@Override
	public void removeIdentity(int type) {
		profile.removeIdentity(type);
		updateGlobals();
		fireChanged();
	}

	/**
	 * Returns null for any other type, including the -1 given by a profile with no default
	 * identity.
	 */
	static String getAppType(int type) {
		String ret = null;
		switch(type) {
			case SocialIdentity.TYPE_FACEBOOK:
				ret = "facebookTimeLine";
				break;

			case SocialIdentity.TYPE_GPLUS:
				ret = "googleTimeLine";
				break;
		}
		return ret;
	}

	final void setUToken(String token) {
		profile.profileId = token;
		// A null or empty token removes the key instead of storing a blank value; profileId is set
		// in both cases.
		if (TextUtils.isEmpty(token))
			SOCIAL_MAP.remove("GLOBAL_UTOKEN");
		else
			SOCIAL_MAP.put("GLOBAL_UTOKEN", token);
	}

	private void verifyStatus() {
		final String url = Common.formatUrl("{@service://STATUS}", false);
		final String oldToken = profile.getProfileId();
		// Without a stored token the profile is cleared and listeners are told; otherwise
		// StatusCallback decides from the server's answer.
		if (oldToken == null) {
			profile.clear();
			fireChanged();
		}
		else {
			requester.json(url, new StatusCallback(this, oldToken));
		}
	}

	void notifyServer() {
		final Map<String, String> params = new HashMap<String, String>(2);
		// The default identity's token and name are the only login parameters, filled into the
		// LOGIN URL through a finder over this map.
		params.put("access_token", profile.getToken());
		params.put("name", profile.getName());
		final String url = Common.formatUrl("{@service://LOGIN}", false,
				PropertyUtils.getFinder(params));
		requester.json(url, new LoginCallback(this));
	}

	final void subscribeToChannel(String id) {
		// The subscription work runs through SafeHandler.bgPost; a null id drops every push
		// channel.
		SafeHandler.bgPost(new SubscribeRunnable(id));
	}

	private void updateGlobals() {
		// Both values follow the default identity, so they change whenever it does.
		SOCIAL_MAP.put("GLOBAl_APP_TYPE", getAppType(profile.getType()));
		SOCIAL_MAP.put("GLOBAL_SOCIAL_ID", profile.getId());
	}

	void fireChanged() {
		SafeHandler.post(new NotifyChangedRunnable(this));
	}

	@Override
	public SocialProfile getActiveUser() {
		return profile;
	}

	@Override
	public void disconnect() {
		// The profile is cleared first so that saveState persists an empty profile and
		// updateGlobals and fireChanged see no identity.
		profile.clear();
		subscribeToChannel(null);
		setUToken(null);
		saveState();
		updateGlobals();
		fireChanged();
	}

	@Override
	public IFinder Select() {
		return SOCIAL_FINDER;
	}
}
