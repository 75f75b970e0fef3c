/*
 * Shows one bus or long-distance stop as two tabs: a map of the stop and a list of the routes
 * serving it. onCreate reads the stop, its coordinates, photo list and routes from the launching
 * Intent, records the stop in history, then builds the tabs. For city buses a Handler-driven poll
 * repeatedly fetches live arrival data on a background AsyncTask and merges it into the route
 * list, re-sorted by waiting time. The poll is restarted in onResume and stopped in onPause. Menu
 * items and list taps lead to transit-point setting, favorites, feedback, reminders or route
 * details.
 */
package com.tortafen.gotcha.transit.timetable;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import com.tortafen.gotcha.transit.MainActivity;
import com.tortafen.gotcha.transit.R;
import com.tortafen.gotcha.transit.settings.StopAlarmSettingsActivity;
import com.tortafen.gotcha.transit.timetable.common.PhotoGalleryActivity;
import com.tortafen.gotcha.transit.timetable.common.SimpleMapActivity;
import com.tortafen.gotcha.transit.ui.framework.BaseTabActivity;
import com.tortafen.gotcha.transit.util.CommonDBHelper;
import com.tortafen.gotcha.transit.util.CommonListAdapter;
import com.tortafen.gotcha.transit.util.DebugHelper;
import com.tortafen.gotcha.transit.util.Macro;
import com.tortafen.gotcha.transit.webservice.WebSearch;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BusStopInfoActivity extends BaseTabActivity implements TabHost.TabContentFactory {

	/**
	 * Tab tags; onPrepareOptionsMenu and createTabContent compare against these to know which tab
	 * is current or being built.
	 */
	private static final String TAG_MAP = "map";
	private static final String TAG_ROUTES = "routes";
	
	// These constants should be synchronized with index of R.array.itemOfTransitSetting.
	private static final int INDEX_SET_STARTING = 0;
	private static final int INDEX_SET_GOAL = 1;
	private static final int INDEX_ADD_FAVORITE = 2;
	private static final int INDEX_BUG_FEEDBACK = 3;
	
	public static final String KEY_TRANS_CATEGORY = "nTransCategory";
	public static final String KEY_BUS_STOP_ID = "nStopID", 
							   KEY_BUS_STOP_NAME = "strStopName", 
							   KEY_BUS_STOP_SUMMARY = "strStopSummary", 
							   KEY_END_OF_TRAVERSAL = "bIsEndOfTraversal",
							   KEY_OTHER_INFO = "strOtherInfo",
							   KEY_PIN_BALLOON_TEXT = "strPinBalloonText";
	
	/**
	 * MENU_GROUP_COMMON items are always visible, while onPrepareOptionsMenu shows exactly one of
	 * the other two groups at a time.
	 */
	private static final int 
		MENU_GROUP_COMMON = Menu.NONE,
		MENU_GROUP_NOT_EBUS = Menu.NONE + 1,
		MENU_GROUP_EBUS = Menu.NONE + 2;
	
	private int nTransCategory;
	int nStopID;
	String strStopName, strStopSummary;
	String strPhotoUrls;
	private double dStationLat, dStationLon;
	private TabHost mTabHost;
	private ImageView mTabPhoto;
	private TextView mTabTitle;
	
	/**
	 * mRouteIDs, mRouteNames and mRouteCompanies are parallel: index i in each describes the same
	 * route and the same row of the route list, so they must always be replaced together.
	 */
	ArrayList<Integer> mRouteIDs;
	String[] mRouteNames;
	String[] mRouteCompanies;
	private ListView mRouteList;
	/**
	 * When true, tapping a route asks to restart the search with that route instead of opening its
	 * details.
	 */
	boolean bIsEndOfTraversal;
	
	static final int EBUS_UPDATE_TIME = 20;	//eBus資料更新週期(秒)
	
	/**
	 * Latest live-arrival response; null means none is usable yet. It is handed over across
	 * configuration changes by onRetainNonConfigurationInstance.
	 */
	JSONArray jsonArrEbusInfo;
	/**
	 * The fetch currently in flight, if any; it is cancelled before a new one is posted so only
	 * one poll loop runs.
	 */
	AsyncTask<Integer, Void, JSONArray> eBusUpdateTask;
	
	Handler mHandler = new Handler();
	/**
	 * One poll step, only for city buses: fetch arrivals for nStopID off the UI thread, then apply
	 * them on the UI thread.
	 */
	Runnable rUpdateEbusInfo = new Runnable() {
		
		@Override
		public void run() {
			
			if(nTransCategory == Macro.TRANS_CATEGORY_BUS) {
				eBusUpdateTask =
				new AsyncTask<Integer, Void, JSONArray>() {
					
					@Override
					protected JSONArray doInBackground(Integer... params) {
						int nStopID = params[0];
	
						return
							new WebSearch(BusStopInfoActivity.this).getEBusInfoByStop(nStopID);
					}
					
					@Override
					protected void onPostExecute(JSONArray result) {
						// The progress dialog is only shown for the first load or a manual
						// refresh, so dismissing it may throw when it isn't showing.
						try {
							dismissDialog(Macro.DIALOG_PROGRESS);
						} catch (IllegalArgumentException e) {
							//ignore this exception caused by removing dialogs under non-existing dialogs.
						} finally {
							jsonArrEbusInfo = result;
							setEbusInfoList();
							
							// Re-post itself 20000 ms later, which keeps the poll going until
							// onPause or a refresh removes the callback and cancels the task.
							if(!isCancelled()) {
								mHandler.postDelayed(rUpdateEbusInfo, 20000);
							}
						}
					}
					
					@Override
					protected void onCancelled() {
						DebugHelper.debugLog("eBusUpdateTask", "eBusUpdateTask is cancelled by user.");
					}	
				};
	
				// The stop id travels as the task's Integer parameter rather than being read from
				// the field in the background.
				eBusUpdateTask.execute(nStopID);	//for simplicity, pass as Integer[] instead of int[]
			}
		}
	};
	
	private CommonDBHelper.DBData mDBData;	//used for favorite adding
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.common_tab_widget);

		//取得由前一個Activity丟過來的Intent物件
		try {
			Intent callerIntent = getIntent();
			// Missing extras fall back to a city bus with stop id 0.
			nTransCategory = callerIntent.getIntExtra(KEY_TRANS_CATEGORY, Macro.TRANS_CATEGORY_BUS);
			nStopID = callerIntent.getIntExtra(KEY_BUS_STOP_ID, 0);
			strStopName = callerIntent.getStringExtra(KEY_BUS_STOP_NAME);
			strStopSummary = callerIntent.getStringExtra(KEY_BUS_STOP_SUMMARY);
			bIsEndOfTraversal = callerIntent.getBooleanExtra(KEY_END_OF_TRAVERSAL, false);
			// Any parse failure here, including absent or malformed JSON, reaches the catch below,
			// which toasts and closes the screen before any view is built.
			parseBusStopInfo(callerIntent.getStringExtra(KEY_OTHER_INFO));
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(this, R.string.search_result_parse_error_hint, Toast.LENGTH_LONG).show();
			finish();
			return;
		}
		
		//This action will set the title of this Activity
		setTitle(strStopName);
		findViews();
		setViews();
		
		// Reuse arrivals kept over a rotation so the routes tab can fill its list without showing
		// the progress dialog and refetching.
		Object data = getLastNonConfigurationInstance();
		if(data != null && data instanceof JSONArray) {
			jsonArrEbusInfo = (JSONArray) data;
		}
		
		mDBData = new CommonDBHelper.DBData();
		mDBData.title = strStopName;
		mDBData.summary = strStopSummary;
		mDBData.dataID = nStopID;
		mDBData.categoryID = nTransCategory;
		// Coordinates are stored as integer micro-degrees in text form, e.g. 25.033 becomes
		// "25033000", the same scale parseBusStopInfo divides out.
		mDBData.depart = String.valueOf((int)(dStationLat * 1E6));
		mDBData.arrival = String.valueOf((int)(dStationLon * 1E6));
		
		CommonDBHelper dbHelper = new CommonDBHelper(this);
		// Each visit to this screen records the stop in the "historyList" table.
		dbHelper.insertStation("historyList", mDBData);
		dbHelper.close();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Drop any pending step and cancel a running fetch before posting a new one, so returning
		// to the screen triggers an immediate fresh fetch.
		mHandler.removeCallbacks(rUpdateEbusInfo);
		
		if(eBusUpdateTask != null) {
			if(!eBusUpdateTask.isCancelled()) {
				eBusUpdateTask.cancel(true);
			}
		}
		
		mHandler.post(rUpdateEbusInfo);
	}
	
	@Override
	protected void onPause() {
		super.onPause();

		// Stops the poll while the screen is hidden; a cancelled task does not reach
		// onPostExecute, so it does not re-post itself.
		mHandler.removeCallbacks(rUpdateEbusInfo);
		
		if(eBusUpdateTask != null) {
			if(!eBusUpdateTask.isCancelled()) {
				eBusUpdateTask.cancel(true);
			}
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		return Macro.createDialog(this, id);
	}
	
	@Override
	public Object onRetainNonConfigurationInstance() {
		// Hands the current arrivals to the next instance; onCreate picks them up.
		return jsonArrEbusInfo;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// SET_STARTING and SET_GOAL are added twice, once per exclusive group, so they stay
		// available whichever group onPrepareOptionsMenu shows.
		menu.add(MENU_GROUP_EBUS, Macro.MENU_UPDATE_INFO, 0, R.string.options_menu_update_info)
			.setIcon(android.R.drawable.ic_menu_rotate);	
		menu.add(MENU_GROUP_EBUS, Macro.MENU_ADD_EBUS_REMIND, 0, R.string.options_menu_add_ebus_remind)
			.setIcon(R.drawable.ic_popup_reminder);	
		menu.add(MENU_GROUP_NOT_EBUS, Macro.MENU_SET_STARTING, 0, R.string.options_menu_set_starting)
			.setIcon(android.R.drawable.ic_menu_myplaces);				
		menu.add(MENU_GROUP_NOT_EBUS, Macro.MENU_SET_GOAL, 0, R.string.options_menu_set_goal)
			.setIcon(android.R.drawable.ic_menu_directions);
		
		menu.add(MENU_GROUP_COMMON, Macro.MENU_ADD_FAVORITE, 0, R.string.options_menu_add_favorite_station)
			.setIcon(android.R.drawable.ic_menu_add);	
		menu.add(MENU_GROUP_COMMON, Macro.MENU_BUG_FEEDBACK, 0, R.string.options_menu_bug_feedback)
			.setIcon(android.R.drawable.ic_menu_close_clear_cancel);	
		menu.add(MENU_GROUP_COMMON, Macro.MENU_BACK_TO_HOME, 0, R.string.options_menu_back_to_home)
			.setIcon(R.drawable.ic_menu_home);
		menu.add(MENU_GROUP_EBUS, Macro.MENU_SET_STARTING, 0, R.string.options_menu_set_starting)
			.setIcon(android.R.drawable.ic_menu_myplaces);				
		menu.add(MENU_GROUP_EBUS, Macro.MENU_SET_GOAL, 0, R.string.options_menu_set_goal)
			.setIcon(android.R.drawable.ic_menu_directions);
		
		return true;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The live-arrival items (refresh, reminder) appear only on the routes tab and only once a
		// non-empty response has arrived.
		if(mTabHost.getCurrentTabTag().equals(TAG_ROUTES) && jsonArrEbusInfo != null && jsonArrEbusInfo.length() > 0) {
			menu.setGroupVisible(MENU_GROUP_NOT_EBUS, false);
			menu.setGroupVisible(MENU_GROUP_EBUS, true);
		} else {
			menu.setGroupVisible(MENU_GROUP_NOT_EBUS, true);
			menu.setGroupVisible(MENU_GROUP_EBUS, false);
		}
		
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()){
		
		case Macro.MENU_SET_STARTING:
			processTransitSetting(INDEX_SET_STARTING);
			return true;
		case Macro.MENU_SET_GOAL:
			processTransitSetting(INDEX_SET_GOAL);
			return true;
		case Macro.MENU_ADD_FAVORITE:
			processTransitSetting(INDEX_ADD_FAVORITE);
			return true;
		case Macro.MENU_BUG_FEEDBACK:
			processTransitSetting(INDEX_BUG_FEEDBACK);
			return true;
		case Macro.MENU_BACK_TO_HOME:
			MainActivity.backToHome(BusStopInfoActivity.this);
			return true;
		case Macro.MENU_UPDATE_INFO:
			// Manual refresh: shows progress, cancels the current loop and starts a new one at
			// once; onPostExecute dismisses the dialog.
			showDialog(Macro.DIALOG_PROGRESS);
			mHandler.removeCallbacks(rUpdateEbusInfo);
			if(eBusUpdateTask != null && !eBusUpdateTask.isCancelled()) {
				eBusUpdateTask.cancel(true);
			}
			mHandler.post(rUpdateEbusInfo);
			return true;
		case Macro.MENU_ADD_EBUS_REMIND:
			Intent intent = new Intent(this, StopAlarmSettingsActivity.class);
			intent.putExtra(KEY_BUS_STOP_ID, nStopID);
			intent.putExtra(KEY_BUS_STOP_NAME, strStopName);
			startActivity(intent);
			return true;
		}

		return false;
	}
	
	/**
	 * Reads only the first object of the array. Lat and Lon arrive as micro-degrees, e.g. 25033000
	 * becomes 25.033. A route entry is kept only if it is an object with a non-zero RouteID and
	 * non-empty name and company; all three values are added together so the lists stay parallel.
	 */
	private void parseBusStopInfo(String strOtherInfo) throws JSONException {
		JSONArray jsonArr = new JSONArray(strOtherInfo);
		JSONObject jsonObj = jsonArr.getJSONObject(0);

		// An explicit JSON null photo becomes null rather than the text "null".
		strPhotoUrls = jsonObj.isNull("photo")?null:jsonObj.optString("photo");
		dStationLat = jsonObj.getDouble("Lat") / 1E6;
		dStationLon = jsonObj.getDouble("Lon") / 1E6;
		
		JSONArray jsonArrRoutes = jsonObj.getJSONArray("routes");
		int length = jsonArrRoutes.length();
		LinkedList<Integer> tmpIDs = new LinkedList<Integer>();
		LinkedList<String> tmpNames = new LinkedList<String>();
		LinkedList<String> tmpCompanies = new LinkedList<String>();
		
		for(int i = 0 ; i < length ; i++){
			jsonObj = jsonArrRoutes.optJSONObject(i);
			
			if(jsonObj != null) {
				int id = jsonObj.optInt("RouteID");
				String name = jsonObj.optString("name");
				String company = jsonObj.optString("company");
				
				if(id == 0 || name.length() == 0 || company.length() == 0) {
					continue;
				} else {
					tmpIDs.add(id);
					tmpNames.add(name);
					tmpCompanies.add(company);
				}
			}
		}
		
		this.mRouteIDs = new ArrayList<Integer>(tmpIDs);
		this.mRouteNames = tmpNames.toArray(new String[0]);
		this.mRouteCompanies = tmpCompanies.toArray(new String[0]);
	}
	
	private void findViews(){
		mTabPhoto = (ImageView) findViewById(R.id.tab_photo);
		mTabTitle = (TextView) findViewById(R.id.tab_title);
		
		// The direction view is hidden because a stop has no route direction.
		findViewById(R.id.tab_route_direction).setVisibility(View.INVISIBLE);
		
		mTabHost = getTabHost();
	}
	
	private void setViews(){
		mTabPhoto.setImageResource(R.drawable.icon_big_bus);
		// Starts with the bundled bus icon; a downloaded photo replaces it only if one loads.
		mTabPhoto.setOnClickListener(imageClickListener);
		
		// 如果有StationPhoto再顯示
		if(strPhotoUrls != null && strPhotoUrls.length() > 0) {
			// 在背景Thread從網路拉照片,完成後回到UI thread更新
			mTabPhoto.post(new Runnable() {

				@Override
				public void run() {
					new Thread(new Runnable() {
						
						@Override
						public void run() {
							// The first comma-separated part is a shared prefix and each later
							// part a suffix; with "p,a,b" the loop tries p+a, then p+b, stopping
							// at the first bitmap. A string with no comma tries nothing.
							String[] mPhotoURLs = strPhotoUrls.split(",");
							Bitmap bm = null;
							for (int i=1;i < mPhotoURLs.length;i++) {
								try {
									bm = Macro.getPhotoByURL(mPhotoURLs[0]+mPhotoURLs[i]);
								} catch (IOException e) {
									e.printStackTrace();
								}
								
								if(bm != null) {
									break;
								}
							}
							if (bm != null) {
								final Bitmap mPhoto = bm;
								// The bitmap is loaded on a worker thread, but the ImageView may
								// only be changed on the UI thread.
								runOnUiThread(new Runnable() {
									
									@Override
									public void run() {
										mTabPhoto.setImageBitmap(mPhoto);
									}
								});
							}
						}
					}).start();
				}
			
			});
		}
		mTabTitle.setText(strStopName);		
		mTabTitle.setSelected(true);

		String strPinBalloonText = getIntent().getStringExtra(KEY_PIN_BALLOON_TEXT);
		
		// The map tab is a separate activity given the stop's name, coordinates and optional
		// balloon text; the routes tab is built by createTabContent.
		mTabHost.addTab(mTabHost.newTabSpec(TAG_MAP)
				.setIndicator(getString(R.string.tab_map))
				.setContent(new Intent(this, SimpleMapActivity.class)
					.putExtra("nTransCategory", nTransCategory)
					.putExtra("strName", strStopName)
					.putExtra("dLatitude", dStationLat)
					.putExtra("dLongitude", dStationLon)
					.putExtra("strPinBalloonText", strPinBalloonText))
		);
		
		mTabHost.addTab(mTabHost.newTabSpec(TAG_ROUTES)
				.setIndicator(getString(R.string.tab_routes))
				.setContent(this));
		
		//手動更新TabWidget的layout param height
		TabWidget mTabWidget = getTabWidget(); 
		// Forces every tab indicator to the same height from the dimension resource.
		int height = getResources().getDimensionPixelSize(R.dimen.default_tabwidget_height);
		for(int i = 0 ; i < mTabWidget.getChildCount() ; i++) { 
			mTabWidget.getChildAt(i).getLayoutParams().height = height;
		}
	}

	@Override
	public View createTabContent(String tag) {
		View view = null;
		
		if(tag.equals(TAG_ROUTES)) {
			view = View.inflate(this, R.layout.common_listview, null);
			CommonListAdapter adapter = new CommonListAdapter(this, mRouteNames, mRouteCompanies);
			mRouteList = (ListView) view.findViewById(android.R.id.list);
			// Starts with plain names and companies; setEbusInfoList later swaps in sorted rows
			// with arrival text.
			mRouteList.setAdapter(adapter); // dummy adapter.
			mRouteList.setOnItemClickListener(routeListClickListener);
			
			if(nTransCategory == Macro.TRANS_CATEGORY_BUS) {
				adapter.setMoreIndicator(View.GONE);
				
				//如果暫存的jsonObject如果還沒有任何資訊,表示還沒下載過ebus information.
				if(jsonArrEbusInfo == null) {
					// No arrivals yet: show progress and start polling unless a live task is
					// already running.
					showDialog(Macro.DIALOG_PROGRESS);
					
					if(eBusUpdateTask == null || eBusUpdateTask.isCancelled()) {
						mHandler.removeCallbacks(rUpdateEbusInfo);
						mHandler.post(rUpdateEbusInfo);
					}
				} else { //If this is bus stop and already have eBus info.
					setEbusInfoList();
				}
			}
		}
		
		return view;
	}

	/**
	 * Merges the arrival response into the route list. It does nothing until the list view exists
	 * and data is present, and it discards the response when its first object has an "Error" key
	 * or nothing parses. Each route gets its time and description by route id, the rows are sorted
	 * by EbusData order, and the parallel route arrays are rebuilt in that order so tap positions
	 * still match rows.
	 */
	void setEbusInfoList() {
		if(mRouteList == null || jsonArrEbusInfo == null || jsonArrEbusInfo.length() <= 0) return;
		
		final JSONArray tmpArray = jsonArrEbusInfo;
		
		try {
			JSONObject jsonObj = tmpArray.getJSONObject(0);
			
			// An error reply is cleared so onPrepareOptionsMenu hides the live-arrival items and
			// createTabContent would fetch again.
			if(jsonObj.has("Error")) {
				jsonArrEbusInfo = null;
				return;
			}
		} catch (JSONException e) {
			e.printStackTrace();
			jsonArrEbusInfo = null;
			return;
		}

		
		HashMap<Integer, Integer> ebusMap = new HashMap<Integer, Integer>();
		HashMap<Integer, String> ebusMapDesc = new HashMap<Integer, String>();

		int length = tmpArray.length();
		
		for(int i = 0 ; i < length ; i++) {
			try {
				JSONObject jsonObj = tmpArray.getJSONObject(i);
				Integer id = jsonObj.getInt("id");
				Integer time = jsonObj.getInt("time");
				String desc = jsonObj.getString("desc");
				
				// Malformed entries are skipped; if an id repeats, its last entry wins.
				ebusMap.put(id, time);
				ebusMapDesc.put(id, desc);
			} catch (JSONException e) {
				if(DebugHelper.checkOpen()){
					e.printStackTrace();
				}
			}
		}
		
		if(ebusMap.size() == 0) {
			jsonArrEbusInfo = null;
			return;
		} else {
			try {
				LinkedList<EbusData> eBusDataList = new LinkedList<EbusData>();
				
				// routeIDs is the same list object as mRouteIDs, so clearing it below empties the
				// field too until it is refilled.
				ArrayList<Integer> routeIDs = mRouteIDs;
				ArrayList<String> routeNames = new ArrayList<String>(Arrays.asList(mRouteNames));
				ArrayList<String> routeCompanies = new ArrayList<String>(Arrays.asList(mRouteCompanies));
				
				length = routeIDs.size();
				
				for(int i = 0 ; i < length ; i++) {
					Integer id = routeIDs.get(i);
					Integer time = ebusMap.get(id);
					String desc = ebusMapDesc.get(id);
					String name = routeNames.get(i);
					String company = routeCompanies.get(i);
					
					//time為自定flag,若flag成立表示此route沒有eBus相關資訊
					if(time == null) {
						// Routes absent from the response get Integer.MIN_VALUE, which compareTo
						// places after all routes with a time.
						eBusDataList.add(new EbusData(id, Integer.MIN_VALUE, name, company, "無資料"));
					}
					else {
						// A route listed in the response with an empty description gets a
						// placeholder comment instead.
						if(desc == null || desc.equals("")) {
							desc = "未發車";
						}
						eBusDataList.add(new EbusData(id, time, name, company, desc));
					}
					
				}
				
				Collections.sort(eBusDataList);

				length = eBusDataList.size();
				
				routeIDs.clear();
				String[] names = new String[length];
				String[] companies = new String[length];
				String[] comments = new String[length];
				
				int i = 0;
				for(EbusData data : eBusDataList) {
					routeIDs.add(data.id);
					names[i] = data.name;
					companies[i] = data.company;
					comments[i] = data.comment;
					i++;
				}
				
				CommonListAdapter adapter = (CommonListAdapter) mRouteList.getAdapter();
				
				if(adapter != null) {
					// The existing adapter is refreshed in place; a new one is built only if the
					// list has none.
					adapter.setNewContents(names, companies, null, comments); 
				} else {
					adapter = new CommonListAdapter(this, names, companies, null, comments);
					adapter.setMoreIndicator(View.GONE);
					mRouteList.setAdapter(adapter); 
				}
				
				// The fields are reassigned last so they match the order now shown.
				mRouteIDs = routeIDs;
				mRouteNames = names;
				mRouteCompanies = companies;
			} catch (Exception e) {
				//if exception occurs, this data will not be used.
				if(DebugHelper.checkOpen()){
					e.printStackTrace();
				}
				return;
			}
		}
	}
	
	private View.OnClickListener imageClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Opens the gallery only when the stop has photo URLs; otherwise a hint is shown.
			if(strPhotoUrls != null && strPhotoUrls.length() > 0) {
				Intent intent = new Intent(v.getContext(), PhotoGalleryActivity.class);
				intent.putExtra("nPhotoType", PhotoGalleryActivity.PHOTO_TYPE_STOP);
				intent.putExtra("nDataID", nStopID);
				intent.putExtra("nTransCategory", nTransCategory);
				intent.putExtra("strPhotoTitle", strStopName);
				intent.putExtra("strPhotoURLs", strPhotoUrls);
				startActivity(intent);
			} else {
				Toast.makeText(v.getContext(), R.string.tab_no_station_photo_hint, Toast.LENGTH_SHORT).show();
			}
		}
	};
	private AdapterView.OnItemClickListener routeListClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			// position indexes the parallel route arrays, which match the displayed order after
			// each eBus merge.
			final int nLineID = mRouteIDs.get(position);
			final String strLineName = mRouteNames[position];
			final String strLineCompany= mRouteCompanies[position];
			
			if(bIsEndOfTraversal) {
				AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
				
				builder.setTitle(R.string.search);
				// The message is formatted with the route name.
				builder.setMessage(getString(R.string.bus_search_change_hint, strLineName));
				builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent();
						
						if(nTransCategory == Macro.TRANS_CATEGORY_BUS) {
							intent.setClass(BusStopInfoActivity.this, BusSearchActivity.class);
							intent.putExtra("isLoopSearch", true);
							intent.putExtra("nSearchType", BusSearchActivity.SEARCH_TYPE_BUS_LINE);
							// The city is the part of the stop summary before the first "/", e.g.
							// "CityA/Road" gives "CityA".
							intent.putExtra("strSearchCity", strStopSummary.split("/")[0]);
							intent.putExtra("strSearchKeyword", strLineName);
						} else {
							intent.setClass(BusStopInfoActivity.this, LongDstSearchActivity.class);
							intent.putExtra("isLoopSearch", true);
							intent.putExtra("strSearchCompany", strLineCompany);
							intent.putExtra("strSearchKeyword", strLineName);
						}
						
						// CLEAR_TOP removes activities above an existing search screen so the new
						// search replaces that stack instead of growing it.
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
					}
					
				});
				builder.setNegativeButton(R.string.cancel, null);
				
				builder.create().show();
			} else {
				try {
					if(nTransCategory == Macro.TRANS_CATEGORY_BUS) {
						// Only the category passed differs between these two calls: bus or
						// long-distance.
						Macro.showBusLineInfo(v.getContext(), nLineID, strLineName, strLineCompany, Macro.TRANS_CATEGORY_BUS, true);
					} else {
						Macro.showBusLineInfo(v.getContext(), nLineID, strLineName, strLineCompany, Macro.TRANS_CATEGORY_LONG_DST, true);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	};

	/**
	 * Handle Options Menu selection items of Station Info page.
	 * 
	 * @param index index of menu items.
	 */
	public void processTransitSetting(int index) {
		// The INDEX_ constants index this array, whose entries double as the confirmation toast
		// text.
		String[] items = getResources().getStringArray(R.array.itemOfTransitSetting);
		
		switch(index) {
			case INDEX_SET_STARTING:
				// Coordinates go back to integer micro-degrees, e.g. 25.033 becomes 25033000.
				Macro.setTransitInfo(this, Macro.POINT_TYPE_START, strStopName, (int) (dStationLat * 1E6), (int) (dStationLon * 1E6));
				Toast.makeText(this, items[index], Toast.LENGTH_SHORT).show();
				break;
			case INDEX_SET_GOAL:
				Macro.setTransitInfo(this, Macro.POINT_TYPE_END, strStopName, (int) (dStationLat * 1E6), (int) (dStationLon * 1E6));
				Toast.makeText(this, items[index], Toast.LENGTH_SHORT).show();
				break;
			case INDEX_ADD_FAVORITE:
				// Uses the record built in onCreate, so the favorite has the same title, summary,
				// id and coordinates as the history entry.
				Macro.addFavStation(this, mDBData);
				break;
			case INDEX_BUG_FEEDBACK:{
				Intent intent = new Intent(this, FeedbackActivity.class);
				
				intent.putExtra("nFeedbackType", FeedbackActivity.TYPE_WRONG_STOP);
				intent.putExtra("nWrongID", nStopID);
				intent.putExtra("strName", strStopName);
				intent.putExtra("nCategoryID", nTransCategory);
				
				startActivity(intent);
			}
			break;
		}
	}

	/**
	 * One merged route row: its id, waiting time or the Integer.MIN_VALUE sentinel, name, company
	 * and the text shown as its comment.
	 */
	class EbusData implements Comparable<EbusData> {
		
		int id;
		int time;
		String name;
		String company;
		String comment;
		
		public EbusData() {
			
		}
		
		public EbusData(int id, int time, String name, String company, String comment) {
			this.id = id;
			this.time = time;
			this.name = name;
			this.company = company;
			this.comment = comment;
		}
		
		/*
		 * 要大的排在後面,要小的排在前面 
		 */
		@Override
		public int compareTo(EbusData another) {
			int anotherTime = another.time;
			if(time < 0 || anotherTime < 0) {
				if(time < anotherTime ) {
					return 1;
				} else if(time == anotherTime) {
					return 0;
				}
				
				return -1;
			}
			
			if(time < anotherTime ) {
				return -1;
			} else if(time == anotherTime) {
				return 0;
			}
			
			return 1;
		}
	}
}
