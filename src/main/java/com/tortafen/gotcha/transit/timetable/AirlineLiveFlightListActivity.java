/*
 * Lists live flights from a JSON search result: every flight given, or only those whose number
 * starts with a typed prefix. parseSearchResult sorts the entries by "actTime" and builds a title
 * and summary for each flight it keeps. It stores the kept JSON objects and their flight types in
 * lists that share a row index with mTitles and mSummaries. onCreate builds the adapter from these
 * arrays and then sets a title chosen by the flight-type extra. Tapping a row sends that row's
 * object and type to AirlineLiveFlightInfoActivity.
 */
package com.tortafen.gotcha.transit.timetable;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.tortafen.gotcha.transit.R;
import com.tortafen.gotcha.transit.ui.framework.BaseListActivity;
import com.tortafen.gotcha.transit.util.CommonListAdapter;
import com.tortafen.gotcha.transit.webservice.WebSearch;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AirlineLiveFlightListActivity extends BaseListActivity {

	public static final String KEY_FLIGHT_TYPE = "nFlightType";
	public static final String KEY_SEARCH_RESULT = "strSearchResult";
	public static final String KEY_SELECTED_AIRPORT = "strSelectedAirport";
	public static final String KEY_AIRLINE_COMPANY = "strAirlineCompany";
	public static final String KEY_FLIGHT_NUMBER = "strInputFlightNumber";
	public static final String KEY_SEARCH_BY_NUM = "isSearchByFlightNum";
	
	private boolean isSearchByFlightNum;
	private String strInputFlightNumber;
	private String strSelectedAirport;
	private String mTitles[];
	private String mSummaries[];
	
	// actTime, company, place, number, flight_type
	private ArrayList<JSONObject> mFlightInfo;
	// flight_type
	private ArrayList<Integer> mFlightType;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Intent callerIntent = getIntent();
		strSelectedAirport = callerIntent.getStringExtra( KEY_SELECTED_AIRPORT );
		strInputFlightNumber = callerIntent.getStringExtra( KEY_FLIGHT_NUMBER );
		isSearchByFlightNum = callerIntent.getBooleanExtra( KEY_SEARCH_BY_NUM, false );
		String strAirlineCompany = callerIntent.getStringExtra( KEY_AIRLINE_COMPANY );
		int nFlightType = callerIntent.getIntExtra( KEY_FLIGHT_TYPE, 0 );
		String strSearchResult = callerIntent.getStringExtra( KEY_SEARCH_RESULT );

		try
		{
			parseSearchResult( strSearchResult );
			// The adapter is set inside the try, so a failed parse closes the screen before any
			// list appears, and no data gets the "no result" toast.
			setListAdapter( new CommonListAdapter( this, mTitles, mSummaries ) );
		}
		catch( Exception e )
		{
			String msg = e.getMessage();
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
		
		// Departure and arrival titles show the type and the company; FLIGHT_TYPE_ALL shows the
		// search prefix plus the typed number, and any other value shows only the prefix.
		switch ( nFlightType )
		{
			case WebSearch.FLIGHT_TYPE_DEPART:
			{
				String strFlightType = getString( R.string.airline_realtime_flight_take_off );
				setTitle( getString( R.string.airline_company_select_title , strFlightType, strAirlineCompany ) );
				break;
			}
			case WebSearch.FLIGHT_TYPE_ARRIVAL:
			{
				String strFlightType = getString( R.string.airline_realtime_flight_landing );
				setTitle( getString( R.string.airline_company_select_title , strFlightType, strAirlineCompany ) );
				break;
			}
			case WebSearch.FLIGHT_TYPE_ALL:
			{
				setTitle( new StringBuilder( getString( R.string.search_prefix ) ).append( strInputFlightNumber ).toString() );
				break;
			}
			default:
			{
				setTitle( R.string.search_prefix );
			}
		}
	}
	
	@Override
	protected void onListItemClick( ListView l, View v, int position, long id)
	{
		super.onListItemClick( l , v, position, id );
		
		JSONObject flightInfo = mFlightInfo.get( position );
		
		Intent intent = new Intent( this, AirlineLiveFlightInfoActivity.class );
		// Sends the row's own type rather than the screen's, so under FLIGHT_TYPE_ALL each flight
		// opens as a departure or an arrival according to its own "flight_type".
		intent.putExtra( AirlineLiveFlightInfoActivity.KEY_FLIGHT_TYPE, mFlightType.get( position ) );
		intent.putExtra( AirlineLiveFlightInfoActivity.KEY_SELECTED_AIRPORT, strSelectedAirport );
		intent.putExtra( AirlineLiveFlightInfoActivity.KEY_FLIGHT_INFO, flightInfo.toString() );
		startActivity( intent );
	}
	
	private Comparator<JSONObject> mComparator = new Comparator<JSONObject>()
	{
		@Override
		public int compare(JSONObject object1, JSONObject object2)
		{
			// This is a plain string comparison on the trimmed actTime, and a missing actTime
			// becomes "" and sorts first. It matches clock order only for strings of equal width,
			// such as "09:05" before "13:40".
			String str1 = object1.optString( "actTime" ).trim();
			String str2 = object2.optString( "actTime" ).trim();
			return str1.compareTo( str2 );
		}
	};
	
	private void parseSearchResult( String strSearchResult ) throws Exception
	{
		JSONArray jsonArray = new JSONArray( strSearchResult );
		LinkedList<JSONObject> flightInfo = new LinkedList<JSONObject>();
		
		// sort by actTime
		{
			int len = jsonArray.length();
			for ( int i = 0 ; i < len ; i++ )
			{
				// Entries that are not objects are dropped before sorting.
				JSONObject obj = jsonArray.optJSONObject( i );
				if ( obj != null )
				{
					flightInfo.add( obj );
				}
			}
			
			Collections.sort( flightInfo, mComparator );
			// The sorted list is wrapped back into an array, and flightInfo is cleared so it can
			// collect the flights kept below.
			jsonArray = new JSONArray( flightInfo );
			flightInfo.clear();
		}
		
		LinkedList<String> titles = new LinkedList<String>();
		LinkedList<String> summaries = new LinkedList<String>();
		LinkedList<Integer> types = new LinkedList<Integer>();

		// The prefix match is case-sensitive, so the typed number is upper-cased first; "ci1" then
		// matches "CI123" but not "ci123".
		String inputNumber = strInputFlightNumber.toUpperCase();
		// The first two characters of the selected airport name stand for the home end in each
		// title; a name shorter than two characters throws here and is reported as a parse error.
		String selectedRegion = strSelectedAirport.substring( 0, 2 );
		
		int length = jsonArray.length();
		for ( int i = 0 ; i < length ; ++i )
		{
			JSONObject jsonObj;
			try
			{
				jsonObj = jsonArray.getJSONObject( i );
				
				String number = jsonObj.getString( "number" );
				if ( isSearchByFlightNum && !number.startsWith( inputNumber ) )
				{
					continue;
				}
				
				String place = jsonObj.getString( "place" );
				String actTime = jsonObj.getString( "actTime" );
				String status = jsonObj.getString( "status" );
				int type = jsonObj.getInt( "flight_type" );
				
				String title;
				String summary;
				
				// A departure title reads number, home, place; for an arrival, home and place
				// swap.
				if ( type == WebSearch.FLIGHT_TYPE_DEPART )
				{
					title = getString( R.string.airline_flight_title_format, number, selectedRegion, place );
				}
				else
				{
					title = getString( R.string.airline_flight_title_format, number, place, selectedRegion );
				}
				
				summary = getString( R.string.airline_flight_summary_format, actTime, status );
				
				// The four lists are appended only after every field was read, so a bad entry
				// skips all four and their indexes stay aligned.
				titles.add( title );
				summaries.add( summary );
				types.add( type );
				flightInfo.add( jsonObj );
			}
			catch( JSONException e )
			{
				e.printStackTrace();
				continue;
			}
		}
		
		// The list is empty when no entry was usable or none matched the typed prefix.
		if ( titles.size() == 0 ) 
		{
			throw new Exception( "EXCEPTION_NO_DATA" );
		}
		
		mTitles = new String[ titles.size() ];
		mTitles = titles.toArray( mTitles );
		
		mSummaries = new String[ summaries.size() ];
		mSummaries = summaries.toArray( mSummaries );
		
		mFlightType = new ArrayList<Integer>( types );
		mFlightInfo = new ArrayList<JSONObject>( flightInfo );
		return;
	}
}
