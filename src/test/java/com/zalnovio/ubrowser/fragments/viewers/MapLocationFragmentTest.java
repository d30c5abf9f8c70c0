/*
 * Checks the static coordinate parser MapLocationFragment.getLatLng against well-formed pairs,
 * padded input and several malformed strings.
 */
package com.zalnovio.ubrowser.fragments.viewers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.google.android.gms.maps.model.LatLng;

import com.zalnovio.ubrowser.ServerCase;
import org.junit.Test;

public class MapLocationFragmentTest extends ServerCase {

	/** getLatLng reads "lat,lng" (spaces around the numbers allowed); anything else gives null. */
	@Test
	public void latLngFromCoords() {
		final LatLng point = MapLocationFragment.getLatLng("32.1,34.8");
		// A delta of 0 demands an exact double match, which holds because the parsed text and the
		// literal round to the same double.
		assertEquals(32.1, point.latitude, 0);
		assertEquals(34.8, point.longitude, 0);
		assertEquals(-33.5, MapLocationFragment.getLatLng(" -33.5, 151 ").latitude, 0);
		assertEquals(151, MapLocationFragment.getLatLng(" -33.5, 151 ").longitude, 0);
		assertNull(MapLocationFragment.getLatLng(null));
		// One number, three numbers and non-numeric parts all fall outside the two-part form and
		// must give null rather than throw.
		assertNull(MapLocationFragment.getLatLng("32.1"));
		assertNull(MapLocationFragment.getLatLng("1,2,3"));
		assertNull(MapLocationFragment.getLatLng("north,east"));
	}
}
