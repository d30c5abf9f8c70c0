/*
 * Event interface through which listeners receive the current profile after each change.
 */
package com.zalnovio.ubrowser.social;

import com.zalnovio.echo.events.IEvent;

public interface SocialProfileChangedListener extends IEvent {
	void onSocialProfileChanged(SocialProfile profile);
}
