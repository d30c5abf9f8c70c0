// Stand-in for Google Play services' LocationClient, for this project's build: answers from the
// host's android.location.LocationManager (high accuracy -> gps, no power -> passive, else network).
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.GooglePlayServicesClient;

import java.util.HashMap;
import java.util.Map;

public class LocationClient implements GooglePlayServicesClient {
	final ConnectionCallbacks callbacks;
	final LocationManager locationManager;
	final Handler handler = new Handler(Looper.getMainLooper());
	final Map<LocationListener, android.location.LocationListener> registered =
			new HashMap<LocationListener, android.location.LocationListener>();
	boolean connected;

	public LocationClient(Context context, ConnectionCallbacks callbacks,
			OnConnectionFailedListener failedListener) {
		// The failure listener is dropped, so this stub never reports a failed connection, whereas
		// Play services calls it when connecting fails.
		this.callbacks = callbacks;
		this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	@Override
	public void connect() {
		handler.post(new Runnable() {
			public void run() {
				if (!connected) {
					connected = true;
					callbacks.onConnected(null);
				}
			}
		});
	}

	@Override
	public synchronized void disconnect() {
		for (android.location.LocationListener l : registered.values())
			locationManager.removeUpdates(l);
		registered.clear();
		connected = false;
	}

	@Override
	public boolean isConnected() {
		return connected;
	}

	/** The newest last known fix of the enabled providers, or null. */
	public Location getLastLocation() {
		Location best = null;
		for (String provider : locationManager.getProviders(true)) {
			Location location = locationManager.getLastKnownLocation(provider);
			if (location != null && (best == null || location.getTime() > best.getTime()))
				best = location;
		}
		return best;
	}

	public synchronized void removeLocationUpdates(LocationListener listener) {
		android.location.LocationListener platform = registered.remove(listener);
		if (platform != null)
			locationManager.removeUpdates(platform);
	}

	/** A new request for the same listener replaces its former one. */
	public synchronized void requestLocationUpdates(final LocationRequest request,
			final LocationListener listener, Looper looper) {
		// Other priorities, such as balanced power, map to the network provider; interval is
		// ignored and fastestInterval becomes the platform minimum time, while Play services aims
		// at interval.
		final String provider = request.priority == LocationRequest.PRIORITY_HIGH_ACCURACY ?
				LocationManager.GPS_PROVIDER : request.priority == LocationRequest.PRIORITY_NO_POWER ?
				LocationManager.PASSIVE_PROVIDER : LocationManager.NETWORK_PROVIDER;
		final android.location.LocationListener platform = new android.location.LocationListener() {
			int count;

			public void onLocationChanged(Location location) {
				if (++count >= request.numUpdates)
					synchronized (LocationClient.this) {
						locationManager.removeUpdates(this);
						registered.values().remove(this);
					}
				listener.onLocationChanged(location);
			}
		};
		android.location.LocationListener former = registered.put(listener, platform);
		if (former != null)
			locationManager.removeUpdates(former);
		locationManager.requestLocationUpdates(provider, request.fastestInterval, 0, platform, looper);
	}
}
