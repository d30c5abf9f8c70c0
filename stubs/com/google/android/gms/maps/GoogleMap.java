// Stand-in for Google Maps' GoogleMap, for this project's build: keeps the camera and markers
// and draws them as text into the fragment's view.
package com.google.android.gms.maps;

import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
	final TextView view;
	final List<Marker> markers = new ArrayList<Marker>();
	CameraPosition camera;
	final Runnable render = new Runnable() {
		public void run() {
			final StringBuilder text = new StringBuilder();
			if (camera != null)
				text.append("Map at ").append(camera.target).append(" zoom ").append(camera.zoom);
			for (Marker marker : markers) {
				text.append("\nMarker ").append(marker.getPosition());
				if (marker.isInfoWindowShown())
					text.append(": ").append(marker.getTitle());
			}
			view.setText(text);
		}
	};

	GoogleMap(TextView view) {
		this.view = view;
	}

	/**
	 * Null until moveCamera runs, unlike Google Maps, which always has a camera; each change here
	 * redraws text into the view.
	 */
	public CameraPosition getCameraPosition() {
		return camera;
	}

	public void moveCamera(CameraUpdate update) {
		camera = update.position;
		render.run();
	}

	public Marker addMarker(MarkerOptions options) {
		final Marker marker = new Marker(options, render);
		markers.add(marker);
		render.run();
		return marker;
	}
}
