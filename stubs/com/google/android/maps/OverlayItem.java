// Stand-in for the Google Maps add-on renderer: one marked point of an ItemizedOverlay.
package com.google.android.maps;

import android.graphics.drawable.Drawable;

public class OverlayItem {
	private final GeoPoint point;
	private final String title;
	private final String snippet;
	private Drawable marker;

	public OverlayItem(GeoPoint point, String title, String snippet) {
		this.point = point;
		this.title = title;
		this.snippet = snippet;
	}

	public GeoPoint getPoint() {
		return point;
	}

	public String getTitle() {
		return title;
	}

	public String getSnippet() {
		return snippet;
	}

	/** The item's own marker, or null when the overlay's default marker is used. */
	public Drawable getMarker(int stateBitset) {
		return marker;
	}

	public void setMarker(Drawable marker) {
		this.marker = marker;
	}
}
