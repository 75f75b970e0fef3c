/*
 * Shows one transit route on a map, read as a JSON object with "points" and "lines" arrays from
 * the launching intent. Each point becomes a marker whose title and snippet hold the point text
 * and, after a ';', the text for the leg leaving it. A balloon popup shows whichever half the
 * cursor (mCurrType, mCurrIndex) selects. Left/right buttons move that cursor, and zoom buttons
 * re-place the popup after a short delay. A background task fetches each leg's path and draws it
 * as translucent polylines under the markers. The popup's "more" button can replace one leg in
 * mCurrLines and rebuild every overlay.
 */
package com.tortafen.gotcha.transit.transit;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ZoomControls;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;
import com.google.android.maps.Projection;
import com.tortafen.gotcha.transit.MainActivity;
import com.tortafen.gotcha.transit.R;
import com.tortafen.gotcha.transit.ui.framework.BaseMapActivity;
import com.tortafen.gotcha.transit.util.DebugHelper;
import com.tortafen.gotcha.transit.util.LandMarkOverlay;
import com.tortafen.gotcha.transit.util.LocalDataHelper;
import com.tortafen.gotcha.transit.util.Macro;
import com.tortafen.gotcha.transit.webservice.WebSearch;
import com.tortafen.gotcha.transit.widget.BalloonPopup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 轉乘結果列表 -> 地圖
 * 
 */
public class RoutingResultMapActivity extends BaseMapActivity {
	
	/** 轉乘路線(JSON) */
    public static final String KEY_CURR_ROUTE = "curr_route";
    /** 轉乘資訊類型(點/線); 預設為顯示點 */
    public static final String KEY_CURR_TYPE = "curr_type";
    /** 以上類型的序列號 */
    public static final String KEY_CURR_INDEX = "curr_index";
    
    /**
     * These values also index the ';'-split title and snippet arrays in showPopup: 0 picks the
     * point half and 1 picks the leg half.
     */
    public static final int TYPE_POINT = 0;
    public static final int TYPE_LINE = 1;
    
    /** 轉乘至左邊按鈕ID */
    private static final int VID_LEFT = 1;
    /** 轉乘至右邊按鈕ID */
    private static final int VID_RIGHT = 2;
    
    private MapView mMapview;
    private MapController mMapController;
    private RoutingOverlay mRoutingOverlay;
    private ZoomControls mZoomControl;
    private ImageButton mBtnToLeft;
    private ImageButton mBtnToRight;
    
    /**
     * Read as parallel arrays: lines[i] is the leg from points[i] to points[i+1]. The loops below
     * index them that way, so lines are expected to number one fewer than points.
     */
    private JSONArray mCurrPoints;
    private JSONArray mCurrLines;
    /**
     * Together these form the popup cursor: with TYPE_POINT the index names a point, and with
     * TYPE_LINE it names the leg leaving that point.
     */
    private int mCurrType;
    private int mCurrIndex;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.common_mapview);
        
        try {
            // get current route
            Intent callerIntent = getIntent();
        	// getJSONArray throws JSONException if either array is missing. That is caught below,
        	// leaving the fields unset.
        	JSONObject mCurrRoute = new JSONObject(callerIntent.getStringExtra(KEY_CURR_ROUTE));
        	mCurrPoints = mCurrRoute.getJSONArray("points");
        	mCurrLines = mCurrRoute.getJSONArray("lines");
        			
        	// get current type
        	mCurrType = callerIntent.getIntExtra(KEY_CURR_TYPE, TYPE_POINT);
        	// With no extras the popup opens on the start point (index 0, TYPE_POINT).
        	mCurrIndex = callerIntent.getIntExtra(KEY_CURR_INDEX, 0);
        	
        } catch (JSONException e) {
			e.printStackTrace();
		}
        
        // map initialization
        mMapview = (MapView) findViewById(R.id.mapview);
        mMapview.setClickable(true);
        
        mMapController = mMapview.getController();
        // Set before the overlays are attached, since showPopup converts the first point to pixels
        // with the current projection.
        mMapController.setZoom(LandMarkOverlay.DEFAULT_MAP_ZOOM_LEVEL);
        
        setAttachedViews();
        attachAllOverlayedItems();
    }
    
    /**
     * 初始化所有附加的Views(地圖右下角縮放按鈕, 左右轉乘按鈕...etc)
     */
    private void setAttachedViews() {
    	// back to route list
    	Button btnShowList = (Button) findViewById(R.id.mapview_show_list_btn);
    	btnShowList.setVisibility(FrameLayout.VISIBLE);
    	btnShowList.setOnClickListener(mBtnShowListListener);
    	// Reuses the button's existing layout params, so the cast needs the button's parent in the
    	// layout to be a FrameLayout.
    	FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) btnShowList.getLayoutParams();
    	params.gravity = Gravity.TOP | Gravity.RIGHT;
		params.topMargin = 10;
		params.rightMargin = 10;
    	btnShowList.setLayoutParams(params);
    		
        // to left/right button
        mBtnToLeft = new ImageButton(this);
        mBtnToLeft.setId(VID_LEFT);
        mBtnToLeft.setOnClickListener(mBtnRoutingListener);
        
        mBtnToRight = new ImageButton(this);
        mBtnToRight.setId(VID_RIGHT);
        mBtnToRight.setOnClickListener(mBtnRoutingListener);
        // Called only after both buttons exist, because it sets an image on each. It also reads
        // mCurrPoints, which onCreate has already parsed.
        refreshRoutingButton();
        
        Resources res = getResources();
        int nLeftBtnSize = res.getDimensionPixelSize(R.dimen.routing_map_left_button_size);
        int nRightBtnSize = res.getDimensionPixelSize(R.dimen.routing_map_right_button_size);
        
        LinearLayout layout = new LinearLayout(this);
        layout.addView(mBtnToLeft, new LinearLayout.LayoutParams(nLeftBtnSize, nLeftBtnSize));
        layout.addView(mBtnToRight, new LinearLayout.LayoutParams(nRightBtnSize, nRightBtnSize));
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setPadding(10, 10, 0, 0);
        // addContentView layers this row over the map, pinned to the bottom-left corner; the zoom
        // controls go bottom-right.
        addContentView(layout, new FrameLayout.LayoutParams(
        			FrameLayout.LayoutParams.WRAP_CONTENT,
        			FrameLayout.LayoutParams.WRAP_CONTENT,
        			Gravity.LEFT | Gravity.BOTTOM
        		));
        
        // zoom controller
        mZoomControl = new ZoomControls(this);
        FrameLayout.LayoutParams zoomParams = new FrameLayout.LayoutParams (
    			FrameLayout.LayoutParams.WRAP_CONTENT, 
    			FrameLayout.LayoutParams.WRAP_CONTENT, 
    			Gravity.RIGHT | Gravity.BOTTOM);
    	zoomParams.rightMargin = 8;
    	
    	mZoomControl.setOnZoomInClickListener(mOnZoomInClickListener);
        mZoomControl.setOnZoomOutClickListener(mOnZoomOutClickListener);
        addContentView(mZoomControl, zoomParams);
    }
    
    /**
     * 將所有路線資訊的點, 包含附加資訊一次全部初始化置入Overlay中 
     */
    private void attachAllOverlayedItems() {
    	Resources res = getResources();
    	LinkedList<OverlayItem> overlayItems = new LinkedList<OverlayItem>();
    	
    	try {
	    	// 取得行政區名稱 
	    	LinkedHashMap<Integer, String> townMap = LocalDataHelper.getTownData(this);
	    	
    		String[] arrTrans = res.getStringArray(R.array.timetable_category);
    		String strStart = getString(R.string.start_place);
    		String strEnd = getString(R.string.end_place);
    		String strArrive = getString(R.string.arrive);
    		String strTmp;
    		
    		Drawable iconStart = res.getDrawable(R.drawable.start_place);
    		Drawable iconEnd = res.getDrawable(R.drawable.end_place);
    		Drawable iconPin = res.getDrawable(R.drawable.pin_balloon);
    		// Bounds center each icon horizontally and put its bottom edge at 0, so the tip sits
    		// on the geo point. For example, a 40x60 icon gets (-20,-60,20,0).
    		iconStart.setBounds(-iconStart.getIntrinsicWidth() / 2, -iconStart.getIntrinsicHeight(),
    				iconStart.getIntrinsicWidth() / 2, 0);
    		iconEnd.setBounds(-iconEnd.getIntrinsicWidth() / 2, -iconEnd.getIntrinsicHeight(),
    				iconEnd.getIntrinsicWidth() / 2, 0);
    		iconPin.setBounds(-iconPin.getIntrinsicWidth() / 2, -iconPin.getIntrinsicHeight(),
    				iconPin.getIntrinsicWidth() / 2, 0);
    		
    		JSONArray arrPoints = mCurrPoints;
	    	JSONArray arrLines = mCurrLines;
	    	int length = arrPoints.length();
	    	
	    	// Every point adds its own text to title and content. Every point but the last then
	    	// appends ';' plus its outgoing leg. The last item therefore has no ';', which
	    	// showPopup relies on.
	    	for (int i=0; i<length; i++) {
	    		JSONObject jsPoint = arrPoints.getJSONObject(i);
	    		GeoPoint gp = new GeoPoint(jsPoint.getInt("lat"),
	    				jsPoint.getInt("lon"));
	    		StringBuffer sbTitle = new StringBuffer();
	    		StringBuffer sbContent = new StringBuffer();
	    		
	    		Drawable icon;
	    		strTmp = jsPoint.getString("name").trim();
	    		// The first point is tested before the last, so a one-point route gets the start
	    		// icon and no leg half.
	    		if (i == 0) {
	    			sbTitle.append(strStart)
	    				.append(":")
	    				.append(strTmp);
	    			icon = iconStart;
	    			
	    		} else if (i == length-1) {
	    			sbTitle.append(strEnd)
	    				.append(":")
	    				.append(strTmp);
	    			icon = iconEnd;
	    			
	    		} else {
	    			sbTitle.append(strArrive)
	    				.append(" ")
	    				.append(strTmp);
		    		icon = iconPin;
		    	}
	    		
	    		// An unknown or empty region leaves the content's point half empty before the ';'.
	    		strTmp = townMap.get(jsPoint.getInt("region"));
	    		if (strTmp != null && strTmp.length() > 0) {
	    			sbContent.append(strTmp);
	    		}
	    		
	    		if (i < length-1) {
	        		JSONObject jsLine = arrLines.getJSONObject(i);
	        		jsPoint = arrPoints.getJSONObject(i+1);
	        		
	        		StringBuilder builder = new StringBuilder();
	        		int nCategory = jsLine.getInt("category");
	        		String strSchedule = jsLine.getString("schedule");
	        		
	        		// Category 0 legs, which the path task fetches with getWalkPathBetween2POIs,
	        		// show distance from "schedule" and duration from "period" with no price or
	        		// label.
	        		if (nCategory == 0) {
	        			builder.append(RoutingResultListActivity.getDistString(strSchedule))
	        				.append("\n")
	        				.append(RoutingResultListActivity.getTimeString(
	        					jsLine.getInt("period")));
	        			
	        		} else {
	        			try {
		    				// The label array is indexed by category minus TRANS_CATEGORY_BUS, so
		    				// that category maps to entry 0. Any index outside the array, negative
		    				// included, yields an empty label.
		    				strTmp = "[" + arrTrans[nCategory - Macro.TRANS_CATEGORY_BUS] + "]";
		    			} catch (ArrayIndexOutOfBoundsException e) {
		    				strTmp = "";
		    			}
		    			
	        			if (nCategory == Macro.TRANS_CATEGORY_TRAIN || nCategory == Macro.TRANS_CATEGORY_HSR) {
	    	        		try {
	    	        			// The schedule is parsed as "start,end" minutes of day. For
	    	        			// example, "495,560" gives 495/60=8 and 495%60=15, then 9 and 20.
	    	        			// Minutes are not zero-padded. Any parse failure keeps the raw
	    	        			// schedule string.
	    	        			String[] times = strSchedule.split(",");
	    	        			int startTime = Integer.parseInt(times[0]);
	    	        			int endTime = Integer.parseInt(times[1]);
	    	        			strSchedule = "發車時鍵：" + String.valueOf(startTime/60) + "時" + String.valueOf(startTime%60) + "分" +
	    	        						"\r\n" + "到站時間：" + String.valueOf(endTime/60) + "時" + String.valueOf(endTime%60) + "分" + "\t";
	    	        		} catch (Exception e) {}
		        		}
		    			
		    			// 搭乘資訊
		        		String strPassage;
		        		if (nCategory == Macro.TRANS_CATEGORY_AIRLINE || nCategory == Macro.TRANS_CATEGORY_FERRY) {
		        			strPassage = getString(R.string.passage_airline_ferry);
		        		} else {
		        			strPassage = getString(R.string.passage_common);
		        		}
		        		
		    			int price = jsLine.getInt("price");
		    			// A price of zero or below adds no suffix.
		    			String strSuffix = (price <= 0 ? "" : ", " + price + "元");
		    			
		    			builder.append(strTmp)
		    				.append(strPassage)
		    				.append(RoutingResultListActivity.getTimeString(
		    					jsLine.getInt("period")))
		    				.append(strSuffix)
		    				.append("\n")
		    				.append(strSchedule);
	        		}
	        		
	        		// jsPoint was moved to point i+1 above, so this names the leg and its
	        		// destination.
	        		strTmp = jsLine.getString("name").trim() + " 至" + jsPoint.getString("name").trim();
	    			sbTitle.append(";")
	    				.append(strTmp);
	    			sbContent.append(";")
	    				.append(builder);
	        	}
	    		
	    		OverlayItem olItem = new OverlayItem(gp, sbTitle.toString(), sbContent.toString());
	    		olItem.setMarker(icon);
	    		overlayItems.add(olItem);
	    	}
	    	
    	} catch (JSONException e) {
    		// Items built before the failing entry are still added below, so a malformed point
    		// only shortens the marker list.
    		e.printStackTrace();
    	}
		
    	// A fresh overlay each call. When rebuilt from the "more" handler, the old overlays and
    	// popup have been removed first.
    	mRoutingOverlay = new RoutingOverlay(res.getDrawable(R.drawable.pin_balloon), mMapview);
		mRoutingOverlay.addOverlays(overlayItems);
		mMapview.getOverlays().add(mRoutingOverlay);
		
		// Both calls index the item list directly, so mCurrIndex must be below the number of
		// markers built.
		mRoutingOverlay.moveToPoint(mCurrIndex);
		mRoutingOverlay.showPopup(mCurrIndex, mCurrType);
		// Paths load asynchronously and are inserted at overlay index 0, so they draw beneath
		// these markers.
		drawRoutingPaths(mCurrPoints, mCurrLines, mMapview);
    }
    
    /**
     * 更新左右箭頭樣式, 有可能切換至禁止狀態的樣式
     */
    private void refreshRoutingButton() {
    	// An arrow turns gray only at a point with nowhere to go: left at the first point, right
    	// at the last. A leg always has a point on each side, so both stay orange.
    	if (mCurrType == TYPE_POINT && mCurrIndex == 0) {
    		mBtnToLeft.setImageResource(R.drawable.gray_left_arrow);
    		mBtnToRight.setImageResource(R.drawable.orange_right_arrow);
    		
    	} else if (mCurrType == TYPE_POINT && mCurrIndex == mCurrPoints.length()-1) {
    		mBtnToLeft.setImageResource(R.drawable.orange_left_arrow);
    		mBtnToRight.setImageResource(R.drawable.gray_right_arrow);
    		
    	} else {
    		mBtnToLeft.setImageResource(R.drawable.orange_left_arrow);
    		mBtnToRight.setImageResource(R.drawable.orange_right_arrow);
    	}
    }
    
    /**
     * 縮放後適當的停頓再更新氣泡顯示結果
     */
    private void delayedPopupUpdate() {
    	// Waits 500 ms so the zoom has taken effect before the popup is placed from the new
    	// projection. The timer runs on its own thread, so the popup update is sent back to the UI
    	// thread.
    	// Each timer runs once and then ends its thread.
    	final Timer t = new Timer("ZoomInOutUpdate");
		t.schedule(new TimerTask() {
			@Override
			public void run() {
				t.cancel();
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						mRoutingOverlay.showPopup(mCurrIndex, mCurrType);
					}
				});
			}
		}, 500L);
    }
    
    @Override
    protected Dialog onCreateDialog(int id) {
    	// Dialog ids, such as the help dialog from the options menu, are built by
    	// Macro.createDialog.
    	return Macro.createDialog(this, id);
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, Macro.MENU_USAGE_HELP, Menu.NONE, R.string.options_menu_help)
        				.setIcon(android.R.drawable.ic_menu_help);
        menu.add(Menu.NONE, Macro.MENU_LIST_MODE, Menu.NONE, R.string.options_menu_list_mode)
						.setIcon(android.R.drawable.ic_menu_sort_by_size);
        menu.add(Menu.NONE, Macro.MENU_BACK_TO_HOME, Menu.NONE, R.string.options_menu_back_to_home)
        				.setIcon(R.drawable.ic_menu_home);
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	boolean bConsumed = true;
    	switch (item.getItemId()) {
			case Macro.MENU_USAGE_HELP:
				showDialog(Macro.DIALOG_HELP_TRANSIT_IN_MAP_MODE);
				break;
			case Macro.MENU_LIST_MODE:
				// Closes the map, same as the top-right list button.
				finish();
				break;
			case Macro.MENU_BACK_TO_HOME:
				MainActivity.backToHome(this);
				break;
			default:
				bConsumed = false;
				break;
    	}
    	return bConsumed;
    }

	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}
    
    /**
     * 一次將所有路線的背景直接畫出來
     */
	private static ArrayList<RoutingPathOverlay> drawRoutingPaths(JSONArray points, JSONArray lines, MapView mapView) {
		// Returned at once while still empty; the task fills it on the UI thread as legs arrive.
		ArrayList<RoutingPathOverlay> pathList = new ArrayList<RoutingPathOverlay>();
		
		LoadPathTask task = new LoadPathTask(mapView, pathList);
		task.execute(points, lines);
		return pathList;
    }
    
	static class LoadPathTask extends AsyncTask<JSONArray, Object, Void> {
		
		private MapView mapView;
		private ArrayList<RoutingPathOverlay> pathList;
		
		/** 背景路線Overlay也是增量更新 */
		private RoutingPathOverlay mPathOverlay;
		
		public LoadPathTask(MapView mapView, ArrayList<RoutingPathOverlay> pathList) {
			this.mapView = mapView;
			this.pathList = pathList;
		}
		
		@Override
		protected Void doInBackground(JSONArray... params) {
			
			// Runs on the background thread, so the WebSearch requests below do not block the UI.
			WebSearch ws = new WebSearch(mapView.getContext());
			
			// params
			JSONArray arrPoints = params[0];
			JSONArray arrLines = params[1];
			
	    	JSONObject jsonObj;
	    	JSONArray jsonReponse;

			// Declared outside the loop, so values persist across legs. The straight-line fill
			// reads coordinates only for categories that set them in the same iteration.
			int nCategory, nStartLat = 0, nStartLon = 0, nEndLat = 0, nEndLon = 0, nRouteID = 0,
				nDepartPOIID = 0, nArrivalPOIID = 0;
			int len;
			HashMap<String, Integer> map = new HashMap<String, Integer>();				// for filling-in the path
			LinkedList<GeoPoint> pathPoints = null;
			JSONObject jsPoint;
			
			int length = arrLines.length();
			for (int i=0; i<length; i++) {
				try {
					jsonObj = arrLines.getJSONObject(i);
					nCategory = jsonObj.getInt("category");
					
					// Category 0, airline and ferry legs need endpoint coordinates. Every non-zero
					// category also needs the route id and both point ids for the path request.
					if (nCategory == 0) {
						jsPoint = arrPoints.getJSONObject(i);
						nStartLat = jsPoint.getInt("lat");
		    			nStartLon = jsPoint.getInt("lon");
		    			jsPoint = arrPoints.getJSONObject(i+1);
		    			nEndLat = jsPoint.getInt("lat");
		    			nEndLon = jsPoint.getInt("lon");
		    			
					} else {
						nRouteID = jsonObj.getInt("RouteID");
		    			nDepartPOIID = arrPoints.getJSONObject(i).getInt("id");
		    			nArrivalPOIID = arrPoints.getJSONObject(i+1).getInt("id");
		    			
		    			if (nCategory == Macro.TRANS_CATEGORY_AIRLINE ||
		    				nCategory == Macro.TRANS_CATEGORY_FERRY) {
		    				jsPoint = arrPoints.getJSONObject(i);
							nStartLat = jsPoint.getInt("lat");
			    			nStartLon = jsPoint.getInt("lon");
			    			jsPoint = arrPoints.getJSONObject(i+1);
			    			nEndLat = jsPoint.getInt("lat");
			    			nEndLon = jsPoint.getInt("lon");
		    			}
					}
					
				} catch (JSONException e) {
					if (DebugHelper.checkOpen()) {
						e.printStackTrace();
					}
					// A leg with malformed JSON is skipped without publishing anything.
					continue;
				}
				
				// process the web request
				if (nCategory == 0) {
					jsonReponse = ws.getWalkPathBetween2POIs(nStartLat, nStartLon, nEndLat, nEndLon);
					
				} else {
					jsonReponse = ws.getPathBetween2POIs(nRouteID, nDepartPOIID, nArrivalPOIID, 0);
				}
				
				try {
					// The response is read as an array whose first object holds "path". Any JSON
					// failure becomes an empty path, handled below.
					jsonReponse = jsonReponse.getJSONObject(0).getJSONArray("path");
				} catch (JSONException e) {
					if (DebugHelper.checkOpen()) {
						e.printStackTrace();
					}
					jsonReponse = new JSONArray();
				}
				
				// fill-in a straight path between both ends
				if (jsonReponse.length() == 0) {
					if (nCategory == 0 ||
	    				nCategory == Macro.TRANS_CATEGORY_AIRLINE ||
	    				nCategory == Macro.TRANS_CATEGORY_FERRY) {
						// Both endpoints are stored under the StartLat/StartLon keys so the
						// parsing loop below reads the fill and server points the same way.
						map.clear();
						map.put("StartLat", nStartLat);
						map.put("StartLon", nStartLon);
						jsonReponse.put(new JSONObject(map));
						
						map.clear();
						map.put("StartLat", nEndLat);
						map.put("StartLon", nEndLon);
						jsonReponse.put(new JSONObject(map));
	    				
					} else {
						// 非以上三種手段, 也無畫線
						continue;
					}
				}
				
				// wrap path points into list
				pathPoints = new LinkedList<GeoPoint>();
				len = jsonReponse.length();
				boolean error = false;
				for (int j=0; j<len; j++) {
					try {
						jsPoint = jsonReponse.getJSONObject(j);
						pathPoints.add(new GeoPoint(jsPoint.getInt("StartLat"),
								jsPoint.getInt("StartLon")));
						
					} catch (JSONException e) {
						if (DebugHelper.checkOpen()) {
							e.printStackTrace();
						}
						error = true;
						break;
					}
				}
				// One unreadable point discards the whole leg; the empty list then ends the
				// current path overlay in onProgressUpdate.
				if (error) {
					pathPoints.clear();
				}
				
				// ready to display
				publishProgress(pathPoints);
			}
			return null;
		}
		
		@Override
		protected void onProgressUpdate(Object... values) {
			// Runs on the UI thread. Consecutive non-empty legs are appended to one overlay and
			// drawn as a single connected line. An empty leg resets mPathOverlay, so the next leg
			// starts a new one. For example, legs A, B ok, C empty, D ok give overlays {A+B} and
			// {D}.
			if (values.length > 0) {
				List<GeoPoint> points = (List<GeoPoint>) values[0];
				int pathColor = Color.BLUE;
				if (values.length > 1) {
					pathColor = (Integer) values[1];
				}
				
				if (points.size() == 0) {
					mPathOverlay = null;
					
				} else {
					if (mPathOverlay == null) {
						mPathOverlay = new RoutingPathOverlay(points, pathColor);
						pathList.add(mPathOverlay);
						// Index 0 puts the path under every overlay added earlier, including the
						// markers.
						mapView.getOverlays().add(0, mPathOverlay);
	    				
	    			} else {
	    				mPathOverlay.addPathPoints(points);
					}
					mapView.invalidate();
	    		}
	    	}
		}
	}
    
    /**
     * self-defined overlay
     * 負責添加Overlay到mapview中, 以及對其做基本action指令
     */
	class RoutingOverlay extends LandMarkOverlay {
	    
		/** 負責圖片/文字點狀的窗 */
	    private BalloonPopup mBalloonPopup;
	    
	    /**
	     * A long press on the popup title toasts its full text. Returning false leaves the event
	     * unconsumed.
	     */
	    private View.OnLongClickListener mLongClickListener = new View.OnLongClickListener() {
	    	@Override
	    	public boolean onLongClick(View v) {
	    		Toast.makeText(v.getContext(), ((TextView)v).getText(), Toast.LENGTH_SHORT)
	    				.show();
	    		return false;
	    	}
	    };
	    
	    /**
	     * The tag is "index,name,category,startId,endId", as built in showPopup. On any parse
	     * error it falls back to index 0, an empty name, the bus category and ids 0. trainType is
	     * passed through unchanged as the fourth task argument.
	     */
	    private View.OnClickListener mBtnMoreOnClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int trainType = 15;
				int indexOfLine;
	    		String strLineName;
	    		int category;
				int spoid;
				int epoid;
				
				try {
					String[] params = ((String) v.getTag()).split(",");
					indexOfLine = Integer.parseInt(params[0]);
					strLineName = params[1];
					category = Integer.parseInt(params[2]);
					spoid = Integer.parseInt(params[3]);
					epoid = Integer.parseInt(params[4]);
					
				} catch (Exception e) {
					e.printStackTrace();
					indexOfLine = 0;
					strLineName = "";
					category = Macro.TRANS_CATEGORY_BUS;
					spoid = 0;
					epoid = 0;
				}
				
				RoutingResultListActivity.LoadMoreRoutesTask task = new RoutingResultListActivity.LoadMoreRoutesTask(
						v.getContext(),
						indexOfLine,
						strLineName
					);
				task.setOnPostExecutor(new RoutingResultListActivity.LoadMoreRoutesTask.OnPostExecutor() {
					@Override
	    			public void onPost(int indexOfLine, JSONObject data) {
						// Rebuilds mCurrLines with the fetched leg at indexOfLine, keeping the old
						// price when the old leg is metro. On any error it returns and leaves the
						// map as it was.
						try {
							JSONArray jsonArrLines = new JSONArray();
							JSONObject oldLine;
							
							for (int i=0; i<mCurrLines.length(); i++) {
								oldLine = mCurrLines.getJSONObject(i);
								if (i == indexOfLine) {
									if (oldLine.getInt("category") == Macro.TRANS_CATEGORY_METRO) {
										data.put("price", oldLine.getInt("price"));
									}
									jsonArrLines.put(data);
									
								} else {
									jsonArrLines.put(oldLine);
								}
							}
							mCurrLines = jsonArrLines;
							
						} catch (Exception e) {
							e.printStackTrace();
							return;
						}
						
						// refresh map
						mMapview.removeView(mBalloonPopup);
						mMapview.getOverlays().clear();
						
						attachAllOverlayedItems();
					}
				});
				task.execute(category, spoid, epoid, trainType);
			}
		};
	    
	    public RoutingOverlay(Drawable defaultMarker, MapView mapView) {
			super(defaultMarker, mapView);
			// Inflated once per overlay and reused for every popup.
			mBalloonPopup = (BalloonPopup) View.inflate(mapView.getContext(), R.layout.balloon_popup, null);
		}
	    
	    public void moveToPoint(int index) {
	    	// items and mMapView are inherited from LandMarkOverlay.
	    	mMapView.getController().animateTo(items.get(index).getPoint());
	    }
	    
	    /**
		 * 顯示指定路線點
		 * @param index
		 */
		public void showPopup(int index, int type) {
			OverlayItem item = items.get(index);
			GeoPoint gp = item.getPoint();
			
			Point mPoint = new Point();
			mMapView.getProjection().toPixels(gp, mPoint);
			// Lifts the anchor 20 px above the point so the balloon sits over the marker rather
			// than on it.
			mPoint.y -= 20;
			
			int ballonPopupType = BalloonPopup.TYPE_ROUTING_HINT;
			
			try {
				// The last item has no ';' half, so its whole text shows whatever the type.
				// Elsewhere a missing half throws, is caught below, and the balloon still attaches
				// with the text set before.
				if (index == items.size() - 1) {
    				mBalloonPopup.setTitleAndContent(item.getTitle(), item.getSnippet());
    				
    			} else {
    				String[] titles = item.getTitle().split(";");
    				String[] contents = item.getSnippet().split(";");
    				mBalloonPopup.setTitleAndContent(titles[type], contents[type]);
    				
    				if (type == TYPE_LINE) {
    					int nCategoryID;
	    				String strLineTag;
	    				
	    				try {
	    					JSONObject jsLine = mCurrLines.getJSONObject(index);
	    					nCategoryID = jsLine.getInt("category");
	    					StringBuilder builder = new StringBuilder();
	    					// For example, leg 2 named R1 of category 3 between points 101 and 102
	    					// gives "2,R1,3,101,102".
	    					builder.append(index)
	    							.append(",")
	    							.append(jsLine.getString("name").trim())
	    							.append(",")
	    							.append(nCategoryID)
	    							.append(",")
	    							.append(mCurrPoints.getJSONObject(index).getInt("id"))
	    							.append(",")
	    							.append(mCurrPoints.getJSONObject(index+1).getInt("id"));
	    					strLineTag = builder.toString();
	    					
	    				} catch (JSONException e) {
	    					e.printStackTrace();
	    					nCategoryID = Macro.TRANS_CATEGORY_BUS;
	    					strLineTag = "";
	    				}
	    				
	    				if (nCategoryID == 0) {
	    					// layout with no more-button
	    					ballonPopupType = BalloonPopup.TYPE_ROUTING_HINT;
	    					
	    				} else {
	    					// layout with more-button
	    					ballonPopupType = BalloonPopup.TYPE_ROUTING_HINT_MORE;
	    				}
	    				// set more-detailed-information button clickable
						mBalloonPopup.findViewById(R.id.bp_icon_more).setTag(strLineTag);
						mBalloonPopup.findViewById(R.id.bp_icon_more).setOnClickListener(mBtnMoreOnClickListener);
						mBalloonPopup.findViewById(R.id.bp_tv_title).setOnLongClickListener(mLongClickListener);
    				}
    			}
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			// Placed at the lifted pixel point, then the map animates to center on the point.
			mBalloonPopup.attachToMapView(mMapView, mPoint, ballonPopupType);
			mMapView.getController().animateTo(gp);
		}
	    
		@Override
		public boolean onTap(GeoPoint p, MapView mapView) {
			// Reports every tap on this overlay as handled.
			return true;
		}
	    
	}
    
	/**
	 * Pixel positions are recomputed from the stored geo points on every draw, so the line follows
	 * panning and zooming.
	 */
	static class RoutingPathOverlay extends Overlay {
		
		private LinkedList<GeoPoint> pathPoints;
		private int pathColor;
		
		public RoutingPathOverlay(List<GeoPoint> points, int pathColor) {
			pathPoints = new LinkedList<GeoPoint>(points);
			this.pathColor = pathColor;
		}
		
		public void addPathPoints(List<GeoPoint> points) {
			pathPoints.addAll(points);
		}
		
		@Override
		public void draw(Canvas canvas, MapView mapView, boolean shadow) {
			LinkedList<GeoPoint> points = pathPoints;
			
			// Only the non-shadow pass draws, so the path is not drawn twice.
			if (!shadow) {
				if (points.size() > 0) {
					Projection projection = mapView.getProjection();
					Point point = new Point();
					
					Path path = new Path();
					
					// The loop below revisits the first point too, adding only a zero-length
					// segment.
					projection.toPixels(points.getFirst(), point);
					path.moveTo(point.x, point.y);
					
					final int desiredStrokeWidth = 5;
					
					for (GeoPoint gp : points) {
						projection.toPixels(gp, point);
						path.lineTo(point.x, point.y);
					}
					Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
					paint.setStyle(Paint.Style.STROKE);
					paint.setColor(pathColor);
					paint.setStrokeWidth(desiredStrokeWidth);
					// Applied after setColor, so this alpha (120 of 255) replaces the color's own
					// alpha.
					paint.setAlpha(120);
					
					canvas.drawPath(path, paint);
				}
			}
			
			super.draw(canvas, mapView, shadow);
		}
	}
	
	/** 地圖右下縮放按鈕切換至縮小功能 */
    private View.OnClickListener mOnZoomOutClickListener = new View.OnClickListener() {
    	@Override
        public void onClick(View v) {
    		mMapController.zoomOut();
    		// The popup is re-placed after the delay, once the new zoom applies.
    		delayedPopupUpdate();
        }
    };

    /** 地圖右下縮放按鈕切換至放大功能 */
    private View.OnClickListener mOnZoomInClickListener = new View.OnClickListener() {
    	@Override
        public void onClick(View v) {
    		mMapController.zoomIn();
    		delayedPopupUpdate();
        }
    };
    
    /**
     * 左右換轉乘按鈕事件處理
     */
    private View.OnClickListener mBtnRoutingListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The cursor walks point i, leg i, point i+1. Right from a leg steps to the next
			// point. Left from a point above 0 steps to the previous leg. Other moves keep the
			// index and only flip the type. For example, point 0 → right → leg 0 → right → point 1
			// → left → leg 0.
			boolean bEndPoints = false;
    		if (v.getId() == VID_LEFT) {
    			if (mCurrType == TYPE_POINT) {
    				if (mCurrIndex != 0) {
    					mCurrIndex--;
    					mRoutingOverlay.moveToPoint(mCurrIndex);
	    				
    				} else {
    					bEndPoints = true;
    				}
    			}
    			
    		} else if (v.getId() == VID_RIGHT) {
    			if (mCurrType == TYPE_LINE) {
    				mCurrIndex++;
    				mRoutingOverlay.moveToPoint(mCurrIndex);
    				
    			} else {
    				if (mCurrIndex == mCurrPoints.length()-1) {
    					bEndPoints = true;
    					
    				}
    			}
    		}
    		
    		// At the first point going left, or the last going right, nothing changes.
    		if (!bEndPoints) {
    			mCurrType = (mCurrType == TYPE_POINT) ? TYPE_LINE : TYPE_POINT;
    			mRoutingOverlay.showPopup(mCurrIndex, mCurrType);
				
				refreshRoutingButton();
			}
		}
	};
	
	/** 地圖右上角回到路線列表 */
	private View.OnClickListener mBtnShowListListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Returns to whatever activity launched this map.
			finish();
		}
	};
}
