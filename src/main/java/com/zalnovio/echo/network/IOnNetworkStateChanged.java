package com.zalnovio.echo.network;

import com.zalnovio.echo.events.IEvent;

/**
 * Callback notification on network changes.
 */
public interface IOnNetworkStateChanged extends IEvent {

	/**
	 * Called on network state changed.
	 * @param oldState
	 * @param newState
	 */
	void onNetworkStateChanged(int oldState, int newState);
}
