/*
 * Event that LocationManager fires with each location it stores as its latest.
 */
package com.zalnovio.echo.location;

import android.location.Location;

import com.zalnovio.echo.events.IEvent;

public interface OnLocationChangedListener extends IEvent {
	void onLocationChanged(Location location);
}
