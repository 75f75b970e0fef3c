/*
 * Shows the details of a single live flight. onCreate reads the flight type, the selected airport
 * and one flight as a JSON string from the intent, copies eight fields out of it and sets the
 * title. setViews then writes those fields into the layout and uses the flight type to choose
 * which text views to fill. The flight type also decides which end of the trip is the selected
 * airport.
 */
package com.tortafen.gotcha.transit.timetable;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.tortafen.gotcha.transit.R;
import com.tortafen.gotcha.transit.ui.framework.BaseActivity;
import com.tortafen.gotcha.transit.webservice.WebSearch;

import org.json.JSONException;
import org.json.JSONObject;

public class AirlineLiveFlightInfoActivity extends BaseActivity {

	/**
	 * Callers must use these constants as the extra keys.
	 */
	public static final String KEY_FLIGHT_TYPE = "nFlightType";
	public static final String KEY_SELECTED_AIRPORT = "strSeletedAirport";
	public static final String KEY_FLIGHT_INFO = "strFlightInfo";
	
	private int nFlightType;
	private String strSelectedAirport;
	
    private String strCompany;
    private String strNumber;
    private String strPlace;
    private String strEstTime;
    private String strActTime;
    private String strTerminal;
    private String strGate;
    private String strStatus;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView( R.layout.airline_live_flight_info );
		
		Intent callerIntent = getIntent();
		// Every value other than FLIGHT_TYPE_DEPART, including the default used when the extra is
		// absent, is handled as an arrival below.
		nFlightType = callerIntent.getIntExtra( KEY_FLIGHT_TYPE, 0 );
		strSelectedAirport = callerIntent.getStringExtra( KEY_SELECTED_AIRPORT );
		try {
			// All eight keys are required; if any one is missing, a JSONException shows the
			// parse-error toast and closes the screen before any view is filled.
			JSONObject jsonObj = new JSONObject( callerIntent.getStringExtra( KEY_FLIGHT_INFO ) );
			strCompany = jsonObj.getString( "company" );
			strNumber = jsonObj.getString( "number" );
			strPlace = jsonObj.getString( "place" );
			strEstTime = jsonObj.getString( "estTime" );
			strActTime = jsonObj.getString( "actTime" );
			strTerminal = jsonObj.getString( "terminal" );
			strGate = jsonObj.getString( "gate" );
			strStatus = jsonObj.getString( "status" );
		} catch ( JSONException e ) {
			e.printStackTrace();
			Toast.makeText( this, R.string.search_result_parse_error_hint, Toast.LENGTH_LONG ).show();
			finish();
			return;
		}
		
		String strFlightType = getString( nFlightType == WebSearch.FLIGHT_TYPE_DEPART ? R.string.airline_realtime_flight_take_off :
			R.string.airline_realtime_flight_landing );
		setTitle( getString( R.string.airline_flight_info_title_format, strFlightType, strCompany, strNumber ) );
		
		setViews();
	}
	
	private void setViews()
	{
		TextView tvTitle = (TextView)findViewById( R.id.flight_title );
		TextView tvStatus = (TextView)findViewById( R.id.flight_status );
		TextView tvDepart = (TextView)findViewById( R.id.flight_depart );
		TextView tvArrival = (TextView)findViewById( R.id.flight_arrival );
		TextView tvTerminal, tvEstTime, tvActTime;
		// Departures fill the depart_summary views and arrivals fill the arrival_summary views;
		// only the chosen three are made visible here.
		if ( nFlightType == WebSearch.FLIGHT_TYPE_DEPART )
		{
			tvTerminal = (TextView)findViewById( R.id.depart_summary1 );
			tvEstTime = (TextView)findViewById( R.id.depart_summary2 );
			tvActTime = (TextView)findViewById( R.id.depart_summary3 );
		}
		else
		{
			tvTerminal = (TextView)findViewById( R.id.arrival_summary1 );
			tvEstTime = (TextView)findViewById( R.id.arrival_summary2 );
			tvActTime = (TextView)findViewById( R.id.arrival_summary3 );
		}
		
		tvTerminal.setVisibility( View.VISIBLE );
		tvEstTime.setVisibility( View.VISIBLE );
		tvActTime.setVisibility( View.VISIBLE );

		tvTitle.setText( new StringBuilder( strCompany ).append( " " ).append( strNumber ).toString() );
		tvStatus.setText( strStatus );
		
		// For a departure the selected airport is the origin and "place" is the destination. For
		// an arrival the two swap, and the time formats switch to the arrival wording.
		if ( nFlightType == WebSearch.FLIGHT_TYPE_DEPART )
		{
			tvDepart.setText( getString( R.string.airline_flight_info_depart_format, strSelectedAirport ) );
			tvArrival.setText( getString( R.string.airline_flight_info_arrival_format, strPlace ) );
			tvEstTime.setText( getString( R.string.airline_flight_info_depart_est_format, strEstTime ) );
			tvActTime.setText( getString( R.string.airline_flight_info_depart_act_format, strActTime ) );
		}
		else
		{
			tvDepart.setText( getString( R.string.airline_flight_info_depart_format, strPlace ) );
			tvArrival.setText( getString( R.string.airline_flight_info_arrival_format, strSelectedAirport ) );
			tvEstTime.setText( getString( R.string.airline_flight_info_arrival_est_format, strEstTime ) );
			tvActTime.setText( getString( R.string.airline_flight_info_arrival_act_format, strActTime ) );
		}
		
		// When the terminal is empty, the no-terminal text is shown and the gate is not shown
		// either.
		if ( strTerminal != null && strTerminal.length() > 0 )
		{
			tvTerminal.setText( getString( R.string.airline_flight_info_terminal_format, strTerminal, strGate ) );
		}
		else
		{
			tvTerminal.setText( getString( R.string.airline_flight_no_terminal_info ) );
		}
	}
}
