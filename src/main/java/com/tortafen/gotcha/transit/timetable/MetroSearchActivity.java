/*
 * Runs a two-tab metro screen for the TPE and KHS networks. The transit tab resolves a typed or
 * picked departure and arrival station to station ids, and MetroSuggestionTask turns them into a
 * routing request that opens RoutingResultListActivity. The route tab lists the routes of the
 * chosen network and opens route details. Both tabs read one shared set of per-network
 * collections. These come from the retained instance after a configuration change, otherwise from
 * the "metro_cache" JSON through Conf, otherwise from LoadInitDataTask. onStop writes them back to
 * the cache while doCacheData is set. The options menu downloads a route map image to external
 * storage and opens it in a viewer.
 */
package com.tortafen.gotcha.transit.timetable;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.tortafen.gotcha.transit.MainActivity;
import com.tortafen.gotcha.transit.R;
import com.tortafen.gotcha.transit.transit.RoutingResultListActivity;
import com.tortafen.gotcha.transit.ui.framework.BaseTabActivity;
import com.tortafen.gotcha.transit.util.CommonExListAdapter;
import com.tortafen.gotcha.transit.util.CommonListAdapter;
import com.tortafen.gotcha.transit.util.DebugHelper;
import com.tortafen.gotcha.transit.util.LocalDataHelper;
import com.tortafen.gotcha.transit.util.Macro;
import com.tortafen.gotcha.transit.webservice.WebSearch;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * 捷運查詢頁面.
 */
public class MetroSearchActivity extends BaseTabActivity implements TabHost.TabContentFactory {
	
	/**
	 * Company ids passed to WebSearch.getRoutes, one for each network's route list.
	 */
	private static final int COMPANY_ID_TPE = 23;
	private static final int COMPANY_ID_KHS = 58;
	
	/**
	 * Tab tags; createTabContent, the tab change listener and the menu handler compare the current
	 * tab tag against these.
	 */
	private static final String TAG_SEARCH_TRANSIT = "search_transit";
	private static final String TAG_SEARCH_ROUTE = "search_route";
	/**
	 * Checked ids from both radio groups are compared against these two ids to tell which network
	 * is chosen.
	 */
	static final int TAG_RADIO_BTN_TPE = R.id.radio_btn_1;
	static final int TAG_RADIO_BTN_KHS = R.id.radio_btn_2;
	/**
	 * Values stored as the tags of the two choose buttons; showStationSelectDialog maps each one
	 * to one of the four expandable-list adapters.
	 */
	static final int TAG_MRT_TPE_DEPARTURE = 0;
	static final int TAG_MRT_TPE_ARRIVAL = 1;
	static final int TAG_MRT_KHS_DEPARTURE = 2;
	static final int TAG_MRT_KHS_ARRIVAL = 3;
	
	/**
	 * Class name read from the current stack frame at class initialisation, used as the debug log
	 * tag.
	 */
	private static final String TAG = Thread.currentThread().getStackTrace()[1].getClassName();
	
	//Common
	private RadioGroup radioGroupRoute;
	/**
	 * One departure adapter and one arrival adapter per network, so each keeps its own selection;
	 * they stay null until that network has route names.
	 */
	CommonExListAdapter adapTpeDepart, adapTpeArrival, adapKhsDepart, adapKhsArrival;
	/**
	 * Per-network data kept in step: route ids and route names share an index, stationsOfRoute
	 * holds one station list per route in the same order, and mapNameID maps each station name to
	 * its id, so a station on several routes keeps one entry holding the last id put.
	 */
	LinkedList<Integer> listRouteIDsTpe = new LinkedList<Integer>();
	LinkedList<String> listRouteNamesTpe = new LinkedList<String>();
	LinkedList<List<String>> stationsOfRouteTpe = new LinkedList<List<String>>();
	LinkedHashMap<String, Integer> mapNameIDTpe = new LinkedHashMap<String, Integer>();
	
	LinkedList<Integer> listRouteIDsKhs = new LinkedList<Integer>();
	LinkedList<String> listRouteNamesKhs = new LinkedList<String>();
	LinkedList<List<String>> stationsOfRouteKhs = new LinkedList<List<String>>();
	LinkedHashMap<String, Integer> mapNameIDKhs = new LinkedHashMap<String, Integer>();
	
	//TAG_SEARCH_ROUTE
	private TextView mRouteTitle;
	private ListView mRouteList;
	//TAG_SEARCH_TRANSIT
	AutoCompleteTextView fieldStart, fieldEnd;
	Button btnChooseStart, btnChooseEnd;
	/**
	 * Tells onStop whether the current collections may be written to the disk cache.
	 */
	private boolean doCacheData = true;
	RadioGroup radioGroupTransit;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// A retained Conf exists only when this instance replaces one torn down by a configuration
		// change, so the loaded lists are reused instead of fetched again.
		Object data = getLastNonConfigurationInstance();
		if(data != null) {
			Conf mConf = (Conf) data;
			listRouteIDsTpe = mConf.routeIDsTpe;
			listRouteNamesTpe = mConf.routesTpe;
			stationsOfRouteTpe = mConf.stationsOfRouteTpe;
			mapNameIDTpe = mConf.mapNameIDTpe;
			
			listRouteIDsKhs = mConf.routeIDsKhs;
			listRouteNamesKhs = mConf.routesKhs;
			stationsOfRouteKhs = mConf.stationsOfRouteKhs;
			mapNameIDKhs = mConf.mapNameIDKhs;
			// Adapters are built only for networks with route names; a null adapter later makes
			// showStationSelectDialog start a load instead of opening the picker.
			if(listRouteNamesTpe.size() > 0) {
				adapTpeDepart = new CommonExListAdapter(this, listRouteNamesTpe, stationsOfRouteTpe);
				adapTpeArrival = new CommonExListAdapter(this, listRouteNamesTpe, stationsOfRouteTpe);
			}
			if(listRouteNamesKhs.size() > 0) {
				adapKhsDepart = new CommonExListAdapter(this, listRouteNamesKhs, stationsOfRouteKhs);
				adapKhsArrival = new CommonExListAdapter(this, listRouteNamesKhs, stationsOfRouteKhs);
			}
		} else {
			// The cache is read as the eight-entry array written by Conf.toString; a shorter array
			// is ignored, the lists stay empty, and createTabContent then starts LoadInitDataTask.
			JSONArray cache = LocalDataHelper.getCache(this, "metro_cache");
			if(cache.length() >= 8) {
				Conf mConf = new Conf(cache);
				listRouteIDsTpe = mConf.routeIDsTpe;
				listRouteNamesTpe = mConf.routesTpe;
				stationsOfRouteTpe = mConf.stationsOfRouteTpe;
				mapNameIDTpe = mConf.mapNameIDTpe;
				
				listRouteIDsKhs = mConf.routeIDsKhs;
				listRouteNamesKhs = mConf.routesKhs;
				stationsOfRouteKhs = mConf.stationsOfRouteKhs;
				mapNameIDKhs = mConf.mapNameIDKhs;
				if(listRouteNamesTpe.size() > 0) {
					adapTpeDepart = new CommonExListAdapter(this, listRouteNamesTpe, stationsOfRouteTpe);
					adapTpeArrival = new CommonExListAdapter(this, listRouteNamesTpe, stationsOfRouteTpe);
				}
				if(listRouteNamesKhs.size() > 0) {
					adapKhsDepart = new CommonExListAdapter(this, listRouteNamesKhs, stationsOfRouteKhs);
					adapKhsArrival = new CommonExListAdapter(this, listRouteNamesKhs, stationsOfRouteKhs);
				}
			}
		}
		
		// Tabs are added only after the lists are restored, because createTabContent checks them
		// to decide whether to load.
		setTabHost();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		
		// doCacheData is cleared while the initial load runs, and stays so when it is cancelled or
		// returns no TPE routes. This keeps partly filled or empty lists from overwriting the disk
		// cache.
		if(doCacheData) {
			// Wraps the live lists in a Conf and stores its JSON text; the next onCreate without
			// retained state reads it back through Conf(JSONArray).
			Conf mConf = new Conf();
			mConf.routeIDsTpe = listRouteIDsTpe;
			mConf.routesTpe = listRouteNamesTpe;
			mConf.stationsOfRouteTpe = stationsOfRouteTpe;
			mConf.mapNameIDTpe = mapNameIDTpe;
			
			mConf.routeIDsKhs = listRouteIDsKhs;
			mConf.routesKhs = listRouteNamesKhs;
			mConf.stationsOfRouteKhs = stationsOfRouteKhs;
			mConf.mapNameIDKhs = mapNameIDKhs;
			
			LocalDataHelper.saveCache(this, "metro_cache", mConf.toString());
		}
	}
	
	@Override
	public Object onRetainNonConfigurationInstance() {
		// The same collection objects, not copies, pass to the next instance, so whatever is in
		// them at this moment is what it restores.
		Conf mConf = new Conf();
		mConf.routeIDsTpe = listRouteIDsTpe;
		mConf.routesTpe = listRouteNamesTpe;
		mConf.stationsOfRouteTpe = stationsOfRouteTpe;
		mConf.mapNameIDTpe = mapNameIDTpe;
		
		mConf.routeIDsKhs = listRouteIDsKhs;
		mConf.routesKhs = listRouteNamesKhs;
		mConf.stationsOfRouteKhs = stationsOfRouteKhs;
		mConf.mapNameIDKhs = mapNameIDKhs;
		
		return mConf;
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		// Builds every dialog requested through showDialog, such as the undefined start or end
		// point dialogs, from Macro.
		return Macro.createDialog(this, id);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
        // Two items: the route map download and a return to the home screen.
        menu.add(0, Macro.MENU_METRO_ROUTE, 0, R.string.options_menu_metro_route).setIcon(android.R.drawable.ic_menu_camera);
        menu.add(0, Macro.MENU_BACK_TO_HOME, 0, R.string.options_menu_back_to_home).setIcon(R.drawable.ic_menu_home);
        return true;
    }

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
		boolean ret = true;
        switch (item.getItemId()) {
        case Macro.MENU_METRO_ROUTE:
        	// The network comes from the radio group of the tab on screen; any checked id other
        	// than the TPE button selects the KHS map.
        	int tag;
        	
        	if(getTabHost().getCurrentTabTag().equals(TAG_SEARCH_TRANSIT)) {
        		tag = radioGroupTransit.getCheckedRadioButtonId();
        	} else {
        		tag = radioGroupRoute.getCheckedRadioButtonId();
        	}
        	// Final copies so the anonymous AsyncTask below can read the chosen network and URL.
        	final int mTag = tag;
        	
        	String strURL;
        	if(tag == TAG_RADIO_BTN_TPE) {
        		strURL = "http://maps.example/ws_transit/trtc.jpg";
        	} else {
        		strURL = "http://maps.example/ws_transit/krtco.jpg";
        	}
        	final String mURL = strURL;
        	
        	//check for SD Card
        	if(!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
        		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(strURL));
    			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    			startActivity(intent);
    			break;
        	}
        	
        	// One file per network under the app's external cache directory; a file already
        	// downloaded is reused by later calls.
        	File fileDir = new File(Environment.getExternalStorageDirectory(), 
					"/Android/data/" + getPackageName() + "/cache/");
			if(!fileDir.exists()) {
				fileDir.mkdirs();
			}
			File file;
			if(tag == TAG_RADIO_BTN_TPE) {
				file = new File(fileDir, "metro_routemap_tpe");
			} else {
				file = new File(fileDir, "metro_routemap_khs");
			}
        	
			// Downloads the map on a background thread behind a progress dialog, then opens either
			// the local copy or, failing that, the remote URL.
			AsyncTask<Object, Void, String> task = new AsyncTask<Object, Void, String>() {
				private Dialog mDialog;
				private File mFile;
				private String mUrl;
				
				@Override
				protected void onPreExecute() {
					// Dismissing the progress dialog cancels the task, which leads to onCancelled
					// removing a partly written file.
					mDialog = Macro.createDialog(MetroSearchActivity.this, Macro.DIALOG_PROGRESS);
					mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
						public void onDismiss(DialogInterface dialog) {
							cancel(true);
						}
					});
					mDialog.show();
				}
				
				@Override
				protected String doInBackground(Object... params) {
					mFile = (File) params[0];
					mUrl = (String) params[1];
					// The image is fetched when no local copy exists or when
					// Macro.checkMetroPhotoLength returns true for this network and URL; otherwise
					// the existing file is used as is. The copy runs in 512-byte chunks, and an
					// IOException deletes the partial file so the next request downloads again.
					if(!mFile.exists() || Macro.checkMetroPhotoLength(MetroSearchActivity.this, mTag, mURL)) {
						try {
		    				final int DOWNLOAD_BUFFER_SIZE = 512;
		    				BufferedInputStream bis = new BufferedInputStream(new URL(mUrl).openStream());
		    				BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(mFile));
		    				byte[] buffer = new byte[DOWNLOAD_BUFFER_SIZE];
		    				int num;
		    				while((num = bis.read(buffer, 0, DOWNLOAD_BUFFER_SIZE)) != -1) {
		    					bos.write(buffer, 0, num);
		    				}
		    				bis.close();
		    				bos.flush();
		    				bos.close();
		    			} catch (IOException e) {
		    				e.printStackTrace();
		    				mFile.delete();
		    			}
					}
					if(mFile.exists()) {
						return "file://" + mFile.getAbsolutePath();
					} else {
						return null;
					}
				}
				
				@Override
				protected void onCancelled() {
    				if(mFile != null) {
        				mFile.delete();
    				}
    			}
				
				@Override
				protected void onPostExecute(String result) {
    				// Dismiss can throw IllegalArgumentException when the dialog's window is no
    				// longer attached; that case is ignored so the viewer still opens.
    				try {
    					mDialog.dismiss();
    				} catch(IllegalArgumentException e) {
    					
    				}
    				Intent intent = new Intent(Intent.ACTION_VIEW);
    				if(result != null) {
        				intent.setDataAndType(Uri.parse(result), "image/*");
    				} else {
            			intent.setData(Uri.parse(mUrl));
    				}
    				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    				MetroSearchActivity.this.startActivity(intent);
    			};
			};
			// Parameter order, file then URL, must match the casts in doInBackground.
			task.execute(file, strURL);
            break;
        case Macro.MENU_BACK_TO_HOME:
			MainActivity.backToHome(this);
            break;
        default:
            ret = false;
        }
        return ret;
    }
	
	/**
	 * Both tabs use this activity as their content factory, so createTabContent builds each view
	 * from its tag.
	 */
	private void setTabHost() {
		TabHost mTabHost = getTabHost();
		Resources res = getResources();
		mTabHost.addTab(mTabHost.newTabSpec(TAG_SEARCH_TRANSIT)
				.setIndicator(getText(R.string.metro_search_title_transit), 
						res.getDrawable(R.drawable.icon_small_transit))
						.setContent(this));
		mTabHost.addTab(mTabHost.newTabSpec(TAG_SEARCH_ROUTE)
				.setIndicator(getText(R.string.metro_search_title_route), 
						res.getDrawable(R.drawable.icon_lines))
						.setContent(this));
		mTabHost.setOnTabChangedListener(mTabChangeListener);
	}
	
	private TabHost.OnTabChangeListener mTabChangeListener = new TabHost.OnTabChangeListener() {
		// The soft keyboard is hidden on entering the route tab, which has no text input.
		public void onTabChanged(String tag) {
			if(tag.equals(TAG_SEARCH_ROUTE)) {
				//影藏鍵盤
				InputMethodManager imm = (InputMethodManager)getSystemService(
					      Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);			
			}
		}
	};
	
	//Tab Content
	public View createTabContent(String tag) {
		// Each view stores its widgets in fields; clearSettings, setRouteList and the listeners
		// skip work while those fields are still null.
		DebugHelper.debugLog(TAG, "createTabContent");
		View view = null;
		if(tag.equals(TAG_SEARCH_TRANSIT)) {
			view = View.inflate(this, R.layout.metro_transit_layout, null);
			radioGroupTransit = (RadioGroup) view.findViewById(R.id.radio_group_transit);
			radioGroupTransit.setOnCheckedChangeListener(checkedChangeListener);
			fieldStart = (AutoCompleteTextView) view.findViewById(R.id.macTextView_start);
			fieldEnd = (AutoCompleteTextView) view.findViewById(R.id.macTextView_end);
			
			// Suggestions appear after a single typed character.
			fieldStart.setThreshold(1);
			fieldEnd.setThreshold(1);
		
			// Buttons and suggestions start on the TPE network; the radio group listener switches
			// both when the network changes.
			if(mapNameIDTpe.size() > 0) {
				FilterArrayAdapter adapter = new FilterArrayAdapter(this, new ArrayList<String>(mapNameIDTpe.keySet()));
				fieldStart.setAdapter(adapter);
				fieldEnd.setAdapter(adapter);
			}
			
			btnChooseStart = (Button) view.findViewById(R.id.btn_choose_start);
			btnChooseEnd = (Button) view.findViewById(R.id.btn_choose_end);
			btnChooseStart.setTag(TAG_MRT_TPE_DEPARTURE);
			btnChooseEnd.setTag(TAG_MRT_TPE_ARRIVAL);
			// One listener serves both buttons; the tag on the clicked button selects the network
			// and direction.
			View.OnClickListener btnChooseListener = new View.OnClickListener() {
				public void onClick(View v) {
					Integer tag = (Integer)v.getTag();
					showStationSelectDialog(tag);
				}
			};
			btnChooseStart.setOnClickListener(btnChooseListener);
			btnChooseEnd.setOnClickListener(btnChooseListener);
			
			Button btnSearch = (Button) view.findViewById(R.id.button_search);
			btnSearch.setOnClickListener(btnSearchClickListener);
			
			// Only the TPE route list decides whether to load; LoadInitDataTask itself fetches
			// just the networks whose lists are empty.
			if(listRouteIDsTpe.size() == 0) {
				LoadInitDataTask task = new LoadInitDataTask(this, TAG_RADIO_BTN_TPE);
				task.execute();
			} else {
				clearSettings();
			}
			
		} else if(tag.equals(TAG_SEARCH_ROUTE)) {
			// The route tab combines two shared layouts: common_search_form_3 with its spinner and
			// search button hidden and its radio buttons relabelled, and ebus_info_layout whose
			// list shows the routes.
			LinearLayout layout = new LinearLayout(this);
			layout.setOrientation(LinearLayout.VERTICAL);
			
			View v = View.inflate(this, R.layout.common_search_form_3, null);
			v.findViewById(R.id.spinner_title).setVisibility(View.GONE);
			v.findViewById(R.id.spinner).setVisibility(View.GONE);
			v.findViewById(R.id.button_search).setVisibility(View.GONE);
			radioGroupRoute = (RadioGroup)v.findViewById(R.id.radio_group);
			radioGroupRoute.setOnCheckedChangeListener(checkedChangeListener);
			((RadioButton)v.findViewById(R.id.radio_btn_1)).setText(R.string.metro_search_title_tpe);
			((RadioButton)v.findViewById(R.id.radio_btn_2)).setText(R.string.metro_search_title_khs);
			layout.addView(v);
			
			v = View.inflate(this, R.layout.ebus_info_layout, null);
			v.findViewById(R.id.ebus_info_title).setVisibility(View.GONE);
			v.findViewById(android.R.id.empty).setVisibility(View.GONE);
			v.findViewById(R.id.ebus_driver_title).setVisibility(View.VISIBLE);
			mRouteTitle = (TextView) v.findViewById(R.id.ebus_divider_station_title);
			mRouteTitle.setVisibility(View.VISIBLE);
			mRouteTitle.setText(R.string.metro_search_title_tpe);
			mRouteList = (ListView)v.findViewById(android.R.id.list);
			layout.addView(v);
			
			// With data present the TPE routes are shown at once; otherwise LoadInitDataTask fills
			// the list when it finishes.
			if(listRouteIDsTpe.size() == 0) {
				LoadInitDataTask task = new LoadInitDataTask(this, TAG_RADIO_BTN_TPE);
				task.execute();
			} else {
				setRouteList(TAG_RADIO_BTN_TPE);
			}
			view = layout;
		}
		return view;
	}
	
	/**
	 * 
	 * RadioGroup監聽事件
	 */
	private RadioGroup.OnCheckedChangeListener checkedChangeListener =
		new RadioGroup.OnCheckedChangeListener() {
		
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			int groupId = group.getId();
			if(groupId == R.id.radio_group_transit) {
				//Transit
				if(btnChooseStart != null && btnChooseEnd != null) {
					if(checkedId == TAG_RADIO_BTN_TPE) {
						btnChooseStart.setTag(TAG_MRT_TPE_DEPARTURE);
						btnChooseEnd.setTag(TAG_MRT_TPE_ARRIVAL);
						FilterArrayAdapter adapter = new FilterArrayAdapter(group.getContext(), 
								new ArrayList<String>(mapNameIDTpe.keySet()));
						fieldStart.setAdapter(adapter);
						fieldEnd.setAdapter(adapter);
					} else if(checkedId == TAG_RADIO_BTN_KHS) {
						btnChooseStart.setTag(TAG_MRT_KHS_DEPARTURE);
						btnChooseEnd.setTag(TAG_MRT_KHS_ARRIVAL);
						FilterArrayAdapter adapter = new FilterArrayAdapter(group.getContext(), 
								new ArrayList<String>(mapNameIDKhs.keySet()));
						fieldStart.setAdapter(adapter);
						fieldEnd.setAdapter(adapter);
					}
				}
				// Runs even when the buttons are not yet created, clearing any selection left in
				// the adapters.
				clearSettings();
			} else if(groupId == R.id.radio_group) {
				if(checkedId == TAG_RADIO_BTN_TPE) {
					setRouteList(TAG_RADIO_BTN_TPE);
				} else if(checkedId == TAG_RADIO_BTN_KHS) {
					setRouteList(TAG_RADIO_BTN_KHS);
				}
			}
		}
	};
	
	/**
	 * 
	 * BtnSearch點擊事件
	 */
	private View.OnClickListener btnSearchClickListener = new View.OnClickListener() {
		
		// Both fields must be non-empty, or DIALOG_INCORRECT_INPUT is shown. Each text is resolved
		// to a station id of the chosen network, the checks then run in order (start, end, same
		// station), and only then is the search started.
		public void onClick(View v) {
			//check fields
			String strDepart = fieldStart.getText().toString();
	    	String strArrival = fieldEnd.getText().toString();
	    	if(strDepart.length() != 0 && strArrival.length() != 0) {
	    		Integer nDepartID = null;
	    		Integer nArrivalID = null;
	    		LinkedHashMap<String, Integer> mapNameID;
	    		Integer tag = radioGroupTransit.getCheckedRadioButtonId();
	    		if(tag == TAG_RADIO_BTN_TPE) { //Tpe
	    			mapNameID = mapNameIDTpe;
	    		} else if(tag == TAG_RADIO_BTN_KHS) { //Khs
	    			mapNameID = mapNameIDKhs;
	    		} else {
	    			// With no network button checked there is no map to search, so the click does
	    			// nothing.
	    			return;
	    		}
	    		
	    		List<String> departs = new ArrayList<String>();
				List<String> arrivals = new ArrayList<String>();
	    		for(String name : mapNameID.keySet()) {
	    			// Matching is a substring test in both directions. An exact station name
	    			// resolves to that station; any other input resolves only when exactly one
	    			// station matches, else dialog 10 or 11 is shown.
	    			if(name.contains(strDepart) || strDepart.contains(name)) {
	    				departs.add(name);
	    			}
	    			if(name.contains(strArrival) || strArrival.contains(name)) {
	    				arrivals.add(name);
	    			}
	    		}
	    		if(mapNameID.containsKey(strDepart)) {
	    			nDepartID = mapNameID.get(strDepart);
	    		} else if(departs.size() == 1) {
	    			strDepart = departs.get(0);
	    			nDepartID = mapNameID.get(strDepart);
	    		}
	    		if(mapNameID.containsKey(strArrival)) {
	    			nArrivalID = mapNameID.get(strArrival);
	    		} else if(arrivals.size() == 1) {
	    			strArrival = arrivals.get(0);
	    			nArrivalID = mapNameID.get(strArrival);
	    		}
	    		if(nDepartID == null) {
	    			showDialog(Macro.DIALOG_UNDEFINED_START_POINT);
	    		} else if(nArrivalID == null) {
	    			showDialog(Macro.DIALOG_UNDEFINED_END_POINT);
	    		} else if(nDepartID == nArrivalID || strDepart.equals(strArrival)) {
	    			showDialog(Macro.DIALOG_SAME_START_END);
	    		} else {
	    			// With no adapter attached, writing the resolved full station names cannot
	    			// open the suggestion drop-down; the original adapter is put back right after.
	    			FilterArrayAdapter adapter = null;
	    			FilterArrayAdapter adapterBackup = 
	    				(FilterArrayAdapter) fieldStart.getAdapter();
	    			fieldStart.setAdapter(adapter);
	    			fieldEnd.setAdapter(adapter);
	    			fieldStart.setText(strDepart);
    				fieldEnd.setText(strArrival);
    				fieldStart.setAdapter(adapterBackup);
    				fieldEnd.setAdapter(adapterBackup);
    				
	    			String strSubTitle =  (tag == TAG_RADIO_BTN_TPE) ? 
	    					getString(R.string.metro_search_title_tpe) :  
	    					getString(R.string.metro_search_title_khs);
	    			// Any failure to start the search is only logged.
	    			try {
						showMetroSuggestion(v.getContext(), nDepartID, strDepart, nArrivalID, strArrival, strSubTitle);
	    			} catch(Exception e) {
	    				e.printStackTrace();
	    			}
	    		}
	    	} else {
	    		//Please input departure & arrival
	    		showDialog(Macro.DIALOG_INCORRECT_INPUT);
	    	}
		}
		
	};
	
	/**
	 * 
	 * 選擇OD時呼叫,填入OD資訊
	 * */
	void showStationSelectDialog(int tag) {
		// Picks the adapter for the network and direction carried by the clicked button; an
		// unknown tag does nothing.
		CommonExListAdapter adapter;
		switch(tag) {
		case TAG_MRT_TPE_DEPARTURE:
			adapter = adapTpeDepart;
			break;
		case TAG_MRT_TPE_ARRIVAL:
			adapter = adapTpeArrival;
			break;
		case TAG_MRT_KHS_DEPARTURE:
			adapter = adapKhsDepart;
			break;
		case TAG_MRT_KHS_ARRIVAL:
			adapter = adapKhsArrival;
			break;
		default:
			return;
		}
		// No adapter means the station data is missing, so a load of the data is started instead
		// of showing the picker.
		if(adapter == null) {
			LoadInitDataTask task = new LoadInitDataTask(this, TAG_RADIO_BTN_TPE);
			task.execute();
		} else {
			ExpandableListView mExListView = (ExpandableListView)
			View.inflate(this, R.layout.common_expandablelistview, null);
			mExListView.setChildDivider(mExListView.getDivider());
			mExListView.setAdapter(adapter);
			// Reopens the picker with the previous choice expanded and selected.
			if(adapter.hasSelectedChild()) {
				int groupPos = adapter.getSelectedGroupPosition();
				int childPos = adapter.getSelectedChildPosition();
				mExListView.expandGroup(groupPos);
				mExListView.setSelectedChild(groupPos, childPos, true);
			}
			
			AlertDialog.Builder builder = new AlertDialog.Builder(MetroSearchActivity.this);
			builder.setTitle(tag == TAG_MRT_TPE_DEPARTURE || tag == TAG_MRT_KHS_DEPARTURE ? 
					R.string.select_stop_departure : R.string.select_stop_arrival);
			builder.setView(mExListView);
			final AlertDialog mDialog = builder.create();
			// A departure pick fills the start field, clears the arrival choice when it is the
			// same station, and disables that station in the arrival adapter. An arrival pick only
			// fills the end field. The dialog closes after any pick, even if the update threw.
			mExListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
				public boolean onChildClick(ExpandableListView parent, View v,
						int groupPosition, int childPosition, long id) {
					String strSelectedItem;
					try {
						switch(tag) {
						case TAG_MRT_TPE_DEPARTURE:
							strSelectedItem = (String) adapTpeDepart.selectChild(groupPosition, childPosition);
							fieldStart.setText(strSelectedItem);
							if(strSelectedItem.equals(adapTpeArrival.getSelectedChild())) {
								fieldEnd.setText("");
								adapTpeArrival.clearSelection();
							}
							adapTpeArrival.disableChild(groupPosition, childPosition);
							break;
						case TAG_MRT_TPE_ARRIVAL:
							strSelectedItem = (String) adapTpeArrival.selectChild(groupPosition, childPosition);
							fieldEnd.setText(strSelectedItem);
							break;
						case TAG_MRT_KHS_DEPARTURE:
							strSelectedItem = (String) adapKhsDepart.selectChild(groupPosition, childPosition);
							fieldStart.setText(strSelectedItem);
							if(strSelectedItem.equals(adapKhsArrival.getSelectedChild())) {
								fieldEnd.setText("");
								adapKhsArrival.clearSelection();
							}
							adapKhsArrival.disableChild(groupPosition, childPosition);
							break;
						case TAG_MRT_KHS_ARRIVAL:
							strSelectedItem = (String) adapKhsArrival.selectChild(groupPosition, childPosition);
							fieldEnd.setText(strSelectedItem);
							break;
						}
					} catch(Exception e) {
						e.printStackTrace();
					}
					
					if(mDialog != null) {
						mDialog.dismiss();
					}
					return true;
				}
			});
			
			// The picker dialog uses a fullscreen window.
			mDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
			mDialog.show();
		}
	}
	
	/**
	 * Empties both fields and drops the selection in all four adapters; each target may still be
	 * null, depending on which tab was created and whether data has loaded.
	 */
	private void clearSettings() {
		if(fieldStart != null && fieldEnd != null) {
			fieldStart.setText("");
			fieldEnd.setText("");
		}
		if(adapTpeDepart != null) {
			adapTpeDepart.clearSelection();
		}
		if(adapTpeArrival != null) {
			adapTpeArrival.clearSelection();
		}
		if(adapKhsDepart != null) {
			adapKhsDepart.clearSelection();
		}
		if(adapKhsArrival != null) {
			adapKhsArrival.clearSelection();
		}
	}
	
	private void setRouteList(int tag) {
		// Does nothing until the route tab has been created.
		if(mRouteList != null && mRouteTitle != null) {
			LinkedList<Integer> listIDs;
			LinkedList<String> listNames;
			
			switch(tag) {
			case TAG_RADIO_BTN_TPE:
				listIDs = listRouteIDsTpe;
				listNames = listRouteNamesTpe;
				// The company column repeats the network title once per route; with three TPE
				// routes the list shows three rows, each labelled with metro_search_title_tpe.
				final LinkedList<String> listCompanies = new LinkedList<String>();
				String company = getString(R.string.metro_search_title_tpe);
				for(int i = 0; i < listIDs.size(); i++) {
					listCompanies.add(company);
				}
				mRouteTitle.setText(R.string.metro_search_title_tpe);
				// Arrays are copies taken now, so the click handler reads id, name and company at
				// the tapped position even if the lists change later.
				final Integer[] ids = listIDs.toArray(new Integer[0]);
				final String[] names = listNames.toArray(new String[0]);
				final String[] companies = listCompanies.toArray(new String[0]);
				CommonListAdapter adapter = new CommonListAdapter(this, names, companies);
				mRouteList.setAdapter(adapter);
				mRouteList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> parent, View v,
							int position, long id) {
						try {
							// Route details open for the tapped route's id, name and company;
							// failures are only logged.
							Macro.showRouteInfo(v.getContext(), Macro.TRANS_CATEGORY_METRO,
									ids[position], names[position], companies[position], false);
						} catch(Exception e) {
							e.printStackTrace();
						}
					}
				});
				break;
				
			case TAG_RADIO_BTN_KHS:
				// Same as the TPE branch, built from the KHS lists and title.
				listIDs = listRouteIDsKhs;
				listNames = listRouteNamesKhs;
				final LinkedList<String> listCompanies2 = new LinkedList<String>(); 
				String company2 = getString(R.string.metro_search_title_khs);
				for(int i = 0; i < listIDs.size(); i++) {
					listCompanies2.add(company2);
				}
				mRouteTitle.setText(R.string.metro_search_title_khs);
				final Integer[] ids2 = listIDs.toArray(new Integer[0]);
				final String[] names2 = listNames.toArray(new String[0]);
				final String[] companies2 = listCompanies2.toArray(new String[0]);
				CommonListAdapter adapter2 = new CommonListAdapter(this, names2, companies2);
				mRouteList.setAdapter(adapter2);
				mRouteList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> parent, View v,
							int position, long id) {
						try {
							Macro.showRouteInfo(v.getContext(), Macro.TRANS_CATEGORY_METRO,
									ids2[position], names2[position], companies2[position], false);
						} catch(Exception e) {
							e.printStackTrace();
						}
					}
				});
				break;
			}
		}
	}
	
	/**
	 * 
	 * FilterArrayAdapter 提供OD點autoCompleteTextView filter
	 */
	static class FilterArrayAdapter extends BaseAdapter implements Filterable {
		/**
		 * Lock used by the filter (see {@link #getFilter()}) to make a synchronized copy of
		 * the original mObjects list.
		 */
		private final Object mLock = new Object();
		
		/**
		 * The number of characters necessary to before the filter mechanism is triggered.
		 */
		static final int DEFAULT_FILTER_THRESHOLD = 1;

		/**
		 * Contains the list of objects that represent the data of this ArrayAdapter.
		 * The content of this list is referred to as "the mObjects".
		 */
		private ArrayList<String> mObjects;
		
		/**
		 * Inflates the one-line drop-down rows in getView.
		 */
		private LayoutInflater mInflater;

		/**
		 * A copy of the original mObjects array, initialized from and then used instead as soon as
		 * the mFilter ArrayFilter is used. mObjects will then only contain the filtered values.
		 */
		private LinkedList<String> mOriginalValues;
		private ArrayFilter mFilter;
		
		/**
		 * Keeps the given list itself as its starting contents; callers pass a fresh ArrayList
		 * built from a map's key set.
		 */
		public FilterArrayAdapter(Context context,
				ArrayList<String> objects) {
			mObjects = objects;
			mInflater = (LayoutInflater) context.getSystemService(
	                Context.LAYOUT_INFLATER_SERVICE);
		}

		/**
		 * {@inheritDoc}
		 */
		public Filter getFilter() {
			if (mFilter == null) {
				mFilter = new ArrayFilter();
			}
			return mFilter;
		}

		public int getCount() {
			return mObjects.size();
		}

		public Object getItem(int position) {
			return mObjects.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Reuses convertView when supplied and writes the name at this position into text1.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = null;
			if (convertView == null) {
				view = mInflater.inflate(R.layout.simple_dropdown_item_1line, parent, false);
			} else {
				view = convertView;
			}
			TextView text = (TextView) view.findViewById(android.R.id.text1);
			text.setText(mObjects.get(position));
			return view;
		}
		
		/**
		 * <p>An array filter keeps the items of the array adapter that
		 * contain the supplied text, ignoring case.</p>
		 */
		private class ArrayFilter extends Filter {

			@Override
			protected FilterResults performFiltering(CharSequence prefix) {
				FilterResults results = new FilterResults();

				if (mOriginalValues == null) {
					synchronized (mLock) {
						mOriginalValues = new LinkedList<String>(mObjects);
					}
				}

				if (prefix == null || prefix.length() == 0) {
					//return a copy of the original values with synchronization
					//to synchronize on a list.
					synchronized (mLock) {
						ArrayList<String> list = new ArrayList<String>(mOriginalValues);
						results.values = list;
						results.count = list.size();
					}
				} else {
					String prefixString = prefix.toString().toLowerCase();

					LinkedList<String> values = mOriginalValues;
					final ArrayList<String> newValues = new ArrayList<String>(values.size());

					for (Iterator<String> iterator = values.iterator(); iterator.hasNext();) {
						String value = iterator.next();
						if (value.toLowerCase().contains(prefixString)) {
							newValues.add(value);
						}
					}

					newValues.trimToSize();
					results.values = newValues;
					results.count = newValues.size();
				}

				return results;
			}

			@SuppressWarnings("unchecked")
			@Override
			protected void publishResults(CharSequence constraint, FilterResults results) {
				// The filtered list becomes the displayed list; an empty result invalidates the
				// data set instead of notifying a change.
				mObjects = (ArrayList<String>) results.values;
				if (results.count > 0) {
					notifyDataSetChanged();
				} else {
					notifyDataSetInvalidated();
				}
			}
		}
	}
	
	/**
	 * Looks up both stations' coordinates, requests metro routing paths between them, and opens
	 * the result list; only the context and the two station ids are kept from the constructor.
	 */
	static class MetroSuggestionTask extends AsyncTask<Void, Void, JSONObject> {
    	private Dialog mDialog;
    	private Context context;
    	private int nDepartID;
    	private int nArrivalID;
		
		public MetroSuggestionTask(Context context, int nDepartID, String strDepart, 
				int nArrivalID, String strArrival, String strMetroCompany) {
			this.context = context;
			this.nDepartID = nDepartID;
			this.nArrivalID = nArrivalID;
		}
    	
        @Override
    	protected void onPreExecute() {
        	// Dismissing the progress dialog cancels the request; onCancelled only logs it.
        	mDialog = Macro.createDialog(context, Macro.DIALOG_PROGRESS);
    		mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
    			
    			public void onDismiss(DialogInterface dialog) {
    				cancel(true);
    			}
    		});
            mDialog.show();
        }
    	
    	@Override
    	protected void onCancelled() {
    		DebugHelper.debugLog("MetroSuggestionTask", "MetroSuggestionTask is cancelled by user.");
    	}
    	
    	@Override
    	protected void onPostExecute(JSONObject response) { 
    		try {
				mDialog.dismiss();
			} catch(IllegalArgumentException e) {
				
			}
    		// An "Error" key shows its text in a toast. A result of 3 together with a "routes"
    		// array opens RoutingResultListActivity with that array as a JSON string under
    		// "planned_routes". Anything else shows the no-result dialog.
    		int result = response.optInt("result");
    		JSONArray jsonRoutes = response.optJSONArray("routes");
    		if(response.has("Error")) {
    			Toast.makeText(context, response.optString(
    					"Error"), Toast.LENGTH_LONG).show();
    		} else if(result == 3 && jsonRoutes != null) {
				try {
					JSONArray jsArraRoutes = response.getJSONArray("routes");
					Intent intent = new Intent(context, RoutingResultListActivity.class);
					intent.putExtra("planned_routes", jsArraRoutes.toString());
					context.startActivity(intent);
				} catch(JSONException e) {
					if(DebugHelper.checkOpen()) {
						e.printStackTrace();
					}
				}
    		} else {
    			Macro.createDialog(context, Macro.DIALOG_NO_SEARCH_RESULT).show();
    		}
    	}

		@Override
		protected JSONObject doInBackground(Void... params) {
			WebSearch webSearch = new WebSearch(context);
			JSONArray jsonDepart = webSearch.getStationInfo(nDepartID);
			JSONArray jsonArrival = webSearch.getStationInfo(nArrivalID);
			String strStartPoint;
			String strEndPoint;
			try {
				JSONObject jsonObj = jsonDepart.getJSONObject(0);
				strStartPoint = new StringBuilder(String.valueOf(jsonObj.getInt("Lat")))
					.append(",").append(jsonObj.getInt("Lon")).toString();
				jsonObj = jsonArrival.getJSONObject(0);
				strEndPoint = new StringBuilder(String.valueOf(jsonObj.getInt("Lat")))
					.append(",").append(jsonObj.getInt("Lon")).toString();
			} catch(JSONException e) {
				e.printStackTrace();
				strStartPoint = "0,0";
				strEndPoint = "0,0";
			}
			
			// Routing is limited to the metro category mask and asks for plan type 3, the same
			// value onPostExecute checks as the result code.
			int nCategoryBits = WebSearch.CATEGORY_MASK_METRO;
	    	int nRoutePlan = 3;
	    	return webSearch.getTransitRoutingPaths(nCategoryBits, nRoutePlan, strStartPoint, strEndPoint);
		}
    }
	
	/**
	 * An inner class, so doInBackground appends straight into the activity's collections. For each
	 * network it fetches the route list when empty and then every route's stations when no station
	 * lists exist. onPostExecute rebuilds adapters and views, or finishes the activity when no TPE
	 * routes arrived.
	 */
	class LoadInitDataTask extends AsyncTask<Void, Void, Void> {
    	private Dialog mDialog;
    	private Context context;
    	private int tag;
		
		public LoadInitDataTask(Context context, int tag) {
			this.context = context;
			this.tag = tag;
		}
    	
        @Override
    	protected void onPreExecute() {
        	// Nothing is cached until the load has finished.
        	doCacheData = false;
        	mDialog = Macro.createDialog(context, Macro.DIALOG_PROGRESS);
    		mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
    			public void onDismiss(DialogInterface dialog) {
    				cancel(true);
    			}
    		});
            mDialog.show();
        }

		@Override
		protected Void doInBackground(Void... params) {
			/***  get data ***/
			WebSearch webSearch = new WebSearch(context);
			//data: tpe
			int nCategoryID = WebSearch.CATEGORY_ID_METRO;
			// A city whose routes or stations are already there, from the cache or an earlier
			// load, is not fetched again, so nothing is added twice.
			JSONArray arrRoutes = listRouteIDsTpe.size() == 0 ? webSearch.getRoutes(nCategoryID, COMPANY_ID_TPE, "") : new JSONArray();
			// The fetched data is appended to the activity's own lists, not to fresh ones.
			LinkedList<Integer> listIDs = listRouteIDsTpe;
			LinkedList<String> listNames = listRouteNamesTpe;
			for(int i = 0, length = arrRoutes.length(); i < length; i++) {
				try {
					JSONObject jsonObj = arrRoutes.getJSONObject(i);
					String name = jsonObj.getString("name").trim();
					String company = jsonObj.getString("company").trim();
					// Entries whose name equals their company are skipped and never become routes.
					if(name.equals(company)) {
						continue;
					}
					int id = jsonObj.getInt("RouteID");
					listIDs.add(id);
					listNames.add(name);
				} catch(JSONException e) {
					e.printStackTrace();
				}
			}
			
			// Stations are fetched once per network, one list per route in route order, so group i
			// of the picker matches route i; existing station lists are never extended.
			if(listIDs.size() > 0 && stationsOfRouteTpe.size() == 0) {
				//get all stations
				LinkedList<List<String>> stationsOfRoute = stationsOfRouteTpe;
				LinkedHashMap<String, Integer> mapNameID = mapNameIDTpe;
				for(int routeId : listIDs) {
					LinkedList<String> stationsList = new LinkedList<String>();
					JSONArray stations = webSearch.getRouteInfo_StopsForward(
							nCategoryID, routeId);
					for(int i = 0, length = stations.length(); i < length; i++) {
						try {
							JSONObject jsonObj = stations.getJSONObject(i);
							String name = jsonObj.getString("name").trim();
							int id = jsonObj.getInt("id");
							stationsList.add(name);
							// A station served by several routes keeps one map entry, and the id
							// from the last route read wins.
							mapNameID.put(name, id);
							
						} catch(JSONException e) {
							e.printStackTrace();
						}
					}
					stationsOfRoute.add(stationsList);
				}
			}
			
			//data: kao
			nCategoryID = WebSearch.CATEGORY_ID_METRO;
			// The KHS data is loaded the same way, after all the TPE data.
			arrRoutes = listRouteIDsKhs.size() == 0 ? webSearch.getRoutes(nCategoryID, COMPANY_ID_KHS, "") : new JSONArray();
			listIDs = listRouteIDsKhs;
			listNames = listRouteNamesKhs;
			for(int i = 0, length = arrRoutes.length(); i < length; i++) {
				try {
					JSONObject jsonObj = arrRoutes.getJSONObject(i);
					String name = jsonObj.getString("name").trim();
					String company = jsonObj.getString("company").trim();
					if(name.equals(company)) {
						continue;
					}
					int id = jsonObj.getInt("RouteID");
					listIDs.add(id);
					listNames.add(name);
				} catch(JSONException e) {
					e.printStackTrace();
				}
			}
			
			if(listIDs.size() > 0 && stationsOfRouteKhs.size() == 0) {
				//get all stations
				LinkedList<List<String>> stationsOfRoute = stationsOfRouteKhs;
				LinkedHashMap<String, Integer> mapNameID = mapNameIDKhs;
				for(int routeId : listIDs) {
					LinkedList<String> stationsList = new LinkedList<String>();
					JSONArray stations = webSearch.getRouteInfo_StopsForward(
							nCategoryID, routeId);
					for(int i = 0, length = stations.length(); i < length; i++) {
						try {
							JSONObject jsonObj = stations.getJSONObject(i);
							String name = jsonObj.getString("name").trim();
							int id = jsonObj.getInt("id");
							stationsList.add(name);
							mapNameID.put(name, id);
							
						} catch(JSONException e) {
							e.printStackTrace();
						}
					}
					stationsOfRoute.add(stationsList);
				}
			}
			
			return null;
		}
		
		@Override
		protected void onCancelled() {
			doCacheData = false;
			finish();
		}
		
		@Override
		protected void onPostExecute(Void result) {
			try {
				mDialog.dismiss();
			} catch(IllegalArgumentException e) {
				
			}
			
			// Success is judged by TPE route names only; the KHS adapters are rebuilt even when
			// the KHS lists are empty.
			if(listRouteNamesTpe.size() > 0) {
				doCacheData = true;
				adapTpeDepart = new CommonExListAdapter(context, listRouteNamesTpe, stationsOfRouteTpe);
				adapTpeArrival = new CommonExListAdapter(context, listRouteNamesTpe, stationsOfRouteTpe);
				adapKhsDepart = new CommonExListAdapter(context, listRouteNamesKhs, stationsOfRouteKhs);
				adapKhsArrival = new CommonExListAdapter(context, listRouteNamesKhs, stationsOfRouteKhs);
				
				if(fieldStart != null && fieldEnd != null) {
					FilterArrayAdapter adapter = new FilterArrayAdapter(context, 
							new ArrayList<String>(mapNameIDTpe.keySet()));
					fieldStart.setAdapter(adapter);
					fieldEnd.setAdapter(adapter);
				}
				
				clearSettings();
				// The tag given at construction chooses which network's routes the route tab shows
				// after loading.
				if(tag == TAG_RADIO_BTN_TPE) {
					setRouteList(TAG_RADIO_BTN_TPE);
				} else if(tag == TAG_RADIO_BTN_KHS) {
					setRouteList(TAG_RADIO_BTN_KHS);
				}
			} else {
				Toast.makeText(context, R.string.search_result_parse_error_hint,
						Toast.LENGTH_LONG).show();
				doCacheData = false;
				finish();
			}
    	}
    }
	
	/**
	 * Holds the eight per-network collections, both for the retained instance and for the JSON
	 * cache. Entries 0 to 3 are the TPE route ids, route names, station lists and name-to-id map,
	 * and entries 4 to 7 are the same for KHS.
	 */
	class Conf {
		LinkedList<Integer> routeIDsTpe;
		LinkedList<String> routesTpe;
		LinkedList<List<String>> stationsOfRouteTpe;
		LinkedHashMap<String, Integer> mapNameIDTpe;
		
		LinkedList<Integer> routeIDsKhs;
		LinkedList<String> routesKhs;
		LinkedList<List<String>> stationsOfRouteKhs;
		LinkedHashMap<String, Integer> mapNameIDKhs;
		
		public Conf() {
			
		}
		
		/**
		 * Rebuilds each collection from its array position; a missing entry gives an empty
		 * collection.
		 */
		public Conf(JSONArray data) {
			JSONArray js;
			js = data.optJSONArray(0);
        	if(js != null) {
        		LinkedList<Integer> list = new LinkedList<Integer>();
        		for(int i = 0, length = js.length(); i < length; i++) {
        			list.add(js.optInt(i));
        		}
        		routeIDsTpe = list;
        	} else {
        		routeIDsTpe = new LinkedList<Integer>();
        	}
        	// the names block is read only when the id array was present
        	JSONArray jsIDs = js;
        	js = data.optJSONArray(1);
        	if(jsIDs != null) {
        		LinkedList<String> list = new LinkedList<String>();
        		for(int i = 0, length = js.length(); i < length; i++) {
        			list.add(js.optString(i));
        		}
        		routesTpe = list;
        	} else {
        		routesTpe = new LinkedList<String>();
        	}
        	js = data.optJSONArray(2);
        	if(js != null) {
        		LinkedList<List<String>> list = new LinkedList<List<String>>();
        		for(int i = 0; i < js.length(); i++) {
        			LinkedList<String> stations = new LinkedList<String>();
        			JSONArray jsArray = null;
        			try {
        				// Each station-list element is read as a string and parsed as its own JSON
        				// array; one that fails to parse becomes an empty list, so later routes
        				// keep their index.
        				jsArray = new JSONArray(js.optString(i));
        			} catch(JSONException e) {
        				
        			}
        			if(jsArray != null) {
        				for(int j = 0; j < jsArray.length(); j++) {
            				stations.add(jsArray.optString(j));
            			}
        			}
        			list.add(stations);
        		}
        		stationsOfRouteTpe = list;
        	} else {
        		stationsOfRouteTpe = new LinkedList<List<String>>();
        	}
        	// Each key of the object becomes a station name mapped to its optInt value; a missing
        	// object gives an empty map.
        	JSONObject jo = data.optJSONObject(3);
        	LinkedHashMap<String, Integer> map = new LinkedHashMap<String, Integer>();
        	if(jo != null) {
        		JSONArray names = jo.names();
            	if(names != null) {
            		for(int i = 0, length = names.length(); i < length; i++) {
            			String name = names.optString(i);
            			map.put(name, jo.optInt(name));
            		}
            	}
        	}
        	mapNameIDTpe = map;
        	
        	// The KHS entries at positions 4 to 7 are read the same way as the TPE ones.
        	js = data.optJSONArray(4);
        	if(js != null) {
        		LinkedList<Integer> list = new LinkedList<Integer>();
        		for(int i = 0, length = js.length(); i < length; i++) {
        			list.add(js.optInt(i));
        		}
        		routeIDsKhs = list;
        	} else {
        		routeIDsKhs = new LinkedList<Integer>();
        	}
        	jsIDs = js;
        	js = data.optJSONArray(5);
        	if(jsIDs != null) {
        		LinkedList<String> list = new LinkedList<String>();
        		for(int i = 0, length = js.length(); i < length; i++) {
        			list.add(js.optString(i));
        		}
        		routesKhs = list;
        	} else {
        		routesKhs = new LinkedList<String>();
        	}
        	js = data.optJSONArray(6);
        	if(js != null) {
        		LinkedList<List<String>> list = new LinkedList<List<String>>();
        		for(int i = 0; i < js.length(); i++) {
        			LinkedList<String> stations = new LinkedList<String>();
        			JSONArray jsArray = null;
        			try {
        				jsArray = new JSONArray(js.optString(i));
        			} catch(JSONException e) {
        				
        			}
        			if(jsArray != null) {
        				for(int j = 0; j < jsArray.length(); j++) {
            				stations.add(jsArray.optString(j));
            			}
        			}
        			list.add(stations);
        		}
        		stationsOfRouteKhs = list;
        	} else {
        		stationsOfRouteKhs = new LinkedList<List<String>>();
        	}
        	jo = data.optJSONObject(7);
        	map = new LinkedHashMap<String, Integer>();
        	if(jo != null) {
        		JSONArray names = jo.names();
            	if(names != null) {
            		for(int i = 0, length = names.length(); i < length; i++) {
            			String name = names.optString(i);
            			map.put(name, jo.optInt(name));
            		}
            	}
        	}
        	mapNameIDKhs = map;
		}
		
		@Override
		public String toString() {
			// Writes the eight entries in the positions Conf(JSONArray) reads them from; the order
			// must stay in step with that constructor.
			JSONArray result = new JSONArray();
        	result.put(new JSONArray(routeIDsTpe));
        	result.put(new JSONArray(routesTpe));
        	result.put(new JSONArray(stationsOfRouteTpe));
        	result.put(new JSONObject(mapNameIDTpe));
        	
        	result.put(new JSONArray(routeIDsKhs));
        	result.put(new JSONArray(routesKhs));
        	result.put(new JSONArray(stationsOfRouteKhs));
        	result.put(new JSONObject(mapNameIDKhs));
        	return result.toString();
		}
	}
	
	/**
	 * Static entry point that starts MetroSuggestionTask with the given context and stations.
	 */
	public static void showMetroSuggestion(Context context, int nDepartID, String strDepart, 
    		int nArrivalID, String strArrival, String strMetroCompany) throws Exception {
		MetroSuggestionTask task = new MetroSuggestionTask(context, nDepartID, strDepart, nArrivalID, strArrival, strMetroCompany);
		task.execute();
	}
}
