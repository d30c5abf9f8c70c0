/*
 * Presents a Google+ Person, with a separately supplied email and token, as a SocialIdentity of
 * type TYPE_GPLUS.
 */
package com.zalnovio.ubrowser.social;

import com.google.android.gms.plus.model.people.Person;

final class PlusIdentity implements SocialIdentity {
	final String token;
	final Person person;
	final String email;

	PlusIdentity(Person person, String email, String token) {
		this.person = person;
		this.email = email;
		this.token = token;
	}

	@Override
	public String getId() {
		return person.getId();
	}

	@Override
	public String getName() {
		return person.getDisplayName();
	}

	@Override
	public String getEmail() {
		return email;
	}

	@Override
	public String getImageUrl() {
		// Null when the person has no image; otherwise sz=50 is cut out of the URL, so a URL
		// ending ?sz=50 keeps only the ?.
		return person.hasImage() ?
				person.getImage().getUrl().replace("sz=50", "") : null;
	}

	@Override
	public String getToken() {
		return token;
	}

	@Override
	public int getType() {
		return TYPE_GPLUS;
	}
}
