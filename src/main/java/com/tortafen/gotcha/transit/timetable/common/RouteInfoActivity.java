/*
 * Shows one transit route in a tabbed screen: a header with the route's icon or downloaded photo,
 * name and company, then tabs for the stop list, the timetable and, except on metro routes, a
 * ticket-fee calculator. onCreate reads the caller's intent extras and passes the JSON route data
 * to parseRouteInfo, which builds parallel station JSON arrays, list adapters and name lists for
 * the forward and backward directions. It then builds the views and stores the route in a history
 * table. The direction radio group decides which data set the stop list and the fee spinners use.
 * Tab contents are built on demand in createTabContent, so mStationList, mSpDepart, mSpArrival and
 * mTicketFee stay null until their tab is built. Photo loading and timetable formatting run on
 * plain threads and hand their results back with runOnUiThread, while the fee lookup runs in
 * TicketFeeTask.
 */
package com.tortafen.gotcha.transit.timetable.common;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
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
import com.tortafen.gotcha.transit.timetable.FeedbackActivity;
import com.tortafen.gotcha.transit.timetable.StationSearchActivity;
import com.tortafen.gotcha.transit.ui.framework.BaseTabActivity;
import com.tortafen.gotcha.transit.util.CommonDBHelper;
import com.tortafen.gotcha.transit.util.CommonListAdapter;
import com.tortafen.gotcha.transit.util.LocalDataHelper;
import com.tortafen.gotcha.transit.util.Macro;
import com.tortafen.gotcha.transit.webservice.WebSearch;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own TabContentFactory, so every tab registered in setViews gets its view from
 * createTabContent when the TabHost first needs it.
 */
public class RouteInfoActivity extends BaseTabActivity implements TabHost.TabContentFactory {

	/**
	 * Intent extras the caller sets. A missing category defaults to metro and a missing route ID
	 * to 0. KEY_OTHER_INFO must hold a JSON array string, and parseRouteInfo reads only its first
	 * object.
	 */
	public static final String	KEY_TRANS_CATEGORY		= "nTransCategory";
	public static final String	KEY_ROUTE_ID			= "nRouteID";
	public static final String	KEY_ROUTE_NAME			= "strRouteName";
	public static final String	KEY_ROUTE_COMPANY		= "strRouteCompany";
	/**
	 * When true on a long-distance route, tapping a stop offers a new search from that stop
	 * instead of showing the stop's details.
	 */
	public static final String	KEY_END_OF_TRAVERSAL	= "bIsEndOfTraversal";
	public static final String	KEY_OTHER_INFO			= "strOtherInfo";

	private int					nTransCategory;
	private int					nRouteID;
	private String				strRouteName;
	private String				strRouteCompany;

	/**
	 * Opens the gallery only when the route JSON supplied a non-empty photo string, and passes
	 * that comma-separated string on unchanged; otherwise it shows a hint toast.
	 */
	private View.OnClickListener	imageClickListener	= new View.OnClickListener() {

															public void onClick(View v) {
																if (strPhotoUrls != null
																		&& strPhotoUrls
																				.length() > 0) {
																	Intent intent = new Intent(
																			v.getContext(),
																			PhotoGalleryActivity.class);

																	intent
																			.putExtra(
																					"nPhotoType",
																					PhotoGalleryActivity.PHOTO_TYPE_LINE);
																	intent
																			.putExtra(
																					"nDataID",
																					nRouteID);
																	intent
																			.putExtra(
																					"nTransCategory",
																					nTransCategory);
																	intent
																			.putExtra(
																					"strPhotoTitle",
																					strRouteName);
																	intent
																			.putExtra(
																					"strPhotoURLs",
																					strPhotoUrls);

																	startActivity(intent);
																} else {
																	Toast
																			.makeText(
																					v
																							.getContext(),
																					R.string.tab_no_route_photo_hint,
																					Toast.LENGTH_SHORT)
																			.show();
																}
															}
														};

	/**
	 * On a direction change, swaps the stop list's adapter and rebuilds both fee spinners from the
	 * new direction's names, keeping the chosen pair of stations where it can but in reversed
	 * roles.
	 */
	private RadioGroup.OnCheckedChangeListener	radioCheckListener	= new RadioGroup.OnCheckedChangeListener() {

																		public void onCheckedChanged(
																				RadioGroup group,
																				int checkedId) {
																			// The stop list exists only after the stops tab
																			// content has been created.
																			if (mStationList != null) {
																				mStationList
																						.setAdapter(checkedId == R.id.tab_route_forwards ? adapterForward
																								: adapterBackward);
																			}

																			List<String> listStations = checkedId == R.id.tab_route_forwards ? listStationsForward
																					: listStationsBackward;

																			// The spinners are null until the ticket-fee tab has
																			// been built, and with fewer than two stations there
																			// is no valid pair to keep.
																			if (mSpDepart != null
																					&& mSpArrival != null
																					&& listStations
																							.size() >= 2) {
																				String selectionDepart = (String) mSpDepart
																						.getSelectedItem();
																				String selectionArrival = (String) mSpArrival
																						.getSelectedItem();
																				ArrayAdapter<String> adapter = new ArrayAdapter<String>(
																						group
																								.getContext(),
																						android.R.layout.simple_spinner_item,
																						listStations
																								.subList(
																										0,
																										listStations
																												.size() - 1));
																				adapter
																						.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

																				// The old arrival becomes the new departure. With
																				// forward stops A,B,C,D, depart A and arrive C,
																				// switching to backward D,C,B,A gives a departure
																				// list D,C,B with C at position 1, so the departure
																				// is set to C.
																				int position = adapter
																						.getPosition(selectionArrival);

																				mSpDepart
																						.setAdapter(adapter);
																				mSpDepart
																						.setSelection(position);

																				// setAdapter clears selection, so
																				// need to reselect the remaining
																				// selections
																				position++;
																				// The arrival list starts just after the new
																				// departure. In the example, position 2 gives
																				// arrival list B,A, and the old departure A is
																				// reselected at index 1. If the old arrival is
																				// missing, getPosition gives -1, so position becomes
																				// 0 and the whole list is offered.
																				if (position >= 0
																						&& position <= listStations
																								.size()) {
																					adapter = new ArrayAdapter<String>(
																							group
																									.getContext(),
																							android.R.layout.simple_spinner_item,
																							listStations
																									.subList(
																											position,
																											listStations
																													.size()));
																					adapter
																							.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

																					mSpArrival
																							.setAdapter(adapter);
																					mSpArrival
																							.setSelection(adapter
																									.getPosition(selectionDepart));
																				}
																			}
																		}
																	};

	private AdapterView.OnItemClickListener		stationListClickListener;

	/**
	 * Looks up the fare between two station IDs through WebSearch off the UI thread, then writes
	 * the formatted fee into mTicketFee on the UI thread. It keeps its own copies of the category
	 * and route so the request matches the values at the time of the selection.
	 */
	class TicketFeeTask extends AsyncTask<Void, Void, Integer> {

		private int	nTransCategory;
		private int	nRouteID;
		private int	nDepartData;
		private int	nArrivalData;

		public TicketFeeTask(int nTransCategory, int nRouteID, int nDepartData,
				int nArrivalData) {
			this.nTransCategory = nTransCategory;
			this.nRouteID = nRouteID;
			this.nDepartData = nDepartData;
			this.nArrivalData = nArrivalData;
		}

		@Override
		protected void onPostExecute(Integer nTicketFee) {
			mTicketFee.setText(Macro.getTicketFeeText(getResources(), nTicketFee, false));
		}

		@Override
		protected Integer doInBackground(Void... params) {
			WebSearch webSearch = new WebSearch(RouteInfoActivity.this);
			return webSearch.getTicketFee(nTransCategory, nRouteID, nDepartData,
					nArrivalData, 0);
		}

	}

	/**
	 * Attached to the departure spinner. The departure adapter is a prefix of the full name list,
	 * so the selected position is also the station's index in that list, and the arrival choices
	 * become every station after it.
	 */
	private AdapterView.OnItemSelectedListener	spinnerForwardListener	= new AdapterView.OnItemSelectedListener() {

																public void onNothingSelected(
																		AdapterView<?> parent) {
																}

																public void onItemSelected(
																		AdapterView<?> parent,
																		View v,
																		int position,
																		long id) {
																	List<String> listStationsOfArrival = mTabRouteDirection
																			.getCheckedRadioButtonId() == R.id.tab_route_forwards ? listStationsForward
																			: listStationsBackward;

																	// With stops A,B,C,D, picking B at position 1 gives
																	// arrival choices C,D.
																	int nextPosition = position + 1;

																	if (nextPosition >= 0
																			&& nextPosition <= listStationsOfArrival
																					.size()) {
																		// The previous arrival is kept if it is still
																		// offered. Otherwise getPosition returns -1, and any
																		// exception from setSelection is swallowed.
																		String selection = (String) mSpArrival
																				.getSelectedItem();

																		ArrayAdapter<String> adapter = new ArrayAdapter<String>(
																				parent
																						.getContext(),
																				android.R.layout.simple_spinner_item,
																				listStationsOfArrival
																						.subList(
																								nextPosition,
																								listStationsOfArrival
																										.size()));

																		adapter
																				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

																		mSpArrival
																				.setAdapter(adapter);
																		try {
																			mSpArrival
																					.setSelection(adapter
																							.getPosition(selection));
																		} catch (Exception e) {
																		}
																	}
																}

															};

	/**
	 * Attached to the arrival spinner. It maps both chosen names back to their station IDs and
	 * starts a fee lookup. It relies on each name list and its JSON array having the same order,
	 * which parseRouteInfo guarantees.
	 */
	private AdapterView.OnItemSelectedListener	spinnerBackwardListener	= new AdapterView.OnItemSelectedListener() {

																public void onNothingSelected(
																		AdapterView<?> parent) {
																}

																public void onItemSelected(
																		AdapterView<?> parent,
																		View v,
																		int position,
																		long id) {
																	int nCheckedID = mTabRouteDirection
																			.getCheckedRadioButtonId();

																	List<String> listStations = nCheckedID == R.id.tab_route_forwards ? listStationsForward
																			: listStationsBackward;
																	JSONArray jsonStations = nCheckedID == R.id.tab_route_forwards ? jsonStationsForward
																			: jsonStationsBackward;

																	// indexOf returns the first match, so two stations
																	// with the same name both resolve to the earlier
																	// one. A name that is not found gives -1, which
																	// makes getJSONObject throw, so no lookup starts.
																	int nDepartIndex = listStations
																			.indexOf(mSpDepart
																					.getSelectedItem());
																	int nArrivalIndex = listStations
																			.indexOf(mSpArrival
																					.getSelectedItem());

																	int nDepartData, nArrivalData;

																	try {
																		nDepartData = jsonStations
																				.getJSONObject(
																						nDepartIndex)
																				.getInt("id");
																		nArrivalData = jsonStations
																				.getJSONObject(
																						nArrivalIndex)
																				.getInt("id");
																	} catch (JSONException e) {
																		e
																				.printStackTrace();
																		return;
																	}

																	// A placeholder is shown until TicketFeeTask
																	// replaces it with the result.
																	mTicketFee
																			.setText(R.string.tab_getting_ticketfee_hint);

																	new TicketFeeTask(
																			nTransCategory,
																			nRouteID,
																			nDepartData,
																			nArrivalData)
																			.execute();
																}
															};

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.common_tab_widget);

		// Any missing extra or malformed route JSON ends here with a toast and finish(), before
		// any view is set up.
		try {
			Intent callerIntent = getIntent();

			nTransCategory = callerIntent.getIntExtra(KEY_TRANS_CATEGORY,
					Macro.TRANS_CATEGORY_METRO);
			nRouteID = callerIntent.getIntExtra(KEY_ROUTE_ID, 0);
			strRouteName = callerIntent.getStringExtra(KEY_ROUTE_NAME);
			strRouteCompany = callerIntent.getStringExtra(KEY_ROUTE_COMPANY);
			bIsEndOfTraversal = callerIntent.getBooleanExtra(
					KEY_END_OF_TRAVERSAL, false);

			parseRouteInfo(callerIntent.getStringExtra(KEY_OTHER_INFO));
		} catch (Exception e) {
			e.printStackTrace();

			Toast.makeText(this, R.string.search_result_parse_error_hint,
					Toast.LENGTH_LONG).show();

			finish();
			return;
		}

		setTitle(strRouteName);

		// findViews must run before setViews, which uses the views it looks up.
		findViews();

		setViews();

		// insert into history list
		mDBData = new CommonDBHelper.DBData();
		// mDBData stays in a field because the add-favourite menu item stores the same record.
		mDBData.title = strRouteName;
		mDBData.summary = strRouteCompany;
		mDBData.dataID = nRouteID;
		mDBData.categoryID = nTransCategory;
		CommonDBHelper dbHelper = new CommonDBHelper(this);
		dbHelper.insertRoute("historyList", mDBData);
		// The helper is closed as soon as the single insert is done.
		dbHelper.close();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Dialogs come from Macro, including DIALOG_PROGRESS, which the timetable tab shows while
		// it formats rows.
		return Macro.createDialog(this, id);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// These item IDs must match the cases in onOptionsItemSelected. Only the feedback item is
		// in group 1, so onPrepareOptionsMenu can hide it on its own.
		menu.add(Menu.NONE, Menu.FIRST + 2, Menu.NONE,
				R.string.options_menu_add_favorite_route).setIcon(
				android.R.drawable.ic_menu_add);
		menu.add(1, Menu.FIRST + 9, Menu.NONE,
				R.string.options_menu_bug_feedback).setIcon(
				android.R.drawable.ic_menu_close_clear_cancel);
		menu.add(Menu.NONE, Menu.FIRST + 3, Menu.NONE,
				R.string.options_menu_back_to_home).setIcon(
				R.drawable.ic_menu_home);

		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The feedback entry is hidden while the ticket-fee tab is current. Metro routes never
		// have that tab, so for them the entry is always shown.
		if (mTabHost.getCurrentTabTag().equals(TAG_TICKETFEE)) {
			menu.setGroupVisible(1, false);
		} else {
			menu.setGroupVisible(1, true);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean bResult = true;
		switch (item.getItemId()) {
			case Menu.FIRST + 2:
				Macro.addFavRoute(this, mDBData);
				break;
			case Menu.FIRST + 3:
				MainActivity.backToHome(this);
				break;
			case Menu.FIRST + 9:
				Intent intent = new Intent(this, FeedbackActivity.class);

				intent.putExtra("nFeedbackType", FeedbackActivity.TYPE_WRONG_LINE);
				intent.putExtra("nWrongID", nRouteID);
				intent.putExtra("strName", strRouteName);
				intent.putExtra("nCategoryID", nTransCategory);

				startActivity(intent);
				break;
			default:
				// Returning false for unknown IDs leaves those items to the framework.
				bResult = false;
				break;
		}
		return bResult;
	}

	/**
	 * These tags name the tabs and are compared in createTabContent, onPrepareOptionsMenu and the
	 * tab-change listener.
	 */
	private static final String	TAG_STOPS		= "stops";
	private static final String	TAG_TIMETABLE	= "timetable";
	private static final String	TAG_TICKETFEE	= "ticketfee";

	/**
	 * For each direction, the JSON array, the CommonListAdapter and the name list hold the same
	 * stations in the same order, so one index selects the same station in all three.
	 */
	JSONArray					jsonStationsForward;
	JSONArray					jsonStationsBackward;
	private JSONArray			jsonRouteTimetable;
	ListView					mStationList;
	private CommonDBHelper.DBData	mDBData;
	private ImageView			mTabPhoto;
	private TextView			mTabTitle;
	private TextView			mTabSubTitle;
	RadioGroup					mTabRouteDirection;
	CommonListAdapter			adapterForward, adapterBackward;
	/**
	 * This string is null when the JSON "photo" value is absent or null. setViews treats its first
	 * comma-separated part as a prefix and each later part as a suffix to try.
	 */
	String						strPhotoUrls;
	ArrayList<String>			listStationsForward, listStationsBackward;

	private TabHost				mTabHost;
	private String				strRouteTimetableText;

	/**
	 * These views are assigned only when the ticket-fee tab content is created.
	 */
	TextView					mTicketFee;

	Spinner						mSpDepart;
	Spinner						mSpArrival;

	private boolean				bIsEndOfTraversal;

	/**
	 * Throws JSONException if any required key is missing, which onCreate catches. The forward
	 * stops are used in the given order. The summary for each stop is its town name from "Region",
	 * or null for an unknown region.
	 */
	private void parseRouteInfo(String strOtherInfo) throws JSONException {
		JSONArray jsonSearchResult = new JSONArray(strOtherInfo);

		JSONObject jsonRouteInfoObject = jsonSearchResult.getJSONObject(0);

		jsonStationsForward = jsonRouteInfoObject
				.getJSONArray("stops_forward");
		jsonStationsBackward = jsonRouteInfoObject
				.getJSONArray("stops_backward");
		jsonRouteTimetable = jsonRouteInfoObject
				.getJSONArray("timetable");
		strRouteTimetableText = jsonRouteInfoObject
				.optString("timetable_text");

		strPhotoUrls = jsonRouteInfoObject.isNull("photo") ? null
				: jsonRouteInfoObject.optString("photo");

		final LinkedHashMap<Integer, String> townMap = LocalDataHelper
				.getTownData(this);

		int length = jsonStationsForward.length();

		String[] mTitles = new String[length];
		String[] mSummaries = new String[length];

		JSONArray tmpJArray = jsonStationsForward;
		JSONObject tmpJObj = null;
		for (int i = 0; i < length; i++) {
			tmpJObj = tmpJArray.getJSONObject(i);
			mTitles[i] = tmpJObj.getString("name").trim();
			mSummaries[i] = townMap.get(tmpJObj
					.getInt("Region"));
		}

		adapterForward = new CommonListAdapter(this, mTitles, mSummaries);

		listStationsForward = new ArrayList<String>(Arrays.asList(mTitles));

		// sort specially for metro and ferry routes
		if (nTransCategory == Macro.TRANS_CATEGORY_METRO || nTransCategory == Macro.TRANS_CATEGORY_FERRY) {
			tmpJArray = nTransCategory == Macro.TRANS_CATEGORY_METRO ? jsonStationsBackward
					: jsonStationsForward;
			length = tmpJArray.length();

			LinkedList<JSONObject> list = new LinkedList<JSONObject>();
			for (int i = 0; i < length; i++)
				list.add(tmpJArray.getJSONObject(i));

			Collections.sort(list, new Comparator<JSONObject>() {

				@Override
				public int compare(JSONObject object1, JSONObject object2) {
					// If both orders are negative, metro sorts them descending and ferry
					// ascending; otherwise metro sorts ascending and ferry descending. For
					// example, metro orders 3,1,2 become 1,2,3, and orders -1,-3 stay -1,-3.
					int a = object1.optInt("order");
					int b = object2.optInt("order");

					if (a < 0 && b < 0)
						return nTransCategory == Macro.TRANS_CATEGORY_METRO ? b - a : a - b;
					else
						return nTransCategory == Macro.TRANS_CATEGORY_METRO ? a - b : b - a;
				}
			});

			// Replacing the backward array with the sorted one keeps it aligned with the names and
			// adapter built just below.
			jsonStationsBackward = new JSONArray(list);
			length = jsonStationsBackward.length();
			mTitles = new String[length];
			mSummaries = new String[length];
			tmpJArray = jsonStationsBackward;

			for (int i = 0; i < length; i++) {
				tmpJObj = tmpJArray.getJSONObject(i);
				mTitles[i] = tmpJObj.getString("name").trim();
				mSummaries[i] = townMap.get(tmpJObj
						.getInt("Region"));
			}
		} else {
			// Other categories use stops_backward exactly as supplied.
			length = jsonStationsBackward.length();
			mTitles = new String[length];
			mSummaries = new String[length];
			tmpJArray = jsonStationsBackward;
			for (int i = 0; i < length; i++) {
				tmpJObj = tmpJArray.getJSONObject(i);
				mTitles[i] = tmpJObj.getString("name").trim();
				mSummaries[i] = townMap.get(tmpJObj
						.getInt("Region"));
			}
		}

		adapterBackward = new CommonListAdapter(this, mTitles, mSummaries);

		listStationsBackward = new ArrayList<String>(Arrays.asList(mTitles));
	}

	private void findViews() {
		mTabPhoto = (ImageView) findViewById(R.id.tab_photo);
		mTabTitle = (TextView) findViewById(R.id.tab_title);
		mTabSubTitle = (TextView) findViewById(R.id.tab_subtitle);
		mTabRouteDirection = (RadioGroup) findViewById(R.id.tab_route_direction);
		mTabHost = getTabHost();
	}

	private void setViews() {
		// split between metro, ferry and long-distance
		switch (nTransCategory) {
			case Macro.TRANS_CATEGORY_METRO:
				mTabPhoto.setImageResource(R.drawable.icon_big_metro);
				break;
			case Macro.TRANS_CATEGORY_FERRY:
				mTabPhoto.setImageResource(R.drawable.icon_big_ferry);
				break;
			case Macro.TRANS_CATEGORY_LONG_DST:
				mTabPhoto.setImageResource(R.drawable.icon_big_longdst);
				break;
			default:
				mTabPhoto.setImageResource(R.drawable.icon);
				break;
		}
		// The listener is attached even without photos, so a tap can show the no-photo hint.
		mTabPhoto.setOnClickListener(imageClickListener);

		// load photos if possible
		if (strPhotoUrls != null && strPhotoUrls.length() > 0) {
			// The download runs on a new thread so the network request does not block the UI
			// thread. For a string "p,a,b" it tries p+a and then p+b, and stops at the first
			// bitmap it gets. A failed attempt is printed and the next suffix is tried, and a
			// string without a comma makes no attempt.
			mTabPhoto.post(new Runnable() {

				@Override
				public void run() {
					new Thread(new Runnable() {

						@Override
						public void run() {
							String[] mPhotoURLs = strPhotoUrls.split(",");
							Bitmap mPhoto = null;

							for (int i = 1; i < mPhotoURLs.length; i++)
								try {
									mPhoto = Macro
											.getPhotoByURL(mPhotoURLs[0]
													+ mPhotoURLs[i]);
									if (mPhoto != null)
										break;
								} catch (Exception e) {
									e.printStackTrace();
								}

							if (mPhoto != null) {
								final Bitmap mPhotoCopy = mPhoto;
								// The bitmap is applied on the UI thread, replacing the category
								// icon only if a download succeeded.
								runOnUiThread(new Runnable() {

									@Override
									public void run() {
										mTabPhoto.setImageBitmap(mPhotoCopy);
									}
								});
							}
						}
					}).start();
				}
			});
		}

		mTabTitle.setText(strRouteName);
		mTabTitle.setSelected(true);
		mTabSubTitle.setText(strRouteCompany);

		mTabRouteDirection
				.setOnCheckedChangeListener(radioCheckListener);

		mTabHost.addTab(mTabHost.newTabSpec(TAG_STOPS).setIndicator(
				getText(R.string.tab_stops)).setContent(this));

		mTabHost.addTab(mTabHost.newTabSpec(TAG_TIMETABLE).setIndicator(
				getText(R.string.tab_timetable)).setContent(this));

		// Metro routes get no ticket-fee tab, so code that builds or reads the spinners only runs
		// for other categories.
		if (nTransCategory != Macro.TRANS_CATEGORY_METRO)
			mTabHost
					.addTab(mTabHost.newTabSpec(TAG_TICKETFEE).setIndicator(
							getText(R.string.tab_ticketfee)).setContent(this));

		mTabHost
				.setOnTabChangedListener(new TabHost.OnTabChangeListener() {

					public void onTabChanged(String currentTab) {
						// The direction buttons are hidden on the timetable tab, which does not
						// depend on direction. INVISIBLE keeps their space, so the header does not
						// shift.
						mTabRouteDirection
								.setVisibility(currentTab
										.equals(TAG_TIMETABLE) ? View.INVISIBLE
										: View.VISIBLE);
					}
				});

		// fix uneven tabwidget
		TabWidget mTabWidget = getTabWidget();

		// This runs after every tab has been added, so each indicator child gets the same fixed
		// height.
		final int height = getResources().getDimensionPixelSize(
				R.dimen.default_tabwidget_height);
		for (int i = 0; i < mTabWidget.getChildCount(); i++)
			mTabWidget.getChildAt(i).getLayoutParams().height = height;
	}

	/**
	 * Called once per tag by the TabHost. A RadioGroup with nothing checked reports -1, which
	 * selects the backward data here and in the listeners.
	 */
	public View createTabContent(String tag) {
		View view = null;

		if (tag.equals(TAG_STOPS)) {
			CommonListAdapter adapter = mTabRouteDirection
					.getCheckedRadioButtonId() == R.id.tab_route_forwards ? adapterForward
					: adapterBackward;

			view = View.inflate(this, R.layout.common_listview, null);
			mStationList = (ListView) view.findViewById(android.R.id.list);
			mStationList.setAdapter(adapter);

			mStationList
					.setOnItemClickListener(stationListClickListener = new AdapterView.OnItemClickListener() {

						public void onItemClick(AdapterView<?> parent, View v,
												int position, long id) {
							// The direction is read at click time, so the position indexes the
							// direction currently shown, in both the JSON array and the adapter.
							int nCheckedID = mTabRouteDirection
									.getCheckedRadioButtonId();

							CommonListAdapter adapter = nCheckedID == R.id.tab_route_forwards ? adapterForward
									: adapterBackward;

							JSONArray jsonStations = nCheckedID == R.id.tab_route_forwards ? jsonStationsForward
									: jsonStationsBackward;

							int nStationID;
							String strStationName, strStationSummary;

							try {
								nStationID = jsonStations
										.getJSONObject(position).getInt("id");
								strStationName = (String) adapter
										.getItem(position);
								strStationSummary = (String) adapter
										.getSummary(position);
							} catch (JSONException e) {
								e.printStackTrace();
								return;
							}

							try {
								// intercity bus stops at the end of a traversal offer a new search
								if (nTransCategory == Macro.TRANS_CATEGORY_LONG_DST) {
									if (bIsEndOfTraversal) {
										final String strName = strStationName;
										final String strSummary = strStationSummary;

										// Confirming restarts the station search with this stop's
										// name and city, limited to long-distance results.
										AlertDialog.Builder builder = new AlertDialog.Builder(
												v.getContext());

										builder.setTitle(R.string.search);
										builder.setMessage(getString(R.string.bus_search_change_hint,
												strName));
										builder
												.setPositiveButton(
														R.string.confirm,
														new DialogInterface.OnClickListener() {

															public void onClick(
																	DialogInterface dialog,
																	int which) {
																Intent intent = new Intent(
																		RouteInfoActivity.this,
																		StationSearchActivity.class);

																// FLAG_ACTIVITY_CLEAR_TOP removes any activities
																// above an existing search screen in the back stack,
																// instead of stacking a new search on top of this
																// route.
																intent
																		.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
																intent
																		.putExtra(
																				"isLoopSearch",
																				true);
																intent
																		.putExtra(
																				"strSearchKeyword",
																				strName);
																// The city is the summary text before the first "/";
																// a station of an unknown region passes none.
																intent
																		.putExtra(
																				"strSearchCity",
																				strSummary == null ? "" : strSummary
																						.split("/")[0]);
																intent
																		.putExtra(
																				"nCategoryBitmask",
																				WebSearch.CATEGORY_MASK_LONG_DST);

																startActivity(intent);
															}
														});
										builder.setNegativeButton(
												R.string.cancel, null);
										builder.create().show();
									} else {
										Macro.showBusStopInfo(
												v.getContext(), nTransCategory,
												nStationID, strStationName,
												strStationSummary, true, null);
									}
								} else {
									Macro.showStationInfo(v.getContext(),
											nTransCategory, nStationID,
											strStationName, strStationSummary);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});
		} else if (tag.equals(TAG_TIMETABLE)) {
			view = View.inflate(this, R.layout.ebus_info_layout, null);
			view.findViewById(R.id.ebus_info_title).setVisibility(View.GONE);

			// The free-text timetable, when present, is shown in the list's empty-view TextView;
			// otherwise that view is hidden.
			TextView textView = (TextView) view.findViewById(android.R.id.empty);
			if (strRouteTimetableText != null && strRouteTimetableText.length() > 0)
				textView.setText(strRouteTimetableText);
			else
				textView.setVisibility(View.GONE);

			final ListView list = (ListView) view
					.findViewById(android.R.id.list);

			// Rows are formatted on a background thread while the progress dialog is up. Without
			// timetable rows, no dialog or thread is started and the list stays empty.
			if (jsonRouteTimetable != null && jsonRouteTimetable.length() > 0) {
				view.findViewById(R.id.ebus_driver_title).setVisibility(View.VISIBLE);
				view.findViewById(R.id.ebus_divider_time_title).setVisibility(View.VISIBLE);
				view.findViewById(R.id.ebus_divider_date_title).setVisibility(View.VISIBLE);

				showDialog(Macro.DIALOG_PROGRESS);

				new Thread(new Runnable() {

					@Override
					public void run() {
						JSONArray jsonTimetable = jsonRouteTimetable;
						Map<Integer, String> dateTypeMap = LocalDataHelper
								.getDateType();

						int length = jsonTimetable.length();

						LinkedList<String> titles = new LinkedList<String>();
						LinkedList<String> comments = new LinkedList<String>();
						LinkedList<String> times = new LinkedList<String>();
						for (int i = 0; i < length; i++) {
							String title, time, comment;
							JSONObject jsonObj;

							try {
								jsonObj = jsonTimetable.getJSONObject(i);

								title = jsonObj.getString("StationName");
								comment = dateTypeMap.get(jsonObj.getInt("DateTypeID"));

								final int MINUTES_PER_HOUR = 60;
								// "Schedule" is a count of minutes, so 485 becomes 8 hours and 5
								// minutes and is shown as "08:05".
								int minutes = jsonObj.getInt("Schedule");
								time = String.format("%02d:%02d",
												minutes / MINUTES_PER_HOUR,
												minutes % MINUTES_PER_HOUR);

								// Rows with an empty station name or an unknown or empty date-type
								// label are dropped.
								// The three lists are appended together so their indexes stay
								// aligned.
								if (title.length() > 0 && comment != null && comment.length() > 0 && time.length() > 0) {
									titles.add(title);
									times.add(time);
									comments.add(comment);
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}

						// The titles, comments and times lists have equal lengths, so they form
						// matching rows in the adapter.
						final CommonListAdapter adapter = new CommonListAdapter(RouteInfoActivity.this,
																	titles.toArray(new String[titles.size()]),
																	null, null,
																	comments.toArray(new String[comments.size()]),
																	null,
																	times.toArray(new String[times.size()]));
						adapter.setMoreIndicator(View.INVISIBLE);

						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								try {
									// dismissDialog throws IllegalArgumentException when that
									// dialog is not showing. The list still gets its adapter in
									// the finally block.
									dismissDialog(Macro.DIALOG_PROGRESS);
								} catch (IllegalArgumentException e) {
								} finally {
									list.setAdapter(adapter);
								}
							}
						});
					}
				}).start();
			}
		} else if (tag.equals(TAG_TICKETFEE)) {
			view = View.inflate(this, R.layout.ticket_fee_layout, null);

			// Only the fee between the two chosen stations is shown, so the fixed-fee view is
			// hidden.
			view.findViewById(R.id.ticket_fee_fixed).setVisibility(View.GONE);

			mTicketFee = (TextView) view.findViewById(R.id.ticket_fee_result);

			View selectStation = view.findViewById(R.id.ticket_fee_select_station);
			((TextView) selectStation.findViewById(R.id.spinner_1_title))
					.setText(R.string.station_departure);
			((TextView) selectStation.findViewById(R.id.spinner_2_title))
					.setText(R.string.station_arrival);

			mSpDepart = (Spinner) selectStation.findViewById(R.id.spinner_1);
			mSpArrival = (Spinner) selectStation.findViewById(R.id.spinner_2);
			mSpDepart.setPromptId(R.string.select_stop_departure);
			mSpArrival.setPromptId(R.string.select_stop_arrival);
			// Despite their names, the forward listener refills the arrival choices from the
			// departure, and the backward listener starts the fee lookup from the arrival.
			mSpDepart.setOnItemSelectedListener(spinnerForwardListener);
			mSpArrival.setOnItemSelectedListener(spinnerBackwardListener);

			List<String> listStations = mTabRouteDirection.getCheckedRadioButtonId() == R.id.tab_route_forwards ? listStationsForward
					: listStationsBackward;

			// With fewer than two stations the spinners stay empty. The departure list leaves out
			// the last station because no station follows it. Selecting index 0 lets the departure
			// listener fill the arrival spinner, whose own listener then requests the fee.
			if (listStations.size() >= 2) {
				List<String> listStationsDepart = listStations.subList(0, listStations.size() - 1);

				ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
						android.R.layout.simple_spinner_item, listStationsDepart);
				adapter
						.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				mSpDepart.setAdapter(adapter);
				mSpDepart.setSelection(0);
			}
		}

		return view;
	}

}
