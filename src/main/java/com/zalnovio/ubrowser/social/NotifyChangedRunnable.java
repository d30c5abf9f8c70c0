/*
 * Broadcasts a profile change to every registered SocialProfileChangedListener through the event
 * manager; SocialManager.fireChanged posts it via SafeHandler.
 */
package com.zalnovio.ubrowser.social;

import com.zalnovio.echo.ServiceLocator;
import com.zalnovio.echo.events.IEventManager;

class NotifyChangedRunnable implements Runnable {
	final SocialManager manager;

	NotifyChangedRunnable(SocialManager manager) {
		this.manager = manager;
	}

	@Override
	public void run() {
		ServiceLocator.getService(IEventManager.class).fireEvent(
				SocialProfileChangedListener.class,
				new ChangedExecutor(this));
	}
}
