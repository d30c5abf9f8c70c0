/*
 * Handles the server's reply to the login request that SocialManager.notifyServer sends. On
 * success it stores the returned utoken, then saves and announces the profile. Any failure logs
 * the error, shows an error toast and disconnects.
 */
package com.zalnovio.ubrowser.social;

import com.zalnovio.echo.Callback;
import com.zalnovio.echo.Logger;
import com.zalnovio.echo.SafeHandler;
import com.zalnovio.echo.network.NetworkResult;
import com.zalnovio.ubrowser.Services;
import com.zalnovio.ubrowser.Services.ServiceException;

import org.json.JSONObject;

class LoginCallback implements Callback<NetworkResult<JSONObject>> {
	final SocialManager manager;

	public LoginCallback(SocialManager manager) {
		this.manager = manager;
	}

	@Override
	public void callback(NetworkResult<JSONObject> result) {
		try {
			final JSONObject response = Services.validateResponse(result);
			final String utoken = response.optJSONObject("data").optString("utoken", null);
			// The push channel is keyed by the default identity's id, not by the returned utoken.
			manager.subscribeToChannel(manager.profile.getId());
			manager.setUToken(utoken);
			// Saving after setUToken makes the persisted utoken the one just received.
			manager.saveState();
			manager.fireChanged();
		}
		catch (final ServiceException e) {
			error(e);
		}
	}

	@Override
	public void error(Throwable error) {
		Logger.e(error);
		SafeHandler.post(new ErrorToastRunnable());
		manager.disconnect();
	}
}
