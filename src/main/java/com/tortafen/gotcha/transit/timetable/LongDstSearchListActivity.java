/*
 * Shows the route list produced by a long-distance search. onCreate reads the company name,
 * keyword and JSON result string from the launching intent and parses them into three parallel
 * arrays. It binds the route names and company summaries to a list, and tapping a row opens that
 * route's info by its ID. The options menu can save the search as a favourite, stored as a
 * semicolon-separated string, or go back home. If parsing finds no usable route, the activity
 * shows a toast and finishes.
 */
package com.tortafen.gotcha.transit.timetable;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;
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

public class LongDstSearchListActivity extends BaseListActivity {
	public static final String KEY_COMPANY_ID = "nCompanyID";
	public static final String KEY_COMPANY_NAME = "strCompanyName";
	public static final String KEY_SEARCH_KEYWORD = "strSearchKeyword";
	public static final String KEY_SEARCH_RESULT = "strSearchResult";
	
	/**
	 * Parallel arrays, where one index refers to the same route in all three.
	 */
	private String[] mLineNames;
	private String[] mLineSummaries;
	private Integer[] mLineIDs;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Intent callerIntent = getIntent();
		String strCompanyName = callerIntent.getStringExtra(KEY_COMPANY_NAME);
		String strSearchKeyword = callerIntent.getStringExtra(KEY_SEARCH_KEYWORD);
		String strSearchResult = callerIntent.getStringExtra(KEY_SEARCH_RESULT);
		
		// The title is formatted from the company name and the keyword; it is reused later as the
		// favourite's title.
		setTitle(getString(R.string.long_dst_search_result_title, strCompanyName, strSearchKeyword));
		
		try {
			parseSearchResult(strSearchResult);

			ListAdapter adapter = new CommonListAdapter(this, mLineNames, mLineSummaries);
			setListAdapter(adapter);
			
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(this, R.string.search_result_parse_error_hint, Toast.LENGTH_LONG).show();
			// Returns right after finish so the adapter code below does not run on missing arrays.
			this.finish();
			return;
		}
		
        ListAdapter adapter = new CommonListAdapter(this, mLineNames, mLineSummaries);
        setListAdapter(adapter);
	}
	
	@SuppressWarnings("boxing")
	private void parseSearchResult(String strSearchResult) throws Exception {
		JSONArray jsonArray = new JSONArray(strSearchResult);
		
		ArrayList<Integer> mIDs = new ArrayList<Integer>();
        ArrayList<String> mNames = new ArrayList<String>();
        ArrayList<String> mSummaries = new ArrayList<String>();
        
        int length = jsonArray.length();
        
		// An entry missing RouteID, name or company throws before anything is added, so it is
		// skipped and the lists stay aligned. For example,
		// [{RouteID:1,name:"X",company:"Y"},{name:"Z"}] gives one row.
		for (int i = 0; i < length; i++) {
			try {
				JSONObject jsonObj = jsonArray.getJSONObject(i);
				int id = jsonObj.getInt("RouteID");
				String name = jsonObj.getString("name");
				String company = jsonObj.getString("company");
				mIDs.add(id);
				mNames.add(name);
				mSummaries.add(company);
				
			} catch (JSONException e) {
				e.printStackTrace();
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		// No valid routes: the exception makes onCreate show the parse-error toast and finish.
		if (mIDs.size() == 0) {
			throw new Exception();
		}
		
		// Each array is sized to match, so toArray fills it in place.
		mLineIDs = new Integer[mIDs.size()];
		mLineIDs = mIDs.toArray(mLineIDs);
		
		mLineNames = new String[mNames.size()];
		mLineNames = mNames.toArray(mLineNames);
		
		mLineSummaries = new String[mSummaries.size()];
		mLineSummaries = mSummaries.toArray(mLineSummaries);
	}
	
	@Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        
        // The list position indexes all three parallel arrays.
        int nRouteID = mLineIDs[position];
        String strRouteName = mLineNames[position];
        String strRouteCompany = mLineSummaries[position];
        
        try {
			Macro.showBusLineInfo(this, nRouteID, strRouteName, strRouteCompany, Macro.TRANS_CATEGORY_LONG_DST, false);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
	
	@Override
	protected Dialog onCreateDialog(int id) {
		// All dialog IDs are handled by the shared Macro factory.
		return Macro.createDialog(this, id);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(Menu.NONE, Macro.MENU_ADD_FAVORITE, Menu.NONE,
				R.string.options_menu_add_favorite)
				.setIcon(android.R.drawable.ic_menu_add);

		menu.add(Menu.NONE, Macro.MENU_BACK_TO_HOME, Menu.NONE,
				R.string.options_menu_back_to_home).setIcon(
				R.drawable.ic_menu_home);

		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean isMenuItemSelected = true;
		
		switch (item.getItemId()) {
		case Macro.MENU_ADD_FAVORITE:
			
			Intent callerIntent = getIntent();
			// Defaults to 0, the same ID the search form uses for all companies.
			int nCompanyID = callerIntent.getIntExtra(KEY_COMPANY_ID, 0);
			String strCompanyName = callerIntent.getStringExtra(KEY_COMPANY_NAME);
			String strSearchKeyword = callerIntent.getStringExtra(KEY_SEARCH_KEYWORD);
			
			String prefix = getString(R.string.search_prefix);
			String delimiter = ";";
			
			FavSearchDBHelper.DBData mDBData = new FavSearchDBHelper.DBData();
			// Stores the activity title with the search-prefix text removed.
			mDBData.title = getTitle().toString().replace(prefix, "");
			// The summary is the third entry of the timetable_category string array.
			mDBData.summary = getResources().getStringArray(R.array.timetable_category)[2];
			mDBData.categoryID = Macro.TRANS_CATEGORY_LONG_DST;
			mDBData.type = FavSearchDBHelper.TYPE_LONGDST;
			// Encodes ID, name and keyword joined by ";". For example, 5, "A" and "express" give
			// "5;A;express".
			mDBData.params = String.valueOf(nCompanyID) + delimiter + strCompanyName + delimiter + strSearchKeyword;
			
			// Add to database
			Macro.addFavSearch(this, mDBData);
			
			break;
			
		case Macro.MENU_BACK_TO_HOME:

			MainActivity.backToHome(this);

			break;

		default:
			isMenuItemSelected = false;
			break;
		}

		return isMenuItemSelected;
	}
}
