/*
 * Shows three tabs of saved favourites (routes, stations and saved searches), fills each list from
 * a local database and opens the matching detail or search screen when a row is tapped. TabHost
 * builds each tab's list view through createTabContent, which creates the list and its empty-hint
 * view and then calls setListView to load rows. setListView also refreshes the route and station
 * ID arrays, which hold the rows' IDs in list order. Taps, long-press deletes and the options-menu
 * clear actions read those arrays or the adapter's titles by list position. After any delete or
 * clear, setListView reloads that tab so the list and its arrays stay in step.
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
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.tortafen.gotcha.transit.MainActivity;
import com.tortafen.gotcha.transit.R;
import com.tortafen.gotcha.transit.timetable.AirlineSearchActivity;
import com.tortafen.gotcha.transit.timetable.BusSearchActivity;
import com.tortafen.gotcha.transit.timetable.FerryCompanySelectActivity;
import com.tortafen.gotcha.transit.timetable.HSRSearchActivity;
import com.tortafen.gotcha.transit.timetable.LongDstSearchActivity;
import com.tortafen.gotcha.transit.timetable.MetroSearchActivity;
import com.tortafen.gotcha.transit.timetable.StationSearchActivity;
import com.tortafen.gotcha.transit.timetable.TrainSearchActivity;
import com.tortafen.gotcha.transit.ui.framework.BaseTabActivity;
import com.tortafen.gotcha.transit.util.CommonDBHelper;
import com.tortafen.gotcha.transit.util.CommonListAdapter;
import com.tortafen.gotcha.transit.util.FavSearchDBHelper;
import com.tortafen.gotcha.transit.util.Macro;

/**
 * 顯示常用項目資訊的Main Activity。
 */
public class FavMainActivity extends BaseTabActivity implements TabHost.TabContentFactory {

	/** 「常用路線」 Tab的ID。*/
	private static final String TAG_ROUTES = "fav_routes";
	/** 「常用站牌」 Tab的ID。*/
	private static final String TAG_STATIONS = "fav_stations";
	/** 「常用搜尋」 Tab的ID。*/
	private static final String TAG_SEARCHES = "fav_searches";
	
	/** OptionsMenu Group ID - 常用路線附屬清單功能 */
	private static final int GROUP_ROUTES = 253;
	/** OptionsMenu Group ID - 常用站牌附屬清單功能 */
	private static final int GROUP_STATIONS = 254;
	/** OptionsMenu Group ID - 常用搜尋附屬清單功能 */
	private static final int GROUP_SEARCHES = 255;
	
	/** Tab切換主物件。*/
	private TabHost mTabHost;
	
	/** 常用路線清單。*/
	private ListView mRouteList;
	/** 常用站牌清單。*/
	private ListView mStationList;
	/** 常用搜尋清單。*/
	private ListView mSearchList;
	/** 常用路線空資料View。*/
	private TextView tvRouteEmpty;
	/** 常用站牌空資料View。*/
	private TextView tvStationEmpty;
	/** 常用搜尋空資料View。*/
	private TextView tvSearchEmpty;
	
	/** Cache路線ID，依清單順序儲存起來，處理常用路線清單項目點選時會用到。*/
	private int[] mRouteIDs;
	/** Cache站牌ID，依清單順序儲存起來，處理常用站牌清單項目點選時會用到。*/
	private int[] mStationIDs;
	
	/**
	 * Tab active change event listener.
	 */
	private TabHost.OnTabChangeListener mOnTabChangeListener = new TabHost.OnTabChangeListener() {
		
		// Hides all three empty hints, then shows only the new tab's hint, and only when its list
		// has no rows. The hints are added straight into the shared tab content frame rather than
		// into each tab's own view, so without this they would overlap. The null checks are needed
		// because a tab's views exist only after its content has been created.
		@Override
		public void onTabChanged(String tag) {

			// Reset old tab content's status.
			if (tvRouteEmpty != null) {
				tvRouteEmpty.setVisibility(View.INVISIBLE);
			}
			if (tvStationEmpty != null) {
				tvStationEmpty.setVisibility(View.INVISIBLE);
			}
			if (tvSearchEmpty != null) {
				tvSearchEmpty.setVisibility(View.INVISIBLE);
			}

			if (tag.equals(TAG_ROUTES)) {
				if (tvRouteEmpty != null && mRouteList != null) {
					tvRouteEmpty.setVisibility(mRouteList.getCount() > 0 ? View.INVISIBLE : View.VISIBLE);
				}
			} else if (tag.equals(TAG_STATIONS)) {
				if (tvStationEmpty != null && mStationList != null) {
					tvStationEmpty.setVisibility(mStationList.getCount() > 0 ? View.INVISIBLE : View.VISIBLE);
				}
			} else if (tag.equals(TAG_SEARCHES)) {
				if (tvSearchEmpty != null && mSearchList != null) {
					tvSearchEmpty.setVisibility(mSearchList.getCount() > 0 ? View.INVISIBLE : View.VISIBLE);
				}
			}
		}
	};
	
	/**
	 * 所有清單的選項事件處理器。
	 */
	private AdapterView.OnItemClickListener listClickListener = new AdapterView.OnItemClickListener() {

		/**
		 * 依據清單的項目點一一處理所有類型的項目點。
		 * 清單類型： 常用路線、常用站牌、常用搜尋。
		 */
		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

			// The tag was set on each list in createTabContent and tells this shared listener
			// which of the three lists was tapped.
			String sTag = (String)adapterView.getTag();
			Context context = adapterView.getContext();
			
			CommonDBHelper dbHelper = new CommonDBHelper(context);
			CommonDBHelper.DBData data = new CommonDBHelper.DBData();
			
			// position indexes the cached ID array, which setListView fills in the same row order
			// as the adapter, so the two must be rebuilt together.
			if (sTag.equals(TAG_ROUTES)) {
				data = dbHelper.getRouteByID("favList", mRouteIDs[position]);
			} else if (sTag.equals(TAG_STATIONS)) {
				data = dbHelper.getStationByID("favList", mStationIDs[position]);
			}
			// The helper is closed before any screen is launched; everything needed afterwards is
			// already held in data. For the searches list data stays the unused empty object
			// created above.
			dbHelper.close();

			if (sTag.equals(TAG_ROUTES)) {
				if (data != null) {
					// Any exception thrown while opening a screen is printed and dropped, so the
					// user stays on this screen.
					try {
						// Route categories 1101 and 1103 both open bus line info, each with its own
						// category. Categories 1104 to 1106 also carry depart, arrival and fee. Any
						// other category does nothing.
						switch (data.categoryID) {
						case Macro.TRANS_CATEGORY_BUS:
							Macro.showBusLineInfo(context, data.dataID, data.title, data.summary, Macro.TRANS_CATEGORY_BUS, false);
							break;
						case Macro.TRANS_CATEGORY_METRO:
						case Macro.TRANS_CATEGORY_FERRY:
							Macro.showRouteInfo(context, data.categoryID, data.dataID, data.title, data.summary, false);
							break;
						case Macro.TRANS_CATEGORY_LONG_DST:
							Macro.showBusLineInfo(context, data.dataID, data.title, data.summary, Macro.TRANS_CATEGORY_LONG_DST, false);
							break;
						case Macro.TRANS_CATEGORY_TRAIN:
						case Macro.TRANS_CATEGORY_HSR:
						case Macro.TRANS_CATEGORY_AIRLINE:
							Macro.showRouteInfoEx(context, data.categoryID, data.dataID, data.title, data.summary, data.depart, data.arrival,
									data.fee);
							break;
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			} else if (sTag.equals(TAG_STATIONS)) {
				if (data != null) {
					try {
						// Bus and long-distance stops open the bus-stop view; the other five
						// categories open the station view. A category not listed here does
						// nothing.
						switch (data.categoryID) {
						case Macro.TRANS_CATEGORY_BUS:
						case Macro.TRANS_CATEGORY_LONG_DST:
							Macro.showBusStopInfo(context, data.categoryID, data.dataID, data.title, data.summary, false, null);
							break;
						case Macro.TRANS_CATEGORY_METRO:
						case Macro.TRANS_CATEGORY_TRAIN:
						case Macro.TRANS_CATEGORY_HSR:
						case Macro.TRANS_CATEGORY_AIRLINE:
						case Macro.TRANS_CATEGORY_FERRY:
							Macro.showStationInfo(context, data.categoryID, data.dataID, data.title, data.summary);
							break;
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			} else if (sTag.equals(TAG_SEARCHES)) {
				// Saved searches keep no cached ID; the row's displayed title is the lookup key in
				// the search table.
				FavSearchDBHelper sHelper = new FavSearchDBHelper(context);
				// We know this list adapter is CommonListAdapter while its tag is TAG_SEARCHES.
				String sTitle = (String)((CommonListAdapter)adapterView.getAdapter()).getItem(position);
				FavSearchDBHelper.DBData searchesData = sHelper.getDataByTitle(sTitle);
				sHelper.close();
				
				if (searchesData != null) {
					try {
						// params is a semicolon-separated record whose layout depends on type.
						// String.split drops trailing empty fields, so "5;NameA;" gives two
						// elements, not three.
						String[] bundles = searchesData.params.split(";");
						
						switch (searchesData.type) {
						case FavSearchDBHelper.TYPE_BUS_LINE:
							{
								// Layout is areaID;areaName;keyword. For "5;NameA;307" this gives
								// area 5, name "NameA" and keyword "307"; for "5;NameA" the
								// keyword is "". Fewer than two fields throws, and the outer catch
								// then opens nothing.
								int nAreaID = 0, nKeywordIndex = 2;
								String strAreaName = bundles[nKeywordIndex - 1];
								String strKeyword = (bundles.length > nKeywordIndex) ? bundles[nKeywordIndex] : "";
								
								try {
									// A non-numeric area ID is printed and leaves nAreaID at 0,
									// and the search still opens.
									nAreaID = Integer.parseInt(bundles[0]);
								} catch (NumberFormatException nfex) {
									nfex.printStackTrace();
								}
								
								BusSearchActivity.showBusLineList(context, nAreaID, strAreaName, strKeyword);
							}
							break;
						case FavSearchDBHelper.TYPE_BUS_STOP:
						case FavSearchDBHelper.TYPE_ALL_STATIONS:
							{
								// The category bitmask comes from the record's categoryID, not
								// from params; params holds cityID;cityName;keyword, parsed like
								// the bus-line case.
								int nCategoryBitmask = searchesData.categoryID, nCityID = 0, nKeywordIndex = 2;
								String strCityName = bundles[nKeywordIndex - 1];
								String strKeyword = (bundles.length > nKeywordIndex) ? bundles[nKeywordIndex] : "";
								
								try {
									nCityID = Integer.parseInt(bundles[0]);
								} catch (NumberFormatException nfex) {
									nfex.printStackTrace();
								}
								
								StationSearchActivity.showStationSearchResult(context, nCategoryBitmask, nCityID, strCityName, strKeyword);
							}
							break;
						case FavSearchDBHelper.TYPE_METRO:
							{
								// Layout is departID;departName;arrivalID;arrivalName;company, so
								// all five fields must be present or the outer catch opens
								// nothing.
								int nDepartID = 0, nDepartCityIndex = 1,
										nArrivalID = 0, nArrivalCityIndex = 3, nMrtCompanyIndex = 4;
								String strDepart = bundles[nDepartCityIndex];
								String strArrival = bundles[nArrivalCityIndex];
								String strMetroCompany = bundles[nMrtCompanyIndex];
								
								try {
									nDepartID = Integer.parseInt(bundles[0]);
									nArrivalID = Integer.parseInt(bundles[2]);
								} catch (NumberFormatException nfex) {
									nfex.printStackTrace();
									// If either ID fails to parse, both are reset to 0, even one
									// that had already parsed.
									nDepartID = 0;
									nArrivalID = 0;
								}
								
								MetroSearchActivity.showMetroSuggestion(context, nDepartID, strDepart, nArrivalID, strArrival, strMetroCompany);
							}
							break;
						case FavSearchDBHelper.TYPE_LONGDST:
							{
								int nCompanyID = 0, nCompanyIndex = 2;
								String strCompanyName = bundles[nCompanyIndex - 1];
								String strSearchKeyword = (bundles.length > nCompanyIndex) ? bundles[nCompanyIndex] : "";
								
								try {
									nCompanyID = Integer.parseInt(bundles[0]);
								} catch (NumberFormatException nfex) {
									nfex.printStackTrace();
								}
								
								LongDstSearchActivity.showLongDstList(context, nCompanyID, strCompanyName, strSearchKeyword);
							}
							break;
						case FavSearchDBHelper.TYPE_TRAIN:
							{
								// Layout is
								// departID;arrivalID;departName;arrivalName;dateType;timePeriod;trainType;startDate.
								// For example "10;20;A;B;1;2;3;X" gives IDs 10 and 20, names A and
								// B, and numbers 1, 2 and 3.
								int nDepartID = 0, nArrivalID = 0, nDepartIndex = 2, nArrivalIndex = 3,
										nDateTypeIndex = 4, nTimePeriodIndex = 5, nTrainTypeIndex = 6, nStartSearchingTimeIndex = 7;
								String strDepartName = bundles[nDepartIndex], strArrivalName = bundles[nArrivalIndex];
								int nDateType = 0, nTimePeriod = 0, nTrainType = 0;
								String startDate = null;
								
								try {
									nDepartID = Integer.parseInt(bundles[0]);
									nArrivalID = Integer.parseInt(bundles[1]);
									nDateType = Integer.parseInt(bundles[nDateTypeIndex]);
									nTimePeriod = Integer.parseInt(bundles[nTimePeriodIndex]);
									nTrainType = Integer.parseInt(bundles[nTrainTypeIndex]);
									// The start field is passed on as text and never parsed. If it
									// is missing the index error skips the catch below, and the
									// outer catch opens nothing.
									startDate = bundles[nStartSearchingTimeIndex];
								} catch (NumberFormatException nfex) {
									// One bad number resets every parsed value to its default, so
									// the search opens with IDs 0 rather than a mix of parsed and
									// default values.
									nfex.printStackTrace();
									nDepartID = 0;
									nArrivalID = 0;
									nDateType = 0;
									nTimePeriod = 0;
									nTrainType = 0;
									startDate = null;
								}
								
								TrainSearchActivity.showTrainLineList(context, nDepartID, nArrivalID, strDepartName, strArrivalName,
										nDateType, nTimePeriod, nTrainType, startDate);
							}
							
							break;
						case FavSearchDBHelper.TYPE_HSR:
							{
								// Same layout as the train case without the train-type field, so
								// the start value moves to index 6.
								int nDepartID = 0, nArrivalID = 0, nDepartIndex = 2, nArrivalIndex = 3,
										nDateTypeIndex = 4, nTimePeriodIndex = 5, nStartSearchingTimeIndex = 6;
								String strDepartName = bundles[nDepartIndex], strArrivalName = bundles[nArrivalIndex];
								int nDateType = 0, nTimePeriod = 0;
								String startDate = null;
							
								try {
									nDepartID = Integer.parseInt(bundles[0]);
									nArrivalID = Integer.parseInt(bundles[1]);
									nDateType = Integer.parseInt(bundles[nDateTypeIndex]);
									nTimePeriod = Integer.parseInt(bundles[nTimePeriodIndex]);
									startDate = bundles[nStartSearchingTimeIndex];
								} catch (NumberFormatException nfex) {
									nfex.printStackTrace();
									nDepartID = 0;
									nArrivalID = 0;
									nDateType = 0;
									nTimePeriod = 0;
									startDate = null;
								}
							
								HSRSearchActivity.showHSRLineList(context, nDepartID, nArrivalID, strDepartName, strArrivalName,
										nDateType, nTimePeriod, startDate);
							}
							
							break;
						case FavSearchDBHelper.TYPE_AIRLINE:
							{
								// Same layout as the high-speed case but with no start field; any
								// bad number resets all four values to 0.
								int nDepartID = 0, nArrivalID = 0, nDepartIndex = 2, nArrivalIndex = 3,
										nDateTypeIndex = 4, nTimePeriodIndex = 5;
								String strDepartName = bundles[nDepartIndex], strArrivalName = bundles[nArrivalIndex];
								int nDateType = 0, nTimePeriod = 0;
							
								try {
									nDepartID = Integer.parseInt(bundles[0]);
									nArrivalID = Integer.parseInt(bundles[1]);
									nDateType = Integer.parseInt(bundles[nDateTypeIndex]);
									nTimePeriod = Integer.parseInt(bundles[nTimePeriodIndex]);
								} catch (NumberFormatException nfex) {
									nfex.printStackTrace();
									nDepartID = 0;
									nArrivalID = 0;
									nDateType = 0;
									nTimePeriod = 0;
								}
							
								AirlineSearchActivity.showAirlineFlightList(context, nDepartID, nArrivalID, strDepartName, strArrivalName,
										nDateType, nTimePeriod);
							}
							
							break;
						case FavSearchDBHelper.TYPE_FERRY:
							{
								// Layout is companyID;companyName; a missing name throws and the
								// outer catch opens nothing.
								int nCompanyID = 0, nCompanyIndex = 1;
								String strCompanyName = bundles[nCompanyIndex];
								
								try {
									nCompanyID = Integer.parseInt(bundles[0]);
								} catch (NumberFormatException nfex) {
									nfex.printStackTrace();
								}
								
								FerryCompanySelectActivity.showFerryLines(context, nCompanyID, strCompanyName);
							}
							break;
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			}
		}
		
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The tabs are set up after the base class has run its own onCreate.
		super.onCreate(savedInstanceState);
		setTabHost();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// All items are added once; onPrepareOptionsMenu picks which clear item shows. The item IDs
		// must match onOptionsItemSelected.
		String fav_routes = getString(R.string.favorites_routes_title);
		String fav_stations = getString(R.string.favorites_stations_title);
		String fav_searches = getString(R.string.favorites_searches_title);
		
		// Each clear item sits in its own group, so onPrepareOptionsMenu can show exactly one of
		// them per tab.
		menu.add(GROUP_ROUTES, Macro.MENU_CLEAR_ROUTES, 0,
				getString(R.string.options_menu_clear_something, fav_routes)).setIcon(android.R.drawable.ic_menu_close_clear_cancel);
		menu.add(GROUP_STATIONS, Macro.MENU_CLEAR_STATIONS, 1,
				getString(R.string.options_menu_clear_something, fav_stations)).setIcon(android.R.drawable.ic_menu_close_clear_cancel);
		menu.add(GROUP_SEARCHES, Macro.MENU_CLEAR_SEARCHES, 2, 
				getString(R.string.options_menu_clear_something, fav_searches)).setIcon(android.R.drawable.ic_menu_close_clear_cancel);
		// The home item is in no tab group, so the group toggling never hides it.
		menu.add(Menu.NONE, Macro.MENU_BACK_TO_HOME, 3, R.string.options_menu_back_to_home)
		.setIcon(R.drawable.ic_menu_home);
		
		return true;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// This runs each time the menu is about to show, so the visible clear item follows the tab
		// the user is on now.
		String sTag = mTabHost.getCurrentTabTag();
		
		if (sTag.equals(TAG_ROUTES)) {
			menu.setGroupVisible(GROUP_ROUTES, true);
			menu.setGroupVisible(GROUP_STATIONS, false);
			menu.setGroupVisible(GROUP_SEARCHES, false);
		} else if (sTag.equals(TAG_STATIONS)) {
			menu.setGroupVisible(GROUP_ROUTES, false);
			menu.setGroupVisible(GROUP_STATIONS, true);
			menu.setGroupVisible(GROUP_SEARCHES, false);
		} else if (sTag.equals(TAG_SEARCHES)) {
			menu.setGroupVisible(GROUP_ROUTES, false);
			menu.setGroupVisible(GROUP_STATIONS, false);
			menu.setGroupVisible(GROUP_SEARCHES, true);
		}
		
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Unknown item IDs return false so other menu handling can still run.
		boolean bRet = true;
		
		switch (item.getItemId()) {
		case Macro.MENU_CLEAR_ROUTES:
			// Nothing is removed until the user confirms; the negative button has no listener and
			// only closes the dialog.
			AlertDialog.Builder routesDialog = new AlertDialog.Builder(FavMainActivity.this);
			routesDialog.setTitle(R.string.favorites_routes_title)
			.setMessage(R.string.dialog_fav_routes_clear_all_hint)
			.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					CommonDBHelper dbHelper = new CommonDBHelper(FavMainActivity.this);
					dbHelper.removeRouteAll("favList");
					dbHelper.close();
					// Reloading the tab empties the adapter and the ID cache together, so the
					// empty hint can appear.
					setListView(TAG_ROUTES);
				}
				
			}).setNegativeButton(R.string.no, null);
			routesDialog.create().show();
			break;
		case Macro.MENU_CLEAR_STATIONS:
			AlertDialog.Builder stationsDialog = new AlertDialog.Builder(FavMainActivity.this);
			stationsDialog.setTitle(R.string.favorites_stations_title)
			.setMessage(R.string.dialog_fav_stations_clear_all_hint)
			.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					CommonDBHelper dbHelper = new CommonDBHelper(FavMainActivity.this);
					dbHelper.removeStationAll("favList");
					dbHelper.close();
					setListView(TAG_STATIONS);
				}
				
			}).setNegativeButton(R.string.no, null);
			stationsDialog.create().show();
			break;
		case Macro.MENU_CLEAR_SEARCHES:
			AlertDialog.Builder searchesDialog = new AlertDialog.Builder(FavMainActivity.this);
			searchesDialog.setTitle(R.string.favorites_searches_title)
			.setMessage(R.string.dialog_fav_searches_clear_all_hint)
			.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					FavSearchDBHelper favHelper = new FavSearchDBHelper(FavMainActivity.this);
					favHelper.removeAll();
					favHelper.close();
					setListView(TAG_SEARCHES);
				}
				
			}).setNegativeButton(R.string.no, null);
			searchesDialog.create().show();
			break;
		case Macro.MENU_BACK_TO_HOME:
			MainActivity.backToHome(this);
			break;
		// Unknown item IDs fall through here and make the method return false.
		default:
			bRet = false;
			break;
		}
		return bRet;
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		CommonListAdapter mAdapter;
		super.onCreateContextMenu(menu, v, menuInfo);
		
		// The menu is built for the long-pressed row; its position reads the title from whichever
		// list belongs to the current tab.
		int nPosition = ((AdapterView.AdapterContextMenuInfo) menuInfo).position;
		String sTag = mTabHost.getCurrentTabTag();
		
		if (sTag.equals(TAG_ROUTES)) {
			mAdapter = (CommonListAdapter)mRouteList.getAdapter();
			menu.setHeaderTitle((String)mAdapter.getItem(nPosition));
			// Item ID 255 is the one onContextItemSelected checks for, on all three tabs.
			menu.add(0, 255, 0, R.string.favorites_delete_route_hint);
		} else if (sTag.equals(TAG_STATIONS)) {
			mAdapter = (CommonListAdapter)mStationList.getAdapter();
			menu.setHeaderTitle((String)mAdapter.getItem(nPosition));
			menu.add(0, 255, 0, R.string.favorites_delete_station_hint);
		} else if (sTag.equals(TAG_SEARCHES)) {
			mAdapter = (CommonListAdapter)mSearchList.getAdapter();
			menu.setHeaderTitle((String)mAdapter.getItem(nPosition));
			menu.add(0, 255, 0, R.string.favorites_delete_search_hint);
		}
		
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		
		CommonListAdapter mAdapter;
		
		// Only the delete item with ID 255 is handled here; every item still goes on to the base
		// class.
		if (item.getItemId() == 255) {
			AdapterView.AdapterContextMenuInfo minfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
			
			int nPosition = minfo.position;
			String sTag = mTabHost.getCurrentTabTag();
			
			if (sTag.equals(TAG_ROUTES)) {
				CommonDBHelper dbHelper = new CommonDBHelper(this);
				// The long-pressed position is mapped to a database ID through the cache that
				// setListView built with the current rows.
				dbHelper.deleteRoute("favList", mRouteIDs[nPosition]);
				dbHelper.close();
				setListView(TAG_ROUTES);
			} else if (sTag.equals(TAG_STATIONS)) {
				CommonDBHelper dbHelper = new CommonDBHelper(this);
				dbHelper.deleteStation("favList", mStationIDs[nPosition]);
				dbHelper.close();
				setListView(TAG_STATIONS);
			} else if (sTag.equals(TAG_SEARCHES)) {
				// We know this list adapter is CommonListAdapter while its tag is TAG_SEARCHES.
				mAdapter = (CommonListAdapter)mSearchList.getAdapter();
				// Searches are deleted by displayed title, the same key used when a search row is
				// tapped.
				String sTitle = (String)mAdapter.getItem(nPosition);
			
				FavSearchDBHelper dbHelper = new FavSearchDBHelper(this);
				dbHelper.delete(sTitle);
				dbHelper.close();
				setListView(TAG_SEARCHES);
			}
		}
		
		// The result of the base class is returned even after a delete was handled here.
		return super.onContextItemSelected(item);
	}

	private void setTabHost() {
		
		// Each tab uses this activity as its content factory, so TabHost calls createTabContent to
		// build the view for each tag.
		mTabHost = getTabHost();
		Resources res = getResources();
		
		mTabHost.addTab(
                mTabHost.newTabSpec(TAG_ROUTES)
                .setIndicator(getString(R.string.favorites_routes_title),
                		res.getDrawable(R.drawable.icon_lines))
                .setContent(this));
        mTabHost.addTab(
                mTabHost.newTabSpec(TAG_STATIONS)
                .setIndicator(getString(R.string.favorites_stations_title),
                		res.getDrawable(R.drawable.icon_stops))
                .setContent(this));
        mTabHost.addTab(
        		mTabHost.newTabSpec(TAG_SEARCHES)
        		.setIndicator(getString(R.string.favorites_searches_title), 
        				res.getDrawable(R.drawable.icon_search))
        		.setContent(this));
        
        // The listener is attached after the three tabs are added, so it reacts only to later tab
        // switches.
        mTabHost.setOnTabChangedListener(mOnTabChangeListener);
	}
	
	@Override
	public View createTabContent(String sTag) {
		// An unknown tag returns null.
		View mRet = null;
		
		if (sTag.equals(TAG_ROUTES)) {
			// The hint text is shown in place of the list when it has no rows.
			tvRouteEmpty = new TextView(this);
			tvRouteEmpty.setText(R.string.favorites_routes_empty_hint);
			tvRouteEmpty.setTextAppearance(this, android.R.style.TextAppearance_Medium);
			tvRouteEmpty.setPadding(6, 0, 6, 0);
			// The hint goes into the shared tab content frame, which is why the tab-change
			// listener must hide it when another tab is shown.
			mTabHost.getTabContentView().addView(tvRouteEmpty);
			
			mRouteList = new ListView(this);
			// ListView itself swaps between the list and this hint as its adapter's row count
			// moves between zero and nonzero.
			mRouteList.setEmptyView(tvRouteEmpty);
			mRouteList.setOnItemClickListener(listClickListener);
			// For list click use.
			mRouteList.setTag(sTag);
			mRouteList.setBackgroundResource(0);
			// Registering makes a long press build the menu in onCreateContextMenu.
			registerForContextMenu(mRouteList);
			
			// Rows are loaded before the view is returned, so the tab never shows an unfilled
			// list.
			setListView(sTag);
			
			mRet = mRouteList;
		} else if (sTag.equals(TAG_STATIONS)) {
			tvStationEmpty = new TextView(this);
			tvStationEmpty.setText(R.string.favorites_stations_empty_hint);
			tvStationEmpty.setTextAppearance(this, android.R.style.TextAppearance_Medium);
			tvStationEmpty.setPadding(6, 0, 6, 0);
			mTabHost.getTabContentView().addView(tvStationEmpty);
			
			mStationList = new ListView(this);
			mStationList.setEmptyView(tvStationEmpty);
			mStationList.setOnItemClickListener(listClickListener);
			mStationList.setTag(sTag);
			mStationList.setBackgroundResource(0);
			registerForContextMenu(mStationList);
			
			setListView(sTag);
			
			mRet = mStationList;
		} else if (sTag.equals(TAG_SEARCHES)) {
			tvSearchEmpty = new TextView(this);
			tvSearchEmpty.setText(R.string.favorites_searches_empty_hint);
			tvSearchEmpty.setTextAppearance(this, android.R.style.TextAppearance_Medium);
			tvSearchEmpty.setPadding(6, 0, 6, 0);
			mTabHost.getTabContentView().addView(tvSearchEmpty);
			
			mSearchList = new ListView(this);
			mSearchList.setEmptyView(tvSearchEmpty);
			mSearchList.setOnItemClickListener(listClickListener);
			mSearchList.setTag(sTag);
			mSearchList.setBackgroundResource(0);
			registerForContextMenu(mSearchList);
			
			setListView(sTag);
			
			mRet = mSearchList;
		}
		
		return mRet;
	}
	
	/**
	 * 依指定的Tag設定對應的ListView內容。
	 * @param sTag Tab的TAG的ID (TAG_ROUTES, TAG_STATIONS, TAG_SEARCHES)
	 */
	private void setListView(String sTag) {
		
		CommonListAdapter mAdapterRoutes;
		
		if (sTag.equals(TAG_ROUTES)) {
			CommonDBHelper dbHelper = new CommonDBHelper(this);
			// The cursor returns each favourite route row with data_id, title and summary columns.
			Cursor cResults = dbHelper.getRouteAll("favList");
			
			// All arrays are sized from the row count, so an empty table gives zero-length arrays
			// and an empty adapter.
			final int RESULT_SIZE = cResults.getCount();
			int[] nRouteIDs = new int[RESULT_SIZE];
			String[] sTitles = new String[RESULT_SIZE];
			String[] sSummaries = new String[RESULT_SIZE];
		
			int nDataIDIndex = cResults.getColumnIndex("data_id");
			int nTitleIndex = cResults.getColumnIndex("title");
			int nSummaryIndex = cResults.getColumnIndex("summary");
			
			// moveToFirst fails on an empty cursor and skips the loop; otherwise each row i is
			// read directly into slot i.
			if (cResults.moveToFirst()) {
				for (int i = 0; i < RESULT_SIZE; ++i) {
					cResults.moveToPosition(i);
					nRouteIDs[i] = cResults.getInt(nDataIDIndex);
					sTitles[i] = cResults.getString(nTitleIndex);
					sSummaries[i] = cResults.getString(nSummaryIndex);
				}
			}
			cResults.close();
			dbHelper.close();
	
			// The new ID array replaces the old one together with the adapter contents, keeping
			// click and delete positions aligned.
			mRouteIDs = nRouteIDs;
			mAdapterRoutes = (CommonListAdapter)mRouteList.getAdapter();
			// An existing adapter is refilled in place; a new one is made only on the first load
			// for this list.
			if (mAdapterRoutes != null) {
				mAdapterRoutes.setNewContents(sTitles, sSummaries, null, null);
			} else {
				mAdapterRoutes = new CommonListAdapter(this, sTitles, sSummaries);
				mRouteList.setAdapter(mAdapterRoutes);
			}
		} else if (sTag.equals(TAG_STATIONS)) {
			
			// Category labels in this array are indexed by category ID minus
			// Macro.TRANS_CATEGORY_BUS.
			String[] typeArray = getResources().getStringArray(R.array.timetable_category);		// 取得指定資料型態、分類
			
			CommonDBHelper dbHelper = new CommonDBHelper(this);
			Cursor cResults = dbHelper.getStationAll("favList");
			
			final int RESULT_SIZE = cResults.getCount();
			int[] nStationIDs = new int[RESULT_SIZE];
			String[] sTitles = new String[RESULT_SIZE];
			String[] sSummaries = new String[RESULT_SIZE];
			String[] sCategory = new String[RESULT_SIZE];
			
			int nDataIDIndex = cResults.getColumnIndex("data_id");
			int nTitleIndex = cResults.getColumnIndex("title");
			int nSummaryIndex = cResults.getColumnIndex("summary");
			// category_id becomes a bracketed label: a row whose category equals
			// Macro.TRANS_CATEGORY_BUS reads typeArray[0], and one two above it reads
			// typeArray[2].
			int nCategoryIndex = cResults.getColumnIndex("category_id");
			
			if (cResults.moveToFirst()) {
				for (int i = 0; i < RESULT_SIZE; ++i) {
					cResults.moveToPosition(i);
					nStationIDs[i] = cResults.getInt(nDataIDIndex);
					sTitles[i] = cResults.getString(nTitleIndex);
					sSummaries[i] = cResults.getString(nSummaryIndex);
					// Category IDs start at 1101, the first entry of the category array.
					sCategory[i] = "[" + typeArray[cResults.getInt(nCategoryIndex)-Macro.TRANS_CATEGORY_BUS]+"]";
				}
			}
			cResults.close();
			dbHelper.close();
			
			mStationIDs = nStationIDs;
			// The station list uses the history screen's adapter, which also takes the category
			// labels as its fourth column.
			HistoryMainActivity.MyExListAdapter myAdapter = (HistoryMainActivity.MyExListAdapter) mStationList.getAdapter();
			if (myAdapter != null) {
				myAdapter.setNewContents(sTitles, sSummaries, null, sCategory);
			} else {
				myAdapter = new HistoryMainActivity.MyExListAdapter(this, sTitles, sSummaries, null, sCategory);
				mStationList.setAdapter(myAdapter);
			}
		} else if (sTag.equals(TAG_SEARCHES)) {
			// Saved searches keep no ID cache; later lookups and deletes use the titles shown in
			// the adapter.
			FavSearchDBHelper dbHelper = new FavSearchDBHelper(this);
			Cursor cResults = dbHelper.getAll();
			
			final int RESULT_SIZE = cResults.getCount();
			String[] sTitles = new String[RESULT_SIZE];
			String[] sSummaries = new String[RESULT_SIZE];
			
			int nTitleIndex = cResults.getColumnIndex("title");
			int nSummaryIndex = cResults.getColumnIndex("summary");
			
			if (cResults.moveToFirst()) {
				for (int i = 0; i < RESULT_SIZE; ++i) {
					cResults.moveToPosition(i);
					sTitles[i] = cResults.getString(nTitleIndex);
					sSummaries[i] = cResults.getString(nSummaryIndex);
				}
			}
			cResults.close();
			dbHelper.close();
			
			// The adapter is reused across reloads in the same way as on the routes tab.
			mAdapterRoutes = (CommonListAdapter)mSearchList.getAdapter();
			if (mAdapterRoutes != null) {
				mAdapterRoutes.setNewContents(sTitles, sSummaries, null, null);
			} else {
				mAdapterRoutes = new CommonListAdapter(this, sTitles, sSummaries);
				mSearchList.setAdapter(mAdapterRoutes);
			}
		}
	}

}
