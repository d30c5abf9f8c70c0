/*
 * Shows one location item on a map with a marker at its coordinates, and offers delete, share and
 * open-in-map-app actions. The item may arrive before or after the view exists: setItem stores it
 * and draws only once viewCreated is set, and onViewCreated replays a stored item. As a
 * DeleteDialogFragment.Viewer it hands the dialog its item and leaves the screen through the back
 * action once the deletion is confirmed.
 */
package com.zalnovio.ubrowser.fragments.viewers;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.zalnovio.echo.Callback;
import com.zalnovio.echo.Logger;
import com.zalnovio.echo.ServiceLocator;
import com.zalnovio.ubrowser.R;
import com.zalnovio.ubrowser.activities.MainActivity;
import com.zalnovio.ubrowser.fragments.ContextActionsFragment;
import com.zalnovio.ubrowser.timeline.ContextOptions;
import com.zalnovio.ubrowser.timeline.ITimelineManager;
import com.zalnovio.ubrowser.timeline.TimelineItem;
import com.zalnovio.ubrowser.timeline.TimelineLocationItem;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.concurrent.atomic.AtomicBoolean;

public class MapLocationFragment extends SupportMapFragment implements DeleteDialogFragment.Viewer {

	private TimelineLocationItem locationItem;

	private boolean viewCreated;

	public MapLocationFragment() {
		// Needed for onCreateOptionsMenu to be called for this fragment.
		setHasOptionsMenu(true);
	}

	public TimelineItem getItem() {
		return locationItem;
	}

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		Activity activity = getActivity();
		if(activity instanceof MainActivity) {
			// The map screen is locked to portrait only when hosted by MainActivity.
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		menu.clear();
        inflater.inflate(R.menu.action_delete, menu);
        inflater.inflate(R.menu.action_share, menu);
        inflater.inflate(R.menu.action_location, menu);
        super.onCreateOptionsMenu(menu,inflater);
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
			case R.id.action_location:
				// Builds a geo URI from the raw coords string, in the same lat,lon form getLatLng
				// parses, e.g. geo:48.85,2.35.
				String geo = "geo:" + ((TimelineLocationItem)getItem()).getCoords();
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(geo)));
				break;
			case R.id.action_share:
				ServiceLocator.getService(ITimelineManager.class).getContextIntent(getItem(), new Callback<ContextOptions>() {

					@Override
					public void callback(ContextOptions options) {
						// Shown only when the options arrive; the error path shows nothing.
						new ContextActionsFragment(options).show(getFragmentManager(), "share");
					}
					@Override
					public void error(Throwable ex) {
					}
				});
				break;
			case R.id.action_delete:
				deleteItem();
				break;
			default:
				return super.onOptionsItemSelected(item);
		}
		// Every handled action reports the click as consumed.
		return true;
	}


	private void deleteItem() {
		TimelineItem timelineItem = getItem();
		// Shared with the dialog, which sets it on confirm and, on dismissal, then posts
		// onDeleted.
		final AtomicBoolean deleted = new AtomicBoolean(false);
		new DeleteDialogFragment(this, deleted, timelineItem).show(getFragmentManager(), "delete");
	}
    
	public void onDeleted() {
	    // Leaves the viewer once the item is gone.
	    getActivity().onBackPressed();
	}
    
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		viewCreated = true;
		if(this.locationItem != null) {
			setItem(locationItem);
		}
	}

	static LatLng getLatLng(String coords) {
		LatLng latLng = null;
		if(coords != null) {
			// Limit 2 keeps everything after the first comma in the longitude. For example,
			// 48.85,2.35 gives 48.85 and 2.35, while 1,2,3 gives 2,3, which fails to parse, is
			// logged and yields null. A string without a comma also yields null.
			String[] s = coords.split(",", 2);
			if(s.length == 2) {
				try {
					double lat = Double.parseDouble(s[0]);
					double lon = Double.parseDouble(s[1]);
					latLng = new LatLng(lat, lon);
				} catch(Exception e) {
					Logger.e(e);
				}
			}
		}
		return latLng;
	}

	public void setItem(TimelineLocationItem locationItem) {
		this.locationItem = locationItem;
		if(viewCreated) {
			GoogleMap map = getMap();
			LatLng latlng = getLatLng(this.locationItem.getCoords());
			if(latlng != null) {
				// Centres at zoom level 15; the marker then opens its info window with the item's
				// page title.
				map.moveCamera(CameraUpdateFactory.newLatLngZoom(latlng, 15));
				Marker m = map.addMarker(new MarkerOptions().icon(BitmapDescriptorFactory.defaultMarker(270)).title(this.locationItem.getPageTitle()).position(latlng));
				m.showInfoWindow();
			}
		}
	}
}
