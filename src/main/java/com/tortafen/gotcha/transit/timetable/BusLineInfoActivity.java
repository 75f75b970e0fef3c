/*
 * Shows one bus line's details in three tabs (stops, timetable and ticket fee), all built from a
 * JSON string passed in the launching intent. A direction radio group picks between the forward
 * and backward data for every tab, and its listener rebuilds whichever tab views already exist.
 * While the activity is resumed, a Handler runnable starts an AsyncTask that fetches live e-bus
 * positions, and each result schedules the next fetch 20 seconds later; onPause and the refresh
 * item break that chain. The stop list merges that live data into its rows, and opening the screen
 * also records the line in the history table.
 */
package com.tortafen.gotcha.transit.timetable;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import com.tortafen.gotcha.transit.MainActivity;
import com.tortafen.gotcha.transit.R;
import com.tortafen.gotcha.transit.timetable.common.PhotoGalleryActivity;
import com.tortafen.gotcha.transit.ui.framework.BaseTabActivity;
import com.tortafen.gotcha.transit.util.CommonDBHelper;
import com.tortafen.gotcha.transit.util.CommonListAdapter;
import com.tortafen.gotcha.transit.util.DebugHelper;
import com.tortafen.gotcha.transit.util.LocalDataHelper;
import com.tortafen.gotcha.transit.util.Macro;
import com.tortafen.gotcha.transit.webservice.WebSearch;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own TabContentFactory, so the TabHost asks createTabContent for each tab's
 * view by tag.
 */
public class BusLineInfoActivity extends BaseTabActivity implements TabHost.TabContentFactory {
	
	/**
	 * Only the first three tags name tabs; TAG_EBUS is used just as a log tag.
	 */
	private static final String TAG_STOPS = "stops", TAG_TIMETABLE = "timetable", TAG_TICKETFEE = "ticketfee",
								TAG_EBUS = "ebus";
	/**
	 * Items are grouped so onPrepareOptionsMenu can hide the refresh item by group; the common
	 * group is never toggled.
	 */
	private static final int MENU_GROUP_COMMON = Menu.NONE, MENU_GROUP_FEEDBACK = Menu.NONE + 1, MENU_GROUP_EBUS = Menu.NONE + 2;
	
	public static final String TAG = "BusLineInfoActivity";
	
	public static final String KEY_TRANS_CATEGORY = "nTransCategory";	//int, BusLineCategory
	public static final String KEY_BUS_LINE_ID = "nLineID";				//int, line id
	public static final String KEY_BUS_LINE_NAME = "strLineName";		//String, bus line name
	public static final String KEY_BUS_LINE_COMPANY = "strLineCompany";	//String, bus line company
	/**
	 * The string must be a JSON array whose first object holds stops_forward, stops_backward and
	 * timetable arrays, otherwise parseLineInfo throws and onCreate finishes.
	 */
	public static final String KEY_OTHER_INFO = "strOtherInfo";			//String, bus line stops, timetables
	public static final String KEY_END_OF_TRAVERSAL = "bIsEndOfTraversal";	//boolean, is current traversal last record in loop route
	
	/**
	 * Delay between the end of one e-bus fetch and the start of the next; it is multiplied by 1000
	 * for postDelayed, so 20 gives 20000 ms.
	 */
	static final int EBUS_UPDATE_TIME = 20;	//seconds
	
	/**
	 * Chosen from the direction radio group and matched against each timetable row's GoBack value.
	 */
	private static final int TIMETABLE_FORWARD = 0, TIMETABLE_BACKWARD = 1;
	
	private int nTransCategory;
	private int nLineID;
	private String strLineName;
	private String strLineCompany;
	/**
	 * Null when the JSON photo field is null; otherwise a comma-separated string read by the photo
	 * loader and passed whole to the gallery.
	 */
	String strPhotoUrls;
	/**
	 * When true, tapping a stop offers a new station search by that stop's name instead of opening
	 * stop info.
	 */
	boolean bIsEndOfTraversal;
	
	private String strLineTimetableText;
	/**
	 * The stop arrays are kept after parsing because the arrival spinner listener maps a stop's
	 * list index back to its JSON object to read its id.
	 */
	private JSONArray jsonLineTimetable, jsonStopsForward, jsonStopsBackward;
	CommonListAdapter adapterForward, adapterBackward;
	/**
	 * For each direction, index i in the ID, name and region lists and row i of that direction's
	 * adapter all describe the same stop, in JSON order; click and e-bus code rely on this.
	 */
	ArrayList<Integer> listStopIDsForward, listStopIDsBackward;
	ArrayList<String> listStopsForward, listStopsBackward;
	private ArrayList<String> listStopRegionsForward, listStopRegionsBackward;
	
	/**
	 * The latest fetch task; it is cancelled together with the pending runnable before a new fetch
	 * chain is started.
	 */
	AsyncTask<Integer, Void, JSONArray> eBusUpdateTask;
	/**
	 * Last e-bus reply; it survives a configuration change through
	 * onRetainNonConfigurationInstance and is reset to null when a reply is unusable, which lets
	 * the stop tab start a new fetch.
	 */
	JSONArray jsonArrEbusInfo;
	
	ListView mStopList;
	ListView mTimeTable;
	TextView mTicketFee;
	Spinner mSpDepart, mSpArrival;
	
	private TabHost mTabHost;
	private TextView mTabTitle;
	private TextView mTabSubTitle;
	private ImageView mTabPhoto;
	RadioGroup mTabLineDirection;
	
	/**
	 * Built once from the intent values and used both for the history insert and for adding a
	 * favorite.
	 */
	private CommonDBHelper.DBData mDBData;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to come before setContentView; the indeterminate spinner it
		// enables is toggled while tab contents are built.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.common_tab_widget);
		
		// Any exception while reading the extras or parsing the JSON shows a toast and finishes
		// before any view is set up.
		try {
			Intent callerIntent = getIntent();
			nTransCategory = callerIntent.getIntExtra(KEY_TRANS_CATEGORY, Macro.TRANS_CATEGORY_BUS);
			nLineID = callerIntent.getIntExtra(KEY_BUS_LINE_ID, 0);
			strLineName = callerIntent.getStringExtra(KEY_BUS_LINE_NAME);
			strLineCompany = callerIntent.getStringExtra(KEY_BUS_LINE_COMPANY);
			bIsEndOfTraversal = callerIntent.getBooleanExtra(KEY_END_OF_TRAVERSAL, false);
			parseLineInfo(callerIntent.getStringExtra(KEY_OTHER_INFO));
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(this, R.string.search_result_parse_error_hint, Toast.LENGTH_LONG).show();
			finish();
			return;
		}
		
		setTitle(strLineName);
		
		// findViews must run first because setViews uses the views it finds, and setViews adds the
		// tabs, which can build tab content from the adapters parseLineInfo has already made.
		findViews();
		setViews();
		
		// An e-bus result kept from before a rotation lets the stop list show data without waiting
		// for a new fetch.
		Object data = getLastNonConfigurationInstance();
		if (data != null && data instanceof JSONArray) jsonArrEbusInfo = (JSONArray) data;
		
		mDBData = new CommonDBHelper.DBData();
		mDBData.title = strLineName;
		mDBData.summary = strLineCompany;
		mDBData.dataID = nLineID;
		mDBData.categoryID = nTransCategory;
		
		// Each opening of the screen records the line in the history list; the helper is closed
		// right after the insert.
		CommonDBHelper dbHelper = new CommonDBHelper(this);
		dbHelper.insertRoute("historyList", mDBData);
		dbHelper.close();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Any pending run or live task is dropped and a fresh fetch is posted at once; each result
		// then schedules the next one.
		mHandler.removeCallbacks(rUpdateEbusInfo);
		if (eBusUpdateTask != null && !eBusUpdateTask.isCancelled()) eBusUpdateTask.cancel(true);
		mHandler.post(rUpdateEbusInfo);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Removing the callback stops a delayed repost, and cancel(true) stops the live task; a
		// cancelled AsyncTask gets onCancelled instead of onPostExecute, so it does not reschedule
		// either.
		mHandler.removeCallbacks(rUpdateEbusInfo);
		if (eBusUpdateTask != null && !eBusUpdateTask.isCancelled()) eBusUpdateTask.cancel(true);
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		return Macro.createDialog(this, id);
	}
	
	@Override
	public Object onRetainNonConfigurationInstance() {
		// Only the e-bus array is carried across a configuration change; everything else is
		// rebuilt from the intent in onCreate.
		return jsonArrEbusInfo;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The ids FIRST+10 (refresh), FIRST+2 (favorite), FIRST+9 (feedback) and FIRST+3 (home)
		// are the ones matched in onOptionsItemSelected.
		menu.add(MENU_GROUP_EBUS, Menu.FIRST + 10, 0, R.string.options_menu_update_info).setIcon(android.R.drawable.ic_menu_rotate);
		menu.add(MENU_GROUP_COMMON, Menu.FIRST + 2, 0, R.string.options_menu_add_favorite_route).setIcon(android.R.drawable.ic_menu_add);
		menu.add(MENU_GROUP_FEEDBACK, Menu.FIRST + 9, 0, R.string.options_menu_bug_feedback).setIcon(android.R.drawable.ic_menu_close_clear_cancel);
		menu.add(MENU_GROUP_COMMON, Menu.FIRST + 3, 0, R.string.options_menu_back_to_home).setIcon(R.drawable.ic_menu_home);
		return true;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		
		// Refresh is shown only on the stops tab and only after a non-empty e-bus reply; the
		// feedback group is shown in both branches.
		if (mTabHost.getCurrentTabTag().equals(TAG_STOPS) && jsonArrEbusInfo != null && jsonArrEbusInfo.length() > 0) {
			menu.setGroupVisible(MENU_GROUP_FEEDBACK, true);
			menu.setGroupVisible(MENU_GROUP_EBUS, true);
		} else {
			menu.setGroupVisible(MENU_GROUP_FEEDBACK, true);
			menu.setGroupVisible(MENU_GROUP_EBUS, false);
		}
		
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch ( item.getItemId() ) {
			case Menu.FIRST + 2:
				Macro.addFavRoute(this, mDBData);
				break;
			case Menu.FIRST + 3:
				MainActivity.backToHome(this);
				break;
			case Menu.FIRST + 9:
			{
				Intent intent = new Intent(this, FeedbackActivity.class);
				intent.putExtra("nFeedbackType", FeedbackActivity.TYPE_WRONG_LINE);
				intent.putExtra("nWrongID", nLineID);
				intent.putExtra("strName", strLineName);
				intent.putExtra("nCategoryID", Macro.TRANS_CATEGORY_BUS);
				startActivity(intent);
				break;
			}
			// The progress dialog is dismissed by the task's onPostExecute. The old chain is cancelled first
			// so the refresh does not start a second one.
			case Menu.FIRST + 10:
				showDialog(Macro.DIALOG_PROGRESS);
				mHandler.removeCallbacks(rUpdateEbusInfo);
				if (eBusUpdateTask != null && !eBusUpdateTask.isCancelled()) eBusUpdateTask.cancel(true);
				mHandler.post(rUpdateEbusInfo);
				break;
			default:
				return false;
		}
		return true;
	}
	
	/**
	 * Reads only the first object of the array; the three arrays and each stop's id, name and
	 * Region are required, while timetable_text and photo are optional. For example, a stop
	 * {"id":12,"name":"A","Region":3} gives ID 12, title A and the summary townMap.get(3).
	 */
	private void parseLineInfo(String strOtherInfo) throws JSONException {
		
		JSONObject jsonObj = (new JSONArray(strOtherInfo)).getJSONObject(0);
		jsonStopsForward = jsonObj.getJSONArray("stops_forward");
		jsonStopsBackward = jsonObj.getJSONArray("stops_backward");
		jsonLineTimetable = jsonObj.getJSONArray("timetable");
		strLineTimetableText = jsonObj.optString("timetable_text");
		// The isNull check yields a Java null, since optString would return the text "null" for a
		// JSON null.
		strPhotoUrls = jsonObj.isNull("photo") ? null : jsonObj.optString("photo");
		
		JSONArray tmpJArray;
		JSONObject tmpJObj;
		
		//Forward
		LinkedHashMap<Integer, String> townMap = LocalDataHelper.getTownData(this);
		
		int length = jsonStopsForward.length();
		Integer[] mIDs = new Integer[length];	//use object to init ArrayList below
		String[] mTitles = new String[length];
		String[] mSummaries = new String[length];
		tmpJArray =  jsonStopsForward;
		for (int i = 0; i < length; i++) {
			tmpJObj = tmpJArray.getJSONObject(i);
			//Title, Summary
			mIDs[i] =  tmpJObj.getInt("id");
			mTitles[i] =  tmpJObj.getString("name");
			mSummaries[i] =  townMap.get(tmpJObj.getInt("Region"));
		}
		
		adapterForward = new CommonListAdapter(this, mTitles, mSummaries);
		adapterForward.setMoreIndicator(View.GONE);
		listStopIDsForward = new ArrayList<Integer>((Arrays.asList(mIDs)));
		listStopsForward = new ArrayList<String>((Arrays.asList(mTitles)));
		listStopRegionsForward = new ArrayList<String>((Arrays.asList(mSummaries)));
		
		//Backward
		length = jsonStopsBackward.length();
		// The backward stops go through the same steps, reusing the same town map.
		mIDs = new Integer[length];	//use object to init ArrayList below
		mTitles = new String[length];
		mSummaries = new String[length];
		tmpJArray =  jsonStopsBackward;
		for (int i = 0; i < length; i++) {
			tmpJObj = tmpJArray.getJSONObject(i);
			//Title, Summary
			mIDs[i] =  tmpJObj.getInt("id");
			mTitles[i] =  tmpJObj.getString("name");
			mSummaries[i] =  townMap.get(tmpJObj.getInt("Region"));
		}
		
		adapterBackward = new CommonListAdapter(this, mTitles, mSummaries);
		adapterBackward.setMoreIndicator(View.GONE);
		listStopIDsBackward = new ArrayList<Integer>((Arrays.asList(mIDs)));
		listStopsBackward = new ArrayList<String>((Arrays.asList(mTitles)));
		listStopRegionsBackward = new ArrayList<String>((Arrays.asList(mSummaries)));
	}
	
	private void findViews() {
		
		mTabPhoto = (ImageView) findViewById(R.id.tab_photo);
		mTabTitle = (TextView) findViewById(R.id.tab_title);
		mTabSubTitle = (TextView) findViewById(R.id.tab_subtitle);
		mTabLineDirection = (RadioGroup) findViewById(R.id.tab_route_direction);
		mTabHost = getTabHost();
	}
	
	private void setViews() {
		
		// The default icon stays until a photo loads; tapping the image opens the gallery or shows
		// a hint.
		mTabPhoto.setImageResource(R.drawable.icon_big_bus);
		mTabPhoto.setOnClickListener(imageClickListener);
		// The photo fetch runs on a new thread, and only the resulting bitmap is handed back to
		// the UI thread through runOnUiThread.
		if (strPhotoUrls != null && strPhotoUrls.length() > 0) mTabPhoto.post(new Runnable() {
			@Override
			public void run() {
				new Thread(new Runnable() {
					@Override
					public void run() {
						Bitmap bm = null;
						String[] mPhotoURLs = strPhotoUrls.split(",");
						
						// first entry is the base URL, the rest are photo paths
						for (int i = 1; i < mPhotoURLs.length; i++) {
							// Paths are tried in order and the loop stops at the first that yields
							// a bitmap; with "base,a.jpg,b.jpg", base+b.jpg is tried only if
							// base+a.jpg gives none.
							try {
								bm = Macro.getPhotoByURL(mPhotoURLs[0] + mPhotoURLs[i]);
							} catch (IOException e) {
								e.printStackTrace();
							}
							if (bm != null) break;
						}
						
						// If every path fails, the default icon stays.
						if (bm != null) {
							final Bitmap mPhoto = bm;
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									mTabPhoto.setImageBitmap(mPhoto);
								}
							});
						}
					}
				}).start();
			}
		});
		
		mTabTitle.setText(strLineName);
		mTabTitle.setSelected(true);
		mTabSubTitle.setText(strLineCompany);
		mTabLineDirection.setOnCheckedChangeListener(radioCheckListener);
		
		mTabHost.addTab(mTabHost.newTabSpec(TAG_STOPS).setIndicator(getText(R.string.tab_stops)).setContent(this));
		mTabHost.addTab(mTabHost.newTabSpec(TAG_TIMETABLE).setIndicator(getText(R.string.tab_timetable)).setContent(this));
		mTabHost.addTab(mTabHost.newTabSpec(TAG_TICKETFEE).setIndicator(getText(R.string.tab_ticketfee)).setContent(this));
		
		//to fix tab widget height
		final TabWidget mTabWidget = getTabWidget();
		final int height = getResources().getDimensionPixelSize(R.dimen.default_tabwidget_height);
		
		// The indicator views exist only after addTab, so their heights are set after all three
		// tabs are added.
		for (int i = 0; i < mTabWidget.getChildCount(); ++i)
			mTabWidget.getChildAt(i).getLayoutParams().height = height;
	}
	
	@Override
	public View createTabContent(String tag) {
		
		// The title-bar spinner is on only while this method builds a view.
		setProgressBarIndeterminateVisibility(true);
		View view = null;
		
		if (tag.equals(TAG_STOPS)) {
			
			CommonListAdapter adapter;
			// The checked direction decides which data each tab is first built with; later changes
			// go through radioCheckListener.
			if (mTabLineDirection.getCheckedRadioButtonId() == R.id.tab_route_forwards) {
				adapter = adapterForward;
			} else {
				adapter = adapterBackward;
			}
			
			view = View.inflate(this, R.layout.common_listview, null);
			mStopList = (ListView) view.findViewById(android.R.id.list);
			mStopList.setAdapter(adapter);
			mStopList.setOnItemClickListener(stopListClickListener);
			
			Log.d(TAG_EBUS, "Load e-bus info after 1 second..");
			
			// After one second, this starts a fetch if there is no data and no live task, or draws
			// the data already held into the new list.
			mStopList.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (jsonArrEbusInfo == null) {
						// A task that is still running is left alone, so a second fetch is not
						// started while one is in flight.
						if (eBusUpdateTask == null || eBusUpdateTask.isCancelled()) {
							mHandler.removeCallbacks(rUpdateEbusInfo);
							mHandler.post(rUpdateEbusInfo);
						}
					} else {
						setEbusInfoList(false);
					}
				}
			}, 1000);
			
		} else if (tag.equals(TAG_TIMETABLE)) {
			
			view = View.inflate(this, R.layout.ebus_info_layout, null);
			// The e-bus layout is reused for the timetable with its title hidden.
			view.findViewById(R.id.ebus_info_title).setVisibility(View.GONE);
			
			int Timetable_Direction;
			if (mTabLineDirection.getCheckedRadioButtonId() == R.id.tab_route_forwards)
				Timetable_Direction = TIMETABLE_FORWARD;
			else
				Timetable_Direction = TIMETABLE_BACKWARD;
			
			TextView textView = (TextView) view.findViewById(android.R.id.empty);
			// The free-form timetable text fills the empty-view slot and is hidden when blank.
			if (strLineTimetableText != null && strLineTimetableText.length() > 0) {
				textView.setText(strLineTimetableText);
			} else {
				textView.setVisibility(View.GONE);
			}
			
			mTimeTable = (ListView) view.findViewById(android.R.id.list);
			// The column headers and progress dialog appear only when there are timetable rows;
			// setTimeTableList dismisses the dialog when the list is ready.
			if (jsonLineTimetable != null && jsonLineTimetable.length() > 0) {
				view.findViewById(R.id.ebus_driver_title).setVisibility(View.VISIBLE);
				view.findViewById(R.id.ebus_divider_time_title).setVisibility(View.VISIBLE);
				view.findViewById(R.id.ebus_divider_date_title).setVisibility(View.VISIBLE);
				showDialog(Macro.DIALOG_PROGRESS);
				setTimeTableList(Timetable_Direction);
			}
			
		} else if (tag.equals(TAG_TICKETFEE)) {
			
			view = View.inflate(this, R.layout.ticket_fee_layout, null);
			// The fixed-fee view is hidden; the fee shown comes from the server for the chosen
			// pair of stops.
			view.findViewById(R.id.ticket_fee_fixed).setVisibility(View.GONE);
			mTicketFee = (TextView) view.findViewById(R.id.ticket_fee_result);
			
			View layout = view.findViewById(R.id.ticket_fee_select_station);
			((TextView) layout.findViewById(R.id.spinner_1_title)).setText(R.string.station_departure);
			((TextView) layout.findViewById(R.id.spinner_2_title)).setText(R.string.station_arrival);
			mSpDepart = (Spinner) layout.findViewById(R.id.spinner_1);
			mSpArrival = (Spinner) layout.findViewById(R.id.spinner_2);
			mSpDepart.setPromptId(R.string.select_stop_departure);
			mSpArrival.setPromptId(R.string.select_stop_arrival);
			
			// The listener on departure rebuilds the arrival spinner, and the listener on arrival
			// requests the fee.
			mSpDepart.setOnItemSelectedListener(spinnerForwardListener);
			mSpArrival.setOnItemSelectedListener(spinnerBackwardListener);
			
			ArrayList<String> listStops;
			if (mTabLineDirection.getCheckedRadioButtonId() == R.id.tab_route_forwards) {
				listStops = listStopsForward;
			} else {
				listStops = listStopsBackward;
			}
			
			// Departure leaves out the last stop, since a later stop is needed to arrive at; for
			// stops A, B, C it offers A and B. A line with fewer than two stops leaves both
			// spinners empty.
			if (listStops.size() >= 2) {
				List<String> stops = listStops.subList(0, listStops.size() - 1);
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, stops);
				adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				mSpDepart.setAdapter(adapter);
				mSpDepart.setSelection(0);
			}
		}
		
		setProgressBarIndeterminateVisibility(false);
		return view;
	}
	
	/**
	 * Parses the timetable on a background thread, builds the adapter there and sets it on the UI
	 * thread. It is called when the timetable tab is built and again on each direction change.
	 */
	void setTimeTableList(final int Timetable_Direction) {
		
		new Thread(new Runnable() {
			@Override
			public void run() {
				
				JSONArray jsonArray = jsonLineTimetable;
				Map<Integer, String> dateTypeMap = LocalDataHelper.getDateType();
				int length = jsonArray.length();
				
				JSONObject jsonObj;
				String title, time, comment;
				int Timetable_Backward;
				Integer tmpTime;
				LinkedList<String> titles = new LinkedList<String>();
				LinkedList<String> comments = new LinkedList<String>();
				LinkedList<String> times = new LinkedList<String>();
				
				for (int i = 0; i < length; i++) {
					try {
						jsonObj = jsonArray.getJSONObject(i);
						title = jsonObj.getString("StationName");
						
						// schedule is given in minutes of the day
						tmpTime = jsonObj.getInt("Schedule");
						// For example, a Schedule of 495 gives 495/60 = 8 and 495%60 = 15, shown
						// as "08:15".
						time = String.format("%02d:%02d", tmpTime / 60, tmpTime % 60);
						
						comment = dateTypeMap.get(jsonObj.getInt("DateTypeID"));
						Timetable_Backward = jsonObj.getInt("GoBack");
						// Keeps only rows whose GoBack value equals the requested direction (0
						// forward, 1 backward) and that have a non-empty station name and a known
						// date type.
						if (title.length() > 0 && comment != null && comment.length() > 0 && Timetable_Backward == Timetable_Direction && time.length() > 0) {
							titles.add(title);
							comments.add(comment);
							times.add(time);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				
				// Columns by position: station name as title, date type as comment and the
				// formatted time in the last slot.
				final CommonListAdapter adapter = new CommonListAdapter(BusLineInfoActivity.this, titles.toArray(new String[titles.size()]), null, null
						, comments.toArray(new String[comments.size()]), null, times.toArray(new String[times.size()]));
				adapter.setMoreIndicator(View.INVISIBLE);
				
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// The radio-change path calls this without showing the dialog, so the
						// finally block sets the adapter whether or not dismissal throws.
						try {
							dismissDialog(Macro.DIALOG_PROGRESS);
						} catch (IllegalArgumentException e) {
							//Dialog box wasn't shown
						} finally {
							mTimeTable.setAdapter(adapter);
						}
					}
				});
			}
		}).start();
	}
	
	/**
	 * Merges the latest e-bus reply into the stop list of the checked direction, giving each stop
	 * a text and an icon value. Passing false updates the list's current adapter in place; passing
	 * true, as a direction change does, sets a new adapter built from that direction's lists.
	 */
	void setEbusInfoList(boolean isForwardBackwardRefresh) {
		
		// Nothing happens until the stop tab has been built and a non-empty reply is held.
		if (mStopList == null || jsonArrEbusInfo == null || jsonArrEbusInfo.length() <= 0) return;
		
		JSONArray tmpArray = jsonArrEbusInfo;
		
		try {
			// A reply whose first object has an Error key is dropped; the null lets the stop tab's
			// delayed check start a new fetch.
			if (tmpArray.getJSONObject(0).has("Error")) {
				jsonArrEbusInfo = null;
				return;
			}
		} catch (JSONException e) {
			e.printStackTrace();
			jsonArrEbusInfo = null;
			return;
		}
		
		int nCheckedID = mTabLineDirection.getCheckedRadioButtonId();
		ArrayList<Integer> listStopIDs;
		ArrayList<String> listStopNames, listStopRegions;
		
		try {
			if (nCheckedID == R.id.tab_route_forwards) {
				listStopIDs = listStopIDsForward;
				listStopNames = listStopsForward;
				listStopRegions = listStopRegionsForward;
				// The first object of the reply holds one array per direction, each made of
				// objects with id, time and desc.
				tmpArray = tmpArray.getJSONObject(0).getJSONArray("e_stop_forward");
				
			} else {
				listStopIDs = listStopIDsBackward;
				listStopNames = listStopsBackward;
				listStopRegions = listStopRegionsBackward;
				tmpArray = tmpArray.getJSONObject(0).getJSONArray("e_stop_backward");
			}
		} catch (JSONException e) {
			e.printStackTrace();
			jsonArrEbusInfo = null;
			return;
		}
		
		HashMap<Integer, Integer> ebusMap = new HashMap<Integer, Integer>();
		HashMap<Integer, String> ebusMapDesc = new HashMap<Integer, String>();
		
		Integer id, time;
		String desc;
		
		JSONObject jsonObj;
		int length = tmpArray.length();
		
		// Rows are keyed by stop id, so a later row with the same id replaces an earlier one; rows
		// missing a field are skipped.
		for (int i = 0; i < length; i++) {
			
			try {
				jsonObj = tmpArray.getJSONObject(i);
				id = jsonObj.getInt("id");
				time = jsonObj.getInt("time");
				desc = jsonObj.getString("desc");
			} catch (JSONException e) {
				e.printStackTrace();
				continue;
			}
			
			ebusMap.put(id, time);
			ebusMapDesc.put(id, desc);
		}
		
		// If no row could be read, the data is cleared and the list is left as it was.
		if (ebusMap.size() == 0) {
			jsonArrEbusInfo = null;
			return;
		}
		
		LinkedList<String> mTimes = new LinkedList<String>();
		LinkedList<Integer> mIcons = new LinkedList<Integer>();
		
		length = listStopIDs.size();
		
		try {
			for (int i = 0; i < length; i++) {
				
				id = listStopIDs.get(i);
				time = ebusMap.get(id);
				desc = ebusMapDesc.get(id);
				
				// A stop with no entry gets a fixed text and icon value -1; a time from 0 to 60,
				// such as 45, shows desc with the bus icon; any other time, such as 75, shows desc
				// with -1.
				if (time == null) {
					mTimes.add("未發車");
					mIcons.add(-1);
				} else if (time >= 0 && time <= 60) {
					mTimes.add(desc);
					mIcons.add(R.drawable.icon_bus);
				} else {
					mTimes.add(desc);
					mIcons.add(-1);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		
		if (listStopNames.size() == mTimes.size()) {
			int[] icons = new int[mIcons.size()];
			for (int i = 0; i < icons.length; i++) icons[i] = mIcons.get(i);
			
			CommonListAdapter adapter = (CommonListAdapter) mStopList.getAdapter();
			if (!isForwardBackwardRefresh && adapter != null) {
				adapter.setNewContents(listStopNames.toArray(new String[listStopNames.size()]),
						listStopRegions.toArray(new String[listStopRegions.size()]), null, mTimes.toArray(new String[mTimes.size()]), icons, null);
				
			} else {	//recreate
				CommonListAdapter adapter1 = new CommonListAdapter(this, listStopNames.toArray(new String[listStopNames.size()]),
						listStopRegions.toArray(new String[listStopRegions.size()]), null, mTimes.toArray(new String[mTimes.size()]), icons, null);
				mStopList.setAdapter(adapter1);
			}
		}
	}
	
	/**
	 * Created with the activity on the main thread, so every runnable posted to it runs on the UI
	 * thread.
	 */
	Handler mHandler = new Handler();
	
	/**
	 * Each run starts one fetch, and onPostExecute reposts this runnable, so polling continues
	 * until removeCallbacks and cancel break the chain.
	 */
	Runnable rUpdateEbusInfo = new Runnable() {
		
		@Override
		public void run() {
			
			eBusUpdateTask = new AsyncTask<Integer, Void, JSONArray>() {
				@Override
				protected JSONArray doInBackground(Integer... params) {
					// This nLineID is the value passed to execute and hides the field of the same
					// name.
					int nLineID = params[0];
					return (new WebSearch(BusLineInfoActivity.this)).getEBusInfoByRoute(nLineID);
				}
				
				@Override
				protected void onCancelled() {
					DebugHelper.debugLog("eBusUpdateTask", "eBusUpdateTask is cancelled by user.");
				}
				
				@Override
				protected void onPostExecute(JSONArray result) {
					
					// When no progress dialog is showing, dismissDialog throws and the catch
					// returns, but the finally block still runs, so the reply is stored, drawn and
					// the next fetch scheduled.
					try {
						dismissDialog(Macro.DIALOG_PROGRESS);
					} catch (IllegalArgumentException e) {
						return;
					} finally {
						jsonArrEbusInfo = result;
						setEbusInfoList(false);
						// A cancelled task does not schedule another fetch.
						if (!isCancelled()) mHandler.postDelayed(rUpdateEbusInfo, EBUS_UPDATE_TIME * 1000);
					}
				}
			};
			eBusUpdateTask.execute(nLineID);
		}
	};
	
	private View.OnClickListener imageClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if (strPhotoUrls != null && strPhotoUrls.length() > 0) {
				Intent intent = new Intent(v.getContext(), PhotoGalleryActivity.class);
				intent.putExtra("nPhotoType", PhotoGalleryActivity.PHOTO_TYPE_LINE);
				intent.putExtra("nDataID", nLineID);
				intent.putExtra("nTransCategory", Macro.TRANS_CATEGORY_BUS);
				intent.putExtra("strPhotoTitle", strLineName);
				intent.putExtra("strPhotoURLs", strPhotoUrls);
				startActivity(intent);
			} else {
				Toast.makeText(v.getContext(), R.string.tab_no_route_photo_hint, Toast.LENGTH_SHORT).show();
			}
		}
	};
	
	private RadioGroup.OnCheckedChangeListener radioCheckListener = new RadioGroup.OnCheckedChangeListener() {
		
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			
			int Timetable_Direction;
			if (checkedId == R.id.tab_route_forwards)
				Timetable_Direction = TIMETABLE_FORWARD;
			else
				Timetable_Direction = TIMETABLE_BACKWARD;
			
			// The stop list first returns to the new direction's base adapter, and
			// setEbusInfoList(true) below lays the live data over it.
			if (mStopList != null) mStopList.setAdapter(checkedId == R.id.tab_route_forwards ? adapterForward : adapterBackward);
			
			ArrayList<String> listStops;
			if (checkedId == R.id.tab_route_forwards)
				listStops = listStopsForward;
			else
				listStops = listStopsBackward;
			
			// The spinners exist only once the fee tab has been built.
			if (mSpDepart != null && mSpArrival != null && listStops.size() >= 2) {
				String selectedDepartBefore = (String) mSpDepart.getSelectedItem();
				String selectedArrivalBefore = (String) mSpArrival.getSelectedItem();
				
				//Switch depart spinner direction
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(group.getContext(), android.R.layout.simple_spinner_item
						, listStops.subList(0, listStops.size() - 1));
				adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				// Reversing direction swaps roles, so the old arrival name becomes the new
				// departure selection. A name not in the new list selects the first stop.
				int position = Math.max(adapter.getPosition(selectedArrivalBefore), 0);
				mSpDepart.setAdapter(adapter);
				mSpDepart.setSelection(position);
				
				//Switch arrival spinner direction
				position += 1;
				if (position >= 0 && position <= listStops.size()) {
					adapter = new ArrayAdapter<String>(group.getContext(), android.R.layout.simple_spinner_item
							, listStops.subList(position, listStops.size()));
					adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					mSpArrival.setAdapter(adapter);
					// The old departure name is selected again if the new arrival list contains
					// it.
					mSpArrival.setSelection(adapter.getPosition(selectedDepartBefore));
				}
			}
			
			setEbusInfoList(true);
			// The timetable reloads only if its tab has been built.
			if (mTimeTable != null) setTimeTableList(Timetable_Direction);
		}
	};
	
	private AdapterView.OnItemClickListener stopListClickListener = new AdapterView.OnItemClickListener() {
		
		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			
			final String strStopName, strStopSummary;
			int nStopID;
			
			// The clicked position indexes the checked direction's lists, which works because they
			// stay aligned with the list rows.
			if (mTabLineDirection.getCheckedRadioButtonId() == R.id.tab_route_forwards) {
				nStopID = listStopIDsForward.get(position);
				strStopName = listStopsForward.get(position);
				strStopSummary = (String) adapterForward.getSummary(position);
			} else {
				nStopID = listStopIDsBackward.get(position);
				strStopName = listStopsBackward.get(position);
				strStopSummary = (String) adapterBackward.getSummary(position);
			}
			
			// On a loop route's last record, confirming opens a station search by this stop's
			// name, with FLAG_ACTIVITY_CLEAR_TOP set on the intent.
			if (bIsEndOfTraversal) {
				
				AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
				builder.setTitle(R.string.search);
				builder.setMessage(getString(R.string.bus_search_change_hint, strStopName));
				builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						
						Intent intent = new Intent(BusLineInfoActivity.this, StationSearchActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("isLoopSearch", true);
						intent.putExtra("strSearchKeyword", strStopName);
						// The city passed is the part of the stop summary before the first "/"; a
						// stop of an unknown region passes none.
						intent.putExtra("strSearchCity", strStopSummary == null ? "" : strStopSummary.split("/")[0]);
						intent.putExtra("nCategoryBitmask", WebSearch.CATEGORY_MASK_BUS);
						startActivity(intent);
					}
				});
				builder.setNegativeButton(R.string.cancel, null);
				builder.create().show();
				
			} else {
				try {
					// Otherwise the stop's info screen opens; any exception is only logged.
					Macro.showBusStopInfo(v.getContext(), nTransCategory, nStopID, strStopName, strStopSummary, true, null);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	};
	
	private AdapterView.OnItemSelectedListener spinnerForwardListener = new AdapterView.OnItemSelectedListener() {
		@Override
		public void onNothingSelected(AdapterView<?> parent) {}
		
		@Override
		public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
			
			ArrayList<String> stopsOfArrival;
			if (mTabLineDirection.getCheckedRadioButtonId() == R.id.tab_route_forwards) {
				stopsOfArrival = listStopsForward;
			} else {
				stopsOfArrival = listStopsBackward;
			}
			
			position += 1;	//index of position is one less than arrival
			
			if (position >= 0 && position <= stopsOfArrival.size()) {
				
				String selectedBefore = (String) mSpArrival.getSelectedItem();
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(parent.getContext(), android.R.layout.simple_spinner_item
						, stopsOfArrival.subList(position, stopsOfArrival.size()));
				adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				mSpArrival.setAdapter(adapter);
				try {
					// getPosition gives -1 when the previous arrival is not in the new list; any
					// exception from setSelection is ignored.
					mSpArrival.setSelection(adapter.getPosition(selectedBefore));
				} catch (Exception e) {}
			}
		}
	};
	
	private AdapterView.OnItemSelectedListener spinnerBackwardListener = new AdapterView.OnItemSelectedListener() {
		@Override
		public void onNothingSelected(AdapterView<?> parent) {}
		
		@Override
		public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
			
			int nCheckedID = mTabLineDirection.getCheckedRadioButtonId();
			ArrayList<String> listStations;
			if (nCheckedID == R.id.tab_route_forwards) {
				listStations = listStopsForward;
			} else {
				listStations = listStopsBackward;
			}
			
			JSONArray jsonArray;
			if (nCheckedID == R.id.tab_route_forwards) {
				jsonArray = jsonStopsForward;
			} else {
				jsonArray = jsonStopsBackward;
			}
			
			// Both selected names are mapped back to indexes in the full stop list and then to
			// JSON stop ids; indexOf returns the first match, so a repeated name uses the id of
			// its first occurrence.
			int nDepartIndex = listStations.indexOf(mSpDepart.getSelectedItem());
			int nArrivalIndex = listStations.indexOf(mSpArrival.getSelectedItem());
			int nDepartData, nArrivalData;
			
			try {
				nDepartData = jsonArray.getJSONObject(nDepartIndex).getInt("id");
				nArrivalData = jsonArray.getJSONObject(nArrivalIndex).getInt("id");
			} catch (JSONException e) {
				e.printStackTrace();
				return;
			}
			
			// The placeholder text stays until the task posts the fee; each selection starts a new
			// task.
			mTicketFee.setText(R.string.tab_getting_ticketfee_hint);
			new TicketFeeTask(nLineID, nDepartData, nArrivalData).execute();
		}
	};
	
	/**
	 * Gives a row the dark gray background when its icon value is the bus icon and clears the
	 * background for every other row, so a recycled view keeps no stale color.
	 */
	class EbusInfoListAdapter extends CommonListAdapter {
		
		private int[] mIcons;
		private int bgColor;
		
		public EbusInfoListAdapter(Context context, String[] mTitles, String[] mSummaries, int[] mIcons, String[] mComments) {
			super(context, mTitles, mSummaries, mIcons, mComments);
			this.mIcons = mIcons;
			bgColor = context.getResources().getColor(R.color.dark_gray);
		}
		
		@Override
		public void setNewContents(String[] mTitles, String[] mSummaries, int[] mIcons, String[] mComments) {
			super.setNewContents(mTitles, mSummaries, mIcons, mComments);
			this.mIcons = mIcons;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = super.getView(position, convertView, parent);
			
			
			// The length check covers positions beyond the icon array.
			if (mIcons != null && mIcons.length > position && mIcons[position] == R.drawable.icon_bus) {
				view.setBackgroundColor(bgColor);
			} else {
				view.setBackgroundResource(0);
			}
			return view;
		}
	}
	
	/**
	 * Fetches the fee for the line and the two stop ids on a background thread and shows the
	 * formatted text in the fee view.
	 */
	class TicketFeeTask extends AsyncTask<Void, Void, Integer> {
		
		private int nLineID, nDepartData, nArrivalData;
		
		public TicketFeeTask (int nLineID, int nDepartData, int nArrivalData) {
			this.nLineID = nLineID;
			this.nDepartData = nDepartData;
			this.nArrivalData = nArrivalData;
		}
		
		@Override
		protected void onPostExecute(Integer nTicketFee) {
			mTicketFee.setText(Macro.getTicketFeeText(getResources(), nTicketFee, false));
		}
		
		@Override
		protected Integer doInBackground(Void... params) {
			WebSearch webSearch = new WebSearch(BusLineInfoActivity.this);
			// The category passed is always the bus category, whatever nTransCategory holds.
			return webSearch.getTicketFee(WebSearch.CATEGORY_ID_BUS, nLineID, nDepartData, nArrivalData, 0);
		}
	}
}
