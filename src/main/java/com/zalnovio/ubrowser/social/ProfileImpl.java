/*
 * Holds the signed-in profile: at most one identity per type, plus a server profile id. A default
 * identity, set to the most recently added one, answers every SocialIdentity getter. With no
 * default, getType gives -1 and the other getters give null. The profile is valid only when it has
 * a profile id and at least one identity.
 */
package com.zalnovio.ubrowser.social;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

class ProfileImpl implements SocialProfile {
	private final Map<Integer, SocialIdentity> identityMap =
			new HashMap<Integer, SocialIdentity>();
	String profileId;
	private SocialIdentity defaultIdentity;

	public boolean addIdentity(SocialIdentity identity) {
		boolean different = false;
		if (identity != null) {
			final SocialIdentity former = identityMap.put(identity.getType(), identity);
			defaultIdentity = identity;
			// True when the type is new or its token changed. Re-adding the same type with an
			// equal token returns false, yet the stored identity is still replaced and becomes the
			// default.
			different = former == null || !former.getToken().equals(identity.getToken());
		}
		return different;
	}

	public void removeIdentity(int type) {
		// If the removed identity was the default, the first remaining one in HashMap order takes
		// over, or null when none remain.
		if (identityMap.remove(type) == defaultIdentity)
			defaultIdentity = getDefaultIdentity();
	}

	SocialIdentity getDefaultIdentity() {
		final Iterator<SocialIdentity> it = identityMap.values().iterator();
		return it.hasNext() ? it.next() : null;
	}

	@Override
	public Collection<SocialIdentity> getIdentities() {
		// HashMap.values() is a live view, so later adds and removals show through it.
		return identityMap.values();
	}

	@Override
	public boolean isValid() {
		return profileId != null && !identityMap.isEmpty();
	}

	@Override
	public String getProfileId() {
		return profileId;
	}

	@Override
	public String getId() {
		return defaultIdentity != null ? defaultIdentity.getId() : null;
	}

	@Override
	public String getName() {
		return defaultIdentity != null ? defaultIdentity.getName() : null;
	}

	@Override
	public String getEmail() {
		return defaultIdentity != null ? defaultIdentity.getEmail() : null;
	}

	@Override
	public String getImageUrl() {
		return defaultIdentity != null ? defaultIdentity.getImageUrl() : null;
	}

	@Override
	public String getToken() {
		return defaultIdentity != null ? defaultIdentity.getToken() : null;
	}

	@Override
	public int getType() {
		return defaultIdentity != null ? defaultIdentity.getType() : -1;
	}

	public void clear() {
		profileId = null;
		defaultIdentity = null;
		identityMap.clear();
	}
}
