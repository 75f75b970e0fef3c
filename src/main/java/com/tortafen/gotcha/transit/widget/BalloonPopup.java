/*
 * A custom view that draws a map callout: a rounded box with a pointed tail below it, with title
 * and content text views inside. attachToMapView picks which children show and what height to use
 * for one of four types. It then re-adds the view to a MapView, anchored at a geo point with its
 * bottom centre over that point. dispatchDraw paints the box over the top mContentRatio of the
 * view height and the tail in the rest, then draws the children on top. The offsets and ratio are
 * kept in fields between calls.
 */
package com.tortafen.gotcha.transit.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.tortafen.gotcha.transit.R;

public class BalloonPopup extends LinearLayout
{
	private static final int WIDTH_CHOOSE_PLACE = LayoutParams.WRAP_CONTENT;
	private static final int WIDTH_STOP_SEARCH = LayoutParams.WRAP_CONTENT;
	private static final int WIDTH_ROUTING_HINT = LayoutParams.WRAP_CONTENT;
	private static final int WIDTH_ROUTING_HINT_MORE = LayoutParams.WRAP_CONTENT;

	public static final int TYPE_CHOOSE_PLACE = 1;
	public static final int TYPE_STOP_SEARCH = 2;
	public static final int TYPE_ROUTING_HINT = 3;
	public static final int TYPE_ROUTING_HINT_MORE = 4;

	private int nHeightChoosePlace;
	private int nHeightStopSearch;
	private int nHeightRoutingHint;
	private int nHeightRoutingHintMore;

	/**
	 * Share of the view height taken by the rounded box; the remainder below it is the tail.
	 */
	private static final float ORIG_CONTENT_RATIO = (2.0f / 3.0f);
	private int mType;
	private float mContentRatio;

	/**
	 * Offsets passed to MapView.LayoutParams; set only by the five-argument overload and reused by
	 * later three-argument calls.
	 */
	private int offsetX = 0;
	private int offsetY = 0;

	public BalloonPopup(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		mContentRatio = ORIG_CONTENT_RATIO;

		Resources res = context.getResources();
		nHeightChoosePlace = res.getDimensionPixelSize(R.dimen.balloon_popup_height_choose_place);
		nHeightStopSearch = res.getDimensionPixelSize(R.dimen.balloon_popup_height_stop_search);
		nHeightRoutingHint = res.getDimensionPixelSize(R.dimen.balloon_popup_height_routing_hint);
		nHeightRoutingHintMore = res.getDimensionPixelSize(R.dimen.balloon_popup_height_routing_hint_more);
	}

	public void setTitleAndContent(String strTitle, String strContent)
	{
		if (strTitle != null)
		{
			((TextView) findViewById(R.id.bp_tv_title)).setText(strTitle);
		}

		if (strContent != null)
		{
			((TextView) findViewById(R.id.bp_tv_content)).setText(strContent);
		}
	}

	public void attachToMapView(MapView mapView, Point p, int type)
	{
		// Turns a screen pixel into a map coordinate through the current projection, so the popup
		// is placed by GeoPoint.
		GeoPoint gp = mapView.getProjection().fromPixels(p.x, p.y);
		attachToMapView(mapView, gp, type);
	}

	public void attachToMapView(MapView mapView, GeoPoint gp, int offsetX, int offsetY, int type)
	{
		// These offsets persist and apply to every later attach until set again.
		this.offsetX = offsetX;
		this.offsetY = offsetY;

		attachToMapView(mapView, gp, type);
	}

	public void attachToMapView(MapView mapView, GeoPoint gp, int type)
	{
		int w = 0, h = 0;

		mType = type;
		// Reset each time so a shrunk ratio from an earlier ROUTING_HINT_MORE call does not carry
		// over.
		mContentRatio = ORIG_CONTENT_RATIO;

		// A type matching no branch leaves w and h at 0 and changes no child visibility.
		if (mType == TYPE_CHOOSE_PLACE)
		{
			w = WIDTH_CHOOSE_PLACE;
			h = nHeightChoosePlace;

			this.findViewById(R.id.bp_icon_more).setVisibility(View.GONE);
			this.findViewById(R.id.bp_divider).setVisibility(View.GONE);
			this.findViewById(R.id.bp_tv_content).setVisibility(View.GONE);
		}

		else if (mType == TYPE_STOP_SEARCH)
		{
			w = WIDTH_STOP_SEARCH;
			// This branch does not touch bp_icon_more, so it keeps the visibility a previous
			// attach gave it.
			h = nHeightStopSearch;

			this.findViewById(R.id.bp_divider).setVisibility(View.GONE);
			this.findViewById(R.id.bp_tv_content).setVisibility(View.GONE);
		}

		else if (mType == TYPE_ROUTING_HINT)
		{
			w = WIDTH_ROUTING_HINT;
			h = nHeightRoutingHint;

			((TextView) this.findViewById(R.id.bp_tv_title)).setSingleLine(true);
			((TextView) this.findViewById(R.id.bp_tv_title)).setMaxLines(1);
			this.findViewById(R.id.bp_icon_more).setVisibility(View.INVISIBLE);
			this.findViewById(R.id.bp_divider).setVisibility(View.VISIBLE);
			this.findViewById(R.id.bp_tv_content).setVisibility(View.VISIBLE);
		}
		
		else if (mType == TYPE_ROUTING_HINT_MORE)
		{
			w = WIDTH_ROUTING_HINT_MORE;
			h = nHeightRoutingHintMore;

			((TextView) this.findViewById(R.id.bp_tv_title)).setSingleLine(false);
			((TextView) this.findViewById(R.id.bp_tv_title)).setMaxLines(2);
			this.findViewById(R.id.bp_divider).setVisibility(View.VISIBLE);
			this.findViewById(R.id.bp_icon_more).setVisibility(View.VISIBLE);
			this.findViewById(R.id.bp_tv_content).setVisibility(View.VISIBLE);
			
			// keep the popup within half of the map height
			int h_map = mapView.getMeasuredHeight();
			// Example: h = 480 and map height 800 gives h_orig_content = 320, new h = 375, ratio ≈
			// 0.853, so the box keeps its 320 px and only the tail shrinks.
			if (h > (h_map / 2))
			{
				int h_orig_content = (int) (h * mContentRatio);
				h = (h_map / 2) - 20 - 5;
				mContentRatio = (float) h_orig_content / h;
			}
		}

		// Removing first makes a repeat attach move the popup instead of adding it to the map a
		// second time.
		mapView.removeView(this);

		this.setVisibility(View.VISIBLE);
		mapView.addView(this, new MapView.LayoutParams(w, h, gp, offsetX, offsetY, Gravity.CENTER | Gravity.BOTTOM));
	}

	@Override
	protected void dispatchDraw(Canvas canvas)
	{
		Paint paint = new Paint();
		paint.setARGB(0, 0, 0, 0);

		RectF shadowRect = new RectF();
		shadowRect.set(0, 0, getMeasuredWidth(), getMeasuredHeight());
		canvas.drawRoundRect(shadowRect, 5, 5, paint);

		RectF balloonRect = new RectF();
		// The box covers the full width and the top mContentRatio of the height.
		balloonRect.set(0, 0, getMeasuredWidth(), getMeasuredHeight() * mContentRatio);

		// Pale yellow fill for ROUTING_HINT_MORE, white for every other type; the same paint also
		// fills the tail.
		if (mType == TYPE_ROUTING_HINT_MORE)
			paint.setARGB(255, 0xff, 0xff, 0xcc);
		else
			paint.setARGB(255, 0xff, 0xff, 0xff);

		canvas.drawRoundRect(balloonRect, 10, 10, paint);

		Paint borderPaint = new Paint();
		borderPaint.setStyle(Style.STROKE);
		borderPaint.setAntiAlias(true);
		borderPaint.setStrokeWidth(1);
		borderPaint.setARGB(255, 0, 0, 0);

		balloonRect = new RectF();
		balloonRect.set(0, 0, getMeasuredWidth(), getMeasuredHeight() * mContentRatio);
		canvas.drawRoundRect(balloonRect, 10, 10, borderPaint);

		Path path1 = new Path();
		// Triangle from three-eighths of the width at the box's bottom, down to mid-width at the
		// view's bottom, then back up. It starts one pixel above the box edge so the fill overlaps
		// the box.
		path1.moveTo(getMeasuredWidth() * 3 / 8, getMeasuredHeight() * mContentRatio - 1);
		path1.lineTo(getMeasuredWidth() / 2, getMeasuredHeight());
		path1.lineTo(getMeasuredWidth() / 2, getMeasuredHeight() * mContentRatio - 1);
		canvas.drawPath(path1, paint);

		// The slanted and vertical edges of the tail are outlined with the border paint; its top
		// edge is left open where it joins the box.
		canvas.drawLine(getMeasuredWidth() * 3 / 8, getMeasuredHeight() * mContentRatio, getMeasuredWidth() / 2,
				getMeasuredHeight(), borderPaint);
		canvas.drawLine(getMeasuredWidth() / 2, getMeasuredHeight(), getMeasuredWidth() / 2, getMeasuredHeight()
				* mContentRatio, borderPaint);

		// Children are drawn last so the text sits over the balloon background.
		super.dispatchDraw(canvas);
	}
}
