/*
 * Builds a train search form: two spinners that open an expandable station list grouped by city,
 * rows for date, time period and vehicle types, and a search button that runs a web query and
 * opens the result list. Station and vehicle data come from one of three sources, tried in this
 * order: the Conf retained across a configuration change, the JSON cache written on pause, or a
 * fresh load of local city data plus web calls for the nearest city's stations and the vehicle
 * types. After any of these, the parallel lists are filled, setViews builds both adapters and
 * loadDefaultSettings picks the defaults. The vehicle arrays are rebuilt from the lists each time.
 * Other cities' stations are fetched when their group is first opened, and new names are added to
 * the shared name-to-id map that the search uses.
 */
package com.tortafen.gotcha.transit.timetable;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ExpandableListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.tortafen.gotcha.transit.LocationService;
import com.tortafen.gotcha.transit.R;
import com.tortafen.gotcha.transit.ui.framework.BaseActivity;
import com.tortafen.gotcha.transit.util.CommonExListAdapter;
import com.tortafen.gotcha.transit.util.DebugHelper;
import com.tortafen.gotcha.transit.util.LocalDataHelper;
import com.tortafen.gotcha.transit.util.Macro;
import com.tortafen.gotcha.transit.webservice.WebSearch;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Form state lives in plain fields shared by the anonymous listeners and the load tasks; the
 * first-load doInBackground writes the vehicle lists and arrays directly.
 */
public class TrainSearchActivity extends BaseActivity {

	// whether data is cached when paused
	private boolean doCacheData = true;
	
	// Tags for view
	static final int TAG_TRAIN_DEPARTURE = 0;
	/**
	 * Spinner tags are read back in the touch listener and compared in selectStation and
	 * showStationSelectDialog, where any value other than departure counts as arrival.
	 */
	static final int TAG_TRAIN_ARRIVAL = 1;
	/**
	 * Row tags reuse the values 0 to 2, but they are only read by the row listeners, never by the
	 * spinner code.
	 */
	static final int TAG_SELECT_DEPARTURE_DATE = 0;
	static final int TAG_SELECT_TIME_PERIOD = 1;
	static final int TAG_SELECT_VEHICLES = 2;

	// Datas
	LinkedList<Integer> cityIDs;
	/**
	 * Index-aligned with arrVehicles and selectedVehicles; the search sums the entries whose index
	 * is checked.
	 */
	Integer[] nBinraryTrainType;
	/**
	 * Display names for the vehicle dialog, copied from trainTypes whenever the lists are loaded.
	 */
	String[] arrVehicles;
	/**
	 * Filled by both station loaders; a repeated station name keeps the id put last.
	 */
	LinkedHashMap<String, Integer> mapNameID;	// key: station name, value: station id
	/**
	 * Position in cityIDs, cities and stationsOfCity of the group opened by default; stored in
	 * Conf so a restart selects the same group.
	 */
	int initSelectedGroupIndex;
	/**
	 * Only set on the first-load path, where it picks which city's stations are fetched.
	 */
	int nNearestCityID;

	
	/**
	 * Group labels, index-aligned with cityIDs and stationsOfCity.
	 */
	private LinkedList<String> cities;
	CommonExListAdapter adapDepart;
	CommonExListAdapter adapArrival;
	
	/**
	 * One station list per city; a list stays empty until that city is loaded.
	 */
	LinkedList<List<String>> stationsOfCity;

	/**
	 * Index-aligned with trainTypes; the source for nBinraryTrainType.
	 */
	LinkedList<Integer> trainTypeIDs;
	private LinkedList<String> trainTypes;
	// Views
	Spinner spDepart;
	Spinner spArrival;
	TextView textDayOfWeek;
	TextView textTimePeriod;
	TextView textVehicles;
	ArrayList<String> listDayOfWeek;
	/**
	 * The position of the shown text in this list is the time period code sent with the search.
	 */
	ArrayList<String> listTimePeriod;
	/**
	 * Same length as arrVehicles; replaced as a whole when the vehicle dialog is confirmed.
	 */
	boolean[] selectedVehicles;
	// Dates
	int startYear, startMonth, startDay;
	/**
	 * The formatted date shown on the date row, kept in step with the three int fields through
	 * getDate.
	 */
	String startDate;
	
	static {
		// Runs once when the class is loaded, before any instance exists; if the library cannot be
		// found the class fails to load.
		System.loadLibrary("GotchaTransit");
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate so the flag already holds while the base class creates itself.
		mLocationServiceEnabled = true;
		// The start date fields must be set before getDate runs, because it formats these fields.
		Calendar c = Calendar.getInstance();
		startYear = c.get(Calendar.YEAR);
		startMonth = c.get(Calendar.MONTH);
		startDay = c.get(Calendar.DAY_OF_MONTH);
		startDate = getDate();
		// In a new instance the data lists are still null here, so the setViews call below builds
		// no adapters; they are built once the data is set.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.common_search_form_5);
		findViews();
		setViews();

		// A Conf kept by onRetainNonConfigurationInstance is reused directly. The arrays are not
		// part of Conf and are rebuilt from its lists, and the vehicle selection restarts with
		// every vehicle checked.
		// A first load still running when the activity was recreated has no stations yet for the
		// selected city, so it starts again.
		Object data = getLastNonConfigurationInstance();
		// The cast holds because onRetainNonConfigurationInstance only ever returns a Conf.
		if (data == null || ((Conf) data).stationsOfCity.get(((Conf) data).initSelectedGroupIndex).isEmpty())
			getStationContents();		// will set views after loading data ...
		else {
			// set from back-up data ...
			Conf mConf = (Conf) data;
			this.cityIDs = mConf.cityIDs;
			this.cities = mConf.cities;
			this.trainTypeIDs = mConf.trainTypeIDs;
			this.trainTypes = mConf.trainTypes;
			this.stationsOfCity = mConf.stationsOfCity;
			this.mapNameID = mConf.mapNameID;
			this.initSelectedGroupIndex = mConf.initSelectedGroupIndex;
			
			// toArray fills the presized array and returns it, so the vehicle arrays match the
			// list order index by index.
			nBinraryTrainType = new Integer[trainTypeIDs.size()];
			nBinraryTrainType = trainTypeIDs.toArray(nBinraryTrainType);
			arrVehicles = new String[trainTypes.size()];
			arrVehicles = trainTypes.toArray(arrVehicles);
			// Starts all false; loadDefaultSettings then checks every vehicle.
			this.selectedVehicles = new boolean[arrVehicles.length];
			setViews();
			this.loadDefaultSettings(initSelectedGroupIndex);
		}
	}

	/**
	 * Calendar months are zero-based, hence the +1. A one-digit month or day takes the "-0"
	 * prefix, a two-digit one "-". For example, startMonth 2 and startDay 5 give year, then "-03",
	 * then "-05".
	 */
	private String getDate() {
		String[] pre = new String[] { "-", "-0" };
		int monthPreIndex = Integer.toString(startMonth + 1).length() == 2 ? 0 : 1;
		int dayPreIndex = Integer.toString(startDay).length() == 2 ? 0 : 1;
		return Integer.toString(startYear) + pre[monthPreIndex] + Integer.toString(startMonth + 1) + pre[dayPreIndex] + Integer.toString(startDay);
	}
	
	/**
	 * Every pause writes the current lists as Conf JSON under "train_cache", which a later fresh
	 * start reads in getStationContents; doCacheData blocks this while the first load is running
	 * or after it fails.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		if (doCacheData)
			LocalDataHelper.saveCache(this, "train_cache", backupCacheConf().toString());
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		// Handed to the next instance through getLastNonConfigurationInstance; backupCacheConf
		// copies references, so the next instance gets these same list objects.
		return backupCacheConf();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Serves dialog ids passed to showDialog, such as the incorrect-input dialog raised by the
		// search button.
		return Macro.createDialog(this, id);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The single menu entry swaps departure and arrival; onOptionsItemSelected handles it.
		menu.add(Menu.NONE, Macro.MENU_SWITCH_END_POINT, Menu.NONE, R.string.options_menu_switch_end_points)
				.setIcon(R.drawable.ic_menu_refresh); 
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean bHandled = true;
		switch (item.getItemId()) {
		// Both positions are read before anything changes, because selecting a departure disables
		// a child in the arrival adapter and may clear the arrival.
		case Macro.MENU_SWITCH_END_POINT:
			// switch end-points
			if (adapDepart == null || adapArrival == null) break;
			// get selected positions
			int groupPosDepart = adapDepart.getSelectedGroupPosition();
			int childPosDepart = adapDepart.getSelectedChildPosition();
			int groupPosArrival = adapArrival.getSelectedGroupPosition();
			int childPosArrival = adapArrival.getSelectedChildPosition();
			boolean hasSelectedDepart = adapDepart.hasSelectedChild();
			boolean hasSelectedArrival = adapArrival.hasSelectedChild();
			
			// The old arrival becomes the departure. If that clears the arrival because the names
			// match, the next block sets the arrival again from the old departure.
			if (hasSelectedArrival)
				try {
					selectStation(TAG_TRAIN_DEPARTURE, groupPosArrival, childPosArrival);
				} catch (Exception e) {
					e.printStackTrace();
				}
			else {
				// With no arrival selected there is nothing to move, so the departure goes back to
				// the placeholder.
				setSpinnerContent(spDepart, null, true);
				adapDepart.clearSelection();
			}
			// The old departure becomes the arrival; otherwise the arrival is reset.
			if (hasSelectedDepart)
				try {
					selectStation(TAG_TRAIN_ARRIVAL, groupPosDepart, childPosDepart);
				} catch (Exception e) {
					e.printStackTrace();
				}
			else {
				setSpinnerContent(spArrival, null, true);
				adapArrival.clearSelection();
			}
			break;
		default: 
			bHandled = false; 
			break;
		}
		return bHandled;
	}
	
	/**
	 * Copies field references, not contents, so the Conf sees any later change to the lists and
	 * map.
	 */
	private Conf backupCacheConf() {
		Conf mConf = new Conf();
		mConf.cityIDs = this.cityIDs;
		mConf.cities = this.cities;
		mConf.trainTypeIDs = this.trainTypeIDs;
		mConf.trainTypes = this.trainTypes;
		mConf.stationsOfCity = this.stationsOfCity;
		mConf.mapNameID = this.mapNameID;
		mConf.initSelectedGroupIndex = this.initSelectedGroupIndex;
		return mConf;
	}
	
	/**
	 * Titles, tags and listeners are set on each inflated row; the tag decides what that row's
	 * listener does.
	 */
	private void findViews() {
		View v;
        // spinner part
    	v = findViewById(R.id.spinner_search_part);
        ((TextView) v.findViewById(R.id.spinner_1_title)).setText(R.string.stop_departure);
        ((TextView) v.findViewById(R.id.spinner_2_title)).setText(R.string.stop_arrival);
        spDepart = (Spinner) v.findViewById(R.id.spinner_1);
        spArrival = (Spinner) v.findViewById(R.id.spinner_2);
        spDepart.setPromptId(R.string.select_stop_departure);
        spArrival.setPromptId(R.string.select_stop_arrival);
        spDepart.setTag(TAG_TRAIN_DEPARTURE);
        spArrival.setTag(TAG_TRAIN_ARRIVAL);
        // Both spinners share one touch listener, which opens the station dialog in place of the
        // spinner's own popup.
        spDepart.setOnTouchListener(spTouchListener);
        spArrival.setOnTouchListener(spTouchListener);
    	// list part
		((ViewStub) findViewById(R.id.divider1)).inflate();
    	v = ((ViewStub) findViewById(R.id.item1)).inflate();
    	v.setBackgroundResource(android.R.drawable.list_selector_background);
    	v.setFocusable(true);
    	v.setTag(TAG_SELECT_DEPARTURE_DATE); 
    	v.setOnClickListener(dateClickListener);
    	TextView text = (TextView) v.findViewById(R.id.list_title);
    	text.setText(R.string.departure_date);
    	text.setTextAppearance(this, android.R.style.TextAppearance_Medium);
    	// This summary text is the displayed date, and the search button reads the date back from
    	// it.
    	textDayOfWeek = (TextView) v.findViewById(R.id.list_summary);
    	
		((ViewStub) findViewById(R.id.divider2)).inflate();
    	v = ((ViewStub) findViewById(R.id.item2)).inflate();
    	v.setBackgroundResource(android.R.drawable.list_selector_background);
    	v.setFocusable(true);
    	v.setTag(TAG_SELECT_TIME_PERIOD); 
    	v.setOnClickListener(rowClickListener);
    	TextView text1 = (TextView) v.findViewById(R.id.list_title);
    	text1.setText(R.string.taking_time);
    	text1.setTextAppearance(this, android.R.style.TextAppearance_Medium);
    	// The time period summary; its text is looked up in listTimePeriod both by the choice
    	// dialog and by the search.
    	textTimePeriod = (TextView) v.findViewById(R.id.list_summary);

		((ViewStub) findViewById(R.id.divider3)).inflate();
    	v = ((ViewStub) findViewById(R.id.item3)).inflate();
    	v.setBackgroundResource(android.R.drawable.list_selector_background);
    	v.setFocusable(true);
    	v.setTag(TAG_SELECT_VEHICLES); 
    	v.setOnClickListener(rowClickListener); 
    	TextView text2 = (TextView) v.findViewById(R.id.list_title);
    	text2.setText(R.string.taking_time);
    	text2.setText(R.string.train_vehicles_title);
    	text2.setTextAppearance(this, android.R.style.TextAppearance_Medium);
    	// The vehicles summary shows the checked names joined by getVehicleString.
    	textVehicles = (TextView) v.findViewById(R.id.list_summary);
		// bottom
		Button button = (Button) findViewById(R.id.button_search);
		button.setOnClickListener(btnClickListener);

		// auto views
		Resources res = getResources();
		// Must be loaded before loadDefaultSettings and the time period dialog, which both index
		// into it.
		listTimePeriod = new ArrayList<String>(Arrays.asList(res.getStringArray(R.array.timePeriod)));
	
	}
	
	/**
	 * Each call builds two new adapters over the same city and station list objects, so any
	 * earlier selections in the adapters are dropped.
	 */
	private void setViews() {
		// if city or stations is empty, views will never be set
		if (this.cities != null && this.stationsOfCity != null) {
			// set adapters ...
			adapDepart = new CommonExListAdapter(this, cities, stationsOfCity);
			adapArrival = new CommonExListAdapter(this, cities, stationsOfCity);
		}
	}
	
	/**
	 * Runs after the data and adapters are set. Departure defaults to the first station of the
	 * given group, arrival to the placeholder, date to startDate, and time period to the entry at
	 * Macro.getCurrentTimePeriod. All vehicles start checked.
	 */
	private void loadDefaultSettings(int initSelectedGroup) {
    	if (adapDepart != null && adapArrival != null) {
			// 1) departure
        	try {
				// Any exception from the adapter is printed, and the departure stays as it was.
				selectStation(TAG_TRAIN_DEPARTURE, initSelectedGroup, 0);
			} catch (Exception e) {
				e.printStackTrace();
			}
    		// 2) arrival: reset to unselected
    		setSpinnerContent(spArrival, null, true);
    	}
		// 3) date
		textDayOfWeek.setText(startDate);
		// 4) time period
		textTimePeriod.setText(listTimePeriod.get(Macro.getCurrentTimePeriod()));
		// 5) vehicles
		Arrays.fill(selectedVehicles, true);
		// With all vehicles checked, the summary lists every vehicle name.
		textVehicles.setText(getVehicleString(arrVehicles, selectedVehicles));
	}
    
	/**
	 * Joins the names whose flag is set, separated by "、". Items A, B, C with flags true, false,
	 * true give "A、C", and no flags set give "". The loop follows checkedItems, so items must be
	 * at least as long.
	 */
	private static String getVehicleString(String[] items, boolean[] checkedItems) {
    	StringBuilder sb = new StringBuilder();
		boolean isNotFirstItem = false;
		for (int i = 0; i < checkedItems.length; i++) {
			if (checkedItems[i]) {
				if (isNotFirstItem) sb.append("、");
				isNotFirstItem = true;
				sb.append(items[i]);
			}
		}
		return sb.toString();
	}
	
	/**
	 * Uses the cache when it has all seven entries that Conf.toString writes; otherwise it starts
	 * from local city data and loads stations and vehicle types in the background.
	 */
	private void getStationContents() {		
    	JSONArray cache = LocalDataHelper.getCache(this, "train_cache");
    	
    	// Conf.toString always writes seven entries, so a shorter array counts as no cache.
    	if ( cache.length() < 7) {
            // get city data from local database (for offline mode).
            LinkedHashMap<Integer, String> cityMap = LocalDataHelper.getCityData(this);		            
            // LinkedHashMap keeps insertion order, so the group order follows getCityData.
            cityIDs = new LinkedList<Integer>(cityMap.keySet());
            cities = new LinkedList<String>();
            trainTypeIDs = new LinkedList<Integer>();
            trainTypes = new LinkedList<String>();
            stationsOfCity = new LinkedList<List<String>>();
            mapNameID = new LinkedHashMap<String, Integer>();
            
            // cities excluded from train search
    		cityIDs.remove(new Integer(23));
    		// The boxed Integer arguments select remove(Object), which matches by value; a plain
    		// int would select remove(int) and drop by position.
    		cityIDs.remove(new Integer(24));
    		cityIDs.remove(new Integer(25));

    		// cities and stationsOfCity are built index-aligned with the filtered cityIDs, each
    		// city starting with an empty station list.
    		for (Integer cityID : cityIDs) {
    			cities.add(cityMap.get(cityID));
    			stationsOfCity.add(new LinkedList<String>());
    		}
            
            // If the nearest city is not in the filtered list, indexOf gives -1 and the first
            // group and its city are used instead.
            this.nNearestCityID = LocationService.getNearestCityID(this);
            this.initSelectedGroupIndex = cityIDs.indexOf(nNearestCityID);
            if (initSelectedGroupIndex == -1) {
            	initSelectedGroupIndex = 0;
            	this.nNearestCityID = cityIDs.get(0);
            }
            // Read on the main thread before the task starts and captured as finals for
            // doInBackground.
            final double dNowLat = LocationService.getLatitude(this);
            final double dNowLon = LocationService.getLongitude(this);			
			// The progress dialog is tied to the task: dismissing it cancels the task, and
			// cancelling finishes the activity.
			AsyncTask<Void, Void, List<String>> task = new AsyncTask<Void, Void, List<String>>() {

				private Dialog mDialog;
	
				@Override
				protected void onPreExecute() {
					// Nothing is cached while the lists are being filled.
					doCacheData = false;
					mDialog = Macro.createDialog(TrainSearchActivity.this, Macro.DIALOG_PROGRESS);
					mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
						
						@Override
						public void onDismiss(DialogInterface dialog) {
							// cancel(true) leads to onCancelled, which finishes the activity
							// without caching.
							cancel(true);
						}
					});
					mDialog.show();
				}
				
				@Override
				protected List<String> doInBackground(Void... params) {
					// stations
					WebSearch webSearch = new WebSearch(mDialog.getContext());
					// Only the nearest city is fetched here; the other cities are fetched from the
					// station dialog when their group opens.
					JSONArray response = webSearch.getStationsByLoc(WebSearch.CATEGORY_ID_TRAIN, nNearestCityID, "", dNowLat, dNowLon);
					LinkedList<String> mStations = new LinkedList<String>() ;
					int length = response.length();
					// An entry without an int "id" or a string "name" is printed and skipped.
					for (int i=0; i<length; i++) {
						JSONObject jsonObj;
						int id; 
						String name;
						try {
							jsonObj = response.getJSONObject(i);
							id = jsonObj.getInt("id");
							// Trimmed names become the map keys, and the search looks ids up by
							// the exact text the spinner shows.
							name = jsonObj.getString("name").trim();
						} catch (JSONException e) {
							e.printStackTrace();
							continue;
						}
						mStations.add(name);
						mapNameID.put(name, id);
					}
					// train_vehicle
		            JSONArray trainType = webSearch.getTaiTrainCarClass();
		            length = trainType.length();
		            for (int i=0; i<length; i++) {
		            	JSONObject jsonObj;
						int id;
			            String name;
						try {
							jsonObj = trainType.getJSONObject(i);
							// Each type's "BinraryTrainType" value is stored as is; the search
							// adds up the checked ones.
							id = jsonObj.getInt("BinraryTrainType");
							name = jsonObj.getString("CarClassName").trim();
						} catch (JSONException e) {
							e.printStackTrace();
							continue;
						}	
						trainTypeIDs.add(id);
						trainTypes.add(name);
		            }
					// The arrays and a new all-false selection are rebuilt from the lists just
					// filled, before onPostExecute uses them.
					nBinraryTrainType = new Integer[trainTypeIDs.size()];
					nBinraryTrainType = trainTypeIDs.toArray(nBinraryTrainType);
					arrVehicles = new String[trainTypes.size()];
					arrVehicles = trainTypes.toArray(arrVehicles);
					selectedVehicles = new boolean[arrVehicles.length];
					
					return mStations;
				}
				
				@Override
				protected void onCancelled() {
					// A cancelled first load closes the activity, and doCacheData stays false so
					// the pause that follows writes nothing.
					doCacheData = false;
					finish();
				}
				
				@Override
				protected void onPostExecute(List<String> result) {
					try {
						// dismiss can throw IllegalArgumentException when the dialog's window is
						// gone, and that is ignored. The dismiss listener's cancel comes after
						// completion and has no effect.
						mDialog.dismiss();
					} catch (IllegalArgumentException e) {
						// just do nothing ...
					} 
					// Only the nearest city's group gets stations now, and other groups stay empty
					// until opened in the station dialog. An empty result, stations or vehicle
					// types, ends the activity without caching.
					if (result.size() > 0 && trainTypes.size() > 0) {
						// Caching is switched back on only once both the stations and the vehicle
						// types arrived.
						doCacheData = true;
						stationsOfCity.get(initSelectedGroupIndex).addAll(result);
						setViews();
						loadDefaultSettings(initSelectedGroupIndex);
					} else {
						// The hint uses the dialog's context, which is still valid after dismiss.
						Toast.makeText(mDialog.getContext(), R.string.search_result_parse_error_hint, Toast.LENGTH_LONG).show();
						doCacheData = false;
						finish();
					}
				}
			};         
			task.execute();
			
    	} else {
    		// The cache path runs synchronously, with no network call and no progress dialog.
    		Conf mConf = new Conf(cache);
    		this.cityIDs = mConf.cityIDs;
    		this.cities = mConf.cities;
    		this.trainTypeIDs = mConf.trainTypeIDs;
    		this.trainTypes = mConf.trainTypes;
    		this.stationsOfCity = mConf.stationsOfCity;
    		this.mapNameID = mConf.mapNameID;
    		this.initSelectedGroupIndex = mConf.initSelectedGroupIndex;
			// Same rebuild as in the task, since the cache holds only the lists, not the arrays.
			nBinraryTrainType = new Integer[trainTypeIDs.size()];
			nBinraryTrainType = trainTypeIDs.toArray(nBinraryTrainType);
			arrVehicles = new String[trainTypes.size()];
			arrVehicles = trainTypes.toArray(arrVehicles);
			selectedVehicles = new boolean[arrVehicles.length];
    		setViews();
    		loadDefaultSettings(initSelectedGroupIndex);
    	}
	}

	/**
	 * For departure, selects the child in the departure adapter and disables the same position in
	 * the arrival adapter, so one station can't be both ends. For arrival, it only selects and
	 * shows it. Nothing happens until both adapters exist.
	 */
	void selectStation(int tag, int groupPosition, int childPosition) throws Exception {
		if (adapDepart != null && adapArrival != null) {
			if (tag == TAG_TRAIN_DEPARTURE) {
				// departure stop
				String strSelectedItem = (String) adapDepart.selectChild(groupPosition, childPosition);
				// Only the arrival adapter gets a disabled child; the departure side disables
				// nothing.
				adapArrival.disableChild(groupPosition, childPosition);
				setSpinnerContent(spDepart, strSelectedItem, false);
				// clear arrival if same as departure
				if (strSelectedItem.equals(spArrival.getSelectedItem())) {
					setSpinnerContent(spArrival, null, true);
					adapArrival.clearSelection();
				}
			} else {
				// arrival stop
				// set text
				String strSelectedItem = (String) adapArrival.selectChild(groupPosition, childPosition);
				// update selection to graphic
				setSpinnerContent(spArrival, strSelectedItem, false);
			}
		}
	}

	/**
	 * The spinner gets a one-item adapter, so its selected item is exactly the shown text. The
	 * search reads station names from it. With reset the placeholder is shown and content is
	 * ignored.
	 */
	private void setSpinnerContent(Spinner spinner, String content, boolean reset) {
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item,
				new String[] { reset ? getString(R.string.select_stop) : content });
		// A null spinner is passed over; the adapter is still built.
		if (spinner != null) spinner.setAdapter(adapter);
	}

	/**
	 * Shows the departure or arrival adapter, as the tag picks, in a full-screen dialog. When a
	 * child was already selected, its group is expanded and the list scrolls to it.
	 */
	void showStationSelectDialog(final int tag) {
		if (adapDepart == null || adapArrival == null) return;
		ExpandableListView mExListView = (ExpandableListView) View.inflate(this, 
					R.layout.common_expandablelistview, null);
		mExListView.setChildDivider(mExListView.getDivider());
		// The dialog shows the adapter itself, not a copy, so selections made in it stay in the
		// adapter.
		CommonExListAdapter adapter = tag == TAG_TRAIN_DEPARTURE ? adapDepart : adapArrival;
		mExListView.setAdapter(adapter);
		// highlight select item && expand group
		if (adapter.hasSelectedChild()) {
			int groupPos = adapter.getSelectedGroupPosition();
			int childPos = adapter.getSelectedChildPosition();
			// The group must be expanded first, or the child can't be selected and scrolled to.
			mExListView.expandGroup(groupPos);	// expand downwards
			mExListView.setSelectedChild(groupPos, childPos, true);	// scrolling to it
		}

		// choosing ID
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(tag == TAG_TRAIN_DEPARTURE ? R.string.select_stop_departure
				: R.string.select_stop_arrival);
		builder.setView(mExListView);
		final AlertDialog mDialog = builder.create();
		// A child click selects the station through selectStation, which also updates the spinner,
		// then closes the dialog.
		mExListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			
			@Override
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {
				// selecting
				try {
					selectStation(tag, groupPosition, childPosition);
				} catch (Exception e) {
					e.printStackTrace();
				}
				mDialog.dismiss();
				return true;	// DO NOT let group collapse or expand
			}
		});
		// Opening a group that has no stations yet starts StationsLoadMoreTask for that city, and
		// returning false lets the group expand anyway.
		mExListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
			
			@Override
			public boolean onGroupClick(ExpandableListView parent, View v,
					int groupPosition, long id) {
				// Whichever adapter this dialog shows, departure or arrival.
				CommonExListAdapter dialogAdapter = tag == TAG_TRAIN_DEPARTURE ? TrainSearchActivity.this.adapDepart
						: TrainSearchActivity.this.adapArrival;
				// get stops to fill expandablelistview immediately (avoid scrolling problem)
				if (dialogAdapter.getChildrenCount(groupPosition) == 0) {
					// obtain stops for this city
					Context ctx = v.getContext();
					// Group positions index cityIDs, because the groups are built from the same
					// ordered list.
					int cityID = cityIDs.get(groupPosition);
				    double dNowLat = LocationService.getLatitude(ctx);
				    double dNowLon = LocationService.getLongitude(ctx);
					// The task gets the activity's mapNameID object, so names loaded here become
					// usable for the search.
					StationsLoadMoreTask task = new StationsLoadMoreTask(
							ctx, 
							dialogAdapter, 
							groupPosition, 
							dNowLat,
							dNowLon,
							mapNameID);
					task.execute(cityID);
				}
				// False keeps the default expand and collapse behaviour.
				return false;	// group expand or collapse
			}
		});
		// Makes the dialog window full-screen before it is shown.
		mDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		mDialog.show();
	}
	
	
	/**
	 * On ACTION_UP the event is turned into ACTION_CANCEL before the spinner sees it, so the
	 * spinner's own popup doesn't open, and the station dialog opens in its place. Returning false
	 * still passes the changed event to the spinner.
	 */
	private View.OnTouchListener spTouchListener = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_UP) {
				event.setAction(MotionEvent.ACTION_CANCEL);
				int tag = (Integer) v.getTag();
				showStationSelectDialog(tag);
			}
			return false;
		}
	};
	
	/**
	 * The picker opens at the current start fields; setting a date updates them, startDate and the
	 * row text.
	 */
	private View.OnClickListener dateClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			DatePickerDialog datePicker = new DatePickerDialog(TrainSearchActivity.this, 
					new DatePickerDialog.OnDateSetListener() {
						@Override
						public void onDateSet(DatePicker view, int year,
								int monthOfYear, int dayOfMonth) {
							startYear = year;
							startMonth = monthOfYear;
							startDay = dayOfMonth;
							// Re-formatted so the zero padding matches the startDate built in
							// onCreate.
							startDate = getDate();
							textDayOfWeek.setText(startDate);
						}
			}, startYear, startMonth, startDay);
			datePicker.show();
		}
	};

	/**
	 * The tag decides between the single-choice time period dialog and the multi-choice vehicle
	 * dialog; any other tag shows an empty dialog.
	 */
	private View.OnClickListener rowClickListener = new View.OnClickListener() {
		
		@SuppressWarnings("deprecation")
		@Override
		public void onClick(View v) {
			AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
			int tag = (Integer) v.getTag();
			switch (tag) {
			case TAG_SELECT_TIME_PERIOD:
				// dialog for choosing time
				builder.setTitle(R.string.taking_time);
				// The pre-checked entry is the position of the shown text in listTimePeriod; -1
				// leaves nothing checked.
				builder.setSingleChoiceItems(
						R.array.timePeriod, 
						listTimePeriod.indexOf(textTimePeriod.getText()),
						new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// The chosen text goes into the row, where the search later turns
								// it back into an index.
								textTimePeriod.setText(listTimePeriod.get(which));
								dialog.dismiss();
							}
						});
					break;

				case TAG_SELECT_VEHICLES:
					// The dialog edits a clone, so Cancel leaves selectedVehicles as it was.
					final boolean[] checkedItems = selectedVehicles.clone();
					builder.setTitle(R.string.train_vehicles_title);
					builder.setMultiChoiceItems(
							arrVehicles, // <- view. MUST come with
							checkedItems, // <- data. MUST come with
							new DialogInterface.OnMultiChoiceClickListener() { 
								
								@Override
								public void onClick(DialogInterface dialog, int which,
										boolean isChecked) {
									checkedItems[which] = isChecked;
								}
							});
					builder.setPositiveButton(R.string.confirm,
							new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// Confirm makes the clone the new selection and updates the
									// summary.
									selectedVehicles = checkedItems;
									textVehicles.setText(getVehicleString(arrVehicles, checkedItems));
								}
							});
					builder.setNegativeButton(R.string.cancel, null);
					break;
				default:
					break;
				}
				AlertDialog dialog = builder.create();
				// Makes the chosen dialog's window full-screen.
				dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
						WindowManager.LayoutParams.FLAG_FULLSCREEN);
				dialog.show();
		}
	};
	
	/**
	 * Blocks the search unless both stations and at least one vehicle are chosen. Then it turns
	 * the form values into ids and codes and starts the background search.
	 */
	private View.OnClickListener btnClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			boolean selectNoneOfVehicles = true;
			for (boolean selected: selectedVehicles) {
				if (selected) {
					selectNoneOfVehicles = false;
					break;
				}
			}
			// Both adapters must hold a selected child; otherwise the incorrect-input dialog is
			// shown.
			if (!adapDepart.hasSelectedChild() || !adapArrival.hasSelectedChild() || selectNoneOfVehicles) {
				showDialog(Macro.DIALOG_INCORRECT_INPUT);
				return;
			}

			String strDayOfWeek = textDayOfWeek.getText().toString();
	        int nDateTypeTmp = 0;
			// The date type is the id whose value equals the shown date text. With no match it
			// stays 0, and with several matches the last one wins.
			LinkedHashMap<Integer, String> dateMap = LocalDataHelper.getDateType();
			for (Integer id: dateMap.keySet()) {
				if (dateMap.get(id).equals(strDayOfWeek))
					nDateTypeTmp = id;
			}
			
			int nTrainTypeTmp = 0;
			try {
				// The checked values are added up. For values 1, 2 and 4 with the first and third
				// checked, the sum is 5. An index past the end of selectedVehicles throws, is
				// printed, and keeps the partial sum.
				for (int i=0; i<nBinraryTrainType.length; i++) {
					if (selectedVehicles[i])
						nTrainTypeTmp += nBinraryTrainType[i];
				}
			}  catch (ArrayIndexOutOfBoundsException e) {
				// train types don't match the selection, just do nothing.
				e.printStackTrace();
			}
			
			// Names come from each spinner's single item, as set by setSpinnerContent.
			String strDepartName = spDepart.getSelectedItem().toString();
			String strArrivalName = spArrival.getSelectedItem().toString();
			// Unboxes the id looked up by name; the name must be a key in mapNameID.
			int nDepartID = mapNameID.get(strDepartName);
			int nArrivalID = mapNameID.get(strArrivalName);
			int nDateType = nDateTypeTmp;
			// The index of the shown text in listTimePeriod is the time period code.
			int nTimePeriod = listTimePeriod.indexOf(textTimePeriod.getText());
			int nTrainType = nTrainTypeTmp;
			// Rebuilt from the date fields, giving the same text the date row shows.
			String startDate = getDate();
			
			try {
				showTrainLineList(v.getContext(), 
						nDepartID, nArrivalID, strDepartName, strArrivalName,
						nDateType, nTimePeriod, nTrainType, startDate);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	
	/**
	 * Static and driven only by its arguments, so any Context holding these ids and names can
	 * start the search.
	 */
	public static void showTrainLineList(final Context context,
			int nDepartID, int nArrivalID, String strDepartName, String strArrivalName,
			int nDateType, int nTimePeriod, int nTrainType, String startDate) throws Exception {
		
		TrainLineListTask task = 
				new TrainLineListTask(context,
						nDepartID, nArrivalID, strDepartName, strArrivalName,
						nDateType, nTimePeriod, nTrainType, startDate);
		// The task shows progress, fetches the lines and opens the list activity when there are
		// results.
		task.execute();
	}

	
	/*****************************************************************************************************
	 * backup cache data configuration
	 *****************************************************************************************************/
	
	class Conf {
		/**
		 * The field order matches the JSON layout written by toString, entries 0 to 6.
		 */
		LinkedList<Integer> cityIDs;
		LinkedList<String> cities;
		LinkedList<Integer> trainTypeIDs;
		LinkedList<String> trainTypes;
		LinkedList<List<String>> stationsOfCity;
		LinkedHashMap<String, Integer> mapNameID;
		int initSelectedGroupIndex;
		
		public Conf(){}
		
		/**
		 * A missing or wrong-typed entry gives an empty collection, and a missing index 6 gives
		 * group 0. So even a short array builds a Conf, but getStationContents only passes arrays
		 * of seven or more.
		 */
		public Conf(JSONArray data) {
			/* 
			 * restore data in the order written by toString()
			 **/
			JSONArray jsonIDs = data.optJSONArray(0);
			if (jsonIDs != null) {
				LinkedList<Integer> list = new LinkedList<Integer>();
				int length = jsonIDs.length();
				for (int i = 0; i < length; i++) {
					list.add(jsonIDs.optInt(i));
				}
				cityIDs = list;				
			} else 
				cityIDs = new LinkedList<Integer>();
			
			JSONArray jsonNames = data.optJSONArray(1);
			if (jsonNames != null) {
				LinkedList<String> list = new LinkedList<String>();
				int length = jsonNames.length();
				for (int i = 0; i < length; i++) {
					list.add(jsonNames.optString(i));
				}
				cities = list;				
			} else 
				cities = new LinkedList<String>();
			
			JSONArray jsonTrainTypeIDs = data.optJSONArray(2);
			if (jsonTrainTypeIDs != null) {
				LinkedList<Integer> list = new LinkedList<Integer>();
				int length = jsonTrainTypeIDs.length();
				for (int i = 0; i < length; i++) {
					list.add(jsonTrainTypeIDs.optInt(i));
				}
				trainTypeIDs = list;				
			} else 
				trainTypeIDs = new LinkedList<Integer>();
			
			JSONArray jsonTrainTypes = data.optJSONArray(3);
			if (jsonTrainTypes != null) {
				LinkedList<String> list = new LinkedList<String>();
				int length = jsonTrainTypes.length();
				for (int i = 0; i < length; i++) {
					list.add(jsonTrainTypes.optString(i));
				}
				trainTypes = list;				
			} else 
				trainTypes = new LinkedList<String>();
			
			JSONArray jsonStations = data.optJSONArray(4);
			if ( jsonStations != null) {
				LinkedList<List<String>> list = new LinkedList<List<String>>();
				for (int i = 0; i < jsonStations.length(); i++) {
					LinkedList<String> stations = new LinkedList<String>();
					JSONArray jStations = null;
					try {
						// Each station group is read as a string and parsed again; a group that
						// doesn't parse becomes an empty list.
						jStations = new JSONArray(jsonStations.optString(i));
					} catch (JSONException e) {
						// do nothing, create nothing
					}
					if (jStations != null)
						for (int j = 0; j < jStations.length(); j++)
							stations.add(jStations.optString(j));
					list.add(stations);
				}
				stationsOfCity = list;
			} else 
				stationsOfCity = new LinkedList<List<String>>();

			// A JSON object key is unique, so each station name is restored once with its id.
			JSONObject jsonMap = data.optJSONObject(5);
			LinkedHashMap<String, Integer> map = new LinkedHashMap<String, Integer>();
			if (jsonMap != null) {
				JSONArray names = jsonMap.names();
				if (names != null) {
					int length = names.length();
					for (int i=0; i<length; i++) {
						String name = names.optString(i);
						map.put(name, jsonMap.optInt(name));
					}
				}
			}
			mapNameID = map;
			
			// optInt gives 0 when the entry is missing or not a number.
			initSelectedGroupIndex = data.optInt(6);		
		}
		
		@Override
		public String toString() {
			// Writes seven entries in the order the JSONArray constructor reads them: the four
			// lists, the nested station lists, the name-to-id object and the group index.
			JSONArray result = new JSONArray();
			result.put(new JSONArray(this.cityIDs));
			result.put(new JSONArray(this.cities));
			result.put(new JSONArray(this.trainTypeIDs));
			result.put(new JSONArray(this.trainTypes));
			result.put(new JSONArray(this.stationsOfCity));
			result.put(new JSONObject(this.mapNameID));	// transform into {key:value, key:value}
			result.put(this.initSelectedGroupIndex);
			return result.toString();
		}
	}
	
	/*****************************************************************************************************
	 * async tasks
	 *****************************************************************************************************/
	static class StationsLoadMoreTask extends AsyncTask<Integer, Void, List<String>> {
		
		/**
		 * The dialog is made in the constructor and provides the context for the web client and
		 * the empty-result toast.
		 */
		private Dialog mDialog;
		private CommonExListAdapter adapter;
		private int groupPosition;
		private double dNowLat;
		private double dNowLon;
		private LinkedHashMap<String, Integer> mapNameID;
		
		/**
		 * The adapter, group position and map are references to the caller's objects, which
		 * onPostExecute and doInBackground change.
		 */
		public StationsLoadMoreTask(Context context,
				CommonExListAdapter adapter,
				int groupPosition,
				double dNowLat,
				double dNowLon,
				LinkedHashMap<String, Integer> mapNameID) {
			this.adapter = adapter;
			this.groupPosition = groupPosition;
			this.dNowLat = dNowLat;
			this.dNowLon = dNowLon;
			this.mapNameID = mapNameID;
			mDialog = Macro.createDialog(context, Macro.DIALOG_PROGRESS);
		}
		
		@Override
		protected void onPreExecute() {
			// Dismissing the progress dialog cancels the task, and then onPostExecute does not
			// run.
			mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					cancel(true);
				}
			});
			mDialog.show();
		}
		
		@Override
		protected void onCancelled() {
			// A cancelled load only logs, so the group stays empty, and opening it again starts a
			// new load.
			DebugHelper.debugLog("StationsLoadTask", "StationsLoadTask is cancelled by user.");
		}
		
		@Override
		protected List<String> doInBackground(Integer... params) {
			int cityID = params[0];
			
			// Fetches stations for the city id passed to execute, ordered against the given
			// coordinates.
			WebSearch webSearch = new WebSearch(mDialog.getContext());
			JSONArray response = webSearch.getStationsByLoc(WebSearch.CATEGORY_ID_TRAIN, cityID, "", dNowLat, dNowLon);
			LinkedList<String> mStations = new LinkedList<String>() ;
			// New names go into the shared activity map, which the search uses to find ids.
			LinkedHashMap<String, Integer> nameIDMap = this.mapNameID;
			int length = response.length();
			for (int i=0; i<length; i++) {
				JSONObject jsonObj;
				int id; 
				String name;
				try {
					jsonObj = response.getJSONObject(i);
					id = jsonObj.getInt("id");
					name = jsonObj.getString("name").trim();
				} catch (JSONException e) {
					e.printStackTrace();
					continue;
				}
				mStations.add(name);
				nameIDMap.put(name, id);
			}
			return mStations;
		}
		
		@Override
		protected void onPostExecute(List<String> result) {
			try {
				mDialog.dismiss();
			} catch (IllegalArgumentException e) {
				// just do nothing ...
			} 
			// Even an empty result is passed to addChildData; then the hint toast is shown.
			adapter.addChildData(groupPosition, result);
			// if empty: hint
			if (result.size() == 0)
				Toast.makeText(mDialog.getContext(), R.string.search_result_parse_error_hint, Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Runs the line search for one departure, arrival and date. It opens TrainLineListActivity
	 * with the form values and the raw result, or shows an error toast or a no-result dialog.
	 */
	static class TrainLineListTask extends AsyncTask<Void, Void, JSONArray> {
		
		private Dialog mDialog;
		private Context context;
		private int nDepartID;
		private int nArrivalID;
		private String strDepartName;
		private String strArrivalName; 
		private int nDateType;
		private int nTimePeriod;
		private int nTrainType;
		private String startDate;
		
		public TrainLineListTask(Context context,
				int nDepartID, int nArrivalID, String strDepartName,
				String strArrivalName, int nDateType, int nTimePeriod,
				int nTrainType, String startDate) {
			
			this.context = context;
			this.nDepartID = nDepartID;
			this.nArrivalID = nArrivalID;
			this.strDepartName = strDepartName;
			this.strArrivalName = strArrivalName;
			this.nDateType = nDateType;
			this.nTimePeriod = nTimePeriod;
			this.nTrainType = nTrainType;
			this.startDate = startDate;
		}
		
		@Override
		protected void onPreExecute() {
			// Built in onPreExecute, on the main thread, from the context passed in.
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
		protected void onPostExecute(JSONArray result) {
			try {
				mDialog.dismiss();
			} catch (IllegalArgumentException e) {
				// just do nothing ...
			} 
			
			// A first element with an "Error" key is treated as a server error and its message is
			// shown. An empty array shows the no-result dialog.
			JSONObject jsonObj = result.optJSONObject(0);
			// if Error: hint 	-- varied error message for each webservice
			if (jsonObj != null && jsonObj.has("Error"))
				Toast.makeText(context, jsonObj.optString("Error"), Toast.LENGTH_LONG).show();
				// no result
			else if (result.length() == 0)
				Macro.createDialog(context, Macro.DIALOG_NO_SEARCH_RESULT).show();
				// has data: to train line list
			else {
				// Every search parameter goes along as an extra, so the list activity needs
				// nothing from this form.
				Intent intent = new Intent(context, TrainLineListActivity.class);
				intent.putExtra("nDepartID", nDepartID);
				intent.putExtra("nArrivalID", nArrivalID);
				intent.putExtra("strDeparture", strDepartName);
				intent.putExtra("strArrival", strArrivalName);
				intent.putExtra("nDateType", nDateType);
				intent.putExtra("nTimePeriod", nTimePeriod);
				intent.putExtra("nTrainType", nTrainType);
				intent.putExtra("startDate", startDate);
				// The result is passed as a JSON string.
				intent.putExtra("strSearchResult", result.toString());
				context.startActivity(intent);
			}
		}
		
		@Override
		protected void onCancelled() {
			DebugHelper.debugLog("TrainLineListTask", "TrainLineListTask is cancelled by user.");
		}
		
		@Override
		protected JSONArray doInBackground(Void... params) {
			WebSearch webSearch = new WebSearch(context);
			// startDate is passed as both ends of the date range, so only that one day is
			// searched.
			return webSearch.getTrainLinesByDateRange(WebSearch.CATEGORY_ID_TRAIN, nDepartID, nArrivalID, nTrainType, startDate, startDate);
		}
	}

}
