// Stand-in for Google Maps' Marker, for this project's build: the map redraws when its info
// window opens.
package com.google.android.gms.maps.model;

public final class Marker {
	final MarkerOptions options;
	final Runnable onChange;
	boolean infoWindowShown;

	public Marker(MarkerOptions options, Runnable onChange) {
		this.options = options;
		this.onChange = onChange;
	}

	public String getTitle() {
		return options.title;
	}

	public LatLng getPosition() {
		return options.position;
	}

	public boolean isInfoWindowShown() {
		return infoWindowShown;
	}

	public void showInfoWindow() {
		infoWindowShown = true;
		onChange.run();
	}
}
