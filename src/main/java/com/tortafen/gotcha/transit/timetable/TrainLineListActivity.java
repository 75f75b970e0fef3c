/*
 * Shows the train routes between two stations, taken from a JSON search result passed in the
 * launching Intent. onCreate reads the search parameters from extras and builds a title that
 * includes the matching vehicle name from the cached train types. parseSearchResult then drops
 * entries outside the chosen time period and fills parallel arrays, indexed by list position, that
 * onListItemClick reads back. The options menu can save the same parameters as a favourite search.
 * If no entry survives or parsing fails, a toast is shown and the activity finishes before any
 * adapter is set.
 */
package com.tortafen.gotcha.transit.timetable;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.tortafen.gotcha.transit.MainActivity;
import com.tortafen.gotcha.transit.R;
import com.tortafen.gotcha.transit.ui.framework.BaseListActivity;
import com.tortafen.gotcha.transit.util.CommonListAdapter;
import com.tortafen.gotcha.transit.util.FavSearchDBHelper;
import com.tortafen.gotcha.transit.util.LocalDataHelper;
import com.tortafen.gotcha.transit.util.Macro;

import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TrainLineListActivity extends BaseListActivity {
	
	public static final String KEY_DEPARTURE_ID = "nDepartID";
	public static final String KEY_ARRIVAL_ID = "nArrivalID";
	public static final String KEY_DEPARTURE = "strDeparture";
	public static final String KEY_ARRIVAL = "strArrival";
	public static final String KEY_DAY_OF_WEEK = "nDateType";
	public static final String KEY_TIME_PERIOD = "nTimePeriod";
	public static final String KEY_VEHICLES = "nTrainType";
	public static final String KEY_SEARCH_RESULT = "strSearchResult";
	public static final String KEY_STARTDATE = "startDate";
	
	/**
	 * Message of the exception parseSearchResult throws when no entry survives filtering; onCreate
	 * compares against it to pick the "no result" toast instead of the parse-error toast.
	 */
	public static final String EXCEPTION_NO_DATA = "EXCEPTION_NO_DATA";
	private int nDepartID;
	private int nArrivalID;
	private String strDeparture;
	private String strArrival;
	private int nDateType;
	private int nTimePeriod;
	private int nTrainTypeMask;
	private String str_Start_Date;

	
	/**
	 * Parallel arrays of equal length: index i in each describes list row i. Only
	 * parseSearchResult fills them, all at once, after filtering.
	 */
	private Integer[] mLineIDs;
	private String[] mLineNames;
	private String[] mLineSummaries;
	private Integer[] mLineTrainTypes;
	private String[] mLineComments;
	private Integer[] mLinePrices;
	
	/**
	 * nBinraryTrainType[i] is the type ID whose display name is arrVehicles[i]. Both stay null if
	 * reading the cache throws before they are allocated.
	 */
	private String[] arrVehicles;
	private int[] nBinraryTrainType;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Intent callerIntent = getIntent();
		nDepartID = callerIntent.getIntExtra(KEY_DEPARTURE_ID, 0);
		nArrivalID = callerIntent.getIntExtra(KEY_ARRIVAL_ID, 0);
		strDeparture = callerIntent.getStringExtra(KEY_DEPARTURE);
		strArrival = callerIntent.getStringExtra(KEY_ARRIVAL);
		nDateType = callerIntent.getIntExtra(KEY_DAY_OF_WEEK, 0);
		// nTimePeriod is also used as an index into R.array.timePeriod for the title, so it must
		// be a valid index of that array.
		nTimePeriod = callerIntent.getIntExtra(KEY_TIME_PERIOD, Macro.ALL_DAY_LONG);
		nTrainTypeMask = callerIntent.getIntExtra(KEY_VEHICLES, 0);
		str_Start_Date = callerIntent.getStringExtra(KEY_STARTDATE);
		String strSearchResult = callerIntent.getStringExtra(KEY_SEARCH_RESULT);
		StringBuilder sb = new StringBuilder();
		getTrianVehicles();
		// The mask is compared for equality with each cached ID, so only a single exact ID yields
		// a name. A mask combining several types matches nothing and leaves the vehicle part of
		// the title empty.
		if(nBinraryTrainType!=null)
		{
			try{
				// Look up the vehicle name matching the selected train type
				for (int i = 0; i < nBinraryTrainType.length; i++)
				{
					if(nTrainTypeMask ==nBinraryTrainType[i])
						sb.append(arrVehicles[i]);
				}
			} catch(ArrayIndexOutOfBoundsException e) {
				e.printStackTrace();
			}
			
		}
		
		setTitle(getString(R.string.train_search_result_title, 
						strDeparture, 
						strArrival,
						str_Start_Date,
						getResources().getStringArray(R.array.timePeriod)[nTimePeriod],sb.toString()));
		
		try {
			parseSearchResult(strSearchResult);
		} catch (Exception e) {
			String msg = e.getMessage();
			if (msg != null && msg.equals(EXCEPTION_NO_DATA)) {
				Toast.makeText(this, R.string.dialog_search_no_result, Toast.LENGTH_LONG).show();
			} else {
				e.printStackTrace();
				
				Toast.makeText(this, R.string.search_result_parse_error_hint, Toast.LENGTH_LONG).show();
			}
			
			// Returning here keeps setListAdapter from running with the row arrays still null.
			finish();
			return;
		}
		
		setListAdapter(new CommonListAdapter(this, 
									mLineNames, mLineSummaries,
									null, mLineComments));
	}
	/**
	 * Entries 2 and 3 of the cached train data are read as parallel arrays of type IDs and type
	 * names. The length comes from the ID array, so the names array must be at least as long.
	 */
	private void getTrianVehicles(){
		JSONArray cache = LocalDataHelper.getCache(this, "train_cache");

		try {
			JSONArray trainTypeIDs = cache.getJSONArray(2);
			JSONArray trainTypes = cache.getJSONArray(3);
			int length = trainTypeIDs.length();
			arrVehicles = new String[length];
			nBinraryTrainType = new int[length];
			for (int i = 0; i < length; i++) {
				nBinraryTrainType[i] = trainTypeIDs.getInt(i);
				arrVehicles[i] = trainTypes.getString(i);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Each kept entry is added to every list only after all of its fields have been read. This
	 * keeps the lists aligned and makes an entry with a missing field drop out on its own.
	 */
	private void parseSearchResult(String strSearchResult) throws Exception {
		JSONArray jsonArray = new JSONArray(strSearchResult);
		
		LinkedList<Integer> mIDs = new LinkedList<Integer>();
		LinkedList<String> mNames = new LinkedList<String>();
		LinkedList<String> mSummaries = new LinkedList<String>();
		LinkedList<Integer> mTrainTypes = new LinkedList<Integer>();
		
		LinkedList<String> mComments = new LinkedList<String>();
		LinkedList<Integer> mPrices = new LinkedList<Integer>();
		
		int defaultTimePeriod = nTimePeriod;
		
		Resources res = getResources();
		
		int length = jsonArray.length();
		for (int i = 0; i < length; i++) {
			JSONObject jsonObj;
			int stime, etime;
			int id;
			int type;
			String name;
			String summary;
			int price;
			String comment;
			try {
				jsonObj = jsonArray.getJSONObject(i);
				stime = jsonObj.getInt("stime");
				// Entries are filtered on start time before the remaining fields are read, so an
				// out-of-period entry is skipped even if it is malformed.
				if (!checkTimePeriod(stime, defaultTimePeriod)) {
					continue;
				}
				
				etime = jsonObj.getInt("etime");
				id = jsonObj.getInt("RouteID");
				type = jsonObj.getInt("type");
				name = "[" + jsonObj.getString("TypeName") + "]" + jsonObj.getString("name");
				// stime and etime are minutes of the day, for example 485 and 610. These give
				// 8:05, 10:10 and a duration of "2時5分".
				summary = getString(R.string.schedule_summary_format, 
										stime / 60, stime % 60, 
										etime / 60, etime % 60,
										getPeriodString(stime, etime));
				
				price = jsonObj.getInt("price");
				comment = Macro.getTicketFeeText(res, price, true);
			} catch (JSONException e) {
				e.printStackTrace();
				continue;
			}
			
			mIDs.add(id);
			mNames.add(name);
			mSummaries.add(summary);
			mTrainTypes.add(type);
			mComments.add(comment);
			mPrices.add(price);
		}
		
		// Reaching zero rows, whether from filtering or from skipped entries, is reported as no
		// data rather than a parse error.
		if (mIDs.size() == 0) {
			throw new Exception(EXCEPTION_NO_DATA);
		}
		
		mLineIDs = new Integer[mIDs.size()];
		mLineIDs = mIDs.toArray(mLineIDs);
		mLineNames = new String[mNames.size()];
		mLineNames = mNames.toArray(mLineNames);
		mLineSummaries = new String[mSummaries.size()];
		mLineSummaries = mSummaries.toArray(mLineSummaries);
		mLineTrainTypes = new Integer[mTrainTypes.size()];
		mLineTrainTypes = mTrainTypes.toArray(mLineTrainTypes);
		
		mLineComments = new String[mComments.size()];
		mLineComments = mComments.toArray(mLineComments);
		mLinePrices = new Integer[mPrices.size()];
		mLinePrices = mPrices.toArray(mLinePrices);
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		
		// The adapter was built from these same arrays in the same order, so the list position
		// indexes them directly.
		int nRouteID = mLineIDs[position];
		String strRouteName = mLineNames[position];
		String strRouteSummary = mLineSummaries[position];
		int nTicketFee = mLinePrices[position];
		
		try {
			Macro.showRouteInfoEx(this, Macro.TRANS_CATEGORY_TRAIN, 
					nRouteID, strRouteName, strRouteSummary, strDeparture, strArrival, nTicketFee);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, Macro.MENU_ADD_FAVORITE, 0, R.string.options_menu_add_favorite)
			.setIcon(android.R.drawable.ic_menu_add);
		menu.add(0, Macro.MENU_BACK_TO_HOME, 0, R.string.options_menu_back_to_home)
			.setIcon(R.drawable.ic_menu_home);
		
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		
		switch (item.getItemId()) {
			case Macro.MENU_ADD_FAVORITE: {
				String prefix = getString(R.string.search_prefix);
				String delimiter = ";";
				
				FavSearchDBHelper.DBData mDBData = new FavSearchDBHelper.DBData(); 
				// The favourite's title is the current title with the search prefix string
				// removed.
				mDBData.title = getTitle().toString()
									.replace(prefix, "");
				mDBData.summary = getResources().getStringArray(R.array.timetable_category)[3];
				mDBData.categoryID = Macro.TRANS_CATEGORY_TRAIN;
				mDBData.type = FavSearchDBHelper.TYPE_TRAIN;
				// Parameters are joined with ";" in this order: departure ID, arrival ID,
				// departure name, arrival name, date type, time period, train type mask, start
				// date.
				mDBData.params = new StringBuilder().append(nDepartID)
								.append(delimiter)
								.append(nArrivalID)
								.append(delimiter)
								.append(strDeparture)
								.append(delimiter)
								.append(strArrival)
								.append(delimiter)
								.append(nDateType)
								.append(delimiter)
								.append(nTimePeriod)
								.append(delimiter)
								.append(nTrainTypeMask)
								.append(delimiter)
								.append(str_Start_Date)
								.toString();
				
				Macro.addFavSearch(this, mDBData);
				break;
			}
			case Macro.MENU_BACK_TO_HOME:
				MainActivity.backToHome(this);
				
				break;
			default:
				result = false;
				break;
		}
		
		return result;
	}
	
	// minute is the minute of the day; periods 0, 1 and 2 are before noon, noon to 18:00 and after 18:00
	public static boolean checkTimePeriod(int minute, int defaultTimePeriod) {
		boolean result = true;
		
		switch (defaultTimePeriod) {
			case Macro.MORNING:
				if (!(minute >= 0 && minute < 720)) {
					result = false;
				}
				break;
			case Macro.AFTERNOON:
				if (!(minute >= 720 && minute < 1080)) {
					result = false;
				}
				break;
			case Macro.EVENING:
				if (!(minute >= 1080)) {
					result = false;
				}
				break;
		}
		
		return result;
	}
	
	/**
	 * Duration in minutes, wrapping past midnight when the end is earlier than the start. For
	 * example, stime 1380 and etime 30 give 1440 - 1380 + 30 = 90, shown as "1時30分". Equal times
	 * give "0分".
	 */
	public static String getPeriodString(int stime, int etime) {
		int period;
		if (etime >= stime) {
			period = etime - stime;
		} else {
			period = 1440 - stime + etime;
		}
		
		StringBuffer sb = new StringBuffer();
		if (period >= 60) {
			sb.append(period / 60).append("時")
				.append(period % 60).append("分");
		} else {
			sb.append(period).append("分");
		}
		
		return sb.toString();
	}
	
}
