/*
 * Contract for reading the active profile, disconnecting, and adding or removing identities by
 * type.
 */
package com.zalnovio.ubrowser.social;

public interface ISocialManager {
	SocialProfile getActiveUser();
	void disconnect();
	void addIdentity(SocialIdentity identity);
	void removeIdentity(int type);
}
