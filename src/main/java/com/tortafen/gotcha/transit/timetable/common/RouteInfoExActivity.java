/*
 * Shows one route's details on a two-tab screen built from values passed in the launching intent:
 * a timetable list of stops with their scheduled times, and a ticket-fee view with departure,
 * arrival and fee. onCreate reads every extra and parses the timetable JSON before any view is
 * built; a parse failure shows a toast and closes the screen. The same values are copied into a
 * DBData record, which is passed to insertRoute under "historyList" on each creation and reused by
 * the add-favorite menu item. The tab host calls createTabContent once per tab tag, and the
 * timetable tab fills the station ID array that the list click listener later indexes by position.
 */
package com.tortafen.gotcha.transit.timetable.common;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import com.tortafen.gotcha.transit.MainActivity;
import com.tortafen.gotcha.transit.R;
import com.tortafen.gotcha.transit.timetable.FeedbackActivity;
import com.tortafen.gotcha.transit.ui.framework.BaseTabActivity;
import com.tortafen.gotcha.transit.util.CommonDBHelper;
import com.tortafen.gotcha.transit.util.CommonListAdapter;
import com.tortafen.gotcha.transit.util.Macro;

import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RouteInfoExActivity extends BaseTabActivity implements
		TabHost.TabContentFactory {	
	
	private TabHost mTabHost;
	
	private ImageView mTabPhoto;
	private TextView mTabTitle;

	
	/**
	 * Both come from intent extras: the category defaults to metro and the route ID to 0 when
	 * absent.
	 */
	private int nTransCategory,
				nRouteID;
	private String strRouteName,
				strDeparture,
				strArrival,
				strRouteSummary;
	private int nTicketFee;
	/**
	 * Parsed from the KEY_OTHER_INFO extra; createTabContent reads POIID, name and Schedule from
	 * each element.
	 */
	private JSONArray jsonRouteTimetable;
	
	/**
	 * Built once in onCreate and shared by the history insert and the add-favorite action, so both
	 * store the same route values.
	 */
	private CommonDBHelper.DBData mDBData;
	
	/**
	 * Extra names a caller must use when starting this activity; KEY_OTHER_INFO carries the
	 * timetable as a JSON array string.
	 */
	public static final String
		KEY_TRANS_CATEGORY = "nTransCategory",
		KEY_ROUTE_ID = "nRouteID",
		KEY_ROUTE_NAME = "strRouteName",
		KEY_DEPARTURE = "strDeparture",
		KEY_ARRIVAL = "strArrival",
		KEY_ROUTE_SUMMARY = "strRouteSummary",
		KEY_TICKET_FEE = "nTicketFee",
		KEY_OTHER_INFO = "strOtherInfo";

	/**
	 * Tab tags; createTabContent compares the tag it receives against these to choose which view
	 * to build.
	 */
	private static final String
		TAG_TIMETABLE = "timetable",
		TAG_TICKETFEE = "ticketfee";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.common_tab_widget);
		
		try {
			Intent callerIntent = getIntent();
			nTransCategory = callerIntent.getIntExtra(KEY_TRANS_CATEGORY, Macro.TRANS_CATEGORY_METRO);
			nRouteID = callerIntent.getIntExtra(KEY_ROUTE_ID, 0);
			strRouteName = callerIntent.getStringExtra(KEY_ROUTE_NAME);
			strRouteSummary = callerIntent.getStringExtra(KEY_ROUTE_SUMMARY);
			strDeparture = callerIntent.getStringExtra(KEY_DEPARTURE);
			strArrival = callerIntent.getStringExtra(KEY_ARRIVAL);			
			nTicketFee = callerIntent.getIntExtra(KEY_TICKET_FEE, 0);
			// Text that is not a valid JSON array makes this constructor throw, and the catch
			// below then closes the screen.
			jsonRouteTimetable = new JSONArray(callerIntent.getStringExtra(KEY_OTHER_INFO)); 
		}
		catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(this, R.string.search_result_parse_error_hint,
					Toast.LENGTH_LONG).show();
			finish();
			// The return keeps the rest of onCreate from running with unset fields on an activity
			// that is already finishing.
			return;
		}
		setTitle(strRouteName);
		
		findViews();
		setViews();
		
		// Filled only after parsing succeeded, so the record never holds partial values from a
		// failed intent.
		mDBData = new CommonDBHelper.DBData();
		mDBData.title = strRouteName;
		mDBData.summary = strRouteSummary;
		mDBData.dataID = nRouteID;
		mDBData.categoryID = nTransCategory;
		mDBData.depart = strDeparture;
		mDBData.arrival = strArrival;
		mDBData.fee = nTicketFee;
		
		// The helper is closed right after the single insert; every creation of this screen calls
		// insertRoute again for the same route.
		CommonDBHelper dbHelper = new CommonDBHelper(this);
		dbHelper.insertRoute("historyList", mDBData);
		dbHelper.close();
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		return Macro.createDialog(this, id);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		menu.add(0, Macro.MENU_ADD_FAVORITE, 0, R.string.options_menu_add_favorite_route)
			.setIcon(android.R.drawable.ic_menu_add);
		menu.add(0, Macro.MENU_BUG_FEEDBACK, 0, R.string.options_menu_bug_feedback)
				.setIcon(android.R.drawable.ic_menu_close_clear_cancel);
		menu.add(0, Macro.MENU_BACK_TO_HOME, 0, R.string.options_menu_back_to_home)
				.setIcon(R.drawable.ic_menu_home);
		
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		// ret becomes false only in the default branch, so items not handled here are reported as
		// not consumed.
		boolean ret = true;		
		Intent intent = null;

		switch (item.getItemId()) {
		
		case Macro.MENU_BUG_FEEDBACK:
			intent = new Intent(this, FeedbackActivity.class);
			
			// The wrong-line type plus this route's ID, name and category tell the feedback screen
			// which route the report concerns.
			intent.putExtra("nFeedbackType", FeedbackActivity.TYPE_WRONG_LINE);
			intent.putExtra("nWrongID", nRouteID);
			intent.putExtra("strName", strRouteName);
			intent.putExtra("nCategoryID", nTransCategory);
			
			startActivity(intent);
			break;
			
		case Macro.MENU_BACK_TO_HOME:
			MainActivity.backToHome(this);
			break;
			
		case Macro.MENU_ADD_FAVORITE:
			Macro.addFavRoute(this, mDBData);		
			break;
		
		default:
			ret = false;
			break;
		}
		
		return ret;
	}
	
	private void findViews() {
		
		mTabPhoto = (ImageView) findViewById(R.id.tab_photo);
		mTabTitle = (TextView) findViewById(R.id.tab_title);
		// INVISIBLE hides the direction label while keeping its layout space.
		findViewById(R.id.tab_route_direction).setVisibility(View.INVISIBLE);
	
		// mTabHost must be set before setViews runs, because setViews adds the tabs to it;
		// onCreate therefore calls findViews first.
		mTabHost = getTabHost();
	}
	
	private void setViews() {
		
		// Metro and any category not listed fall through to the generic app icon.
		switch(nTransCategory) {
		
		case Macro.TRANS_CATEGORY_AIRLINE:
			mTabPhoto.setImageResource(R.drawable.icon_big_airline);
			break;
			
		case Macro.TRANS_CATEGORY_HSR:
			mTabPhoto.setImageResource(R.drawable.icon_big_hsr);
			break;
			
		case Macro.TRANS_CATEGORY_TRAIN:
			mTabPhoto.setImageResource(R.drawable.icon_big_train);
			break;
			
		default:
			mTabPhoto.setImageResource(R.drawable.icon);
			break;
		}
		
		mTabTitle.setText(strRouteName);
		mTabTitle.setSelected(true);
		
		// Both tabs use this activity as their content factory, so createTabContent builds each
		// tab's view from its tag.
		mTabHost.addTab(mTabHost.newTabSpec(TAG_TIMETABLE)
				.setIndicator(getText(R.string.tab_timetable))
				.setContent(this));
		mTabHost.addTab(mTabHost.newTabSpec(TAG_TICKETFEE)
				.setIndicator(getText(R.string.tab_ticketfee))
				.setContent(this));
		
		TabWidget mTabWidget = getTabWidget();
		final int height = getResources().getDimensionPixelSize(
				R.dimen.default_tabwidget_height);
		// Runs after both addTab calls so that the tab widget already has its indicator children;
		// each one's height is overwritten with the dimension value.
		for(int i = 0; i < mTabWidget.getChildCount(); ++i) {
			mTabWidget.getChildAt(i).getLayoutParams().height = height;
		}
	}
	
	@Override
	public View createTabContent(String tag) {
		View view = null;
		
		if(tag.equals(TAG_TIMETABLE)) {
			
			// parse route timetable list
			JSONArray jsonArray = jsonRouteTimetable;
			LinkedList<Integer> mIDs = new LinkedList<Integer>();
			LinkedList<String> mTitles = new LinkedList<String>();
			LinkedList<String> mComments = new LinkedList<String>();
			// An entry missing a field or holding the wrong type throws JSONException and is
			// skipped before anything is added, so the three lists stay the same length and
			// aligned by index.
			for(int i = 0, length = jsonArray.length(); i < length; ++i) {
				int id;
				String title, comment;
				try {
					JSONObject jsonObj = jsonArray.getJSONObject(i);
					// parse station id
					id = jsonObj.getInt("POIID");
					// parse station title
					title = jsonObj.getString("name").trim();
					// parse station comment (HH:mm)
					int minute = jsonObj.getInt("Schedule");
					// Schedule is taken as minutes: 545 gives 545/60 = 9 and 545%60 = 5, shown as
					// "09:05"; values of 1440 or more are not wrapped, so the hours exceed 23.
					comment = String.format("%02d:%02d",
							minute / 60, minute % 60);
				} catch (JSONException e) {
					e.printStackTrace();
					continue;
				}
				// add to list
				mIDs.add(id);
				mTitles.add(title);
				mComments.add(comment);
			}
			// build station id array
			mStationIDs = new Integer[mIDs.size()];
			// IDs and titles come from the same loop iterations, so array index i matches adapter
			// position i.
			mStationIDs = mIDs.toArray(mStationIDs);
			// create station list adapter
			CommonListAdapter adapter = new CommonListAdapter(this,
					mTitles.toArray(new String[mTitles.size()]),
					null,
					null,
					mComments.toArray(new String[mComments.size()]));
			// attach to list view
			view = View.inflate(this, R.layout.common_listview, null);
			// The common_listview layout must contain a ListView with the id android.R.id.list.
			ListView mStationList = (ListView) view.findViewById(android.R.id.list);
			mStationList.setAdapter(adapter);
			mStationList.setOnItemClickListener(stationListClickListener);
		} // end if tag=timetable
		else if(tag.equals(TAG_TICKETFEE)) {
			
			// inflate content layout
			view = View.inflate(this, R.layout.ticket_fee_layout, null);
			// The station picker is hidden because departure and arrival are fixed by the intent
			// extras.
			view.findViewById(R.id.ticket_fee_select_station).setVisibility(View.GONE);
			// get fixed station info view
			View layout_fixed = view.findViewById(R.id.ticket_fee_fixed);
			TextView	textDepart = (TextView) layout_fixed.findViewById(R.id.ticket_fee_departure),
						textArrival = (TextView) layout_fixed.findViewById(R.id.ticket_fee_arrival);
			TextView textTicketFee = (TextView) view.findViewById(R.id.ticket_fee_result);
			
			// set station info
			textDepart.setText(strDeparture);
			textArrival.setText(strArrival);
			// set ticket fee text
			textTicketFee.setText(
					Macro.getTicketFeeText(getResources(), nTicketFee, false));
			
		} // end else if tag=ticketfee
		
		// view stays null for any tag other than the two defined.
		return view;
	}
		
	/**
	 * Set only when the timetable tab content is built; the listener reads it, which works because
	 * clicks can only come from that tab's list.
	 */
	private Integer[] mStationIDs;
	private AdapterView.OnItemClickListener
			stationListClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			
			CommonListAdapter adapter =  (CommonListAdapter) parent.getAdapter();
			
			// position indexes mStationIDs directly, relying on the alignment built in
			// createTabContent.
			int nStationID = mStationIDs[position];
			String strStationName = (String) adapter.getItem(position);
			
			try {
				// Failures while opening station info are printed and ignored, leaving this screen
				// as it is.
				Macro.showStationInfo(parent.getContext(), nTransCategory, nStationID, strStationName, null);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
}
