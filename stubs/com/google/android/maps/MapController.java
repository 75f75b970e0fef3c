// Stand-in for the Google Maps add-on renderer: moves and zooms a MapView (at once, with no animation).
package com.google.android.maps;

public class MapController {
	private final MapView mapView;

	MapController(MapView mapView) {
		this.mapView = mapView;
	}

	public void animateTo(GeoPoint point) {
		mapView.center = point;
		mapView.refresh();
	}

	/** Clamps to the map's levels and returns the level set. */
	public int setZoom(int zoomLevel) {
		mapView.zoom = Math.max(MapView.MIN_ZOOM, Math.min(MapView.MAX_ZOOM, zoomLevel));
		mapView.refresh();
		return mapView.zoom;
	}

	public boolean zoomIn() {
		int old = mapView.zoom;
		return setZoom(old + 1) != old;
	}

	public boolean zoomOut() {
		int old = mapView.zoom;
		return setZoom(old - 1) != old;
	}

	/**
	 * Picks the closest level at which the spans fit in the view; a view not yet laid out keeps
	 * its level.
	 */
	public void zoomToSpan(int latSpanE6, int lonSpanE6) {
		int w = mapView.getWidth(), h = mapView.getHeight();
		if (w == 0 || h == 0) {
			return;
		}
		int latE6 = mapView.center.getLatitudeE6();
		int z = MapView.MAX_ZOOM;
		for (; z > MapView.MIN_ZOOM; z--) {
			double size = Projection.worldSize(z);
			double dx = Projection.worldX(lonSpanE6, size) - Projection.worldX(0, size);
			double dy = Projection.worldY(latE6 - latSpanE6 / 2, size) - Projection.worldY(latE6 + latSpanE6 / 2, size);
			if (dx <= w && dy <= h) {
				break;
			}
		}
		setZoom(z);
	}
}
