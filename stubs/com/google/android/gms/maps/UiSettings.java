/* Stand-in for the Google Maps API of Google Play services (not served): the map's UI switches. */
package com.google.android.gms.maps;

public class UiSettings {
	private boolean zoomControlsEnabled = true;
	private boolean allGesturesEnabled = true;

	public void setZoomControlsEnabled(boolean enabled) {
		zoomControlsEnabled = enabled;
	}

	public void setAllGesturesEnabled(boolean enabled) {
		allGesturesEnabled = enabled;
	}
}
