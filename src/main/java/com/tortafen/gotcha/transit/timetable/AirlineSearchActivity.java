/*
 * Builds a two-tab airline search screen. One tab picks departure and arrival airports, a day and
 * a time period for scheduled domestic flights. The other picks an airport and a departure,
 * arrival or flight-number mode for live flights. onCreate wires the views first, then fills the
 * airport lists from the retained Conf, the "airline_cache" entry or a background web lookup;
 * every one of these paths ends in parseAirlineInfos, which stores parallel id and name lists,
 * rebinds the spinners and rewrites the cache. Each search button builds its query from those
 * lists and hands it to a static AsyncTask that shows a progress dialog, calls WebSearch and opens
 * the matching result activity.
 */
package com.tortafen.gotcha.transit.timetable;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.tortafen.gotcha.transit.LocationService;
import com.tortafen.gotcha.transit.R;
import com.tortafen.gotcha.transit.ui.framework.BaseTabActivity;
import com.tortafen.gotcha.transit.util.DebugHelper;
import com.tortafen.gotcha.transit.util.LocalDataHelper;
import com.tortafen.gotcha.transit.util.Macro;
import com.tortafen.gotcha.transit.webservice.WebSearch;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AirlineSearchActivity extends BaseTabActivity {

	/**
	 * onPrepareOptionsMenu compares the current tab tag against TAG_DOMESTIC, so these tags must
	 * match the specs added in setTabHost.
	 */
	private final static String TAG_DOMESTIC = "domestic"; // 國內航線
	private final static String TAG_REALTIME = "realtime"; // 即時航班
	
	/**
	 * Stored as view tags on the two selector rows and switched on in rowClickListener to pick
	 * which choice dialog to build.
	 */
	private final static int TAG_SELECT_DEPARTURE_DATE = 0;
	private final static int TAG_SELECT_TIME_PERIOD = 1;
	
	private Spinner spDepart;
	private Spinner spArrival;
	
	private TextView textDayOfWeek;
	private TextView textTimePeriod;
	
	private Spinner spRealTimeAirport;
	private RadioGroup mRadioGroup;
	private EditText mEditText;
	
	/**
	 * Labels read from the dayOfWeek and timePeriod arrays. A label's index is used for the
	 * default selection and for the checked item in the dialogs, and for time periods it is also
	 * the nTimePeriod value sent on.
	 */
	private ArrayList<String> listDayOfWeek;
	private ArrayList<String> listTimePeriod;
    /**
     * Parallel lists filled by parseAirlineInfos: the name at index i belongs to the id at index
     * i. They stay null until data arrives, which is why the menu handler and setViews check them.
     */
    private ArrayList<Integer> listAirportIDs;
    private ArrayList<String> listAirportNames;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Assigned before super.onCreate so the value is already set while the base class's
		// onCreate runs.
		mLocationServiceEnabled = true; 	// 1st
		super.onCreate(savedInstanceState);
		
		setTabHost();
		findViews();
		setViews();
		// The spinners have no adapter yet at this point, so this mainly fills the summary rows
		// with today's day label and the time-period label at Macro.ALL_DAY_LONG.
		// parseAirlineInfos calls it again with the nearest airport's position.
		loadDefaultSettings(0);
		
		// A retained Conf means the activity was recreated by a configuration change. Parsing it
		// again skips both the cache read and the network lookup.
		Object data = getLastNonConfigurationInstance(); // 2nd
        if(data == null) {
        	getAirlineInfos();	
        } else {
        	mConf = (Conf) data;
        	try {
				parseAirlineInfos(mConf.jsonAirportInfos, mConf.nNearestID);
			} catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(this, R.string.search_result_parse_error_hint, Toast.LENGTH_LONG).show();
				// Without airport data the screen can't search, so a parse failure shows the hint
				// and closes the activity.
				finish();
			}
        }
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		// Macro.createDialog builds every managed dialog, including DIALOG_INCORRECT_INPUT shown
		// by the live-flight search.
		return Macro.createDialog(this, id);
	}
	
	/** Conf:國內航線及飛機場資訊，儲存到memory中 **/
    private Conf mConf;
    /**
     * Holds the raw airport array and the nearest airport id exactly as passed to
     * parseAirlineInfos, which is enough to rebuild both lists without another lookup.
     */
    class Conf {
    	JSONArray jsonAirportInfos;
    	int nNearestID;
    }
    
    @Override
    public Object onRetainNonConfigurationInstance() {
    	// Hands the current Conf to the next instance across a configuration change. It is null if
    	// nothing was parsed yet, in which case the new instance loads again.
    	return mConf;
    }
    
    
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Added in group 0 so that onPrepareOptionsMenu can hide it as a group on the live-flight
		// tab.
		menu.add(0, Macro.MENU_SWITCH_END_POINT, 0, R.string.options_menu_switch_end_points).setIcon(R.drawable.ic_menu_refresh);
		return true;
	}
	
    
	// 只有國內航線 Tab才顯示Menu
    @Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		
		if(getTabHost().getCurrentTabTag().equals(TAG_DOMESTIC)) {
			menu.setGroupVisible(0, true);
		} else {
			menu.setGroupVisible(0, false);
		}
			
		return true;
	}
    
    
    // 交換出發地&目的地
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
		
		boolean result = true;
		ArrayList<String> list = null;
		
		switch(item.getItemId()) {
		
			case Macro.MENU_SWITCH_END_POINT:
				
				// 有Data,UI也Ready才給交換
				if(spDepart != null && spArrival != null && listAirportNames != null && listAirportNames.size() > 0) {
					
	            	String strDepart = (String) spDepart.getSelectedItem();
	            	String strArrival = (String) spArrival.getSelectedItem();
	            	
	            	// [Exchange Depart & Arrival] Switch Arrival selected item to Depart, remove Depart-selected-item from Arrival
	            	int position = listAirportNames.indexOf(strArrival);
	            	spDepart.setSelection(position);
	            	
	            	// A fresh copy is needed because removing from listAirportNames itself would
	            	// drop that airport from the shared list.
	            	list = new ArrayList<String>(listAirportNames);
	            	list.remove(position);
	            	
	            	ArrayAdapter<String> adapter = 
	            		new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, list);
	    			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    			// When the depart spinner's listener fires for its new position, it rebuilds
	    			// this adapter the same way and keeps the arrival name selected.
	    			spArrival.setAdapter(adapter);
	    			spArrival.setSelection(adapter.getPosition(strDepart));
				}
            	break;
            	
            default:
            	// Returning false lets other handlers process items this menu did not add.
            	result = false;
            	break;
		}
        
		return result;
    }
    
	// Add Tab: 國內航線 & 即時航班
	private void setTabHost() {
		
		// Inflating into the tab content view must come before addTab, since setContent looks up
		// these ids inside the inflated layout.
		LayoutInflater.from(this).inflate(R.layout.airline_search_tab, getTabHost().getTabContentView(), true);
		
		TabHost mTabHost = getTabHost();
	    Resources res = getResources(); // Resource object to get Drawables
	    
	    // Tab1: 國內航線
	    mTabHost.addTab(mTabHost.newTabSpec(TAG_DOMESTIC)
	    				.setIndicator(getString(R.string.airline_domestic_scheduled_flights), res.getDrawable(R.drawable.icon_small_flight))
	    				.setContent(R.id.airline_search_domestic));
	    
	    // Tab2: 即時航班
	    mTabHost.addTab(mTabHost.newTabSpec(TAG_REALTIME)
	    				.setIndicator(getString(R.string.airline_realtime_scheduled_flights), res.getDrawable(R.drawable.icon_small_realtimeflight))
	    				.setContent(R.id.airline_search_live_flight));
	}
	
    
	private void findViews() {

		View v = null;
		
		// 國內航線
		// Spinner 1
		v = findViewById(R.id.airline_search_domestic_flights_part);
		((TextView) v.findViewById(R.id.spinner_1_title)).setText(R.string.stop_departure);
    	((TextView) v.findViewById(R.id.spinner_2_title)).setText(R.string.stop_arrival);
    	spDepart = (Spinner)v.findViewById(R.id.spinner_1);
    	spArrival = (Spinner)v.findViewById(R.id.spinner_2);
    	
    	spDepart.setPromptId(R.string.select_stop_departure); // 停靠站點
    	spArrival.setPromptId(R.string.select_stop_arrival); // 到達站點
    	
    	// Day of Week
    	v = findViewById(R.id.airline_search_select_dayOfWeek);
		// Both selector rows are made into clickable list-style items. The tag tells the shared
		// rowClickListener which dialog to open.
		v.setBackgroundResource(android.R.drawable.list_selector_background);
		v.setFocusable(true);
		v.setTag(TAG_SELECT_DEPARTURE_DATE);
		v.setOnClickListener(rowClickListener);
		TextView text = (TextView) v.findViewById(R.id.list_title);
		text.setTextAppearance(this, android.R.style.TextAppearance_Medium);
		text.setText(R.string.departure_date);
		textDayOfWeek = (TextView) v.findViewById(R.id.list_summary);
		
		// Time Period
    	v = findViewById(R.id.airline_search_select_TimePeriod);
    	v.setBackgroundResource(android.R.drawable.list_selector_background);
		v.setFocusable(true);
		v.setTag(TAG_SELECT_TIME_PERIOD);
		v.setOnClickListener(rowClickListener);
		TextView text1 = (TextView) v.findViewById(R.id.list_title);
		text1.setTextAppearance(this, android.R.style.TextAppearance_Medium);
		text1.setText(R.string.taking_time);
		textTimePeriod = (TextView) v.findViewById(R.id.list_summary);
		
		// 查詢
		Button button = (Button) findViewById(R.id.airline_search_btn);
		button.setOnClickListener(btnListenerDomestic);
		
		// 即時航班
		spRealTimeAirport = (Spinner) findViewById(R.id.spinner);
		spRealTimeAirport.setPromptId(R.string.select_stop_departure); // 停靠站點
		mRadioGroup = (RadioGroup) findViewById(R.id.radio_group);
		mEditText = (EditText) findViewById(R.id.editext_entry);
		Button button1 = (Button) findViewById(R.id.button_search);
		button1.setOnClickListener(btnListenerRealTime);
		
		Resources res = getResources();
		// Copied into ArrayLists so that indexOf can map a shown label back to its position.
		listDayOfWeek = new ArrayList<String>(Arrays.asList(res.getStringArray(R.array.dayOfWeek)));
		listTimePeriod = new ArrayList<String>(Arrays.asList(res.getStringArray(R.array.timePeriod)));
		
	}
	
	private void setViews() {
		
		// On the first call from onCreate the names are still null, so only the listener is set.
		// parseAirlineInfos calls this again once the lists exist.
		if(listAirportNames != null && listAirportNames.size() > 0) {
			
			ArrayAdapter<String> adapter = 
				new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, listAirportNames);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spDepart.setAdapter(adapter);
			
			ArrayAdapter<String> adapter1 = 
				new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, listAirportNames);
			adapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			// The live-flight spinner keeps the full list, so its selected position indexes
			// listAirportIDs directly.
			spRealTimeAirport.setAdapter(adapter1);
		}
		
		// 防止選到同一個站
		spDepart.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            	
				// Example: names are [A, B, C] and depart picks B at position 1, so arrival gets
				// [A, C]. The earlier arrival name is re-selected by name, because its position
				// shifts when the removed airport came before it.
				String selectBefore = (String) spArrival.getSelectedItem();
            	ArrayList<String> listItem = new ArrayList<String>(listAirportNames);
        		listItem.remove(position);
            	ArrayAdapter<String> adapter = 
					new ArrayAdapter<String>(parent.getContext(), android.R.layout.simple_spinner_item, listItem);
				adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				spArrival.setAdapter(adapter);
				spArrival.setSelection(adapter.getPosition(selectBefore));
			}
			
			@Override
			public void onNothingSelected(AdapterView<?> parent) {}
		});
	}
	
	/**
	 * initSelection must be a valid position in listAirportNames. Both spinners share it because
	 * they start from the same list.
	 */
	private void loadDefaultSettings(int initSelection) {
		spDepart.setSelection(initSelection);
		spRealTimeAirport.setSelection(initSelection);
		// Relies on Macro.getCurrentDayOfWeek returning an index within the dayOfWeek array.
		textDayOfWeek.setText(listDayOfWeek.get(Macro.getCurrentDayOfWeek()));
		textTimePeriod.setText(listTimePeriod.get(Macro.ALL_DAY_LONG));
	}
	
	private void getAirlineInfos() {
		
		// The cache holds a two-element array: index 0 is the airport array and index 1 is the
		// nearest airport id, as written at the end of parseAirlineInfos.
		JSONArray jsonTmp = LocalDataHelper.getCache(this, "airline_cache");
		
		// 有cache找cache,若cache壞了,從網路下載
		if(jsonTmp.length() >= 2) {
			try {
				parseAirlineInfos(jsonTmp.getJSONArray(0), jsonTmp.getInt(1));
				return;
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(this, R.string.search_result_parse_error_hint, Toast.LENGTH_LONG).show();
				finish();
				return;
			}
		}
		
		// Params are latitude then longitude, matching the execute call below. The result is the
		// airport array for parseAirlineInfos.
		AsyncTask<Double, Integer, JSONArray> bgTask = new AsyncTask<Double, Integer, JSONArray>() {
			private Dialog mDialog;
			private int nNearestID = 0;
			
			@Override
			protected void onPreExecute() {
				mDialog = Macro.createDialog(AirlineSearchActivity.this, Macro.DIALOG_PROGRESS);
				// Dismissing the progress dialog by hand cancels the task, and onCancelled then
				// finishes the activity, since the screen has no data without this load.
				mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						cancel(true);
					}
				});
				mDialog.show();
			}

			@Override
			protected JSONArray doInBackground(Double... params) {
				
				WebSearch webSearch = new WebSearch(AirlineSearchActivity.this);
				
				double dNowLat = params[0];
				double dNowLon = params[1];
				
				// This first call, made at the device location, is used only for the id of its
				// first entry, which becomes the nearest airport. If reading that id fails,
				// nNearestID stays 0 and parsing falls back to the first airport in the list
				// fetched next.
				JSONArray jsonArray = webSearch.getStationsByLoc(WebSearch.CATEGORY_MASK_AIRLINE, 0, "", dNowLat, dNowLon);
				try {
					nNearestID = jsonArray.getJSONObject(0).optInt("id");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				// 台北松山機場 lat=25.063666;lon=121.551513
				return webSearch.getStationsByLoc(WebSearch.CATEGORY_MASK_AIRLINE, 0, "", 25.063666, 121.551513);
			}

			@Override
			protected void onPostExecute(JSONArray jsonAirports){

				try {
					// This runs after the task has finished, so the cancel(true) in the dismiss
					// listener has no effect here. The catch covers a dialog whose window is no
					// longer attached, for example after the activity was recreated.
					mDialog.dismiss();
				} catch (IllegalArgumentException e) {
					// Ignore this exception. This is exactly what is desired
				}
				
				try {
					// nNearestID was written in doInBackground; AsyncTask makes that write visible
					// here on the UI thread.
					parseAirlineInfos(jsonAirports, nNearestID);
				} catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(AirlineSearchActivity.this, R.string.search_result_parse_error_hint, Toast.LENGTH_LONG).show();
					finish();
				}
			}
			
			@Override
			protected void onCancelled() {
				finish();
			}
		};

		// Start Async Task
		double dLat = LocationService.getLatitude(AirlineSearchActivity.this);
		double dLon = LocationService.getLongitude(AirlineSearchActivity.this);
		// The location is read on the UI thread before the task starts and passed in as params.
		bgTask.execute(dLat, dLon);
	}

	
	// package local : For the inner AsyncTask to invoke this method
    void parseAirlineInfos(JSONArray jsonAirports, int nNearestID) throws Exception {
    	
    	// Conf is replaced first, so onRetainNonConfigurationInstance returns the data this call
    	// received even if the call later throws.
    	mConf = new Conf();
    	mConf.jsonAirportInfos = jsonAirports;
    	mConf.nNearestID = nNearestID;
    	
    	// 存所有的資料
		ArrayList<Integer> airportIDs = new ArrayList<Integer>();
		ArrayList<String> airportNames = new ArrayList<String>();
		JSONObject jsonObj = null;
		
		// Entries lacking an id or a name are skipped, so the two lists stay the same length and
		// aligned.
		for (int i = 0; i < jsonAirports.length(); i++) {
        	try {
        		jsonObj = jsonAirports.getJSONObject(i);
        		int id = jsonObj.getInt("id");
				String airport = jsonObj.getString("name").trim();
				
				airportIDs.add(id);
				airportNames.add(airport);
			} catch (JSONException e) {
				e.printStackTrace();
			}
        }
		
        // 沒有任何機場資料
		if(airportIDs.size() == 0) throw new Exception(); 
		
		// 最近機場的 selection 位置
		int initSelection = airportIDs.indexOf(nNearestID);
		
		// 若都沒找到nNearestID,設定為第一個機場
		if(initSelection < 0) initSelection = 0;
		
		// The fields must be set before setViews, which builds the adapters from listAirportNames.
		listAirportIDs = airportIDs;
		listAirportNames = airportNames;
		
		setViews();
		loadDefaultSettings(initSelection);
		
		// Written in the same two-slot layout that getAirlineInfos reads back. A load from the
		// cache rewrites it with the same content.
		JSONArray jsonTmp = new JSONArray();
		jsonTmp.put(0, jsonAirports);
		jsonTmp.put(1, nNearestID);
		LocalDataHelper.saveCache(this, "airline_cache", jsonTmp.toString());
	}
    
    
    // UI Listener
    private View.OnClickListener rowClickListener = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			// The dialog's checked item is the position of the label now shown, so reopening it
			// marks the current choice.
			AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());

			switch((Integer)v.getTag()) {
				
				case TAG_SELECT_DEPARTURE_DATE:
					builder.setTitle(R.string.departure_date);
					builder.setSingleChoiceItems(
						R.array.dayOfWeek, 
						listDayOfWeek.indexOf(textDayOfWeek.getText()), 
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								textDayOfWeek.setText(listDayOfWeek.get(which));
								dialog.dismiss();
							}
						});
					break;
					
				case TAG_SELECT_TIME_PERIOD:
					builder.setTitle(R.string.taking_time);
					builder.setSingleChoiceItems(
						R.array.timePeriod, 
						listTimePeriod.indexOf(textTimePeriod.getText()), 
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								textTimePeriod.setText(listTimePeriod.get(which));
								dialog.dismiss();
							}
						});
					break;
			}
			
			AlertDialog dialog = builder.create();
			dialog.getWindow().setFlags(
					WindowManager.LayoutParams.FLAG_FULLSCREEN, 
					WindowManager.LayoutParams.FLAG_FULLSCREEN); //應用程式全螢幕顯示
			dialog.show();
		}
    };
    
    private View.OnClickListener btnListenerDomestic = new View.OnClickListener(){
		@Override
		public void onClick(final View v) {
			
			// Ids are found by name in the full list because the arrival adapter omits the
			// departure airport, so its positions don't line up with listAirportIDs.
			String strDepartName = spDepart.getSelectedItem().toString();
			String strArrivalName = spArrival.getSelectedItem().toString();
			int nDepartID = listAirportIDs.get(listAirportNames.indexOf(strDepartName));
			int nArrivalID = listAirportIDs.get(listAirportNames.indexOf(strArrivalName));
			String strDayOfWeek = textDayOfWeek.getText().toString();
			int nDateType = 0;
			
			// nDateType is the map key whose label equals the shown day. If none matches it stays
			// 0, and if labels repeat the last matching key wins.
			LinkedHashMap<Integer, String> dateMap = LocalDataHelper.getDateType();
			for(Integer key : dateMap.keySet()) {
    			if (dateMap.get(key).equals(strDayOfWeek)) {
    				nDateType = key;
    			}
    		}
			
			// The time period is sent on as its index in the timePeriod labels.
			final int nTimePeriod = listTimePeriod.indexOf(textTimePeriod.getText());
			
			try {
				showAirlineFlightList(v.getContext(), 
						nDepartID, nArrivalID, strDepartName, strArrivalName, nDateType, nTimePeriod);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
    };
    
    /** Show Airline Flight List **/
    public static void showAirlineFlightList(final Context context, 
    		final int nDepartID, final int nArrivalID, 
    		final String strDepartName, final String strArrivalName, 
    		final int nDateType, final int nTimePeriod) throws Exception {
    	// Static so the search can be started from any Context, not only this screen. It starts
    	// the task and returns at once.
    	AirlineFlightListTask task = 
    		new AirlineFlightListTask(context, 
    				nDepartID, nArrivalID, strDepartName, strArrivalName, 
    				nDateType, nTimePeriod);
		task.execute();
    }
    
	/**
	 * Static so the task holds no implicit reference to the activity. It keeps only the Context
	 * and the search values it is given.
	 */
	static class AirlineFlightListTask extends AsyncTask<Void, Void, JSONArray> {
			
		private Dialog mDialog;
		  
		private Context context;
		private int nDepartID;
		private int nArrivalID;
		private String strDepartName;
		private String strArrivalName;
		private int nDateType;
		private int nTimePeriod;
		
		public AirlineFlightListTask(Context context, 
				final int nDepartID, final int nArrivalID, 
				final String strDepartName, final String strArrivalName, 
				final int nDateType, final int nTimePeriod) {
			this.context = context;
			this.nDepartID = nDepartID;
			this.nArrivalID = nArrivalID;
			this.strDepartName = strDepartName;
			this.strArrivalName = strArrivalName;
			this.nDateType = nDateType;
			this.nTimePeriod = nTimePeriod;
		}
		
		@Override
		protected void onPreExecute() {
			mDialog = Macro.createDialog(context, Macro.DIALOG_PROGRESS);
			mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					// Dismissing the progress dialog stops the search. AsyncTask then calls
					// onCancelled, which only logs, instead of onPostExecute, so no result screen
					// opens.
					cancel(true);
				}
			});
			mDialog.show();
		}
		
		@Override
		protected void onPostExecute(final JSONArray result) {
			
			try {
				mDialog.dismiss();
			} catch (IllegalArgumentException e) {
				// Ignore this exception. This is exactly what is desired
			}
			
			// An error comes back as a first element carrying an Error key, and its text is shown
			// as is. optJSONObject gives null for an empty array, so an empty result reaches the
			// no-result dialog.
			JSONObject jsonObj = result.optJSONObject(0);
			if (jsonObj != null && jsonObj.has("Error")) {
				Toast.makeText(context, jsonObj.optString("Error"), Toast.LENGTH_LONG).show();
			} else {
				if (result.length() == 0) {
					Macro.createDialog(context, Macro.DIALOG_NO_SEARCH_RESULT).show();
				} else {
					Intent intent = new Intent(context, AirlineFlightListActivity.class);
					
					intent.putExtra("nDepartID", nDepartID);
					intent.putExtra("nArrivalID", nArrivalID);
					intent.putExtra("strDeparture", strDepartName);
					intent.putExtra("strArrival", strArrivalName);
					intent.putExtra("nDateType", nDateType);
					intent.putExtra("nTimePeriod", nTimePeriod);
					// The whole result goes on as a string in the extras, so the list screen does
					// not need to search again.
					intent.putExtra("strSearchResult", result.toString());
					
					context.startActivity(intent);
				}
			}
		}
		
		@Override
		protected void onCancelled() {
			DebugHelper.debugLog(this.getClass().getSimpleName(), "AirlineFlightListTask is cancelled by user.");
		}

		@Override
		protected JSONArray doInBackground(Void... params) {
			WebSearch webSearch = new WebSearch(context);
			// nTimePeriod and the airport names are not part of this request; they reach the
			// result screen only through the intent.
			return webSearch.getTrainLines(WebSearch.CATEGORY_ID_AIRLINE, nDepartID, nArrivalID, nDateType, 0);
		}
	}
	
	
    private View.OnClickListener btnListenerRealTime = new View.OnClickListener(){
		@Override
		public void onClick(final View v) {
			
			String strInputFlightNum = "";
			int nFlightType = 0;
			boolean isSearchByFlightNum = false;
			
			// Each radio button sets the flight type. Only the flight-number mode needs text, and
			// an empty entry shows the input dialog and stops. With no button checked, nothing
			// happens.
			switch (mRadioGroup.getCheckedRadioButtonId()) {
				case R.id.radio_btn_1: // 離站
					nFlightType = WebSearch.FLIGHT_TYPE_DEPART;
					break;
	
				case R.id.radio_btn_2: // 到站
					nFlightType = WebSearch.FLIGHT_TYPE_ARRIVAL;
					break;
	
				case R.id.radio_btn_3: // 航班號碼
					nFlightType = WebSearch.FLIGHT_TYPE_ALL;
					strInputFlightNum = mEditText.getText().toString();
					isSearchByFlightNum = true;
	
					if (strInputFlightNum.length() == 0) {
						showDialog(Macro.DIALOG_INCORRECT_INPUT);
						return;
					}
	
					break;
	
				default:
					return;
			}

			// This spinner's adapter holds the full name list, so its position indexes both lists
			// directly.
			int position = spRealTimeAirport.getSelectedItemPosition();
			
			final int nAirportID = listAirportIDs.get(position);
			final String strAirportName = listAirportNames.get(position);

			try {
				showLiveFlightList(v.getContext(), 
						nAirportID, strAirportName, nFlightType, strInputFlightNum, isSearchByFlightNum);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		}
    };
    
    
	/** Show Airline Live Flight List **/
    private static void showLiveFlightList(final Context context, 
    		final int nAirportID, 
    		final String strAirportName, 
    		final int nFlightType, 
    		final String strInputFlightNum, 
    		final boolean isSearchByFlightNum) throws Exception {
    	LiveFlightListTask task = 
    		new LiveFlightListTask(context, 
    				nAirportID, strAirportName, nFlightType, strInputFlightNum, isSearchByFlightNum);
		task.execute();
    }
    
	static class LiveFlightListTask extends AsyncTask<Void, Void, JSONArray> {
			
		private Dialog mDialog;
		
		private Context context;
		private int nAirportID;
		private String strAirportName;
		private int nFlightType;
		private String strInputFlightNum;
		private boolean isSearchByFlightNum;
		
		public LiveFlightListTask(Context context, 
				final int nAirportID, final String strAirportName, 
				final int nFlightType, final String strInputFlightNum, 
				final boolean isSearchByFlightNum) {
			this.context = context;
			this.nAirportID = nAirportID;
			this.strAirportName = strAirportName;
			this.nFlightType = nFlightType;
			this.strInputFlightNum = strInputFlightNum;
			this.isSearchByFlightNum = isSearchByFlightNum;
		}
		
		@Override
		protected void onPreExecute() {
			mDialog = Macro.createDialog(context, Macro.DIALOG_PROGRESS);
			mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					cancel(true);
				}
			});
			mDialog.show();
		}
		
		@Override
		protected void onPostExecute(final JSONArray result) {
			
			try {
				mDialog.dismiss();
			} catch (IllegalArgumentException e) {
				// Ignore this exception. This is exactly what is desired
			}
			
			JSONObject jsonObj = result.optJSONObject(0);
			if (jsonObj != null && jsonObj.has("Error")) {
				Toast.makeText(context, jsonObj.optString("Error"), Toast.LENGTH_LONG).show();
			} else {
				if (result.length() == 0) {
					Macro.createDialog(context, Macro.DIALOG_NO_SEARCH_RESULT).show();
				} else {
					
					// A flight-number search opens the live list directly, while a departure or
					// arrival search goes first to the airline selection screen.
					Intent intent = null;
					if (isSearchByFlightNum)
						intent = new Intent(context, AirlineLiveFlightListActivity.class);
					else
						intent = new Intent(context, AirlineCompanySelectActivity.class);

					intent.putExtra("strSelectedAirport", strAirportName);
					intent.putExtra("nFlightType", nFlightType);
					intent.putExtra("strInputFlightNumber", strInputFlightNum);
					intent.putExtra("isSearchByFlightNum", isSearchByFlightNum);
					intent.putExtra("strSearchResult", result.toString());
					
					context.startActivity(intent);
				}
			}
		}
		
		@Override
		protected void onCancelled() {
			DebugHelper.debugLog(this.getClass().getSimpleName(), "LiveFlightListTask is cancelled by user.");
		}

		@Override
		protected JSONArray doInBackground(Void... params) {
			WebSearch webSearch = new WebSearch(context);
			// Only the airport id and flight type are sent. The typed flight number is passed on
			// in the intent for the next screen.
			return webSearch.getAirlinesByAirportID(nAirportID, nFlightType);
		}
	}
}
