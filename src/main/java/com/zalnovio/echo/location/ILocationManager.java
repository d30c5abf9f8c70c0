package com.zalnovio.echo.location;

import android.location.Location;

import com.zalnovio.echo.Callback;

/**
 * Location access: a cached last fix, one-shot accurate requests answered through Callback, and
 * control of the connection.
 */
public interface ILocationManager {
	/**
	 * @return last known location received
	 */
	Location getLastLocation();

	/**
	 * Tries to get an accurate location
	 * @param callback called when the fix happens
	 * @param forceQuick report an error right away when not connected
	 */
	void getAccurateLocation(final Callback<Location> callback, boolean forceQuick);

	/**
	 * trigger reconnecting to obtain new location
	 */
	void reconnect();

	/**
	 * @return true if there is no connection present
	 */
	boolean noConnection();
}
