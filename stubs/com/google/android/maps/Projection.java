// Stand-in for the Google Maps add-on renderer: Web Mercator between E6 points and view pixels around the centre.
package com.google.android.maps;

import android.graphics.Point;

public class Projection {
	private final MapView mapView;

	Projection(MapView mapView) {
		this.mapView = mapView;
	}

	/** Size in pixels of the whole world at a zoom level: 256 at level 0, doubling each level. */
	static double worldSize(int zoom) {
		return 256.0 * (1L << zoom);
	}

	static double worldX(int lonE6, double size) {
		return (lonE6 / 1e6 / 360.0 + 0.5) * size;
	}

	static double worldY(int latE6, double size) {
		double lat = Math.toRadians(latE6 / 1e6);
		return (0.5 - Math.log(Math.tan(Math.PI / 4 + lat / 2)) / (2 * Math.PI)) * size;
	}

	public Point toPixels(GeoPoint in, Point out) {
		if (out == null) {
			out = new Point();
		}
		double size = worldSize(mapView.zoom);
		GeoPoint c = mapView.center;
		out.x = (int) Math.round(worldX(in.getLongitudeE6(), size) - worldX(c.getLongitudeE6(), size)) + mapView.getWidth() / 2;
		out.y = (int) Math.round(worldY(in.getLatitudeE6(), size) - worldY(c.getLatitudeE6(), size)) + mapView.getHeight() / 2;
		return out;
	}

	public GeoPoint fromPixels(int x, int y) {
		double size = worldSize(mapView.zoom);
		GeoPoint c = mapView.center;
		double wx = worldX(c.getLongitudeE6(), size) + x - mapView.getWidth() / 2;
		double wy = worldY(c.getLatitudeE6(), size) + y - mapView.getHeight() / 2;
		double lon = (wx / size - 0.5) * 360.0;
		double lat = Math.toDegrees(2 * Math.atan(Math.exp((0.5 - wy / size) * 2 * Math.PI)) - Math.PI / 2);
		return new GeoPoint((int) Math.round(lat * 1e6), (int) Math.round(lon * 1e6));
	}
}
