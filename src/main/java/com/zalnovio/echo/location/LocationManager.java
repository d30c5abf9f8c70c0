/*
 * Keeps the best location fix from a Google Play Services LocationClient, which the constructor
 * starts connecting. On connect it seeds a fix from the client's last known location, starts
 * low-power background updates, then runs and clears the connect runnables. Each fix, from the
 * background request or from a one-shot accurate request, passes through isBetterLocation. If it
 * wins, setLastLocation stores it, answers queued callbacks and fires OnLocationChangedListener. A
 * disconnect schedules a reconnect 10 seconds later.
 */
package com.zalnovio.echo.location;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;

import com.zalnovio.echo.Callback;
import com.zalnovio.echo.IContextProvider;
import com.zalnovio.echo.Logger;
import com.zalnovio.echo.SafeHandler;
import com.zalnovio.echo.ServiceLocator;
import com.zalnovio.echo.events.IEventManager;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;

import java.util.LinkedList;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.TimeoutException;

public class LocationManager implements ILocationManager {
	static final IEventManager EVENT_MANAGER = ServiceLocator.getService(IEventManager.class);

	private static final int MILLISECONDS_PER_SECOND = 1000;

	/**
	 * 120,000 ms; beyond this age gap isBetterLocation decides on time alone.
	 */
	private static final int TWO_MINUTES = 1000 * 60 * 2;

	public static final int UPDATE_INTERVAL_IN_SECONDS = 5;
	/**
	 * 5 × 1000 = 5,000 ms; this and FASTEST_INTERVAL (1,000 ms) shape only the one-shot accurate
	 * request.
	 */
	private static final long UPDATE_INTERVAL =
			MILLISECONDS_PER_SECOND * UPDATE_INTERVAL_IN_SECONDS;

	private static final int FASTEST_INTERVAL_IN_SECONDS = 1;
	private static final long FASTEST_INTERVAL =
			MILLISECONDS_PER_SECOND * FASTEST_INTERVAL_IN_SECONDS;

	final LocationClient client;
	/**
	 * Callbacks waiting for a connection; setLastLocation answers and removes them, and
	 * onConnectionFailed errors and clears them.
	 */
	Queue<Callback<Location>> pendingRequests = new LinkedList<Callback<Location>>();
	final LocationRequest bg_request;
	Location lastLocation;
	boolean firstConnect;
	/**
	 * True after a failed connect until the next successful one; it makes getAccurateLocation fail
	 * at once, and noConnection reports it.
	 */
	boolean badConnection;
	final LocationListener locationListener;
	final Set<Runnable> connectRunnables = new CopyOnWriteArraySet<Runnable>();

	public LocationManager() {
		final Context context =
				ServiceLocator.getService(IContextProvider.class).getContext().getApplicationContext();
		// Shared by the background request and the accurate request: it stores a fix only when
		// isBetterLocation prefers it to the current one.
		locationListener = new LocationListener() {
			public void onLocationChanged(Location location) {
				if (isBetterLocation(location, lastLocation))
					setLastLocation(location);
			}
		};

		// PRIORITY_NO_POWER only receives fixes that something else requested; the interval is 3 h
		// (10,800,000 ms), and updates come no faster than every 10 min (600,000 ms).
		bg_request = LocationRequest.create()
									.setPriority(LocationRequest.PRIORITY_NO_POWER)
									.setInterval(3 * 60 * 60 * 1000)
									.setFastestInterval(10 * 60 * 1000);
		client =
				new LocationClient(context, new GooglePlayServicesClient.ConnectionCallbacks() {
					public void onDisconnected() {
						schedule_reconnect();
					}

					// The seed fix is taken before background updates start, and connect runnables
					// run last, once the client is connected.
					public void onConnected(Bundle bundle) {
						badConnection = false;
						Location location = client.getLastLocation();
						if (isBetterLocation(location, lastLocation))
							setLastLocation(location);
						setup_bg_location();
						fireConnectEvents();
					}
				}, new GooglePlayServicesClient.OnConnectionFailedListener() {
					public void onConnectionFailed(ConnectionResult connectionResult) {
						badConnection = true;
						Logger.e("Location Connection error: %s", connectionResult.getErrorCode());
						// Every queued request fails with NoLocationException instead of waiting;
						// later requests fail at once while badConnection stays true.
						for (Callback<Location> l : pendingRequests) {
							l.error(new NoLocationException());
						}
						pendingRequests.clear();
					}
				}
				);
		client.connect();
	}

	/**
	 * While disconnected, a null callback is dropped and forceQuick or a known bad connection
	 * errors at once. Otherwise the callback is queued for the next stored fix, which may come
	 * from the background request. When connected, it asks for one high-accuracy update with a
	 * timeout.
	 */
	public void getAccurateLocation(final Callback<Location> callback, boolean forceQuick) {
		if (!client.isConnected()) {
			if (callback != null) {
				if (forceQuick || badConnection)
					callback.error(new NoLocationException());
				else
					pendingRequests.offer(callback);
			}
		} else {
			LocationRequest request =
					LocationRequest.create()
								   .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
								   .setInterval(UPDATE_INTERVAL)
								   .setFastestInterval(FASTEST_INTERVAL)
								   .setNumUpdates(1);
			final LocationListener[] listener = new LocationListener[1];
			final Runnable timeout = new Runnable() {
				public void run() {
					client.removeLocationUpdates(listener[0]);
					if (callback != null)
						callback.error(new TimeoutException());
				}
			};
			// If no fix arrives within 30 seconds, the request is removed and the callback gets a
			// TimeoutException. The listener below cancels this timer.
			SafeHandler.bgPostDelayed(timeout, 30000l);
			// On the first fix the timeout is cancelled and the caller gets the raw fix, even one
			// no better than lastLocation; the fix is then offered to locationListener for
			// storing.
			client.requestLocationUpdates(request, listener[0] = new LocationListener() {
				public void onLocationChanged(Location location) {
					SafeHandler.bgRemoveCallback(timeout);
					if (callback != null)
						callback.callback(location);
					locationListener.onLocationChanged(location);
				}
			}, SafeHandler.getBGLooper());
		}
	}

	final void fireConnectEvents() {
		for (Runnable runnable : connectRunnables)
			runnable.run();
		connectRunnables.clear();
	}

	final void setup_bg_location() {
		client.requestLocationUpdates(bg_request, locationListener, SafeHandler.getBGLooper());
	}

	/**
	 * Posts a connect attempt 10,000 ms later on the background handler.
	 */
	final void schedule_reconnect() {
		SafeHandler.bgPostDelayed(new Runnable() {
			public void run() {
				client.connect();
			}
		}, 10000);
	}

	/**
	 * Determines whether one Location reading is better than the current Location fix
	 *
	 * @param location            The new Location that you want to evaluate
	 * @param currentBestLocation The current Location fix, to which you want to compare the new one
	 */
	protected boolean isBetterLocation(Location location, Location currentBestLocation) {
		if (location == null) {
			return false;
		}
		if (currentBestLocation == null) {
			// A new location is always better than no location
			return true;
		}

		// Check whether the new location fix is newer or older
		long timeDelta = location.getTime() - currentBestLocation.getTime();
		// Example: a fix 150 s newer gives timeDelta 150,000 > 120,000 and wins whatever its
		// accuracy; one 150 s older loses.
		boolean isSignificantlyNewer = timeDelta > TWO_MINUTES;
		boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES;
		boolean isMoreRecent = timeDelta > 0;
		if (isSignificantlyNewer) {
			return true;
		} else if (isSignificantlyOlder) {
			return false;
		}

		// Check whether the new location fix is more or less accurate
		int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
		// Accuracy is a radius in meters, so smaller is better; the int cast truncates, so 10.9
		// against 10.2 gives 0, which counts as neither more nor less accurate.
		boolean isLessAccurate = accuracyDelta > 0;
		boolean isMoreAccurate = accuracyDelta < 0;
		// Example for a fix 60 s newer: going from 30 m to 150 m (delta 120) wins only from the
		// same provider, and going from 30 m to 250 m (delta 220) loses.
		boolean isSignificantlyLessAccurate = accuracyDelta > 200;

		// Check if the old and new location are from the same provider
		boolean isSameProvider = isSameProvider(location.getProvider(),
				currentBestLocation.getProvider());

		// Determine location quality using a combination of timeliness and accuracy
		if (isMoreAccurate) {
			return true;
		} else if (isMoreRecent && !isLessAccurate) {
			return true;
		} else if (isMoreRecent && !isSignificantlyLessAccurate && isSameProvider) {
			return true;
		}
		return false;
	}

	/**
	 * Checks whether two providers are the same
	 */
	private boolean isSameProvider(String provider1, String provider2) {
		if (provider1 == null) {
			return provider2 == null;
		}
		return provider1.equals(provider2);
	}

	public Location getLastLocation() {
		return lastLocation;
	}

	public void reconnect() {
		if (!client.isConnected())
			client.connect();
	}

	public boolean noConnection() {
		return badConnection;
	}

	/**
	 * Stores the fix, answers and empties the pending queue with it, then notifies
	 * OnLocationChangedListener receivers through the event manager.
	 */
	final void setLastLocation(final Location lastLocation) {
		this.lastLocation = lastLocation;
		Callback<Location> l;
		while ((l = pendingRequests.poll()) != null)
			l.callback(lastLocation);
		EVENT_MANAGER.fireEvent(
				OnLocationChangedListener.class,
				new IEventManager.Executor<OnLocationChangedListener>() {
					@Override
					public void Execute(OnLocationChangedListener receiver) {
						receiver.onLocationChanged(lastLocation);
					}
				}
		);
	}
}
