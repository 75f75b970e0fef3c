/*
 * Shows the transit history as two tabs, one for routes and one for stations, each a ListView
 * filled from the "historyList" table through CommonDBHelper. When the tab host asks for a tab's
 * view, createTabContent builds the list and calls setListView, which copies the cursor into
 * parallel arrays: the row ids go to mRouteIDs or mStationIDs and the text goes to the adapter, so
 * list position i matches id index i. The options and context menus branch on the current tab tag
 * to clear all entries or delete one, then call setListView again to reload. Tapping a row reads
 * the full record by id and opens a detail screen chosen by its category.
 */
package com.tortafen.gotcha.transit.historyfavorite;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.tortafen.gotcha.transit.MainActivity;
import com.tortafen.gotcha.transit.R;
import com.tortafen.gotcha.transit.ui.framework.BaseTabActivity;
import com.tortafen.gotcha.transit.util.CommonDBHelper;
import com.tortafen.gotcha.transit.util.CommonListAdapter;
import com.tortafen.gotcha.transit.util.Macro;

/**
 * 歷史紀錄主要頁面
 * 
 * @see BaseTabActivity
 *
 */
public class HistoryMainActivity extends BaseTabActivity implements TabHost.TabContentFactory {
	/**
	 * Group ids let onPrepareOptionsMenu show only the clear item for the current tab. The literal
	 * 255 used later as a context-menu item id belongs to a different menu, so it does not clash
	 * with these.
	 */
	private static final int GROUP_CLEAR_ROUTES = 254;
	private static final int GROUP_CLEAR_STATIONS = 255;
	
	/**
	 * Every handler branches on these tags with equals. They are also stored as each ListView's
	 * tag so the shared click listener can tell which list was tapped.
	 */
	private static final String TAG_ROUTES = "history_routes";
	private static final String TAG_STATIONS = "history_stations";
	
	private TabHost mTabHost;
	private ListView mRouteList;
	/**
	 * Holds the data_id of each history route in list order. It is replaced on every setListView
	 * call, so an adapter position can be used directly as an index here.
	 */
	private int[] mRouteIDs;
	private ListView mStationList;
	/**
	 * Station counterpart of mRouteIDs, kept aligned with the station adapter the same way.
	 */
	private int[] mStationIDs;
	/**
	 * These stay null until createTabContent builds that tab, so the tab-change listener checks
	 * them before use.
	 */
	private TextView tvRouteEmpty;
	private TextView tvStationEmpty;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setTabHost();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		String strRoutes = getString(R.string.history_routes_title);
		String strStations = getString(R.string.history_stations_title);
		
		// These item IDs are what onOptionsItemSelected switches on. The group IDs only
		// control visibility.
		menu.add(GROUP_CLEAR_ROUTES, Macro.MENU_CLEAR_ROUTES, 0, getString(R.string.options_menu_clear_something, strRoutes))
			.setIcon(android.R.drawable.ic_menu_close_clear_cancel);
		menu.add(GROUP_CLEAR_STATIONS, Macro.MENU_CLEAR_STATIONS, 1, getString(R.string.options_menu_clear_something, strStations))
			.setIcon(android.R.drawable.ic_menu_close_clear_cancel);
		
		menu.add(Menu.NONE, Macro.MENU_BACK_TO_HOME, 2, R.string.options_menu_back_to_home)
			.setIcon(R.drawable.ic_menu_home);
		
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// This runs each time the menu is shown, so visibility follows the current tab. Any tag
		// other than the routes tag counts as the stations tab.
		if (mTabHost.getCurrentTabTag().equals(TAG_ROUTES)) {
			menu.setGroupVisible(GROUP_CLEAR_ROUTES, true);
			menu.setGroupVisible(GROUP_CLEAR_STATIONS, false);
		}
		else {
			menu.setGroupVisible(GROUP_CLEAR_ROUTES, false);
			menu.setGroupVisible(GROUP_CLEAR_STATIONS, true);
		}
		
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Stays false for item ids this switch does not handle, so the framework can process them.
		boolean isFinished = false;
		
		switch (item.getItemId()) {
			case Macro.MENU_CLEAR_ROUTES:
				// Rows are deleted only in the positive-button callback. The null negative
				// listener just dismisses the dialog.
				AlertDialog.Builder alertDlg = new AlertDialog.Builder(HistoryMainActivity.this);
				alertDlg.setTitle(R.string.history_routes_title)
					.setMessage(R.string.dialog_history_routes_clear_all_hint)
					.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							CommonDBHelper db = new CommonDBHelper(HistoryMainActivity.this);
							db.removeRouteAll("historyList");
							db.close();
							
							// Reloading rebuilds both the adapter contents and mRouteIDs, so the
							// list shows the empty view after clearing.
							setListView(TAG_ROUTES);
						}
					})
					.setNegativeButton(R.string.no, null);
				alertDlg.create().show();
				
				isFinished = true;
				break;
				
			case Macro.MENU_CLEAR_STATIONS:
				AlertDialog.Builder alertDlg2 = new AlertDialog.Builder(HistoryMainActivity.this);
				alertDlg2.setTitle(R.string.history_stations_title)
					.setMessage(R.string.dialog_history_stations_clear_all_hint)
					.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							CommonDBHelper db = new CommonDBHelper(HistoryMainActivity.this);
							db.removeStationAll("historyList");
							db.close();
							
							setListView(TAG_STATIONS);
						}
					})
					.setNegativeButton(R.string.no, null);
				alertDlg2.create().show();
				
				isFinished = true;
				break;
				
			case Macro.MENU_BACK_TO_HOME:
				MainActivity.backToHome(this);
				
				isFinished = true;
				break;
		}
		return isFinished;
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		
        // The cast holds because context menus are registered only on the two AdapterViews built
        // in createTabContent. The position indexes that list's adapter.
        int which = ((AdapterView.AdapterContextMenuInfo) menuInfo).position;
        
        String tabTag = mTabHost.getCurrentTabTag();
        if (tabTag.equals(TAG_ROUTES)) {
        	CommonListAdapter adapter = (CommonListAdapter) mRouteList.getAdapter();
        	// The cast requires the adapter's item at this position to be a String.
        	menu.setHeaderTitle((String) adapter.getItem(which));
            // Item id 255 is the value onContextItemSelected checks.
            menu.add(Menu.NONE, 255, 0, R.string.history_delete_route_hint);
        }
        else if (tabTag.equals(TAG_STATIONS)) {
        	CommonListAdapter adapter = (CommonListAdapter) mStationList.getAdapter();
        	menu.setHeaderTitle((String) adapter.getItem(which));
            menu.add(Menu.NONE, 255, 0, R.string.history_delete_station_hint);
        }
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		if (item.getItemId() == 255) {
	        // This position indexes mRouteIDs or mStationIDs, which setListView rebuilds together
	        // with the adapter. For example, deleting row 2 removes the record with mRouteIDs[2];
	        // after the reload, later rows move up one place.
	        int which = ((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).position;
	        
	        String tabTag = mTabHost.getCurrentTabTag();
	        if (tabTag.equals(TAG_ROUTES)) {
	        	CommonDBHelper db = new CommonDBHelper(this);
				db.deleteRoute("historyList", mRouteIDs[which]);
				db.close();
	        	
	        	setListView(TAG_ROUTES);
	        }
	        else if (tabTag.equals(TAG_STATIONS)) {
	        	CommonDBHelper db = new CommonDBHelper(this);
				db.deleteStation("historyList", mStationIDs[which]);
				db.close();
	        	
	        	setListView(TAG_STATIONS);
	        }
		}
		
		// The call reaches super even after a delete has been handled here.
		return super.onContextItemSelected(item);
	}
	
	private void setTabHost() {
		mTabHost = getTabHost();
		
		Resources res = getResources();
		// Both tabs use this activity as their content factory, so createTabContent receives the
		// tag and builds the matching view.
		mTabHost.addTab(mTabHost.newTabSpec(TAG_ROUTES)
				.setIndicator(getString(R.string.history_routes_title), res.getDrawable(R.drawable.icon_lines))
				.setContent(this)
				);
		mTabHost.addTab(mTabHost.newTabSpec(TAG_STATIONS)
				.setIndicator(getString(R.string.history_stations_title), res.getDrawable(R.drawable.icon_stops))
				.setContent(this)
				);
		
		mTabHost.setOnTabChangedListener(mOnTabChangeListener);
	}
	
	/**{@inheritDoc}*/
	public View createTabContent(String tag) {
		// Returns null for a tag that matches neither tab.
		View view = null;

		if (tag.equals(TAG_ROUTES)) {
			tvRouteEmpty = new TextView(this);
			tvRouteEmpty.setText(R.string.history_routes_empty_hint);
			tvRouteEmpty.setTextAppearance(this, android.R.style.TextAppearance_Medium);
			tvRouteEmpty.setPadding(6, 0, 6, 0);
			// The empty text is added straight to the shared tab content frame instead of being
			// returned, and setEmptyView then toggles between it and the list. Because both tabs'
			// empty texts sit in the same frame, the tab-change listener must hide the other tab's
			// text.
			mTabHost.getTabContentView().addView(tvRouteEmpty);
			
			mRouteList = new ListView(this);
			mRouteList.setId(android.R.id.list);
			mRouteList.setEmptyView(tvRouteEmpty);
			// One listener serves both lists, and the tag set below tells it which tab was tapped.
			mRouteList.setOnItemClickListener(listClickListener);
			mRouteList.setTag(tag);
			mRouteList.setBackgroundResource(0);
			registerForContextMenu(mRouteList);
			
			// The list is filled before it is returned, so the tab shows data on first display.
			setListView(tag);
			
			view = mRouteList;
		}
		else if (tag.equals(TAG_STATIONS)) {
			tvStationEmpty = new TextView(this);
			tvStationEmpty.setText(R.string.history_stations_empty_hint);
			tvStationEmpty.setTextAppearance(this, android.R.style.TextAppearance_Medium);
			tvStationEmpty.setPadding(6, 0, 6, 0);
			mTabHost.getTabContentView().addView(tvStationEmpty);
			
			mStationList = new ListView(this);
			mStationList.setId(android.R.id.list);
			mStationList.setEmptyView(tvStationEmpty);
			mStationList.setOnItemClickListener(listClickListener);
			mStationList.setTag(tag);
			mStationList.setBackgroundResource(0);
			registerForContextMenu(mStationList);
			
			setListView(tag);
			
			view = mStationList;
		}
		
		return view;
	}

	/**
	 * Reads every history row of one kind into arrays sized to the cursor count. With zero rows
	 * the arrays are empty and moveToFirst fails, so the adapter gets empty arrays and the empty
	 * view shows.
	 */
	private void setListView(String tag) {
		if (tag.equals(TAG_ROUTES)) {
			CommonDBHelper db = new CommonDBHelper(this);
			Cursor cur = db.getRouteAll("historyList");
			
			int count = cur.getCount();
			
			int[] dataIDs = new int[count];
			String[] titles = new String[count];
			String[] summarys = new String[count];
			
			int indexID = cur.getColumnIndex("data_id");
			int indexTitle = cur.getColumnIndex("title");
			int indexSummary = cur.getColumnIndex("summary");
			
			if (cur.moveToFirst()) {
				for (int i=0; i<count; i++) {
					// moveToFirst only guards the empty case. Each row is then reached by its
					// absolute position.
					cur.moveToPosition(i);
					
					dataIDs[i] = cur.getInt(indexID);
					titles[i] = cur.getString(indexTitle);
					summarys[i] = cur.getString(indexSummary);
				}
			}
			cur.close();
			db.close();
			
			// The ids are swapped in at the same time as the adapter contents, so positions keep
			// matching ids.
			mRouteIDs = dataIDs;
			
			// The first call creates the adapter. Later calls reuse it and replace its contents
			// through setNewContents.
			CommonListAdapter adapter = (CommonListAdapter) mRouteList.getAdapter();
			if (adapter != null) {
				adapter.setNewContents(titles, summarys, null, null);
			}
			else {
				adapter = new CommonListAdapter(this, titles, summarys);
				mRouteList.setAdapter(adapter);
			}
		}
		else if (tag.equals(TAG_STATIONS)) {
			// Labels are indexed by category_id minus TRANS_CATEGORY_BUS. A row whose category
			// equals TRANS_CATEGORY_BUS gets index 0, the first label, and the next id gets index
			// 1.
			String[] category = getResources().getStringArray(R.array.timetable_category);
			
			CommonDBHelper db = new CommonDBHelper(this);
			Cursor cur = db.getStationAll("historyList");
			
			int count = cur.getCount();
			
			int[] dataIDs = new int[count];
			String[] titles = new String[count];
			String[] summarys = new String[count];
			String[] categories = new String[count];
			
			int indexID = cur.getColumnIndex("data_id");
			int indexTitle = cur.getColumnIndex("title");
			int indexSummary = cur.getColumnIndex("summary");
			int indexCategoryID = cur.getColumnIndex("category_id");
			
			if (cur.moveToFirst()) {
				for (int i=0; i<count; i++) {
					cur.moveToPosition(i);
					
					dataIDs[i] = cur.getInt(indexID);
					titles[i] = cur.getString(indexTitle);
					summarys[i] = cur.getString(indexSummary);
					// category IDs start at 1101
					categories[i] = "[" + category[cur.getInt(indexCategoryID) - Macro.TRANS_CATEGORY_BUS] + "]";
				}
			}
			cur.close();
			db.close();
			
			mStationIDs = dataIDs;
			
			// This cast holds because this branch only ever installs a MyExListAdapter on the
			// station list.
			MyExListAdapter adapter = (MyExListAdapter) mStationList.getAdapter();
			if (adapter != null) {
				// No icons are passed. The bracketed category labels fill the comments slot that
				// MyExListAdapter restyles.
				adapter.setNewContents(titles, summarys, null, categories);
			}
			else {
				adapter = new MyExListAdapter(this, titles, summarys, null, categories);
				mStationList.setAdapter(adapter);
			}
		}
	}
	
	private TabHost.OnTabChangeListener mOnTabChangeListener = new TabHost.OnTabChangeListener() {
		// Hides both empty texts first, then shows only the current tab's text when its list has
		// zero items. This step is needed because both texts share one content frame.
		public void onTabChanged(String tabId) {
			if (tvRouteEmpty != null) tvRouteEmpty.setVisibility(View.INVISIBLE);
			if (tvStationEmpty != null) tvStationEmpty.setVisibility(View.INVISIBLE);
			
			if (tabId.equals(TAG_ROUTES)) {
				if (tvRouteEmpty != null && mRouteList != null)
					tvRouteEmpty.setVisibility(mRouteList.getCount() > 0 ? View.INVISIBLE : View.VISIBLE);
			}
			else if (tabId.equals(TAG_STATIONS)) {
				if (tvStationEmpty != null && mStationList != null)
					tvStationEmpty.setVisibility(mStationList.getCount() > 0 ? View.INVISIBLE : View.VISIBLE);
			}
		}
	};
	
	private AdapterView.OnItemClickListener listClickListener = new AdapterView.OnItemClickListener() {
        // Looks up the tapped row's id in the array for the list's tab, reads the full record, and
        // closes the database before dispatching on category.
        public void onItemClick(AdapterView<?> list, View v, int which, long id) {
        	CommonDBHelper.DBData data;
        	
        	String tabTag = (String) list.getTag();
        	Context context = list.getContext();
        	
        	CommonDBHelper db = new CommonDBHelper(context);
        	// Any tag other than the routes tag is treated as the stations list.
        	if (tabTag.equals(TAG_ROUTES)) data = db.getRouteByID("historyList", mRouteIDs[which]);
        	else data = db.getStationByID("historyList", mStationIDs[which]);
        	db.close();
        	
        	if (tabTag.equals(TAG_ROUTES)) {
        		// Any exception thrown while opening the detail screen is printed and not passed
        		// on. A category with no matching case does nothing.
        		try {
	        		switch(data.categoryID) {
	        			// Bus and long-distance routes both go to showBusLineInfo and differ only
	        			// in the category argument. Metro and ferry use showRouteInfo. Train, HSR
	        			// and airline use showRouteInfoEx, which also receives depart, arrival and
	        			// fee.
	        			case Macro.TRANS_CATEGORY_BUS:
	    					Macro.showBusLineInfo(context, data.dataID, 
    							data.title, data.summary, Macro.TRANS_CATEGORY_BUS, false);
	    					break;
	    					
	        			case Macro.TRANS_CATEGORY_METRO:
	        			case Macro.TRANS_CATEGORY_FERRY:
	        				Macro.showRouteInfo(context, data.categoryID, data.dataID, 
	    						data.title, data.summary, false);
	        				break;
	        				
	        			case Macro.TRANS_CATEGORY_LONG_DST:
	    					Macro.showBusLineInfo(context, data.dataID, 
								data.title, data.summary, Macro.TRANS_CATEGORY_LONG_DST, false);
	    					break;
	
	        			case Macro.TRANS_CATEGORY_TRAIN:
	        			case Macro.TRANS_CATEGORY_HSR:
	        			case Macro.TRANS_CATEGORY_AIRLINE:
	    					Macro.showRouteInfoEx(context, data.categoryID, data.dataID, 
								data.title, data.summary, 
								data.depart, data.arrival, data.fee);
	    					break;
	        		}
        		}
        		catch (Exception e) {
        			e.printStackTrace();
        		}
        	}
        	else if (tabTag.equals(TAG_STATIONS)) {
        		try {
	        		switch(data.categoryID) {
	        			// Bus and long-distance stops go to showBusStopInfo. All other listed
	        			// categories go to showStationInfo.
	        			case Macro.TRANS_CATEGORY_BUS:
	        			case Macro.TRANS_CATEGORY_LONG_DST:
	    					Macro.showBusStopInfo(context, data.categoryID, data.dataID, 
								data.title, data.summary, false, null);
	    					break;
	    					
	        			case Macro.TRANS_CATEGORY_METRO:
	        			case Macro.TRANS_CATEGORY_TRAIN:
	        			case Macro.TRANS_CATEGORY_HSR:
	        			case Macro.TRANS_CATEGORY_AIRLINE:
	        			case Macro.TRANS_CATEGORY_FERRY:
	    					Macro.showStationInfo(context, data.categoryID, data.dataID, 
	    						data.title, data.summary);
	        				break;
	        		}
        		}
        		catch (Exception e) {
        			e.printStackTrace();
        		}
        	}
	    }
	};
	
	/**
	 * Used by the stations tab. It keeps CommonListAdapter's row layout but restyles the comments
	 * text, which holds the category label.
	 */
	public static class MyExListAdapter extends CommonListAdapter {

		public MyExListAdapter(Context context, 
				String[] titles, String[] summarys, int[] icons, 
				String[] comments) {
			super(context, titles, summarys, icons, comments);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// The style is applied on every call, so recycled rows passed in as convertView get it
			// too.
			View row = super.getView(position, convertView, parent);
			
			TextView commentView = (TextView) row.findViewById(R.id.list_comments);
			commentView.setTextAppearance(row.getContext(), R.style.textAppearanceSmall_Comment);
			
			return row;
		}
		
	}
	
}
