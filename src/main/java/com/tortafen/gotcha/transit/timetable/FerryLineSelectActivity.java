/*
 * Lists the ferry routes of one company from the JSON string passed in the intent, and opens route
 * details for the tapped entry. onCreate parses the string into three parallel arrays before
 * binding the list. If parsing fails or no entry is usable, it shows an error and closes. The
 * options menu either saves the company as a favorite search or returns home.
 */
package com.tortafen.gotcha.transit.timetable;

import android.app.Dialog;
import android.content.Intent;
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

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FerryLineSelectActivity extends BaseListActivity {
	public static final String KEY_COMPANY_ID   = "nCompanyID";
	public static final String KEY_COMPANY_NAME = "strCompanyName";
	public static final String KEY_OTHER_INFO   = "strOtherInfo";
	
	/**
	 * Parallel arrays indexed by list position. They are filled only by parseFerryInfo, where each
	 * entry is added to all three or to none.
	 */
	Integer[] mLineIDs;
	String[] mLineNames;
	String[] mLineSummaries;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try{
			parseFerryInfo(getIntent()
			                .getStringExtra(KEY_OTHER_INFO));
		}catch(Exception e){
			e.printStackTrace();
            Toast.makeText(this, R.string.search_result_parse_error_hint, Toast.LENGTH_LONG).show();
			finish();
			return;
		}
		setListAdapter( new CommonListAdapter(this, mLineNames, mLineSummaries) );
	}
	/**
	 * A string that is not a JSON array fails at once. Entries missing RouteID, name or company
	 * are skipped. The plain Exception thrown when none remain is caught in onCreate, which then
	 * finishes the activity.
	 */
	private void parseFerryInfo(String strSearchResult) throws Exception{
		JSONArray jsonArray = new JSONArray(strSearchResult);
		
		ArrayList<Integer> mIDs = new ArrayList<Integer>();
		ArrayList<String> mNames = new ArrayList<String>();
		ArrayList<String> mSummaries = new ArrayList<String>();

		int length = jsonArray.length();
		for(int i = 0; i < length; i++){
			try{
				JSONObject jsonObj 	= jsonArray.getJSONObject(i);		
				int id 				= jsonObj.getInt("RouteID");
				String name 		= jsonObj.getString("name");
				String company 		= jsonObj.getString("company"); 
				
				mIDs.add( id );
				mNames.add( name );
				mSummaries.add( company );
			}catch(JSONException e){
				e.printStackTrace();
				continue;
			}catch(Exception e){
				e.printStackTrace();
				continue;
			}
		}
		if( mIDs.size() == 0 )
			throw new Exception(); // no data
		
		mLineIDs 	 	= new Integer[mIDs.size()];
		mLineIDs 	 	= mIDs.toArray(mLineIDs);
		mLineNames    	= new String[mNames.size()];
		mLineNames       = mNames.toArray(mLineNames);
		mLineSummaries = new String[mSummaries.size()];
		mLineSummaries = mSummaries.toArray(mLineSummaries);
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id){
		super.onListItemClick(l, v, position, id);
		int nRouteID = mLineIDs[position];
		String strRouteName = mLineNames[position];
		// The company text shown as the row summary is passed on as the route's company.
		String strRouteCompany = mLineSummaries[position];
		
		try{
			Macro.showRouteInfo(this, Macro.TRANS_CATEGORY_FERRY, nRouteID, strRouteName, strRouteCompany, false);
		}catch(Exception e){
			e.printStackTrace();
		}
	}	
	
	@Override
	protected Dialog onCreateDialog(int id) {
		return Macro.createDialog(this, id);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// These item IDs must match the cases in onOptionsItemSelected.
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
			Intent callerIntent = getIntent();
			// Reads the company id and name from the extras that FerryLinesTask put in. The id
			// falls back to 0 if it is missing.
			int nCompanyID = callerIntent.getIntExtra(KEY_COMPANY_ID, 0);
			String strCompanyName = callerIntent.getStringExtra(KEY_COMPANY_NAME);
			
			FavSearchDBHelper.DBData mDBData = new FavSearchDBHelper.DBData();
			mDBData.title = strCompanyName;
			// The summary is the entry at index 6 of the timetable_category array, so that array
			// must have at least seven entries.
			mDBData.summary = getResources().getStringArray(R.array.timetable_category)[6];
			mDBData.categoryID = Macro.TRANS_CATEGORY_FERRY;
			mDBData.type  = FavSearchDBHelper.TYPE_FERRY;
			// Stored as id, then a semicolon, then name. For example, id 12 with name X gives
			// "12;X".
			mDBData.params = new StringBuilder()
			                    .append(nCompanyID)
			                    .append(";")
			                    .append(strCompanyName)
			                    .toString();
			
			Macro.addFavSearch(this, mDBData);
			
			break;
		case Macro.MENU_BACK_TO_HOME: // back to home
			MainActivity.backToHome(this);
			break;
		default:
			bHandled = false;
		}
		
		// Returning false lets items this switch does not know reach the default handling.
		return bHandled;
	}
	
}
