/*
 * Shows map markers for a list of OverlayItems and recentres the map when one is tapped, or hands
 * the tap to an optional listener. Callers change the markers through the add, remove and clear
 * methods. Each of those re-runs populate() so ItemizedOverlay reads the list again through size()
 * and createItem(). showAll frames every marker on screen. The static decodeLine turns an encoded
 * polyline string into GeoPoints for drawing routes.
 */
package com.tortafen.gotcha.transit.util;

import android.graphics.drawable.Drawable;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public class LandMarkOverlay extends ItemizedOverlay<OverlayItem>
{
	public final static int DEFAULT_MAP_ZOOM_LEVEL = 16;
	
	/**
	 * Backing list for the overlay. It must change only through the methods that call populate(),
	 * or ItemizedOverlay keeps stale items.
	 */
	protected List<OverlayItem> items = new ArrayList<OverlayItem>();
	protected MapView mMapView;
	private OnTapListener mOnTapListener;

	public LandMarkOverlay(Drawable defaultMarker, MapView mapview)
	{
		// boundCenterBottom sets the marker's bounds so the bottom-centre of the drawable sits on
		// the item's point.
		super(boundCenterBottom(defaultMarker));
		mMapView = mapview;
	}
	
	@Override
	protected OverlayItem createItem(int i)
	{
		return items.get(i);
	}

	
	/**
	 * A listener that returns true consumes the tap. Otherwise the map animates to the item.
	 * Returning true always marks the tap as handled.
	 */
	@Override
	protected boolean onTap(int i) {
		
		// center on the tapped item unless the listener handled the tap
		if ((mOnTapListener==null)||
				(mOnTapListener.onTap(i, items.get(i), mMapView)==false)) {
			OverlayItem item = items.get(i);
			mMapView.getController().animateTo(item.getPoint());
		}
		return true;
	}

	@Override
	public boolean onTap(GeoPoint p, MapView mapView) {
		return super.onTap(p, mapView);
	}

	@Override
	public int size()
	{
		return items.size();
	}

	public void addOverlay(OverlayItem overlay)
	{
		items.add(overlay);
		populate();
	}
	
	public void removeOverlay(OverlayItem overlay)
	{
		items.remove(overlay);
		populate();
	}

	public void addOverlays(List<OverlayItem> overlays)
	{
		items.addAll(overlays);
		populate();
	}
	
	public void clearOverlays()
	{
		items.clear();
		populate();
	}

	/**
	 * 將所有座標點呈現於螢幕上
	 */
	public void showAll() {
		
		// An empty list is skipped because nLats[0] would not exist.
		if (items.size()>0) {
			
			List<OverlayItem> items = this.items;
			int length = items.size();
			int[] nLats = new int[length];
			int[] nLons = new int[length];
			
			for(int i=0; i < length; i++) {
				GeoPoint gp = items.get(i).getPoint();
				nLats[i] = gp.getLatitudeE6();
				nLons[i] = gp.getLongitudeE6();
			}
			// Sorting each axis separately puts its minimum at index 0 and its maximum at the end.
			// Example: latitudes 25000000 and 25010000 give centre 25005000 and span 10000.
			Arrays.sort(nLats);
			Arrays.sort(nLons);
			
			MapController mapCtrl = mMapView.getController();
			// The sum of two E6 longitudes is at most 360000000, which fits in an int.
			int latOfCenterE6 = (nLats[0]+nLats[length-1])/2;
			int lonOfCenterE6 = (nLons[0]+nLons[length-1])/2;
			GeoPoint gp = new GeoPoint(latOfCenterE6, lonOfCenterE6);
			mapCtrl.animateTo(gp);
			
			int latSpanE6 = Math.abs(nLats[0] - nLats[length-1]);
			int lonSpanE6 = Math.abs(nLons[0] - nLons[length-1]);
			mapCtrl.zoomToSpan(latSpanE6, lonSpanE6);
		}
	}
	
	public interface OnTapListener {
		public boolean onTap(int index, OverlayItem item, MapView mapView);
	}
	public void setOnTapListener(OnTapListener listener) {
		mOnTapListener = listener;
	}
	
	// decodes an encoded polyline; coordinates are 1e-5 degrees, scaled to E6 for GeoPoint
	public static List<GeoPoint> decodeLine(String encodedPolyline) {

		LinkedList<GeoPoint> coordinates = new LinkedList<GeoPoint>();
		int len = encodedPolyline.length();
	    int index = 0;
	    int lat = 0;
	    int lng = 0;

	    while (index < len) {
	        int shift = 0;
	        int result = 0;

	        int b;

	        do {
	            // Each character minus 63 carries 5 value bits, lowest bits first. A chunk of 0x20
	            // or more means another chunk follows. Example: 'A' gives 2, which ends the value
	            // with result 2.
	            b = encodedPolyline.charAt(index++) - 63;
	            result |= (b & 0x1F) << shift;
	            shift += 5;
	        } while (b >= 0x20);

	        // The low bit marks the sign. Result 2 decodes to 1 (1e-5 degrees, 10 in E6), and '@'
	        // gives 1, which decodes to -1.
	        int dlat = (result & 1) != 0 ? ~(result >> 1) : (result >> 1);

	        // Values are deltas from the previous point, so the running sums hold absolute
	        // coordinates.
	        lat += dlat;
	        shift = 0;
	        result = 0;

	        do {
	            b = encodedPolyline.charAt(index++) - 63;
	            result |= (b & 0x1F) << shift;
	            shift += 5;
	        } while (b >= 0x20);

	        int dlng = (result & 1) != 0 ? ~(result >> 1) : (result >> 1);
	        lng += dlng;

	        GeoPoint nextPoint = new GeoPoint(lat*10, lng*10);
	        coordinates.add(nextPoint);
	    }
		
		return coordinates;
	}

}
