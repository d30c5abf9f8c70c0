/*
 * Adapts one listener call for the event manager, so each SocialProfileChangedListener receives
 * the manager's profile as it stands when the event runs.
 */
package com.zalnovio.ubrowser.social;

import com.zalnovio.echo.events.IEventManager.Executor;

class ChangedExecutor implements Executor<SocialProfileChangedListener> {
	final NotifyChangedRunnable owner;

	ChangedExecutor(NotifyChangedRunnable owner) {
		this.owner = owner;
	}

	@Override
	public void Execute(SocialProfileChangedListener handler) {
		handler.onSocialProfileChanged(owner.manager.profile);
	}
}
