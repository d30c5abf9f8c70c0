/*
 * Presents a Facebook Graph user and its access token as a SocialIdentity of type TYPE_FACEBOOK.
 */
package com.zalnovio.ubrowser.social;

import com.facebook.model.GraphUser;

final class GraphIdentity implements SocialIdentity {
	final GraphUser graphUser;
	final String token;

	GraphIdentity(GraphUser graphUser, String token) {
		this.graphUser = graphUser;
		this.token = token;
	}

	@Override
	public String getId() {
		return graphUser.getId();
	}

	@Override
	public String getName() {
		return graphUser.getName();
	}

	@Override
	public String getEmail() {
		// The email comes from the user's raw property map, so it is null when the Graph data did
		// not include it.
		final Object email = graphUser.getProperty("email");
		return email != null ? email.toString() : null;
	}

	@Override
	public String getImageUrl() {
		// Built from the id alone, with no request: for id 123 the path holds 123 and asks for the
		// large picture.
		return String.format("https://graph.facebook.com/%s/picture?type=large",
				 graphUser.getId());
	}

	@Override
	public String getToken() {
		return token;
	}

	@Override
	public int getType() {
		return TYPE_FACEBOOK;
	}
}
