/*
 * Shows the stations from a search, either passed in as a JSON string by the caller or fetched in
 * the background for the user's current location, as lettered pins on a map and as a list that can
 * be switched in place. parseSearchResult turns the JSON into parallel per-station arrays plus
 * overlay items; findViews and setViews then build both views from them, and setDisplayMode swaps
 * which one is the content view. Every handler (pin balloon, list row, balloon menu) works by
 * result index into those same arrays. The raw JSON and the display mode are kept across
 * configuration changes and parsed again on restart.
 */
package com.tortafen.gotcha.transit.timetable;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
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
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;
import com.tortafen.gotcha.transit.LocationService;
import com.tortafen.gotcha.transit.MainActivity;
import com.tortafen.gotcha.transit.R;
import com.tortafen.gotcha.transit.ui.framework.BaseMapActivity;
import com.tortafen.gotcha.transit.util.CommonDBHelper;
import com.tortafen.gotcha.transit.util.CommonListAdapter;
import com.tortafen.gotcha.transit.util.FavSearchDBHelper;
import com.tortafen.gotcha.transit.util.LandMarkOverlay;
import com.tortafen.gotcha.transit.util.LocalDataHelper;
import com.tortafen.gotcha.transit.util.Macro;
import com.tortafen.gotcha.transit.webservice.WebSearch;
import com.tortafen.gotcha.transit.widget.BalloonPopup;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StationSearchResultActivity extends BaseMapActivity 
{
	//---------------------------------------------------------------
	//	Constants
	//---------------------------------------------------------------
	//-constants for menu-
	private static final int GROUP_CATEGORY_FILTER	= Menu.FIRST+253;
	/**
	 * The group IDs must differ from DISPLAY_MODE_MAP and DISPLAY_MODE_LIST, which are also used
	 * as menu group IDs in onCreateOptionsMenu.
	 */
	private static final int GROUP_ADD_FAVORITE		= Menu.FIRST+254;
	
	/**
	 * Positions of the entries in R.array.itemsOfTransitSetting; processTransitSetting receives
	 * the clicked position and compares it against these, so their order must match that array.
	 */
	private static final int INDEX_SET_STARTING		= 0;
	private static final int INDEX_SET_GOAL			= 1;
	private static final int INDEX_STATION_INFO		= 2;
	private static final int INDEX_ADD_FAVORITE		= 3;
	private static final int INDEX_BUG_FEEDBACK		= 4;
	
	//-constants for extras-
	public static final String KEY_CITY_ID			= "nCityID";
	public static final String KEY_CITY_NAME		= "strCityName";
	public static final String KEY_SEARCH_KEYWORD	= "strSearchKeyword";
	public static final String KEY_SEARCH_RESULT	= "strSearchResult";
	public static final String KEY_CATEGORY_BITMASK	= "nCategoryBitmask";
	
	/**
	 * When true, results come from a location search run here instead of from KEY_SEARCH_RESULT,
	 * and the menu offers a category filter instead of saving the search.
	 */
	public static final String KEY_SHOW_NEARBY_STATIONS	= "toShowNearbyStations";
	
	//---------------------------------------------------------------
	//	Member variables
	//---------------------------------------------------------------
	private MapView				mMapView;
	private ViewGroup			mMapGroup;
	private MapController		mMapCtrl;
	private LandMarkOverlay		mLandMarkOverlay;
	
	private ListView			mListView;
	private ViewGroup			mListGroup;
	
	/**
	 * Also restored from the retained Conf; must be one of the two mode constants below for the
	 * menu and back key to behave.
	 */
	private int					nDisplayMode		= DISPLAY_MODE_MAP;
	private final static int	DISPLAY_MODE_MAP	= 1;
	private final static int	DISPLAY_MODE_LIST	= 2;
	
	/**
	 * One bit per entry of R.array.timetable_category, lowest bit first; sent to the location
	 * search and stored with a saved search.
	 */
	private int					nCategoryBitmask;
	private JSONArray			jsonStationResults;
	
	/**
	 * Parallel arrays filled by parseSearchResult: index i in each, and in mOverlayItems,
	 * describes the same station, and that index is also the list position and the pin letter.
	 */
	private Integer[]	mStationTransIDs;
	private String[]	mStationTransNames;
	private Integer[]	mStationIDs;
	private String[]	mStationNames;
	private String[]	mStationSummaries;
	private ArrayList<OverlayItem>	mOverlayItems;
	
	private boolean toShowNearbyStations;
	/**
	 * Set when the location search is cancelled or its result cannot be parsed;
	 * onPrepareOptionsMenu then hides both display-mode items.
	 */
	private boolean showNearbyStationsFailed	= false;
	
	
	
	//---------------------------------------------------------------
	//	Inner objects
	//---------------------------------------------------------------
	
	//-letters drawn into the pin icons, in result order
	static final String ICON_NAME_CHAR	= "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
	
	
	/**
	 * Event listener for map mode
	 */
	private LandMarkOverlay.OnTapListener mapTapListener = new LandMarkOverlay.OnTapListener() 
	{
        // Removing all child views first keeps at most one balloon on the map at a time. The
        // balloon is lifted by the marker's height so it sits above the pin, falling back to a
        // fixed dimension when the item has no marker. Tapping the balloon opens station details,
        // and its "more" button opens a dialog whose choices go to processTransitSetting with the
        // same station index.
        public boolean onTap(final int index, OverlayItem item, MapView mapView) 
        {
        	// Dismiss all views
            mapView.removeAllViews();
            
            // create a balloon with our layout defination
            int offsetY;
            Drawable d = item.getMarker(0);
            if(d != null)
                offsetY = d.getIntrinsicHeight();
            else
            	offsetY = getResources().getDimensionPixelOffset(R.dimen.pin_balloon_popup_y_offset);
            
            BalloonPopup pop = (BalloonPopup) View.inflate(mapView.getContext(), R.layout.balloon_popup, null);
            pop.attachToMapView(mapView, item.getPoint(), 0, -offsetY, BalloonPopup.TYPE_STOP_SEARCH);

            // fill-in relative data
            pop.setTitleAndContent(item.getTitle(), item.getSnippet());
            pop.setTag(item.getPoint());
            
            pop.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v) {
					showStationInfo(index);
				}
			});
            
            // Setup event for "more" button
            View btn_more = pop.findViewById(R.id.bp_icon_more);
            btn_more.setOnClickListener(new View.OnClickListener(){
				public void onClick(final View v) {
					AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
					builder.setTitle(mStationNames[index]);
					builder.setItems(R.array.itemsOfTransitSetting, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							processTransitSetting(index, which);
						}
					});
					AlertDialog dialog = builder.create();
					dialog.show();
				}
            });
            
            return false;
        }
    };
	
	/**
	 * Event listener for list mode
	 */
	private AdapterView.OnItemClickListener listClickListener = new AdapterView.OnItemClickListener()
	{
		// The list rows are built from the same arrays in the same order, so the row position is
		// the station index.
		public void onItemClick(AdapterView<?> parent, View v, int position, long id)
		{
			showStationInfo(position);
		}
	};

	
	/**
	 * Holds only the display mode and the unparsed JSON across a configuration change; views and
	 * the per-station arrays are rebuilt from it in onCreate.
	 */
	class Conf
	{
		int nDisplayMode;
		JSONArray jsonStationResults;
	}
	
	
	//---------------------------------------------------------------
	//	Overriding methods of "Activity" class
	//---------------------------------------------------------------
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate runs so its value is already in place during the base class's
		// setup.
		mLocationServiceEnabled = true;
		super.onCreate(savedInstanceState);
		
		Intent callerIntent = getIntent();
		
		toShowNearbyStations	= getIntent().getBooleanExtra(KEY_SHOW_NEARBY_STATIONS, false);
		nCategoryBitmask		= callerIntent.getIntExtra(KEY_CATEGORY_BITMASK, WebSearch.CATEGORY_MASK_ALL);
		String strCityName		= callerIntent.getStringExtra(KEY_CITY_NAME);
		String strSearchKeyword	= callerIntent.getStringExtra(KEY_SEARCH_KEYWORD);
		setTitle(getString(R.string.station_search_result_title, strCityName, strSearchKeyword));
		
		// After a configuration change, the retained JSON is parsed again instead of being fetched
		// again, and the previous display mode is restored. A search that had no result yet is
		// started again.
		Object data = getLastNonConfigurationInstance();
		// A retained Conf without JSON means no search had finished yet, so the search is started
		// again just as on a first launch.
		if (data == null || ((Conf) data).jsonStationResults == null) {
			getSearchResults(toShowNearbyStations);
		}else{
			Conf mConf			= (Conf) data;
			nDisplayMode		= mConf.nDisplayMode;
			jsonStationResults	= mConf.jsonStationResults;
            try {
    			parseSearchResult(jsonStationResults);
            }catch (Exception e) {
                e.printStackTrace();
				Toast.makeText(this, R.string.search_result_parse_error_hint, Toast.LENGTH_LONG).show();
				if(!isChild())	finish();
            }
		}
	}
	
	/**
	 * With the flag set, the search runs in an AsyncTask using the current location; otherwise the
	 * JSON string from KEY_SEARCH_RESULT is parsed at once. In both paths an empty or unparsable
	 * result shows a toast and, unless this activity is embedded as a child, finishes it.
	 */
	private void getSearchResults(boolean toShowNearbyStations)
	{
		if (toShowNearbyStations)
		{
			AsyncTask<Double, Void, JSONArray> task
					= new AsyncTask<Double, Void, JSONArray>()
			{
				private Dialog mDialog;

				@Override
				protected void onPreExecute()
				{
					// Dismissing the progress dialog, for example with the back key, cancels the
					// task, which leads to onCancelled marking the search as failed and finishing.
					mDialog	= Macro.createDialog(StationSearchResultActivity.this, Macro.DIALOG_PROGRESS);
					mDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
					{
						public void onDismiss(DialogInterface dialog)
						{
							cancel(true);
						}
					});
					mDialog.show();
				}

				@Override
				protected JSONArray doInBackground(Double... params)
				{
					double dLat  = params[0];
					double dLong = params[1];

					WebSearch ws = new WebSearch(StationSearchResultActivity.this);

					// Runs off the UI thread, so it must not touch views; the returned array,
					// possibly null, is handled in onPostExecute.
					return ws.getStationsByLoc(nCategoryBitmask, 0, "", dLat, dLong);
				}

				@Override
				protected void onCancelled()
				{
					showNearbyStationsFailed = true;
					if (!isChild())	finish();
				}

				@Override
				protected void onPostExecute(JSONArray result)
				{
					// Dismissal also fires the listener that calls cancel(true), but the task has
					// already finished, so that cancel does not take effect. The catch covers a
					// dialog whose window is no longer attached.
					try {	mDialog.dismiss();	} catch (IllegalArgumentException e){}

					try {
						// A null result makes parseSearchResult throw on length(), so it is
						// handled here like a result with no stations.
						parseSearchResult(result);
						showNearbyStationsFailed = false;
					} catch (Exception e) {
						e.printStackTrace();
						Toast.makeText(StationSearchResultActivity.this, R.string.search_result_parse_error_hint, Toast.LENGTH_LONG).show();
						showNearbyStationsFailed = true;
						if (!isChild()) {
							finish();
						}
					}

				}
			};

			double dLat = LocationService.getLatitude(this);
			double dLon = LocationService.getLongitude(this);

			task.execute(dLat, dLon);
		}
		else
		{
			try {
				String strSearchResult = getIntent().getStringExtra(StationSearchResultActivity.KEY_SEARCH_RESULT);
				JSONArray jsonArray    = new JSONArray(strSearchResult);
				parseSearchResult(jsonArray);
			} catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(this, R.string.search_result_parse_error_hint, Toast.LENGTH_LONG).show();
				if (!isChild()) {	finish();	}
			}
		}
	}
	
	/**
	 * Each JSON object must give id, name, Region and integer Lat and Lon in microdegrees;
	 * CategoryID defaults to the bus category. An entry with a missing field, a Region that is not
	 * a number, or a category outside R.array.timetable_category is skipped. If no entry survives,
	 * a plain Exception is thrown for the caller to report. On success it replaces all per-station
	 * arrays and markers, then builds and shows the views.
	 */
	@SuppressLint("UseValueOf")
	void parseSearchResult(final JSONArray jsonArray) throws Exception
	{
		ArrayList<Integer>	nTransIDs = new ArrayList<Integer>();
		ArrayList<String>	nTransNames= new ArrayList<String>();
		ArrayList<Integer>	nIDs = new ArrayList<Integer>();
		ArrayList<String>	names= new ArrayList<String>();
		ArrayList<String>	summaries = new ArrayList<String>();
		ArrayList<OverlayItem>	items = new ArrayList<OverlayItem>();
		
		LinkedHashMap<Integer, String>	townMap = LocalDataHelper.getTownData(this);
		String[] transArray = getResources().getStringArray(R.array.timetable_category);
		int len = jsonArray.length();
		
		// All fields are read before anything is added, so a skipped entry never leaves the
		// parallel lists with different lengths.
		for(int index=0; index < len; index++){
			try {
				JSONObject jsonObj = jsonArray.getJSONObject(index);
				int categoryID = jsonObj.optInt("CategoryID", Macro.TRANS_CATEGORY_BUS);
				
				// Categories are numbered from TRANS_CATEGORY_BUS; an ID below it or beyond the
				// array throws ArrayIndexOutOfBoundsException, which skips the entry.
				String strCategory	= transArray[categoryID-Macro.TRANS_CATEGORY_BUS];
				int id				= jsonObj.getInt("id");
				String name			= jsonObj.getString("name").trim();
				// The Region string is parsed to an Integer key; a code absent from the town data
				// gives a null summary, and the entry is still kept.
				String region		= townMap.get(new Integer(jsonObj.getString("Region")));
				int lat				= jsonObj.getInt("Lat");
				int lon				= jsonObj.getInt("Lon");
				
				nTransIDs.add(categoryID);
				nTransNames.add(strCategory);
				nIDs.add(id);
				names.add(name);
				summaries.add(region);
				
				GeoPoint point = new GeoPoint(lat, lon);
				OverlayItem item = new OverlayItem(point, name, region);
				items.add(item);
				
			}catch (JSONException e) {
				e.printStackTrace();
			}catch (NumberFormatException e) {
				e.printStackTrace();
			}catch (ArrayIndexOutOfBoundsException e) {
				e.printStackTrace();
			}
		}
		
		if(names.size() == 0)
			throw new Exception();
		
		// Each toArray receives an array of the exact size, so it is filled in place and returned.
		mStationTransIDs = new Integer[nTransIDs.size()];
		mStationTransIDs = nTransIDs.toArray(mStationTransIDs);
		mStationTransNames = new String[nTransNames.size()];
		mStationTransNames = nTransNames.toArray(mStationTransNames);
		mStationIDs = new Integer[nIDs.size()];
		mStationIDs = nIDs.toArray(mStationIDs);
		mStationNames = new String[names.size()];
		mStationNames = names.toArray(mStationNames);
		mStationSummaries = new String[summaries.size()];
		mStationSummaries = summaries.toArray(mStationSummaries);
		mOverlayItems = items;
		
		// Each pin gets its own copy of the balloon bitmap with a letter drawn in by position: the
		// first pin is A, the 27th wraps back to A.
		Bitmap bm = BitmapFactory.decodeResource(getResources(), R.drawable.pin_balloon);
		for(int i=0; i < items.size(); i++){
			BitmapDrawable bd = new BitmapDrawable(drawTextIntoBitmap(bm, i));
			// With these bounds the marker is centred horizontally on the point, and its bottom
			// edge sits on the point.
			bd.setBounds(-bd.getIntrinsicWidth()/2, -bd.getIntrinsicHeight(),//Center horizontally and place bottom edge at y-axis
			        bd.getIntrinsicWidth()/2, 0);
			items.get(i).setMarker(bd);
		}

		// Stored only after parsing succeeds, so onRetainNonConfigurationInstance never keeps JSON
		// that failed to parse.
		jsonStationResults = jsonArray;
		
		// On a repeated search from the category filter, findViews keeps the existing views and
		// setViews replaces their contents.
		findViews();
		setViews();
		setDisplayMode(nDisplayMode);
	}
	
	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}
	
	/**
	 * In list mode, back returns to the map and the event counts as handled; in map mode it goes
	 * to the default behaviour.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event){
		boolean flag = true;
		if(keyCode == KeyEvent.KEYCODE_BACK && nDisplayMode == DISPLAY_MODE_LIST){
			setDisplayMode(DISPLAY_MODE_MAP);
		}else{
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;
	}
	
	/**
	 * Keeps the raw JSON rather than the parsed arrays and views, which are rebuilt from it after
	 * the restart.
	 */
	@Override
	public Object onRetainNonConfigurationInstance() {
		Conf mConf = new Conf();
		mConf.nDisplayMode		= nDisplayMode;
		mConf.jsonStationResults	= jsonStationResults;
		
		return mConf;
	}
	
	public boolean onCreateOptionsMenu(Menu menu) {
		// The display-mode constants double as menu group IDs, so onPrepareOptionsMenu can toggle
		// each mode item by group. The item IDs must match the cases in
		// onOptionsItemSelected.
		menu.add(GROUP_CATEGORY_FILTER,	Macro.MENU_CATEGORY_FILTER,	0,	 R.string.options_menu_category_filter)	.setIcon(android.R.drawable.ic_menu_set_as);
		menu.add(DISPLAY_MODE_MAP,		Macro.MENU_MAP_MODE,		1,	 R.string.options_menu_map_mode)			.setIcon(android.R.drawable.ic_menu_mapmode);
		menu.add(DISPLAY_MODE_LIST,		Macro.MENU_LIST_MODE,		2,	 R.string.options_menu_list_mode)			.setIcon(android.R.drawable.ic_menu_sort_by_size);
		menu.add(GROUP_ADD_FAVORITE,	Macro.MENU_ADD_FAVORITE,	3,	 R.string.options_menu_add_favorite)		.setIcon(android.R.drawable.ic_menu_add);
		menu.add(Menu.NONE,				Macro.MENU_BACK_TO_HOME,	4,	 R.string.options_menu_back_to_home)		.setIcon(R.drawable.ic_menu_home);
		
		return true;
	}

	/**
	 * Category filter and saving the search are mutually exclusive and chosen by where the results
	 * came from. After a failed location search neither mode item is shown. Otherwise only the
	 * item for the other mode is visible, so in map mode the list item shows. An unknown mode
	 * returns false, and the menu is not shown.
	 */
	public boolean onPrepareOptionsMenu (Menu menu) {
		if(toShowNearbyStations){
			menu.setGroupVisible(GROUP_CATEGORY_FILTER, true);
			menu.setGroupVisible(GROUP_ADD_FAVORITE, false);
			if(showNearbyStationsFailed){
				menu.setGroupVisible(DISPLAY_MODE_MAP, false);
				menu.setGroupVisible(DISPLAY_MODE_LIST, false);
				return true;
			}
		}else{
			menu.setGroupVisible(GROUP_CATEGORY_FILTER, false);
			menu.setGroupVisible(GROUP_ADD_FAVORITE, true);
		}
		
		switch(nDisplayMode){
		case DISPLAY_MODE_MAP:
			menu.setGroupVisible(DISPLAY_MODE_MAP, false);
			menu.setGroupVisible(DISPLAY_MODE_LIST, true);
			return true;
		case DISPLAY_MODE_LIST:
			menu.setGroupVisible(DISPLAY_MODE_MAP, true);
			menu.setGroupVisible(DISPLAY_MODE_LIST, false);
			return true;
		}
		return false;
	}
	
	/**
	 * Menu methods
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		// Returns true for every item handled here, and false otherwise, so unknown items go to
		// the default handling.
		boolean flag = true;
		switch (item.getItemId()){
		case Macro.MENU_CATEGORY_FILTER:	//Category filter
			{
				CharSequence[] items = getResources().getTextArray(R.array.timetable_category);
				final boolean[] checkedItems = new boolean[items.length];
				// Bit i of the mask sets checkbox i; for example a mask of 5 (binary 101) checks
				// the first and third categories.
				for(int i=0, nVal=0b00000001; i < items.length; nVal <<= 1, i++)
					checkedItems[i] = (nCategoryBitmask & nVal) > 0;
				
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.keyword_search_trans_category_prompt);
				builder.setMultiChoiceItems(items, checkedItems, new DialogInterface.OnMultiChoiceClickListener() {
					public void onClick(DialogInterface dialog, int which, boolean isChecked) {
						checkedItems[which] = isChecked;
					}
				});
				builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						int bitMask = 0;
						// Builds the mask back from the checkboxes the same way: first and third
						// checked gives 1 | 4 = 5. No boxes checked gives 0, which is still sent
						// to the search.
						for(int i=0, nVal=0b00000001; i < checkedItems.length; nVal <<= 1, i++)
							bitMask |= checkedItems[i] ? nVal : 0;
						nCategoryBitmask = bitMask;	//Update category bitMask
						dialog.dismiss();
						// Runs a new location search with the updated mask; this item is shown
						// only when results came from a location search.
						getSearchResults(true);
					}
				});
				builder.setNegativeButton(R.string.cancel, null);
				AlertDialog dialog = builder.create();
				// The flags are set before show() so the dialog window is full screen when it
				// opens.
				dialog.getWindow().setFlags(
		                WindowManager.LayoutParams.FLAG_FULLSCREEN,
		                WindowManager.LayoutParams.FLAG_FULLSCREEN);
				dialog.show();
			}
			break;
		case Macro.MENU_MAP_MODE:		//Map mode
			setDisplayMode(DISPLAY_MODE_MAP);
			break;
		case Macro.MENU_LIST_MODE:		//List mode
			setDisplayMode(DISPLAY_MODE_LIST);
			break;
		case Macro.MENU_ADD_FAVORITE:
			{
				Intent callerIntent = getIntent();
				// A missing city ID is stored as 0.
				int nCityID = callerIntent.getIntExtra(KEY_CITY_ID, 0);
				String strCityName = callerIntent.getStringExtra(KEY_CITY_NAME);
				String strSearchKeyword = callerIntent.getStringExtra(KEY_SEARCH_KEYWORD);
				String strCategoryText = StationSearchActivity.getCategoryString(this, nCategoryBitmask);
				String delimiter = ";";
				
				FavSearchDBHelper.DBData mDBData = new FavSearchDBHelper.DBData();
				mDBData.title		= getString(R.string.station_search_fav_title, strCityName, strSearchKeyword, strCategoryText);
				mDBData.summary		= strCategoryText;
				mDBData.categoryID	= nCategoryBitmask;
				mDBData.type		= FavSearchDBHelper.TYPE_ALL_STATIONS;
				// The city ID, city name and keyword are joined with ";" into one string, for
				// example "3;CityName;keyword". A name or keyword that itself contains ";" adds
				// extra fields.
				mDBData.params		= new StringBuilder(String.valueOf(nCityID)).append(delimiter)
										.append(strCityName).append(delimiter)
										.append(strSearchKeyword).toString();
				
				Macro.addFavSearch(this, mDBData);
			}
			break;
		case Macro.MENU_BACK_TO_HOME:	//Back to home
			MainActivity.backToHome(this);
			break;
		default:
			flag = false;
		}
		return flag;
	}
	
	//---------------------------------------------------------------
	//	Utility functions
	//---------------------------------------------------------------
	private void findViews()
	{
		//get the mapview's group
		if(mMapGroup == null && mMapView == null){
			// Views are inflated only once; the null checks let parseSearchResult call this again
			// after a new search without creating new views.
			mMapGroup  = (ViewGroup) View.inflate(this, R.layout.common_mapview, null);
			mMapView   = (MapView) mMapGroup.findViewById(R.id.mapview);
			
			//Set up a listener for switching to list mode
			Button showListBtn = (Button)mMapGroup.findViewById(R.id.mapview_show_list_btn);
			showListBtn.setVisibility(View.VISIBLE);
			showListBtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					setDisplayMode(DISPLAY_MODE_LIST);	//Switch to list mode
				}
			});
		}

		//get the listview for results
		if(mListGroup == null && mListView == null){
			mListGroup = (ViewGroup)View.inflate(this, R.layout.common_listview, null);
			mListView  = (ListView)mListGroup.findViewById(android.R.id.list);			
		}
	}
	
	/**
	 * Must run after findViews and after the per-station arrays are set, since both the adapter
	 * and the overlay read them.
	 */
	private void setViews()
	{
		mListView.setAdapter(new StationListAdapter(this, mStationNames, mStationTransNames, mOverlayItems));
		mListView.setOnItemClickListener(listClickListener);
		
		mMapView.setClickable(true);
		mMapView.setBuiltInZoomControls(true);

		mMapCtrl = mMapView.getController();
		// Starts at zoom level 16 before the overlay is added and showAll is called on it.
		mMapCtrl.setZoom(16);
		
		Drawable pin = getResources().getDrawable(R.drawable.pin_balloon);
		mLandMarkOverlay = new LandMarkOverlay(pin, mMapView);
		mLandMarkOverlay.addOverlays(mOverlayItems);
		// Clearing first means a repeated search replaces the previous pins instead of adding to
		// them.
		mMapView.getOverlays().clear();	//Remove existing overlays
		mMapView.getOverlays().add(mLandMarkOverlay);
		mLandMarkOverlay.setOnTapListener(mapTapListener);
		mLandMarkOverlay.showAll();
	}
	
	/**
	 * Replaces the whole content view with the map or list group; any other value updates the
	 * field but leaves the screen unchanged.
	 */
	void setDisplayMode(int nMode)
	{
		nDisplayMode = nMode;
		if(nDisplayMode == DISPLAY_MODE_MAP)
		{
			setContentView(mMapGroup);
		}
		else if(nDisplayMode == DISPLAY_MODE_LIST)
		{
			setContentView(mListGroup);
		}
	}
	
	/**
	 * @param bm
	 * 		The bitmap that want to draw text into
	 * @param nTextIndex
	 * 		Index of the letter to draw
	 * @return
	 * 		A copy of the bitmap with the letter drawn in
	 */
	Bitmap drawTextIntoBitmap(Bitmap bm, int nTextIndex){		
		// The index wraps around the 26 letters, so index 27 gives 27 % 26 = 1, which is "B"; map
		// pins and list icons therefore show the same letter for the same station.
		nTextIndex = nTextIndex % ICON_NAME_CHAR.length();
		String iconName = ICON_NAME_CHAR.substring(nTextIndex, nTextIndex + 1);
		
		Resources res = getResources();
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(Color.BLACK);
		paint.setTextSize(res.getDimension(R.dimen.pin_balloon_text_size));
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTypeface(Typeface.DEFAULT_BOLD);
		
		int x = bm.getWidth();
		int y = bm.getHeight();
		
		// Copies into a mutable ARGB_8888 bitmap so the shared source bitmap is left unchanged and
		// can be reused for every pin.
		Bitmap newBm = bm.copy(Bitmap.Config.ARGB_8888, true);
		Canvas c = new Canvas(newBm);
		// Drawn centred horizontally, because the paint aligns text to the centre, and moved up
		// from the middle by a dimension offset.
		c.drawText(iconName, x/2, y/2 - res.getDimensionPixelOffset(R.dimen.pin_balloon_text_y_offset), paint);
		
		return newBm;
	}
	
	/**
	 * Uses the same index as the list row or pin, and passes the wrapped pin letter along so the
	 * details screen can show it. Bus and long-distance stops use the bus-stop screen; the other
	 * listed categories use the station screen; any other category ID does nothing. Exceptions
	 * from either call are printed and ignored.
	 */
	void showStationInfo(int index){
		int nCategoryID		= mStationTransIDs[index];
		int nStationID		= mStationIDs[index];
		String strStationName	= mStationNames[index];
		String strStationSummary= mStationSummaries[index];
		
		index = index % ICON_NAME_CHAR.length();
		String strPinBalloonText = ICON_NAME_CHAR.substring(index, index + 1);
		
		try{
			switch(nCategoryID){
			case Macro.TRANS_CATEGORY_BUS:
			case Macro.TRANS_CATEGORY_LONG_DST:
				Macro.showBusStopInfo(this, nCategoryID, nStationID, strStationName, strStationSummary, false, strPinBalloonText);
				break;
			case Macro.TRANS_CATEGORY_METRO:
			case Macro.TRANS_CATEGORY_TRAIN:
			case Macro.TRANS_CATEGORY_HSR:
			case Macro.TRANS_CATEGORY_AIRLINE:
			case Macro.TRANS_CATEGORY_FERRY:
				Macro.showStationInfo(this, nCategoryID, nStationID, strStationName, strStationSummary, strPinBalloonText);
				break;
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * @param nStopIndex
	 * 		The index of the stop you clicked
	 * @param nItemIndex
	 * 		The item you clicked inside a list
	 */
	void processTransitSetting(int nStopIndex, int nItemIndex){
		// The labels are read only to reuse the chosen label as the toast text for the start and
		// goal choices.
		String[] items = getResources().getStringArray(R.array.itemsOfTransitSetting);
		
		// The overlay item's point provides the microdegree coordinates used both for transit
		// points and for a saved station.
		GeoPoint gp = mOverlayItems.get(nStopIndex).getPoint();
		int nLat = gp.getLatitudeE6();
		int nLon = gp.getLongitudeE6();
		
		switch(nItemIndex){
		case INDEX_SET_STARTING:		//Set as starting point
			Macro.setTransitInfo(this, Macro.POINT_TYPE_START, mStationNames[nStopIndex], nLat, nLon);
			Toast.makeText(this, items[nItemIndex], Toast.LENGTH_SHORT).show();
			break;
		case INDEX_SET_GOAL:		//Set as goal
			Macro.setTransitInfo(this, Macro.POINT_TYPE_END, mStationNames[nStopIndex], nLat, nLon);
			Toast.makeText(this, items[nItemIndex], Toast.LENGTH_SHORT).show();
			break;
		case INDEX_STATION_INFO:		//Station information
			showStationInfo(nStopIndex);
			break;
		case INDEX_ADD_FAVORITE:		//Add to my favorite
			CommonDBHelper.DBData mDBData = new CommonDBHelper.DBData();
			mDBData.title		= mStationNames[nStopIndex];
			mDBData.summary		= mStationSummaries[nStopIndex];
			mDBData.dataID		= mStationIDs[nStopIndex];
			mDBData.categoryID	= mStationTransIDs[nStopIndex];
			// Latitude and longitude are stored as strings in the depart and arrival fields of the
			// favourite record.
			mDBData.depart		= String.valueOf(nLat);
			mDBData.arrival		= String.valueOf(nLon);
			
			Macro.addFavStation(this, mDBData);
			break;
		case INDEX_BUG_FEEDBACK:		//Bug feedback
			Intent intent = new Intent(this, FeedbackActivity.class);
			intent.putExtra("nFeedbackType", FeedbackActivity.TYPE_WRONG_STOP);
			intent.putExtra("nWrongID", mStationIDs[nStopIndex]);
			intent.putExtra("strName", mStationNames[nStopIndex]);
			intent.putExtra("nCategoryID", mStationTransIDs[nStopIndex]);
			
			startActivity(intent);
			break;
		}
	}
	
	/**
	 * Customized adapter for list view adapter. Mainly works as showing customized thumbnails
	 * @see CommonListAdapter
	 */
	class StationListAdapter extends CommonListAdapter
	{
		/**
		 * The same list passed to the map overlay; item positions match the list rows.
		 */
		private ArrayList<OverlayItem> mItems;
		private Bitmap defaultIcon;
		/**
		 * Read once when the adapter is built, so displayed distances do not follow later location
		 * changes.
		 */
		private double dMyLat, dMyLon;	//The user's current location
		
		public StationListAdapter(Context context, String[] mTitles,
				String[] mSummaries, ArrayList<OverlayItem> mItems) {
			super(context, mTitles, mSummaries);
			
			defaultIcon = BitmapFactory.decodeResource(context.getResources(),
					R.drawable.pin_balloon);
			this.mItems = mItems;
			
			dMyLat = LocationService.getLatitude(context);
			dMyLon = LocationService.getLongitude(context);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// The base adapter fills in title and summary; this override adds the lettered icon
			// and the distance.
			View view = super.getView(position, convertView, parent);	//Set up the basic settings
			
			ImageView imageIcon = (ImageView) view.findViewById(R.id.list_icon);
			// A new bitmap is drawn each time a row is shown, with the same letter as that
			// station's map pin.
			imageIcon.setImageBitmap(drawTextIntoBitmap(defaultIcon, position));
			
			TextView textComment = (TextView)view.findViewById(R.id.list_comments);
			textComment.setText(getDistance(mItems.get(position).getPoint()));
			textComment.setVisibility(View.VISIBLE);
			
			return view;
		}
		
		//Calculate the distance from user location to a specified waypoint
		private String getDistance(GeoPoint gp){
        	// GeoPoint stores microdegrees, so dividing by 1e6 gives degrees to compare with the
        	// stored location.
        	double dLat  = gp.getLatitudeE6() / 1e6;
    		double dLong = gp.getLongitudeE6() / 1e6;
    		
            // Adds the latitude and longitude differences in degrees and scales by 111.12 km per
            // degree. For example, differences of 0.003 and 0.002 give 0.005 × 111.12 ≈ 0.556 km.
            double distance = (Math.abs(dMyLat - dLat) + Math.abs(dMyLon - dLong)) * 111.12;	//Get distance from my current location (Approximate value)
            
            String strDist;
            // Below 1 km the value is shown in whole meters, so 0.556 km becomes "555公尺". Below
            // 100 km it has two decimals, for example "12.35公里", and above that one decimal.
            if(distance < 1)	//Display in unit meter when distance less than 1 kilometer
            	strDist = String.format("%3d公尺", (int)(distance * 1000));
            else if(distance < 100)	//Display distance in two decimal when distance less than 100
            	strDist = String.format("%4.2f公里", distance);
    		else	//Display distance in one decimal when distance greater than 100 kilometer
    			strDist = String.format("%4.1f公里", distance);
            
    		return strDist;
		}
	}
}
