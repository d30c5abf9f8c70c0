/*
 * Rebuilds an identity from the JSON object that SocialManager.saveState writes, reading the same
 * six keys once in the constructor.
 */
package com.zalnovio.ubrowser.social;

import org.json.JSONObject;

class JSONIdentity implements SocialIdentity {
	final String token, id, name, imageUrl, email;
	final int type;

	JSONIdentity(JSONObject json) {
		this.name = json.optString("name", null);
		this.id = json.optString("id", null);
		this.token = json.optString("token", null);
		this.imageUrl = json.optString("imageUrl", null);
		// A missing type reads as 0, which matches neither TYPE_FACEBOOK nor TYPE_GPLUS.
		this.type = json.optInt("type");
		// With no fallback given, optString returns an empty string, not null, when email is
		// absent.
		this.email = json.optString("email");
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getEmail() {
		return email;
	}

	@Override
	public String getImageUrl() {
		return imageUrl;
	}

	@Override
	public String getToken() {
		return token;
	}

	@Override
	public int getType() {
		return type;
	}
}
