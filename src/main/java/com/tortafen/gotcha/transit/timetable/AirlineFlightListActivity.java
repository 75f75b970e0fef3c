/*
 * Lists scheduled flights between two airports for a chosen day type and time period. onCreate
 * reads the route ends, the day type, the time period and a JSON search result from the intent,
 * and builds the title. parseSearchResult filters the entries by departure time, drops repeated
 * route IDs and fills five parallel arrays that share one index per row. Tapping a row passes that
 * row's ID, name, summary and price to Macro.showRouteInfoEx, and the options menu can save the
 * search as a favorite or go home. When no entries survive, parseSearchResult reports it to
 * onCreate as an exception with the message "EXCEPTION_NO_DATA".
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
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AirlineFlightListActivity extends BaseListActivity {

	/**
	 * Intent extra keys the launching screen must use; KEY_DAY_OF_WEEK is read into nDateType.
	 */
	public static final String KEY_DEPARTURE_ID = "nDepartID";
	public static final String KEY_ARRIVAL_ID = "nArrivalID";
	public static final String KEY_DEPARTURE = "strDeparture";
	public static final String KEY_ARRIVAL = "strArrival";
	public static final String KEY_DAY_OF_WEEK = "nDateType";
	public static final String KEY_TIME_PERIOD = "nTimePeriod";
	public static final String KEY_SEARCH_RESULT = "strSearchResult";
	
	/**
	 * Parallel arrays: entry i of each one describes list row i, so they are always filled
	 * together from lists of equal length.
	 */
	private Integer mFlightIDs[];
	private String mFlightNames[];
	private String mFlightSummaries[];
	private String mFlightComments[];
	private Integer mFlightPrices[];
	
	private int nDepartID;
	private int nArrivalID;
	private String strDeparture;
	private String strArrival;
	private int nDateType;
	private int nTimePeriod;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Intent callerIntent = getIntent();
		
		nDepartID = callerIntent.getIntExtra( KEY_DEPARTURE_ID, 0 );
		nArrivalID = callerIntent.getIntExtra( KEY_ARRIVAL_ID, 0 );
		strDeparture = callerIntent.getStringExtra( KEY_DEPARTURE );
		strArrival = callerIntent.getStringExtra( KEY_ARRIVAL );
		nDateType = callerIntent.getIntExtra( KEY_DAY_OF_WEEK, 0 );
		// The time period also indexes R.array.timePeriod for the title, and it defaults to
		// Macro.ALL_DAY_LONG when the extra is absent.
		nTimePeriod = callerIntent.getIntExtra( KEY_TIME_PERIOD, Macro.ALL_DAY_LONG ); 
		
		String strSearchResult = callerIntent.getStringExtra( KEY_SEARCH_RESULT );
		
		Map<Integer, String> dateMap = LocalDataHelper.getDateType();
		
		// The day type is looked up in LocalDataHelper.getDateType(), so a value missing from that
		// map puts null into the title format.
		setTitle( getString( R.string.airline_flight_list_title, strDeparture, strArrival, 
			dateMap.get( nDateType ), getResources().getStringArray( R.array.timePeriod )[nTimePeriod] ) );
		
		try
		{
			parseSearchResult( strSearchResult );
		}
		catch( Exception e )
		{
			String msg = e.getMessage();
			// The no-data message gets its own "no result" toast, and every other failure is
			// logged and shown as a parse error; either way the activity closes with no adapter.
			if ( msg!=null && msg.equals( "EXCEPTION_NO_DATA" ) )
			{
				Toast.makeText( this, R.string.dialog_search_no_result, Toast.LENGTH_LONG ).show();
			}
			else
			{
				e.printStackTrace();
				Toast.makeText( this, R.string.search_result_parse_error_hint, Toast.LENGTH_LONG ).show();
			}
			finish();
			return;
		}

		setListAdapter( new CommonListAdapter(this, mFlightNames, mFlightSummaries, null, mFlightComments) );
	}
	
	private void  parseSearchResult( String strSearchResult ) throws Exception
	{
		JSONArray jsonArray = new JSONArray( strSearchResult );
		LinkedList<Integer> mIDs = new LinkedList<Integer>();
		LinkedList<String> mNames = new LinkedList<String>();
		LinkedList<String> mSummaries = new LinkedList<String>();
		LinkedList<String> mComments = new LinkedList<String>();
		LinkedList<Integer> mPrices = new LinkedList<Integer>();
		int defaultTimePeriod = nTimePeriod;
		Resources res = getResources();
		
		for ( int i = 0, length = jsonArray.length() ; i < length ; ++i )
		{
			int id, stime, etime, price;
			String name, summary, comment;
			try
			{
				JSONObject jsonObj = jsonArray.getJSONObject( i );
				stime = jsonObj.getInt( "stime" );
				
				// Entries whose start time falls outside the chosen period are skipped before any
				// other field is read.
				if ( !TrainLineListActivity.checkTimePeriod( stime, defaultTimePeriod ) )
				{
					continue;
				}
				
				id = jsonObj.getInt( "RouteID" );
				
				// Only the first entry for each RouteID is kept, and later duplicates are skipped;
				// contains scans the whole list each time.
				if ( mIDs.contains( id ) == true )
					continue;
				
				name = jsonObj.getString( "name" );
				etime = jsonObj.getInt( "etime" );
				// Times are split with /60 and %60, so an stime of 485 gives 8 and 5 and is shown
				// as 8:05 under the summary format.
				summary = getString( R.string.schedule_summary_format, stime/60, stime%60, etime/60, etime%60, 
					TrainLineListActivity.getPeriodString( stime, etime ) );
				// The raw price is kept for the route info screen, and the formatted text becomes
				// the row comment.
				price = jsonObj.getInt( "price" );
				comment = Macro.getTicketFeeText( res, price, true );
			}
			catch( JSONException e )
			{
				e.printStackTrace();
				continue;
			}
			
			mIDs.add( id );
			mNames.add( name );
			mSummaries.add( summary );
			mComments.add( comment );
			mPrices.add( price );
		}
		
		// This is reached when every entry was out of period, broken or a duplicate; the arrays
		// are then left unassigned.
		if ( mIDs.size() == 0 )
		{
			throw new Exception( "EXCEPTION_NO_DATA" );
		}
		
		mFlightIDs = new Integer[ mIDs.size() ];
		mFlightIDs = mIDs.toArray( mFlightIDs );
		
		mFlightNames = new String[ mNames.size() ];
		mFlightNames = mNames.toArray( mFlightNames );
		
		mFlightSummaries = new String[ mSummaries.size() ];
		mFlightSummaries = mSummaries.toArray( mFlightSummaries );
		
		mFlightComments = new String[ mComments.size() ];
		mFlightComments = mComments.toArray( mFlightComments );
		
		mFlightPrices = new Integer[ mPrices.size() ];
		mFlightPrices = mPrices.toArray( mFlightPrices );
		return;
	}
	
	@Override
	protected void onListItemClick( ListView l, View v, int position, long id)
	{
		super.onListItemClick( l , v, position, id );
		
		// The position indexes all five arrays, which holds because the adapter was built from
		// arrays of the same length.
		int nRouteID = mFlightIDs[ position ];
		String strRouteName = mFlightNames[ position ];
		String strRouteSummary = mFlightSummaries[ position ];
		int nTicketFee = mFlightPrices[ position ];
		
		try
		{
			// TRANS_CATEGORY_AIRLINE is also the favorite's categoryID below; keep the two equal.
			Macro.showRouteInfoEx( this, Macro.TRANS_CATEGORY_AIRLINE,
				nRouteID, strRouteName, strRouteSummary, strDeparture, strArrival, nTicketFee );
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}
	}
	
    @Override
    public boolean onCreateOptionsMenu( Menu menu )
    {
        menu.add( Menu.NONE, Macro.MENU_ADD_FAVORITE , Menu.NONE, R.string.options_menu_add_favorite )
    		.setIcon( android.R.drawable.ic_menu_add );
        menu.add( Menu.NONE, Macro.MENU_BACK_TO_HOME , Menu.NONE, R.string.options_menu_back_to_home )
    		.setIcon( R.drawable.ic_menu_home );
        return true;
    }
	
    @Override
    public boolean onOptionsItemSelected( MenuItem item )
    {
        switch ( item.getItemId() )
        {
	        case Macro.MENU_ADD_FAVORITE:
	        {
	    		// The saved title is the screen title with the search prefix removed, and the
	    		// summary is entry 5 of R.array.timetable_category.
	    		final String strPrefix = getString(R.string.search_prefix);
	    		final String strParamDelimiter = ";";
	        	FavSearchDBHelper.DBData mDBData = new FavSearchDBHelper.DBData();
	        	mDBData.title = getTitle().toString().replace(strPrefix, "");
	        	mDBData.summary = getResources().getStringArray(R.array.timetable_category)[5];
	        	mDBData.categoryID = Macro.TRANS_CATEGORY_AIRLINE;
	        	mDBData.type = FavSearchDBHelper.TYPE_AIRLINE;
	        	/*pack param, depart route ID, arrival route ID, depart name, arrival name, day type, time period*/
	        	mDBData.params = new StringBuilder( String.valueOf( nDepartID ) ).append( strParamDelimiter ).append(  nArrivalID ).append( 
					strParamDelimiter ).append(  strDeparture ).append( 
					strParamDelimiter ).append(  strArrival ).append( 
					strParamDelimiter ).append(  nDateType ).append( 
					strParamDelimiter ).append(  nTimePeriod ).toString();
	        	// params holds six fields separated by ';'; for example IDs 3 and 7, names X and
	        	// Y, day type 1 and period 2 give "3;7;X;Y;1;2".
	        	Macro.addFavSearch(this, mDBData);
                break;
	        }
            case Macro.MENU_BACK_TO_HOME:
            	MainActivity.backToHome( this );
                break;
            default:
            	// Items not handled here return false so the framework can pass them on.
            	return false;
        }
        return true;
    }	
}
