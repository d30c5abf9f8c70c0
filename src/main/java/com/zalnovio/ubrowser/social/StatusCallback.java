/*
 * Handles the startup status check. A valid reply replaces the utoken with the response message
 * and notifies listeners, a rejected one disconnects, and a network error is only logged.
 */
package com.zalnovio.ubrowser.social;

import com.zalnovio.echo.Callback;
import com.zalnovio.echo.Logger;
import com.zalnovio.echo.network.NetworkResult;
import com.zalnovio.ubrowser.Services;
import com.zalnovio.ubrowser.Services.ServiceException;

import org.json.JSONObject;

class StatusCallback implements Callback<NetworkResult<JSONObject>> {
	final SocialManager manager;
	final String oldToken;

	public StatusCallback(SocialManager manager, String oldToken) {
		this.manager = manager;
		this.oldToken = oldToken;
	}

	@Override
	public void callback(NetworkResult<JSONObject> result) {
		try {
			final JSONObject response = Services.validateResponse(result);
			manager.setUToken(response.optString("message"));
			manager.fireChanged();
		}
		catch (final ServiceException e) {
			Logger.e(e);
			// Disconnects only if the profile id is still the one that was checked, so a login
			// completed meanwhile is kept.
			if (oldToken.equals(manager.profile.getProfileId()))
				manager.disconnect();
		}
	}

	@Override
	public void error(Throwable error) {
		Logger.e(error);
	}
}
