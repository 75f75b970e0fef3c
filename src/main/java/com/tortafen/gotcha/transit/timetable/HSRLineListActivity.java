/*
 * Shows the trips between two stations found by a search, passed in as a JSON string along with
 * station ids, station names, day type, time period and start date. onCreate reads the extras and
 * builds the title. parseSearchResult then keeps only trips inside the chosen period and fills
 * five parallel arrays, and the list shows each trip's name, time summary and fare text. Tapping a
 * row opens route details with its id, name, summary, stations and fare. The menu saves every
 * search parameter as a favorite, or returns home.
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
import com.tortafen.gotcha.transit.util.Macro;

import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HSRLineListActivity extends BaseListActivity {
	public static final String KEY_DEPARTURE_ID = "nDepartID";
	public static final String KEY_ARRIVAL_ID   = "nArrivalID";
	public static final String KEY_DAY_OF_WEEK  = "nDateType";
	public static final String KEY_TIME_PERIOD  = "nTimePeriod";
	public static final String KEY_SEARCH_RESULT= "strSearchResult";
	public static final String KEY_DEPARTURE    = "strDeparture";
	public static final String KEY_ARRIVAL      = "strArrival";
	public static final String KEY_STARTDATE    = "startDate";
	
	/**
	 * Search parameters copied from the intent in onCreate. They are reused to build the title, to
	 * fill the route details and to make the favorite entry.
	 */
	private int nDepartID;
	private int nArrivalID;
	private String strDeparture;
	private String strArrival;
	private int nDateType;
	private int nTimePeriod;
	private String str_Start_Date;
	
	/**
	 * Parallel arrays indexed by list position. mLinePrices is not shown in the list but supplies
	 * the fare when a row is clicked.
	 */
	private Integer[] mLineIDs;
	private String[] mLineNames;
	private String[] mLineSummaries;
	private String[] mLineComments;
	private Integer[] mLinePrices;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Intent callerIntent = getIntent();
		nDepartID 		= callerIntent.getIntExtra(KEY_DEPARTURE_ID, 0);
		nArrivalID 		= callerIntent.getIntExtra(KEY_ARRIVAL_ID, 0);
		strDeparture 	= callerIntent.getStringExtra(KEY_DEPARTURE);
		strArrival 		= callerIntent.getStringExtra(KEY_ARRIVAL);
		nDateType 		= callerIntent.getIntExtra(KEY_DAY_OF_WEEK, 0);
		// nTimePeriod defaults to Macro.ALL_DAY_LONG and is used directly as an index into the
		// timePeriod array, so it must fall within that array. It also drives the filter in
		// parseSearchResult.
		nTimePeriod 	= callerIntent.getIntExtra(KEY_TIME_PERIOD, Macro.ALL_DAY_LONG);
		str_Start_Date 	= callerIntent.getStringExtra(KEY_STARTDATE);
		String strSearchResult = callerIntent.getStringExtra(KEY_SEARCH_RESULT);
		
		// Removes each occurrence of the two literal substrings from both station names for the
		// title only. The unchanged names are kept for the details and the favorite. Both name
		// extras must be present.
		String depart = strDeparture.replace("高鐵", "").replace("站", "");
		String arrival = strArrival.replace("高鐵", "").replace("站", "");
		setTitle(
				getString(R.string.hsr_search_result_title, 
				depart, 
				arrival,
				str_Start_Date,
				getResources().getStringArray(R.array.timePeriod)[nTimePeriod]));

		try{				
			parseSearchResult(strSearchResult);
		}catch(Exception e){
			String msg = e.getMessage();
			// The EXCEPTION_NO_DATA message separates an empty result from a parse failure. An
			// empty result includes one where every trip was filtered out. Both cases close the
			// activity.
			if( msg != null && msg.equals("EXCEPTION_NO_DATA") ){
				Toast.makeText(this, R.string.dialog_search_no_result, Toast.LENGTH_LONG).show(); // no data
			}else{
				e.printStackTrace();
				Toast.makeText(this, R.string.search_result_parse_error_hint, Toast.LENGTH_LONG).show();
			}
			finish();
			return;
		}
		setListAdapter( new CommonListAdapter(this, mLineNames, mLineSummaries, null, mLineComments) );
	}
	/**
	 * Parses the search result from WebSearch and fills out mLineIDs, mLineNames, 
	 * mLineSummaries, mLineComments, and mLinePrices.
	 * 
	 * @param strSearchResult String
	 * @throws Exception on error or having no data
	 */
	private void parseSearchResult(String strSearchResult) throws Exception{
		JSONArray jsonArray = new JSONArray(strSearchResult);
		LinkedList<Integer> mIDs = new LinkedList<Integer>();
    	LinkedList<String> mNames = new LinkedList<String>();
    	LinkedList<String> mSummaries = new LinkedList<String>();
    	LinkedList<String> mComments = new LinkedList<String>();
    	LinkedList<Integer> mPrices = new LinkedList<Integer>();
    	
    	int defaultTimePeriod = nTimePeriod; 
    	
    	Resources res = getResources();
		
		int length = jsonArray.length();
		for(int i = 0; i < length; i++){
			try{
				JSONObject jsonObj = jsonArray.getJSONObject(i);				
				// stime is read first so that trips outside the period are skipped before their
				// other fields are needed.
				int stime  = jsonObj.getInt("stime");
				
				// skip trips outside the selected time period
				if( !TrainLineListActivity.checkTimePeriod(stime, defaultTimePeriod) )
					continue;
				
				int etime   = jsonObj.getInt("etime"); 
				int id      = jsonObj.getInt("RouteID");
				String name = jsonObj.getString("name");
				// Each time is split by 60 into two parts for the format. For example, stime 485
				// gives 8 and 5.
				String summary = getString(R.string.schedule_summary_format, 
							stime / 60, stime % 60,
							etime / 60, etime % 60,
							TrainLineListActivity.getPeriodString(stime, etime));
				
				// price feeds both the fare text shown in the list and mLinePrices, which is used
				// on click.
				int price     = jsonObj.getInt("price");
				String comment = Macro.getTicketFeeText(res, price, true);
				
				// All five lists are appended only after every field has parsed. One bad field
				// therefore drops the whole trip and keeps the lists aligned.
				mIDs.add(id);
				mNames.add(name);
				mSummaries.add(summary);
				mComments.add(comment);
				mPrices.add(price);
			}catch(JSONException e){
				e.printStackTrace();
				continue;
			}
		}
		if( mIDs.size() == 0 )
			throw new Exception("EXCEPTION_NO_DATA");
		
		mLineIDs 		= new Integer[mIDs.size()];
		mLineIDs 		= mIDs.toArray(mLineIDs);
		mLineNames 		= new String[mNames.size()];
		mLineNames 		= mNames.toArray(mLineNames);
		mLineSummaries 	= new String[mSummaries.size()];
		mLineSummaries 	= mSummaries.toArray(mLineSummaries);
		mLineComments 	= new String[mComments.size()];
		mLineComments 	= mComments.toArray(mLineComments);
		mLinePrices 	= new Integer[mPrices.size()];
		mLinePrices 	= mPrices.toArray(mLinePrices);	
	}
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id){
		super.onListItemClick(l, v, position, id);
		int nRouteID = mLineIDs[position];
		String strRouteName = mLineNames[position];
		String strRouteSummary = mLineSummaries[position];
		int nTicketFee = mLinePrices[position];
		
		try{
			Macro.showRouteInfoEx(this, Macro.TRANS_CATEGORY_HSR, nRouteID, 
					strRouteName, strRouteSummary, strDeparture, strArrival,nTicketFee);
		}catch(Exception e){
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
		boolean bHandled = true;
		
		switch(item.getItemId()){
		case Macro.MENU_ADD_FAVORITE: // add favorite
			String prefix = getString(R.string.search_prefix);
			
			String delimeter = ";";
			FavSearchDBHelper.DBData mDBData = new FavSearchDBHelper.DBData();
	    	// The favorite title is the current title with the search prefix text removed. The
	    	// summary is the entry at index 4 of timetable_category.
	    	mDBData.title = getTitle().toString().replace(prefix, "");
	    	mDBData.summary = getResources().getStringArray(R.array.timetable_category)[4];
	    	mDBData.categoryID = Macro.TRANS_CATEGORY_HSR;
	    	mDBData.type = FavSearchDBHelper.TYPE_HSR;
	    	// Joins seven values with ';' in this order: departure id, arrival id, departure name,
	    	// arrival name, day type, time period, start date. For example: "1;5;A;B;0;2;D".
	    	mDBData.params = new StringBuilder()
	    	                  .append(nDepartID).append(delimeter)
	    	                  .append(nArrivalID).append(delimeter)
	    	                  .append(strDeparture).append(delimeter)
	    	                  .append(strArrival).append(delimeter)
	    	                  .append(nDateType).append(delimeter)
	    	                  .append(nTimePeriod).append(delimeter)
	    	                  .append(str_Start_Date)
	    	                  .toString();
	    	
	    	Macro.addFavSearch(this, mDBData);
			break;
		case Macro.MENU_BACK_TO_HOME: // back to home
			MainActivity.backToHome(this);
			break;
		default:
			bHandled = false;
		}
		
		return bHandled;
	}	
}
