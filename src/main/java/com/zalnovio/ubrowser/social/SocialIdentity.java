/*
 * Common view of a linked social account. The two type constants also serve as ProfileImpl's map
 * keys and pick the app type in SocialManager.getAppType.
 */
package com.zalnovio.ubrowser.social;

import com.facebook.model.GraphUser;
import com.google.android.gms.plus.model.people.Person;

public interface SocialIdentity {
	public static final int TYPE_FACEBOOK = 1;
	public static final int TYPE_GPLUS = 2;
	String getId();
	String getName();
	String getEmail();
	String getImageUrl();
	String getToken();
	int getType();

	/**
	 * Both methods return null for a null user or person, and ProfileImpl.addIdentity ignores
	 * null.
	 */
	public class Factory {
		public static SocialIdentity fromGraph(String token, GraphUser user) {
			return user == null ? null : new GraphIdentity(user, token);
		}

		public static SocialIdentity fromPlus(String token, Person person, String email) {
			return person == null ? null : new PlusIdentity(person, email, token);
		}
	}
}
