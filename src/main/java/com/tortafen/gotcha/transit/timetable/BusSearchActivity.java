/*
 * Provides the bus route search form, with an area spinner built from resources and a keyword
 * field. Pressing the button, or replaying a search from history, runs BusLineListTask, which
 * calls WebSearch.getRoutes off the UI thread behind a progress dialog and opens
 * BusLineListActivity with the JSON result. City IDs and names from LocalDataHelper, together with
 * getAreaIDByCity, turn the nearest city or a stored city name into a spinner area.
 * getAreaCityInfos must run before setViews, because the adapter and clearSettings read the area
 * lists. processLoopSearch must run after setViews, because it writes to the spinner and the
 * field. The form's contents survive configuration changes through BusSearConf.
 */
package com.tortafen.gotcha.transit.timetable;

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
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.tortafen.gotcha.transit.LocationService;
import com.tortafen.gotcha.transit.MainActivity;
import com.tortafen.gotcha.transit.R;
import com.tortafen.gotcha.transit.ui.framework.BaseActivity;
import com.tortafen.gotcha.transit.util.DebugHelper;
import com.tortafen.gotcha.transit.util.LocalDataHelper;
import com.tortafen.gotcha.transit.util.Macro;
import com.tortafen.gotcha.transit.webservice.WebSearch;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class BusSearchActivity extends BaseActivity {
	
	/**
	 * These extras let a caller replay an earlier search: a flag, a search type, a city name and a
	 * keyword.
	 */
	public static final String KEY_IS_LOOP_SEARCH = "isLoopSearch";
	public static final String KEY_SEARCH_TYPE = "nSearchType";
	public static final String KEY_SEARCH_CITY = "strSearchCity";
	public static final String KEY_SEARCH_KEYWORD = "strSearchKeyword";
	
	public static final int SEARCH_TYPE_BUS_LINE = 0;
	
	
	/**
	 * Parallel lists read from two resource arrays: spinner position i maps to mAreaIDs[i] and
	 * mAreaNames[i].
	 */
	ArrayList<Integer> mAreaIDs;
	ArrayList<String> mAreaNames;
	/**
	 * City IDs and names stay parallel, in the LinkedHashMap's iteration order.
	 */
	private ArrayList<Integer> mCityIDs;
    private ArrayList<String> mCityNames;
	
	Spinner spRoute;
	EditText fieldRoute;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.common_search_form_1);
		
		getAreaCityInfos();
		
		setViews();
		
		// 檢查是否由搜尋歷史來的跳轉
		Intent callerIntent = getIntent();
		// The flag defaults to false, so a normal launch just shows the form.
		boolean isLoopSearch = callerIntent.getBooleanExtra(KEY_IS_LOOP_SEARCH, false);
		if(isLoopSearch) {
			try {
				processLoopSearch(callerIntent);
			} catch(Exception e) {
				// Errors in the replay are swallowed, and a stack trace is printed only when
				// debugging is enabled.
				if(DebugHelper.checkOpen()) {
					e.printStackTrace();
				}
			}
		}
	}
	
	
	private void getAreaCityInfos() {
		
		// 取得區域列表資訊
        Resources res = getResources();
        int[] areaIDs = res.getIntArray(R.array.busRouteAreaID);
        String[] areaNames = res.getStringArray(R.array.busRouteArea);
        mAreaIDs = new ArrayList<Integer>();
		for(int tmp = 0 ; tmp < areaIDs.length ; tmp++) {
			mAreaIDs.add(areaIDs[tmp]);
		}
        mAreaNames = new ArrayList<String>(Arrays.asList(areaNames));
        
		// 取得支援城市列表資訊
		LinkedHashMap<Integer, String> cityMap = LocalDataHelper.getCityData(this);
        // Reading the names key by key keeps cityNames aligned with cityIDs.
        ArrayList<Integer> cityIDs = new ArrayList<Integer>(cityMap.keySet());
        ArrayList<String> cityNames = new ArrayList<String>();
        for(int tmp = 0 ; tmp < cityIDs.size() ; tmp++) {
            cityNames.add(cityMap.get(cityIDs.get(tmp)));
        }
        mCityIDs = cityIDs;
        mCityNames = cityNames;
	}
	
	
	private void setViews() {
		
		TextView textSpTitle = (TextView)findViewById(R.id.spinner_title);
		TextView textRoute = (TextView)findViewById(R.id.edittext_title);
		Button buttonRoute = (Button)findViewById(R.id.button_search);
		spRoute = (Spinner)findViewById(R.id.spinner);
		fieldRoute = (EditText)findViewById(R.id.editext_entry);
		textSpTitle.setText(R.string.bus_route_spinner_title);
		textRoute.setText(R.string.bus_route_edittext_title);
		fieldRoute.setHint(R.string.bus_route_edittext_hint);
		
		ArrayAdapter<String> adapterRoute = new ArrayAdapter<String>(BusSearchActivity.this, android.R.layout.simple_spinner_item, mAreaNames);
        adapterRoute.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spRoute.setAdapter(adapterRoute);
        spRoute.setPromptId(R.string.bus_route_spinner_promt);
        
        buttonRoute.setOnClickListener(buttonClickListener);

        // After a configuration change, the retained BusSearConf restores the spinner and the
        // text. Otherwise the form is reset to the nearest city's area.
        Object data = getLastNonConfigurationInstance();
        if (data != null) {
        	BusSearConf conf = (BusSearConf) data;
        	spRoute.setSelection(conf.nRouteSelection);
        	fieldRoute.setText(conf.chRouteText);
        } else {
	        clearSettings();
        }
	}
	
	
	private void clearSettings() {
		// Preselects the area of the city reported by LocationService.getNearestCityID, turned
		// into a list position through mAreaIDs.indexOf.
		int nNearestCityID = LocationService.getNearestCityID(this);
		int nNearestAreaID = getAreaIDByCity(nNearestCityID);
		spRoute.setSelection(mAreaIDs.indexOf(nNearestAreaID));
		fieldRoute.setText("");
	}
	
	
	private void processLoopSearch(Intent callerIntent) throws Exception{
		
		int nSearchType = callerIntent.getIntExtra(KEY_SEARCH_TYPE, SEARCH_TYPE_BUS_LINE);
		
		if(nSearchType == SEARCH_TYPE_BUS_LINE) {
			
			// Sets the flag to false on this intent before the search starts, so the intent is no
			// longer marked as a replay.
			callerIntent.putExtra(KEY_IS_LOOP_SEARCH, false);
			String strSearchCity = callerIntent.getStringExtra(KEY_SEARCH_CITY);
			// The stored name goes through getNewCityName before being looked up. If it is not in
			// mCityNames, indexOf gives -1, get throws, and onCreate's catch ends the replay.
			strSearchCity = LocalDataHelper.getNewCityName(strSearchCity);
			String strSearchKeyword = callerIntent.getStringExtra(KEY_SEARCH_KEYWORD);
			
			int nSearchCityID = mCityIDs.get(mCityNames.indexOf(strSearchCity));
			int nSearchAreaID = getAreaIDByCity(nSearchCityID);
			spRoute.setSelection(mAreaIDs.indexOf(nSearchAreaID));
			fieldRoute.setText(strSearchKeyword);
			
			// The area name is taken from the resource list at the area's index, not from the
			// intent.
			showBusLineList(this, nSearchAreaID, mAreaNames.get(mAreaIDs.indexOf(nSearchAreaID)), strSearchKeyword);
		} 
	}
	
	
	// 依城市 ID 取得所屬的公車路線區域 ID
	private static int getAreaIDByCity(int nCityID) {
		
		int nAreaID;
		
		// Each group of city IDs maps to one area from 0 to 5, so city 12 gives area 2. Any ID not
		// listed, such as an unknown city, falls to area 3.
		switch(nCityID) {
		case 1:
		case 3:
		case 6:
			nAreaID = 0;
			break;
		case 8:
		case 10:
		case 11:
		case 15:
			nAreaID = 1;
			break;
		case 5:
		case 19:
		case 20:
			nAreaID = 3;
			break;
		case 2:
		case 12:
		case 13:
		case 14:
			nAreaID = 2;
			break;
		case 7:
		case 21:
		case 22:
			nAreaID = 4;
			break;
		case 4:
		case 9:
		case 16:
		case 17:
		case 18:
			nAreaID = 5;
			break;
		default:
			nAreaID = 3;
		}
		
		return nAreaID;
	}


	/**
	 * Holds the spinner position and keyword text across a configuration change.
	 */
	class BusSearConf {
		int nRouteSelection;
		CharSequence chRouteText;
	}
	
    @Override
    public Object onRetainNonConfigurationInstance() {
    	
    	BusSearConf conf = new BusSearConf();
        conf.nRouteSelection = spRoute.getSelectedItemPosition();
        // Stores the field's current text as a CharSequence, and setViews writes it back with
        // setText.
        conf.chRouteText = fieldRoute.getText();
    	
        return conf;
    }

    
    private View.OnClickListener buttonClickListener = new View.OnClickListener() {
    	
		@Override
		public void onClick(View v) {
			
			// The selected position indexes both area lists in the same way.
			int position = spRoute.getSelectedItemPosition();
			int nSelectedID = mAreaIDs.get(position);
			String strSelectedName = mAreaNames.get(position);
			String strSearchKeyword = fieldRoute.getText().toString();
			
			try {
				showBusLineList(v.getContext(), nSelectedID, strSelectedName, strSearchKeyword);
			} catch(Exception e) {
				if(DebugHelper.checkOpen()) {
					e.printStackTrace();
				}
			}
		}
	};

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		menu.add(0, Macro.MENU_CLEAR_SETTINGS, 0, R.string.options_menu_clear_settings)
		.setIcon(android.R.drawable.ic_menu_close_clear_cancel);
		menu.add(0, Macro.MENU_BACK_TO_HOME, 0, R.string.options_menu_back_to_home)
		.setIcon(R.drawable.ic_menu_home);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean rtn = true;
		
		switch(item.getItemId()) {
		case Macro.MENU_CLEAR_SETTINGS:
			clearSettings();
			break;
		case Macro.MENU_BACK_TO_HOME:
			MainActivity.backToHome(this);
			break;
		default:
			rtn = false;
		}
		return rtn;
	}
	

	
	/**
	 * Returns as soon as the task is started, and the result is handled later in onPostExecute.
	 */
	public static void showBusLineList(Context context, int nAreaID, String strAreaName, String strKeyword) throws Exception {
		
		BusLineListTask task = new BusLineListTask(context, nAreaID, strAreaName, strKeyword);
		task.execute();
	}

	
	
	static class BusLineListTask extends AsyncTask<Void, Void, JSONArray> {
		
		private Context context;
		private Dialog mDialog;
		private int nAreaID;
		private String strAreaName;
		private String strKeyword;
		
		public BusLineListTask(Context context, int nAreaID, String strAreaName, String strKeyword) {
			
			this.context = context;
			this.nAreaID = nAreaID;
			this.strAreaName = strAreaName;
			this.strKeyword = strKeyword;
		}
		
		@Override
        protected void onPreExecute() {
			
			// Dismissing the progress dialog cancels the task with interruption, so a cancelled
			// search runs onCancelled instead of onPostExecute.
			mDialog = Macro.createDialog(context, Macro.DIALOG_PROGRESS);
			final BusLineListTask task = this;
			mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				
				@Override
				public void onDismiss(DialogInterface dialog) {
					task.cancel(true);
				}
			});
			mDialog.show();
        }
		
		@Override
		protected void onPostExecute(JSONArray result) {
			
			try {
				// Dismissing the dialog here also fires the dismiss listener, but cancelling a
				// task that has already finished has no effect. An IllegalArgumentException from
				// dismiss is ignored so that the result is still handled.
				mDialog.dismiss();
			} catch(IllegalArgumentException e) {
			}
			
			
			// The web service's first element, if it is an object with an "Error" key, is shown as
			// a toast. An empty array shows the no-result dialog. Any other array is passed whole,
			// as a string, to the list screen.
			JSONObject jsonObj = result.optJSONObject(0);
			if(jsonObj != null && jsonObj.has("Error")) {
				Toast.makeText(context, jsonObj.optString("Error"), Toast.LENGTH_LONG).show();
			} else if(result.length() == 0) {
				Macro.createDialog(context, Macro.DIALOG_NO_SEARCH_RESULT).show();
			} else {
				Intent intent = new Intent(context, BusLineListActivity.class);
				intent.putExtra(BusLineListActivity.KEY_AREA_ID, nAreaID);
				intent.putExtra(BusLineListActivity.KEY_AREA_NAME, strAreaName);
				intent.putExtra(BusLineListActivity.KEY_SEARCH_KEYWORD, strKeyword);
				intent.putExtra(BusLineListActivity.KEY_SEARCH_RESULT, result.toString());
				context.startActivity(intent);
			}
		}
		
		@Override
		protected void onCancelled() {
			DebugHelper.debugLog("BusLineListTask", "BusLineListTask is cancelled by user.");
		}
		
		@Override
		protected JSONArray doInBackground(Void... params) {
			// Runs on the worker thread, using the bus category with the chosen area and keyword.
			return new WebSearch(context).getRoutes(WebSearch.CATEGORY_ID_BUS, nAreaID, strKeyword);
		}
	}
}
