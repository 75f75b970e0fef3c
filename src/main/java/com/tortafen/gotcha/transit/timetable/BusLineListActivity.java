/*
 * Shows the bus routes found by a search, starting from a JSON array string passed in the
 * launching intent along with the area and keyword. parseSearchResult turns that string into three
 * parallel arrays. The list adapter shows names and companies from those arrays, and a tap on a
 * row uses the same index to open that route's info. The options menu either saves the search as a
 * favourite, rebuilding it from the intent extras and the current title, or returns home. If
 * parsing fails or yields no usable rows, the screen shows an error toast and closes.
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

/**
 * 公車時刻表搜尋結果列表頁
 *
 */
public class BusLineListActivity extends BaseListActivity{

	public static final String KEY_SEARCH_KEYWORD = "strSearchKeyword";
	public static final String KEY_SEARCH_RESULT = "strSearchResult";
	public static final String KEY_AREA_NAME = "strAreaName";
	public static final String KEY_AREA_ID = "nAreaID";
	/**
	 * Parallel arrays filled only by parseSearchResult: index i in each describes the same route
	 * and equals list position i.
	 */
	private Integer[] mLineIDs;
	private String[] mLineNames;
	private String[] mLineSummaries;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		
		Intent callerIntent = getIntent();
		String strAreaName = callerIntent.getStringExtra(KEY_AREA_NAME);
		String strSearchKeyword = callerIntent.getStringExtra(KEY_SEARCH_KEYWORD);
		String strSearchResult = callerIntent.getStringExtra(KEY_SEARCH_RESULT);
		
		setTitle(getString(R.string.bus_search_result_title, strAreaName, strSearchKeyword));
		
		
		// A null extra, malformed JSON or a result with no usable rows all throw, so the list is
		// never shown empty or half built.
		try {
			parseSearchResult(strSearchResult);
			setListAdapter(new CommonListAdapter(this, mLineNames, mLineSummaries));
		} catch(Exception e) {
			e.printStackTrace();
			Toast.makeText(this, R.string.search_result_parse_error_hint, Toast.LENGTH_LONG).show();
			finish();
		}
		
	}
	
	
	@Override
	protected Dialog onCreateDialog(int id) {
		return Macro.createDialog(this, id);
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		
		// The adapter was built from mLineNames in the same order, so the clicked position indexes
		// all three arrays directly.
		int nLineID = mLineIDs[position];
		String strLineName = mLineNames[position];
		String strLineCompany = mLineSummaries[position];
		
		try {
			// The bus category is the same one that the route search and the saved favorite use.
			Macro.showBusLineInfo(this, nLineID, strLineName, strLineCompany, Macro.TRANS_CATEGORY_BUS, false);
		} catch(Exception e) {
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
		
		boolean rtn = true;
		
		switch(item.getItemId()) {
		case Macro.MENU_ADD_FAVORITE:
			Intent callerIntent = getIntent();
			
			// Defaults to 0 when the caller set no area ID.
			int nAreaID = callerIntent.getIntExtra(KEY_AREA_ID, 0);
			String strAreaName = callerIntent.getStringExtra(KEY_AREA_NAME);
			String strSearchKeyword = callerIntent.getStringExtra(KEY_SEARCH_KEYWORD);
			
			String prefix = getString(R.string.search_prefix);
			
			String delimiter = ";";
			StringBuilder sb;
			
			FavSearchDBHelper.DBData mDBData = new FavSearchDBHelper.DBData();
			// The title was set in onCreate from the search result format, and any occurrence of
			// the search_prefix string is removed from it.
			mDBData.title = getTitle().toString().replace(prefix, "");
			// The summary is always the first entry of the timetable_category array.
			mDBData.summary = getResources().getStringArray(R.array.timetable_category)[0];
			mDBData.categoryID = Macro.TRANS_CATEGORY_BUS;
			mDBData.type = FavSearchDBHelper.TYPE_BUS_LINE;
			// The saved params join area ID, area name and keyword with ';', so area 2, name "A"
			// and keyword "307" give "2;A;307".
			sb = new StringBuilder(String.valueOf(nAreaID)).append(delimiter)
					.append(strAreaName).append(delimiter)
					.append(strSearchKeyword);
			mDBData.params = sb.toString();
			
			Macro.addFavSearch(this, mDBData);
			break;
		case Macro.MENU_BACK_TO_HOME:
			MainActivity.backToHome(this);
			break;
		default:
			rtn = false;
			break;
		}
		
		return rtn;
	}
	
	
	
	/**
	 * Each element must have an integer RouteID and string name and company fields. An element
	 * missing any of them is skipped on its own, and the rest are still used.
	 */
	private void parseSearchResult(String strSearchResult) throws Exception{

		JSONArray jsonArray = new JSONArray(strSearchResult);
		
		ArrayList<Integer> mIDs = new ArrayList<Integer>();
		ArrayList<String> mNames = new ArrayList<String>();
		ArrayList<String> mSummaries = new ArrayList<String>();
		
		int length = jsonArray.length();
		for(int i=0 ; i<length ; i++) {
			JSONObject jsonObj;
			int id;
			String name;
			String company;
			// All three fields are read before any list is appended to, so a bad element can never
			// leave the three lists at different lengths.
			try {
				jsonObj = jsonArray.getJSONObject(i);
				id = jsonObj.getInt("RouteID");
				name = jsonObj.getString("name");
				company = jsonObj.getString("company");
			} catch(JSONException e) {
				e.printStackTrace();
				continue;
			} catch(Exception e) {
				e.printStackTrace();
				continue;
			}
			mIDs.add(id);
			mNames.add(name);
			mSummaries.add(company);
		}
		
		// For example "[]", or an array whose elements all fail, ends here, and onCreate's catch
		// shows the error toast and finishes.
		if(mIDs.size() == 0) {
			throw new Exception();
		}
		
		mLineIDs = new Integer[mIDs.size()];
		mLineIDs = mIDs.toArray(mLineIDs);
		mLineNames = new String[mNames.size()];
		mLineNames = mNames.toArray(mLineNames);
		mLineSummaries = new String[mSummaries.size()];
		mLineSummaries = mSummaries.toArray(mLineSummaries);
		
	}

}
