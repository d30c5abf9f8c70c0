/*
 * Turns each stored element into a JSONIdentity; anything that is not a JSONObject yields null,
 * which ProfileImpl.addIdentity ignores.
 */
package com.zalnovio.ubrowser.social;

import com.zalnovio.echo.threading.ThreadUtils.Factory;

import org.json.JSONObject;

class IdentityBuilder implements Factory<Object, SocialIdentity> {

	IdentityBuilder() {
	}

	@Override
	public SocialIdentity build(Object obj) {
		return obj instanceof JSONObject ? new JSONIdentity((JSONObject)obj) : null;
	}
}
