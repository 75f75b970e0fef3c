// Stand-in for the Google Maps add-on renderer: something MapView draws over the map and hands taps to.
package com.google.android.maps;

import android.graphics.Canvas;

public abstract class Overlay {

	/** Called twice a frame, first with shadow true, then false. */
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
	}

	/** Returns true when the tap is handled, which stops it reaching the overlays below. */
	public boolean onTap(GeoPoint p, MapView mapView) {
		return false;
	}
}
