package com.zalnovio.echo.network;

import com.zalnovio.echo.events.IEvent;

/**
 * A notification signaling that the connection type has changed:
 * WiFi (true) or other (false) 
 */
public interface IOnConnectionTypeChanged extends IEvent {
	/**
	 * true for WiFi, false for any other connection type.
	 */
	void onConnectionTypeChanged(boolean connectedToWifi);
}
