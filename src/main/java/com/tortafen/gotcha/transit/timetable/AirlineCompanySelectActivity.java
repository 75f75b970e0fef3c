/*
 * Shows one airport's live flights in one direction, grouped by airline. onCreate reads the
 * airport, the flight type and a JSON array of flights from the launching intent.
 * parseSearchResult groups the flights by their "company" value, and the sorted company names fill
 * the list. Tapping a company packs that company's flights back into a JSON array and opens
 * AirlineLiveFlightListActivity with it. Both fields are filled before the adapter is built, so a
 * list position indexes mCompanies directly.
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

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AirlineCompanySelectActivity extends BaseListActivity {

	/**
	 * Company names in sorted order; entry i is list row i, and each entry is a key of
	 * airlineInfoByCompany.
	 */
	private String mCompanies[];
	/**
	 * Flights for each company, each list kept in the order the flights appear in the search
	 * result.
	 */
	private LinkedHashMap<String, LinkedList<JSONObject>> airlineInfoByCompany;
	
	private int nFlightType;
	private String strSelectedAirport;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Intent callerIntent = getIntent();
		strSelectedAirport = callerIntent.getStringExtra( "strSelectedAirport" );
		nFlightType = callerIntent.getIntExtra( "nFlightType", 0 );
		String strSearchResult = callerIntent.getStringExtra( "strSearchResult" );
		
		String strFlightType = getString( nFlightType == WebSearch.FLIGHT_TYPE_DEPART ? R.string.airline_realtime_flight_take_off :
			R.string.airline_realtime_flight_landing );
		setTitle( getString( R.string.airline_company_select_title , strSelectedAirport, strFlightType ) );
		
		// Any failure here, such as a malformed result string, shows the parse-error toast and
		// closes the activity before an adapter is set.
		try
		{
			parseSearchResult( strSearchResult );
		}
		catch( Exception e )
		{
			e.printStackTrace();
			Toast.makeText( this, R.string.search_result_parse_error_hint, Toast.LENGTH_LONG ).show();
			finish();
			return;
		}
		
		setListAdapter( new CommonListAdapter( this, mCompanies ) );
	}
	
	@Override
	protected void onListItemClick( ListView l, View v, int position, long id)
	{
		super.onListItemClick( l , v, position, id );
		
		String strAirlineCompany = mCompanies[position]; 
		
		LinkedList<JSONObject> list = airlineInfoByCompany.get( strAirlineCompany );
		// Rebuilds a JSON array of just this company's flights, so the next screen parses it the
		// same way as a full search result.
		JSONArray jsonArray = new JSONArray();
		for( int i = 0 ; i < list.size() ; i++ )
		{
			jsonArray.put( list.get( i ) );
		}
		
		Intent intent = new Intent( this, AirlineLiveFlightListActivity.class );
		intent.putExtra( "strSelectedAirport", strSelectedAirport );
		intent.putExtra( "strAirlineCompany", strAirlineCompany );
		intent.putExtra( "nFlightType", nFlightType );
		// An empty number with search-by-number off makes the next screen keep every flight it
		// receives.
		intent.putExtra( "strInputFlightNumber", "" );
		intent.putExtra( "isSearchByFlightNum", false );
		intent.putExtra( "strSearchResult", jsonArray.toString() );
		startActivity( intent );
	}
	
	private void parseSearchResult( String strSearchResult ) throws Exception
	{
		JSONArray jsonArray = new JSONArray( strSearchResult );
		LinkedHashMap<String, LinkedList<JSONObject>> airlineInfo = new LinkedHashMap<String, LinkedList<JSONObject>>();

		int length = jsonArray.length();
		for ( int i = 0 ; i < length ; i++ )
		{
			String company;
			JSONObject jsonObj;
			try
			{
				// Entries that are not objects or have no "company" value are logged and skipped;
				// the rest of the array is still parsed.
				jsonObj = jsonArray.getJSONObject( i );
				company = jsonObj.getString( "company" );
			}
			catch ( JSONException e )
			{
				e.printStackTrace();
				continue;
			}

			if ( airlineInfo.containsKey( company ) )
			{
				LinkedList<JSONObject> list = airlineInfo.get( company );
				list.add( jsonObj );
			}
			else
			{
				LinkedList<JSONObject> list = new LinkedList<JSONObject>();
				list.add( jsonObj );
				airlineInfo.put( company, list );
			}
		}
		
		// Example: companies B, A, B in the input give mCompanies {A, B}, and B's list holds its
		// two flights in input order.
		LinkedList<String> companies = new LinkedList<String>( airlineInfo.keySet() );
		Collections.sort( companies );
		
		mCompanies = new String[ companies.size() ];
		mCompanies = companies.toArray( mCompanies );
		
		airlineInfoByCompany = airlineInfo;
	}
}
