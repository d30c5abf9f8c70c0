// Stand-in for Google Maps' SupportMapFragment, for this project's build: a support Fragment
// whose view is a plain TextView that its GoogleMap draws into.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class SupportMapFragment extends Fragment {
	private GoogleMap map;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final TextView view = new TextView(inflater.getContext());
		map = new GoogleMap(view);
		return view;
	}

	/** Null until the view exists. */
	public GoogleMap getMap() {
		return map;
	}
}
