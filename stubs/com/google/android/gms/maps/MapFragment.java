/*
 * Stand-in for the Google Maps API of Google Play services (not served): a platform Fragment whose
 * view is a plain grey area. A tap on it reaches the map's click listener at the camera target.
 */
package com.google.android.gms.maps;

import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class MapFragment extends Fragment {

	private final GoogleMap map = new GoogleMap();

	public GoogleMap getMap() {
		return map;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = new View(getActivity());
		view.setBackgroundColor(Color.rgb(0xD8, 0xE4, 0xD0));
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (map.onMapClickListener != null)
					map.onMapClickListener.onMapClick(map.getCameraPosition().target);
			}
		});
		return view;
	}
}
