/*
 * Builds and runs a search form for high-speed-rail timetables, with departure and arrival station
 * spinners, a departure-date row, a time-period row and a search button. The station list comes
 * from the Conf retained across a configuration change, else from the "hsr_cache" local cache,
 * else from two web lookups in a background task. Each source ends in parseHSRStationInfos, which
 * fills parallel ID and name lists, refreshes the spinners and rewrites the cache. The search
 * button maps the chosen names back to IDs and starts HSRLineListTask, which fetches train lines
 * for the date and opens HSRLineListActivity with the result as a JSON string.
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
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.tortafen.gotcha.transit.LocationService;
import com.tortafen.gotcha.transit.R;
import com.tortafen.gotcha.transit.ui.framework.BaseActivity;
import com.tortafen.gotcha.transit.util.DebugHelper;
import com.tortafen.gotcha.transit.util.LocalDataHelper;
import com.tortafen.gotcha.transit.util.Macro;
import com.tortafen.gotcha.transit.webservice.WebSearch;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * State is split between the views, two parallel station lists, and the chosen date held as year,
 * month and day fields.
 */
public class HSRSearchActivity extends BaseActivity {

	Spinner spDepart, spArrival;
	TextView textDayOfWeek, textTimePeriod;
	ArrayList<String> listDayOfWeek;
	ArrayList<String> listTimePeriod;
	/**
	 * Index i of listStationIDs and of listStationNames describes the same station; both stay null
	 * until parseHSRStationInfos succeeds.
	 */
	ArrayList<Integer> listStationIDs;
	ArrayList<String> listStationNames;
    
	/**
	 * startMonth is zero-based, as Calendar and DatePicker supply it; getDate adds one only when
	 * formatting.
	 */
	int startYear, startMonth, startDay;
	String startDate;
	
	/**
	 * Holds the raw station array and nearest ID so onRetainNonConfigurationInstance can hand them
	 * to the recreated activity, skipping cache and network.
	 */
	private Conf mConf;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		// The flag and the date fields are assigned before super.onCreate, so they already hold
		// values while the base class's onCreate runs.
		mLocationServiceEnabled = true;
		
		Calendar c = Calendar.getInstance();
		startYear = c.get(Calendar.YEAR);
		startMonth = c.get(Calendar.MONTH);
		startDay = c.get(Calendar.DATE);
		startDate = getDate();
		super.onCreate(savedInstanceState);

		setContentView(R.layout.common_search_form_5);
		
		// findViews must come first because setViews and loadDefaultSettings use the spinners and
		// text views it looks up; at this point no stations exist yet, so setViews only attaches
		// the departure listener.
		findViews();
		setViews();
		loadDefaultSettings(0);
		
		// Returns whatever onRetainNonConfigurationInstance gave the previous instance, which is
		// null when no station parse had completed.
		Object data = getLastNonConfigurationInstance();
		if(data == null)
        {
            getHSRStationInfos();
        }
        else
        {
        	Conf mConf = (Conf) data;
        	try
        	{
        		parseHSRStationInfos(mConf.jsonStationInfos, mConf.nNearestID);
        	}
        	catch (Exception e)
        	{
				e.printStackTrace();
				Toast.makeText(HSRSearchActivity.this, R.string.search_result_parse_error_hint, Toast.LENGTH_LONG).show();
        		finish();
        	}
        }
	}
	
	/**
	 * Formats the date fields as year-month-day with month and day zero-padded; for example
	 * startMonth 2 and startDay 5 give "03" and "05".
	 */
	private String getDate()
	{
		String year = Integer.toString(startYear);
		String month;
		String day;
		
		if(Integer.toString(startMonth+1).length() == 2)
			month = Integer.toString(startMonth+1);
		else
			month = "0" + Integer.toString(startMonth+1);
			
		if(Integer.toString(startDay).length() == 2)
			day  = Integer.toString(startDay);
	    else day  = "0" + Integer.toString(startDay);
		
		String date = String.format("%s-%s-%s", year, month, day);
		
		return date;
	}

    @Override
    public Object onRetainNonConfigurationInstance()
    {
    	return mConf;
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
    	
    	// The id Menu.FIRST + 15 is the one matched in onOptionsItemSelected.
    	menu.add(Menu.NONE, Menu.FIRST + 15, 0, R.string.options_menu_switch_end_points)
        	.setIcon(R.drawable.ic_menu_refresh);
    	return true;
    }
    
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
    	boolean bReturn = false;
    	
		final int id = item.getItemId();
		switch (id) {
		// Swaps the end points: with names [A, B, C], departure A and arrival C, position is 2,
		// departure moves to C, the arrival list becomes [A, B] and A is selected.
		case Menu.FIRST + 15:
		{
			if ((spDepart != null) && (spArrival != null) && 
				(listStationNames != null) && (listStationNames.size() > 0))
			{
				String strDepart = (String) spDepart.getSelectedItem();
				String strArrival = (String) spArrival.getSelectedItem();
				
				int position = listStationNames.indexOf(strArrival);
				spDepart.setSelection(position);

				// update spinner
				ArrayList<String> list = new ArrayList<String>(listStationNames);
				// The arrival list never contains the departure station, the same rule the
				// departure listener keeps.
				list.remove(position);
				
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, list);
				adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				spArrival.setAdapter(adapter);
				spArrival.setSelection(adapter.getPosition(strDepart));
			}
			// The item counts as handled even when no stations are loaded and nothing was swapped.
			bReturn = true;
		}
			break;
        default:
        {
			// do nothing
        }
		}
		
		return bReturn;
	}
	
	/**
	 * Inflates the divider and row stubs and tags the two rows with TAG constants, so the shared
	 * rowClickListener can tell which row was tapped.
	 */
	private void findViews()
	{
		View v;
    	v = findViewById(R.id.spinner_search_part);
    	((TextView)v.findViewById(R.id.spinner_1_title)).setText(R.string.stop_departure);
    	((TextView)v.findViewById(R.id.spinner_2_title)).setText(R.string.stop_arrival);
    	spDepart = (Spinner) v.findViewById(R.id.spinner_1);
    	spArrival = (Spinner) v.findViewById(R.id.spinner_2);
    	spDepart.setPromptId(R.string.select_stop_departure);
    	spArrival.setPromptId(R.string.select_stop_arrival);
		
    	v = ((ViewStub)findViewById(R.id.divider1)).inflate();
    	
    	// Departure Date: Select There
    	v = ((ViewStub)findViewById(R.id.item1)).inflate();
    	v.setBackgroundResource(android.R.drawable.list_selector_background);
		v.setFocusable(true);
		v.setTag(TAG_SELECT_DEPARTURE_DATE);
		v.setOnClickListener(rowClickListener);
		TextView text = (TextView)v.findViewById(R.id.list_title);
		text.setText(R.string.departure_date);
		text.setTextAppearance(this, android.R.style.TextAppearance_Medium);
		textDayOfWeek = (TextView)v.findViewById(R.id.list_summary);
    	
		v = ((ViewStub)findViewById(R.id.divider2)).inflate();
		
		// Taking Time: Select There
		v = ((ViewStub)findViewById(R.id.item2)).inflate();
		v.setBackgroundResource(android.R.drawable.list_selector_background);
		v.setFocusable(true);
		v.setTag(TAG_SELECT_TIME_PERIOD);
		v.setOnClickListener(rowClickListener);
		text = (TextView)v.findViewById(R.id.list_title);
		text.setText(R.string.taking_time);
		text.setTextAppearance(this, android.R.style.TextAppearance_Medium);
		textTimePeriod = (TextView)v.findViewById(R.id.list_summary);
		
		// Search: Go There
		Button button = (Button)findViewById(R.id.button_search);
		button.setOnClickListener(btnClickListener);
    	
    	Resources res = getResources();
    	// listTimePeriod holds the same array the time-period dialog shows, so a dialog index, a
    	// list index and the nTimePeriod sent to the search all line up.
    	listDayOfWeek = new ArrayList<String>(Arrays.asList(
    			res.getStringArray(R.array.dayOfWeek)));
    	listTimePeriod = new ArrayList<String>(Arrays.asList(
    			res.getStringArray(R.array.timePeriod)));
	}
	
	/**
	 * Runs once from onCreate before stations exist and again after each parse; the departure
	 * adapter is set only when names exist, and each call replaces the previous listener.
	 */
	private void setViews()
	{
        if ((listStationNames != null) && (listStationNames.size() > 0))
        {
        	ArrayAdapter<String> adapter = new ArrayAdapter<String>(
        			this, android.R.layout.simple_spinner_item, listStationNames);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spDepart.setAdapter(adapter);
        }
        
        spDepart.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// The arrival choice is read before the adapter is replaced so it can be
				// reselected in the rebuilt list.
				String selectedBefore = (String) spArrival.getSelectedItem();
				
				ArrayList<String> list = new ArrayList<String>(listStationNames);
				// position indexes listStationNames directly because the departure adapter wraps
				// that same list.
				list.remove(position);
				
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(
						parent.getContext(), android.R.layout.simple_spinner_item, list);
				adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				spArrival.setAdapter(adapter);
				spArrival.setSelection(adapter.getPosition(selectedBefore));
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
        });
	}
	
	private void loadDefaultSettings(int initSelection)
	{
		spDepart.setSelection(initSelection);
		textDayOfWeek.setText(startDate);
		// Macro.getCurrentTimePeriod is used as an index into listTimePeriod, so it must fall
		// within that array.
		textTimePeriod.setText(listTimePeriod.get(Macro.getCurrentTimePeriod()));
	}
	
	/**
	 * Expects the cache as [station array, nearest ID], the layout parseHSRStationInfos writes; a
	 * JSONException falls through to the network lookup, while any other failure, such as no
	 * usable stations, shows a toast and closes the activity.
	 */
	private void getHSRStationInfos()
	{
		JSONArray cache = LocalDataHelper.getCache(this, "hsr_cache");
		// Both entries must be present, so a shorter or empty cache goes to the network.
		if (cache.length() >= 2)
		{
			// use cached station info
			try {
				parseHSRStationInfos(cache.getJSONArray(0), cache.getInt(1));
				return;
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(HSRSearchActivity.this, R.string.search_result_parse_error_hint, Toast.LENGTH_LONG).show();
		        finish();
		        return;
			}
		}
		
		// Dismissing the progress dialog cancels the task, and onCancelled then closes the
		// activity, which has no stations to show.
		AsyncTask<Double, Integer, JSONArray> task = new AsyncTask<Double, Integer, JSONArray>() {
			
			private Dialog mDialog;
			private int nNearestID = 0;
			
			@Override
			protected void onPreExecute()
			{
				mDialog = Macro.createDialog(HSRSearchActivity.this, Macro.DIALOG_PROGRESS);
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
				
				WebSearch webSearch = new WebSearch(mDialog.getContext());
				
				double dNowLat = params[0];
				double dNowLon = params[1];
				
				// the station info of nearest location
				JSONArray jsonArray = webSearch.getStationsByLoc(
						WebSearch.CATEGORY_ID_HSR, 0, "", dNowLat, dNowLon);
				
				try {
					nNearestID = jsonArray.getJSONObject(0).optInt("id");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				// the station info of whole HSR line
				return webSearch.getStationsByLoc(
						WebSearch.CATEGORY_ID_HSR, 0, "", 
						25.047924, 121.517081);
			}

			@Override
			protected void onPostExecute(JSONArray jsonHSRStations) {
				
				try {
					// A failing dismiss is ignored so the result is still parsed.
					mDialog.dismiss();
				} catch (IllegalArgumentException e) {
				}
				
				try {
					parseHSRStationInfos(jsonHSRStations, nNearestID);
				} catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(mDialog.getContext(), R.string.search_result_parse_error_hint, Toast.LENGTH_LONG).show();
			        finish();
				}
			}
			
			@Override
			protected void onCancelled()
			{
				// just finish the empty activity, since user has left it
				HSRSearchActivity.this.finish();
			}			
		};

		// Coordinates are passed in latitude, longitude order, which doInBackground reads as
		// params[0] and params[1].
		double dLat = LocationService.getLatitude(this);
	    double dLon = LocationService.getLongitude(this);
	    
	    task.execute(dLat, dLon);
	}
	    	
    /**
     * Builds the parallel lists, skipping entries that lack an id or name, and picks the nearest
     * station's index as the initial departure; with IDs [10, 20, 30], nNearestID 20 gives index
     * 1, while an absent ID such as 0 gives -1 and falls back to 0.
     */
    void parseHSRStationInfos(JSONArray jsonHSRStations, int nNearestID) throws Exception
    {
    	JSONObject jsonObj;
    	
    	// mConf is replaced before parsing, so the latest input is what gets retained on rotation.
    	mConf = new Conf();
    	mConf.jsonStationInfos = jsonHSRStations;
    	mConf.nNearestID = nNearestID;
    	
    	// lists which to be displayed on ui
    	ArrayList<Integer> stationIDs = new ArrayList<Integer>();
		ArrayList<String> stationNames = new ArrayList<String>();
		
		for (int i = 0; i < jsonHSRStations.length(); i++)
    	{
    		try 
    		{
    			jsonObj = jsonHSRStations.getJSONObject(i);
    			int id = jsonObj.getInt("id");
				String station = jsonObj.getString("name").trim();
				
				stationIDs.add(id);
				stationNames.add(station);
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
    	}
		
		// if there has no station found, then quit from here!
    	if (stationIDs.size() == 0)
    	{
    		// Callers catch this, show the parse-error toast and finish the activity.
    		throw new Exception();
    	}
    	
    	int initSelection = stationIDs.indexOf(nNearestID);
    	if (initSelection < 0)
    		initSelection = 0;
    	
    	// assign to member variables for later access (search, etc)
    	listStationIDs = stationIDs;
    	listStationNames = stationNames;
    	
    	// refresh views
    	setViews();
    	loadDefaultSettings(initSelection);
    	
    	// cache this content
    	JSONArray cache = new JSONArray();
		cache.put(0, jsonHSRStations);
		cache.put(1, nNearestID);
		LocalDataHelper.saveCache(this, "hsr_cache", cache.toString());
    }
	
	private View.OnClickListener rowClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			
			switch ((Integer)v.getTag())
		    {
		    	case TAG_SELECT_DEPARTURE_DATE:
		    	{
		    		// The picker opens on the current fields; both use zero-based months, so the
		    		// values pass through unchanged.
		    		DatePickerDialog datePicker = new DatePickerDialog(HSRSearchActivity.this, new DatePickerDialog.OnDateSetListener() {

						@Override
						public void onDateSet(DatePicker view, int year,
								int monthOfYear, int dayOfMonth) {
							
							startYear = year;
							startMonth = monthOfYear;
							startDay = dayOfMonth;
							
							startDate = getDate();
							textDayOfWeek.setText(startDate);
						}
		    		}, startYear, startMonth, startDay);
		    		
		    		datePicker.show();
		    	}
		    		break;
		    	case TAG_SELECT_TIME_PERIOD:
		    	{
			    	AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
					builder.setTitle(R.string.taking_time);
			    	
			    	// The preselected item is found by looking up the displayed text in
			    	// listTimePeriod; the chosen index is written back as text.
			    	builder.setSingleChoiceItems(R.array.timePeriod, 
			    			listTimePeriod.indexOf(textTimePeriod.getText()), new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							textTimePeriod.setText(listTimePeriod.get(which));
							dialog.dismiss();
						}
					});
			    	
			    	AlertDialog dialog = builder.create();
			    	dialog.getWindow().setFlags(
			    			WindowManager.LayoutParams.FLAG_FULLSCREEN, 
			    			WindowManager.LayoutParams.FLAG_FULLSCREEN);
			    	dialog.show();
		    	}
		    	break;
		    	default:
		    		break;
		    }
		}
	};
	
	private View.OnClickListener btnClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			
			int nDepartID;
			int nArrivalID;
			String strDepartName;
			String strArrivalName;
			int nDateType;
			int nTimePeriod;
			String startDate;
		    
			// --- Get start locations ---
			strDepartName = spDepart.getSelectedItem().toString();
			strArrivalName = spArrival.getSelectedItem().toString();
		    
		    // indexOf returns the first match, so stations sharing a name resolve to the first
		    // one's ID.
		    nDepartID = listStationIDs.get(listStationNames.indexOf(strDepartName));
			nArrivalID = listStationIDs.get(listStationNames.indexOf(strArrivalName));
			
			String strDayOfWeek = textDayOfWeek.getText().toString();
			// nDateType stays 0 unless a date-type label exactly equals the text in the date row;
			// if several match, the last one wins because the loop does not stop.
			nDateType = 0;
			
			LinkedHashMap<Integer, String> dateMap = LocalDataHelper.getDateType();
			for (Integer id : dateMap.keySet())
			{
				if (dateMap.get(id).equals(strDayOfWeek))
					nDateType = id;
			}
			
			nTimePeriod = listTimePeriod.indexOf(textTimePeriod.getText());
			startDate = getDate();
				
			try {
				showHSRLineList(v.getContext(), 
						nDepartID, nArrivalID, 
						strDepartName, strArrivalName, 
						nDateType, nTimePeriod, startDate);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	};
	
	/**
	 * Static so the search can start from any Context; it only builds and runs HSRLineListTask.
	 */
	public static void showHSRLineList(Context context, 
			int nDepartID, int nArrivalID, String strDepartName, String strArrivalName, 
    		int nDateType, int nTimePeriod, String startDate) throws Exception
	{
		HSRLineListTask task = new HSRLineListTask(context, 
				nDepartID, nArrivalID, strDepartName, strArrivalName, 
				nDateType, nTimePeriod, startDate);
		
		task.execute();
	}
	
	static final int TAG_SELECT_DEPARTURE_DATE = 0;
	static final int TAG_SELECT_TIME_PERIOD = 1;

	/**
	 * Pairs the station array with the nearest ID as one object for the configuration-change
	 * handoff.
	 */
	class Conf
    {
    	JSONArray jsonStationInfos;
    	int nNearestID;
    }
	
	/**
	 * Only the station IDs and startDate go into the query; the names, date type and time period
	 * are just forwarded to HSRLineListActivity.
	 */
	static class HSRLineListTask extends AsyncTask<Void, Void, JSONArray> 
	{
		private Dialog mDialog;
		private Context context;
		
		private int nDepartID;
		private int nArrivalID;
		private String strDepartName;
		private String strArrivalName;
		private int nDateType;
		private int nTimePeriod;
		private String startDate;
		
		public HSRLineListTask(Context context, 
				int nDepartID, int nArrivalID, String strDepartName, String strArrivalName, 
	    		int nDateType, int nTimePeriod, String startDate)
		{
			this.context = context;
			
			this.nDepartID = nDepartID;
			this.nArrivalID = nArrivalID;
			this.strDepartName = strDepartName;
			this.strArrivalName = strArrivalName;
			this.nDateType = nDateType;
			this.nTimePeriod = nTimePeriod;
			this.startDate = startDate;
		}
		
		@Override
		protected void onPreExecute()
		{
			mDialog = Macro.createDialog(context, Macro.DIALOG_PROGRESS);
			mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						// Dismissing the dialog cancels the fetch; onCancelled only logs, so the
						// form stays open.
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
			}
			
			// optJSONObject yields null for an empty array or a first entry that is not an object;
			// an "Error" key is shown as a toast, an empty array shows the no-result dialog, and
			// anything else is passed on as a string extra.
			JSONObject jsonObj = result.optJSONObject(0);
			if (jsonObj != null && jsonObj.has("Error"))
			{
				Toast.makeText(context, jsonObj.optString("Error"), Toast.LENGTH_LONG).show();
			}
			else if (result.length() == 0)
			{
				Macro.createDialog(context, Macro.DIALOG_NO_SEARCH_RESULT).show();
			}
			else
			{
				Intent intent = new Intent();
				intent.setClass(context, HSRLineListActivity.class);
				
				intent.putExtra("nDepartID", nDepartID);
				intent.putExtra("nArrivalID", nArrivalID);
				intent.putExtra("strDeparture", strDepartName);
				intent.putExtra("strArrival", strArrivalName);
				intent.putExtra("nDateType", nDateType);
				intent.putExtra("nTimePeriod", nTimePeriod);
				intent.putExtra("startDate", startDate);
				intent.putExtra("strSearchResult", result.toString());
				
				context.startActivity(intent);
			}
		}
		
		@Override
		protected void onCancelled()
		{
			DebugHelper.debugLog("HSRLineListTask", "HSRLineListTask is cancelled by user.");
		}
		
		@Override
		protected JSONArray doInBackground(Void... params) {
			
			WebSearch webSearch = new WebSearch(context);
			// startDate is given as both ends of the range, so exactly one day is searched.
			JSONArray result = webSearch.getTrainLinesByDateRange(
					WebSearch.CATEGORY_ID_HSR, nDepartID, nArrivalID, 
					0, startDate, startDate);
			
			return result;
		}
	}
}
