/*
 * Checks the location service from ServiceLocator against Robolectric's shadow location manager,
 * which plays the host device: each test pushes GPS fixes with simulateLocation and idles the app
 * until the service has taken them in. Accurate requests report through callbacks that append
 * either a Location or a Throwable to one plain list, so the list's size shows how many times a
 * request was answered. Timeouts are reached by moving the background looper's clock forward
 * rather than by waiting.
 */
package com.zalnovio.echo.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;

import com.zalnovio.echo.Callback;
import com.zalnovio.echo.SafeHandler;
import com.zalnovio.echo.ServiceLocator;
import com.zalnovio.ubrowser.App;
import com.zalnovio.ubrowser.ServerCase;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeoutException;

public class LocationTest extends ServerCase {

	/**
	 * Builds a GPS-provider fix at the given coordinates with an accuracy of 10 and the current
	 * time; the tests check only its latitude.
	 */
	static Location fix(double lat, double lng) {
		Location l = new Location(android.location.LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lng);
		l.setAccuracy(10);
		l.setTime(System.currentTimeMillis());
		return l;
	}

	/** Job 18: the host's fixes become the last location; an accurate request is answered by the next GPS fix. */
	@Test
	public void lastAndAccurateLocation() throws Exception {
		// The shadow of the system location manager lets the test deliver fixes as if the host had
		// reported them.
		final ShadowLocationManager host = shadowOf((android.location.LocationManager)
				RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE));
		final ILocationManager locations = ServiceLocator.getService(ILocationManager.class);
		// Before any fix arrives, the service has no last location.
		assertNull(locations.getLastLocation());
		host.simulateLocation(fix(1, 2));
		// Delivery is asynchronous, so the test idles until the fix is seen instead of reading at
		// once.
		assertTrue(App.idle(() -> locations.getLastLocation() != null));
		assertEquals(1, locations.getLastLocation().getLatitude(), 0);

		final List<Object> answers = new ArrayList<Object>();
		// Both outcomes go into one list, so an extra answer of either kind would show up in its
		// size.
		locations.getAccurateLocation(new Callback<Location>() {
			public void callback(Location l) { answers.add(l); }
			public void error(Throwable e) { answers.add(e); }
		}, true);
		// The fix at latitude 3 is the first one after the request, so it is the one the callback
		// must receive.
		host.simulateLocation(fix(3, 4));
		assertTrue(App.idle(() -> !answers.isEmpty()));
		assertEquals(3, ((Location) answers.get(0)).getLatitude(), 0);
		assertTrue(App.idle(() -> locations.getLastLocation().getLatitude() == 3));
		// The same fix also became the last location, yet the request got only this one answer.
		assertEquals(1, answers.size());
	}

	/**
	 * Callback that appends the fix or the error to the given list, whose size then counts
	 * answers.
	 */
	static Callback<Location> into(final List<Object> answers) {
		return new Callback<Location>() {
			public void callback(Location l) { answers.add(l); }
			public void error(Throwable e) { answers.add(e); }
		};
	}

	/** Each accurate request is answered once: a quick one before the client connects gets its error alone, one that times out gets no fix afterwards. */
	@Test
	public void accurateLocationIsAnsweredOnce() throws Exception {
		final ShadowLocationManager host = shadowOf((android.location.LocationManager)
				RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE));
		final ILocationManager locations = ServiceLocator.getService(ILocationManager.class);
		final List<Object> quick = new ArrayList<Object>();
		locations.getAccurateLocation(into(quick), true);
		// The error is read without idling, so a request made before the client connects fails
		// before the call returns.
		assertTrue(quick.get(0) instanceof NoLocationException);
		host.simulateLocation(fix(1, 2));
		assertTrue(App.idle(() -> locations.getLastLocation() != null));
		// The later fix updates the last location but adds nothing to quick.
		assertEquals(1, quick.size());

		final List<Object> slow = new ArrayList<Object>();
		locations.getAccurateLocation(into(slow), false);
		// Moving the background looper 31 seconds ahead passes the request's timeout without real
		// waiting.
		shadowOf(SafeHandler.getBGLooper()).idleFor(Duration.ofSeconds(31));
		assertTrue(App.idle(() -> !slow.isEmpty()));
		assertTrue(slow.get(0) instanceof TimeoutException);
		host.simulateLocation(fix(3, 4));
		assertTrue(App.idle(() -> locations.getLastLocation().getLatitude() == 3));
		// Runs whatever the fix queued on the background looper, so a late answer would already be
		// in slow when its size is checked.
		shadowOf(SafeHandler.getBGLooper()).idle();
		assertEquals(1, slow.size());
	}
}
