package com.zalnovio.echo.network;

import android.net.wifi.WifiInfo;

import com.zalnovio.echo.events.IEvent;

/**
 * Notification interface to be aware of network changes.
 */
public interface IOnNetworkChanged extends IEvent {
	/**
	 * Called if the network state has changed.
	 * @param networkInfo
	 */
	void onNetworkChanged(WifiInfo networkInfo);
}
