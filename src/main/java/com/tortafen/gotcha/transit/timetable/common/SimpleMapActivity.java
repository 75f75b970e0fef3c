/*
 * Shows a single location on a map at maximum zoom, marked with a pin whose image has short text
 * drawn into it, and opens a balloon popup over that pin straight away. Latitude, longitude, name
 * and pin text come from intent extras, and the coordinates are converted to microdegrees for
 * GeoPoint. Tapping the balloon or its more icon opens a list dialog of transit settings; when
 * this activity runs as a child, the chosen index is passed to the parent, cast to
 * StationInfoActivity or BusStopInfoActivity depending on the category.
 */
package com.tortafen.gotcha.transit.timetable.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;
import com.tortafen.gotcha.transit.R;
import com.tortafen.gotcha.transit.timetable.BusStopInfoActivity;
import com.tortafen.gotcha.transit.util.LandMarkOverlay;
import com.tortafen.gotcha.transit.util.Macro;
import com.tortafen.gotcha.transit.widget.BalloonPopup;

public class SimpleMapActivity extends MapActivity {

	/**
	 * Extra names for callers; latitude and longitude are doubles in degrees and default to 0 when
	 * absent.
	 */
	public static final String
			KEY_TRANS_CATEGORY = "nTransCategory",	
			KEY_LATITUDE = "dLatitude",
			KEY_LONGITUDE = "dLongitude",
			KEY_NAME = "strName",
			KEY_PIN_BALLOON_TEXT = "strPinBalloonText";
	
	/**
	 * Defaults to bus; read again when a dialog item is chosen, to pick which parent type to cast
	 * to.
	 */
	private int nTransCategory;
	
	@Override
	protected boolean isRouteDisplayed() {
		// No route is drawn on this map, so false is reported.
		return false;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.common_mapview);
		
		Intent callerIntent = getIntent();
		nTransCategory = callerIntent.getIntExtra(KEY_TRANS_CATEGORY, Macro.TRANS_CATEGORY_BUS);
		final double
			dLatitude = callerIntent.getDoubleExtra(KEY_LATITUDE, 0),
			dLongitude = callerIntent.getDoubleExtra(KEY_LONGITUDE, 0);
		String	strName = callerIntent.getStringExtra(KEY_NAME),
				strPinBalloonText = callerIntent.getStringExtra(KEY_PIN_BALLOON_TEXT);
		
		// GeoPoint takes integer microdegrees: 25.0478 becomes 25047800, with the cast truncating
		// toward zero.
		GeoPoint point = new GeoPoint(
				(int) (1e6 * dLatitude),
				(int) (1e6 * dLongitude));
		final MapView mMapView = (MapView) findViewById(R.id.mapview);		
		final MapController mMapCtrl = mMapView.getController();
		mMapView.setBuiltInZoomControls(true);
		mMapView.setClickable(true);
		mMapCtrl.setZoom(mMapView.getMaxZoomLevel());
		mMapCtrl.animateTo(point);

		Bitmap	bm = BitmapFactory.decodeResource(getResources(), R.drawable.pin_balloon);
		
		LandMarkOverlay mLandMarkOverlay = new LandMarkOverlay(
				new BitmapDrawable(
						drawTextIntoBitmap(bm, strPinBalloonText)
						),
				mMapView
				);
		
		// The snippet is null, so the balloon is given a null content text.
		OverlayItem overlayItem = new OverlayItem(point, strName, null);
		mLandMarkOverlay.addOverlay(overlayItem);
		mMapView.getOverlays().add(mLandMarkOverlay);

		// The balloon opens at once, without waiting for a tap on the pin.
		showBalloonPopup(mMapView, overlayItem);
	}
	
	Bitmap drawTextIntoBitmap(Bitmap bm, String text) {
		
		// With no pin text supplied, the letter "A" is drawn instead.
		if (text == null) {
			text = "A";
		}
		
		Resources res = getResources();

		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(Color.BLACK);
		paint.setTextSize(
				res.getDimension(R.dimen.pin_balloon_text_size));
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTypeface(Typeface.DEFAULT_BOLD);
	 
		int x = bm.getWidth();
		int y = bm.getHeight();
		// The copy is a mutable ARGB_8888 bitmap so the Canvas can draw on it; the decoded bitmap
		// is left unchanged.
		Bitmap newBm = bm.copy(Bitmap.Config.ARGB_8888, true);
 
		Canvas c = new Canvas(newBm);
		
		// draw text centered, shifted up by the configured offset
		c.drawText(text, x/2,
				y/2 - res.getDimensionPixelOffset(
						R.dimen.pin_balloon_text_y_offset), paint);
	 
		return newBm;
	}
	
	private void showBalloonPopup(MapView mapView, final OverlayItem overlayItem) {
		
		// The item is built without its own marker, so when getMarker gives null the dimension
		// offset is used instead.
		Drawable marker = overlayItem.getMarker(0);
		final int y;
		if (marker != null) {
			// use marker height as y offset
			y = marker.getIntrinsicHeight();
		}
		else {
			// use default size
			y = getResources().getDimensionPixelOffset(
					R.dimen.pin_balloon_popup_y_offset);
		}
			
		BalloonPopup mBalloon = (BalloonPopup) View.inflate(mapView.getContext(),
				R.layout.balloon_popup, null);
		// The negative y lifts the balloon above the point by that offset, clear of the pin.
		mBalloon.attachToMapView(mapView, overlayItem.getPoint(),
				0, -y, BalloonPopup.TYPE_STOP_SEARCH);
		mBalloon.setTitleAndContent(overlayItem.getTitle(),
				overlayItem.getSnippet());
		mBalloon.setTag(overlayItem.getPoint());
		// set click listener for popup window
		mBalloon.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				showTransitDialog(overlayItem.getTitle());
			}
		});
		// set click listener for bp_icon_more
		mBalloon.findViewById(R.id.bp_icon_more).setOnClickListener(
				new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				showTransitDialog(overlayItem.getTitle());
			}
		});
	}
	
	void showTransitDialog(String strName) {
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		// Set title text
		builder.setTitle(strName);
		
		// Create clickable items
		builder.setItems(R.array.itemOfTransitSetting,
				new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
						
				// The selection is forwarded only when this activity is hosted as a child with a
				// parent; otherwise choosing an item does nothing.
				Activity activity = getParent();
				if (isChild() && activity != null) {
					
					try {						
						// call parent process
						if (nTransCategory != Macro.TRANS_CATEGORY_BUS
								&& nTransCategory != Macro.TRANS_CATEGORY_LONG_DST) {
							
							((StationInfoActivity) activity).processTransitSetting(which);
						}
						else {
							((BusStopInfoActivity) activity).processTransitSetting(which);
						}
					}
					catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});
		
		// Show the dialog
		AlertDialog alert = builder.create();
		alert.show();
	}
}
