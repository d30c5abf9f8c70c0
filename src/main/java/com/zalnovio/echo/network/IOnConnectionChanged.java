package com.zalnovio.echo.network;

import com.zalnovio.echo.events.IEvent;

/**
 * A notification that the network connectivity changed:
 * connected (true) or disconnected (false)
 */
public interface IOnConnectionChanged extends IEvent {
	/**
	 * true when connected, false when disconnected.
	 */
	void onConnectionChanged(boolean connected);
}
