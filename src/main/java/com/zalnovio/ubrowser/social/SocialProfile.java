/*
 * A SocialIdentity that also lists its identities, its server profile id and its validity.
 */
package com.zalnovio.ubrowser.social;

import java.util.Collection;

public interface SocialProfile extends SocialIdentity {
	public Collection<SocialIdentity> getIdentities();
	String getProfileId();
	boolean isValid();
}
