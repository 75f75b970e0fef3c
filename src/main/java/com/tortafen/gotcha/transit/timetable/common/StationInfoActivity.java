/*
 * Shows one transit station whose data arrives in Intent extras, including a JSON array whose
 * first object holds photo URLs, a phone number and coordinates scaled by 1E6. onCreate reads the
 * extras first, and any failure there shows a toast and closes the screen. It then builds the
 * header (category icon, scrolling title, and an optional photo downloaded on a worker thread) and
 * a single map tab hosted by SimpleMapActivity. A second worker thread fills in a missing summary
 * by reverse geocoding and hands the station to CommonDBHelper.insertStation under "historyList".
 * Menu choices are turned into INDEX_* values for processTransitSetting, which uses the same
 * DBData and coordinates.
 */
package com.tortafen.gotcha.transit.timetable.common;

import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import com.tortafen.gotcha.transit.MainActivity;
import com.tortafen.gotcha.transit.R;
import com.tortafen.gotcha.transit.timetable.FeedbackActivity;
import com.tortafen.gotcha.transit.ui.framework.BaseTabActivity;
import com.tortafen.gotcha.transit.util.CommonDBHelper;
import com.tortafen.gotcha.transit.util.LocalDataHelper;
import com.tortafen.gotcha.transit.util.Macro;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StationInfoActivity extends BaseTabActivity implements TabHost.TabContentFactory
{
	/**
	 * Tag of the only tab, which setViews adds.
	 */
	private static final String TAG_MAP = "map";

	/**
	 * Extra keys read by onCreate and setViews; KEY_OTHER_INFO must carry a JSON array string in
	 * the form parseStationInfo expects.
	 */
	public static final String KEY_TRANS_CATEGORY = "nTransCategory";
	public static final String KEY_STATION_ID = "nStationID";
	public static final String KEY_STATION_NAME = "strStationName";
	public static final String KEY_STATION_SUMMARY = "strStationSummary";
	public static final String KEY_OTHER_INFO = "strOtherInfo";
	public static final String KEY_PIN_BALLOON_TEXT = "strPinBalloonText";

	/**
	 * These values are both switch cases in processTransitSetting and positions in
	 * R.array.itemOfTransitSetting, whose entries become the start and goal toasts, so the order
	 * must match that array.
	 */
	private static final int INDEX_SET_STARTING = 0;
	private static final int INDEX_SET_GOAL = 1;
	private static final int INDEX_ADD_FAVORITE = 2;
	private static final int INDEX_BUG_FEEDBACK = 3;

	private TabHost mTabHost;
	private ImageView mTabPhoto;
	private TextView mTabTitle;

	private int nTransCategory, nStationID;
	/**
	 * Built in onCreate and shared by the history-insert thread and the add-favorite action; its
	 * summary is set only inside that thread.
	 */
	private CommonDBHelper.DBData mDBData;

	String strStationName;
	String strStationSummary;
	String strPhotoUrls;
	String strPhoneNumber;
	/**
	 * Degrees, produced by dividing the JSON integer values by 1E6.
	 */
	private double dStationLat, dStationLon;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView (R.layout.common_tab_widget);

        try
        {
            Intent callerIntent = getIntent();

            // 1102: metro
            nTransCategory = callerIntent.getIntExtra(KEY_TRANS_CATEGORY, Macro.TRANS_CATEGORY_METRO);
            // 0 when the caller passed no station ID.
            nStationID = callerIntent.getIntExtra(KEY_STATION_ID, 0);
            strStationName = callerIntent.getStringExtra(KEY_STATION_NAME);
            strStationSummary = callerIntent.getStringExtra(KEY_STATION_SUMMARY);
            // A missing or malformed KEY_OTHER_INFO throws here, and the catch below handles it.
            parseStationInfo(callerIntent.getStringExtra(KEY_OTHER_INFO));
        }
        catch (Exception e)
        {
            // Returning right after finish() keeps setViews and the DB thread from running with
            // fields that were never set.
            e.printStackTrace();
            Toast.makeText(this, R.string.search_result_parse_error_hint, Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        
		setTitle(strStationName);

		// findViews must come first, because setViews uses mTabPhoto, mTabTitle and mTabHost.
		findViews();
		setViews();		

		mDBData = new CommonDBHelper.DBData();
		mDBData.title = strStationName;
		mDBData.dataID = nStationID;
		mDBData.categoryID = nTransCategory;
		// Coordinates go back to integer micro-degrees stored as strings, truncated toward zero;
		// for example 25.0479245 becomes "25047924".
		mDBData.depart = String.valueOf((int)(dStationLat * 1E6));
		mDBData.arrival = String.valueOf((int)(dStationLon * 1E6));
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The geocoder runs only when no summary was passed in. It takes the first address
				// and builds "city/town" from it. An IOException or an empty result leaves the
				// summary unchanged.
				if (strStationSummary == null || strStationSummary.length() == 0) {
					Geocoder geoCoder = new Geocoder(StationInfoActivity.this, Locale.TAIWAN);
					try {
						List<Address> address = geoCoder.getFromLocation(dStationLat, dStationLon, 1);
						if (address != null && address.size() > 0) {
							String strAdminArea = address.get(0).getAdminArea();
							String strLocality = address.get(0).getLocality();
					    	
							// The town lookup must use the raw admin area, so it has to run before
							// the next line replaces strAdminArea.
							strLocality = LocalDataHelper.getNewTownName(strAdminArea, strLocality);
							strAdminArea = LocalDataHelper.getNewCityName(strAdminArea);
						    
							strStationSummary = strAdminArea + "/" + strLocality;
						}
					} catch (IOException e) {
						e.printStackTrace(); 
					}
				}
				
				// If geocoding produced nothing, a null summary is stored as "".
				mDBData.summary = strStationSummary != null ? strStationSummary : "";

				// The helper is created, used and closed entirely on this worker thread.
				CommonDBHelper dbHelper = new CommonDBHelper(StationInfoActivity.this);
				dbHelper.insertStation("historyList", mDBData);
				dbHelper.close();
			}
		}).start();		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// These item ids must match the cases in onOptionsItemSelected, and the
		// order added here sets the menu order.
		menu.add(Menu.NONE, Macro.MENU_SET_STARTING, Menu.NONE,
				R.string.options_menu_set_starting).setIcon(
				android.R.drawable.ic_menu_myplaces);
		menu.add(Menu.NONE, Macro.MENU_SET_GOAL, Menu.NONE,
				R.string.options_menu_set_goal).setIcon(
				android.R.drawable.ic_menu_directions);
		menu.add(Menu.NONE, Macro.MENU_ADD_FAVORITE,
				Menu.NONE, R.string.options_menu_add_favorite_station)
				.setIcon(android.R.drawable.ic_menu_add);
		menu.add(Menu.NONE, Macro.MENU_BUG_FEEDBACK, Menu.NONE,
				R.string.options_menu_bug_feedback).setIcon(
				android.R.drawable.ic_menu_close_clear_cancel);
		menu.add(Menu.NONE, Macro.MENU_BACK_TO_HOME, Menu.NONE,
				R.string.options_menu_back_to_home).setIcon(R.drawable.ic_menu_home);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) 
		{
			case Macro.MENU_SET_STARTING:
				processTransitSetting(INDEX_SET_STARTING);
				break;
			case Macro.MENU_SET_GOAL:
				processTransitSetting(INDEX_SET_GOAL);
				break;
			case Macro.MENU_ADD_FAVORITE:
				processTransitSetting(INDEX_ADD_FAVORITE);
				break;
			case Macro.MENU_BUG_FEEDBACK:
				processTransitSetting(INDEX_BUG_FEEDBACK);
				break;
			case Macro.MENU_BACK_TO_HOME:
				MainActivity.backToHome(StationInfoActivity.this);
				break;
				
			default:
				// Unknown ids return false, so the framework's default handling still applies.
				return false;
		}

		return true;
	}

	private void parseStationInfo(String strOtherInfo) throws JSONException
	{
		// Only the first array element is read. getDouble throws if "Lat" or "Lon" is missing. A
		// JSON null for "photo" or "phone" becomes Java null. For example, Lat 25047924 gives
		// 25.047924.
		JSONObject jsonObj = new JSONArray(strOtherInfo).getJSONObject(0);
        strPhotoUrls = jsonObj.isNull("photo") ? null : jsonObj.optString("photo");
        strPhoneNumber = jsonObj.isNull("phone") ? null : jsonObj.optString("phone");
        dStationLat = jsonObj.getDouble("Lat") / 1E6;
        dStationLon = jsonObj.getDouble("Lon") / 1E6;
	}

	private void findViews() {
		mTabPhoto = (ImageView) findViewById (R.id.tab_photo);
		mTabTitle = (TextView) findViewById (R.id.tab_title);
        // The route-direction area stays invisible but keeps its space in the layout.
        findViewById (R.id.tab_route_direction).setVisibility (View.INVISIBLE);
		mTabHost = getTabHost();
	}

	private void setViews() {

		int resDrawable;
		// An unknown category falls back to the app icon.
		switch (nTransCategory) 
		{
            case Macro.TRANS_CATEGORY_METRO: // metro
			    resDrawable = R.drawable.icon_big_metro;
			    break;
            case Macro.TRANS_CATEGORY_LONG_DST: // long-distance bus
                resDrawable = R.drawable.icon_big_longdst;
			    break;
            case Macro.TRANS_CATEGORY_TRAIN: // train
                resDrawable = R.drawable.icon_big_train;
			    break;
            case Macro.TRANS_CATEGORY_HSR: // high speed rail
                resDrawable = R.drawable.icon_big_hsr;
			    break;
            case Macro.TRANS_CATEGORY_AIRLINE: // airline
                resDrawable = R.drawable.icon_big_airline;
			    break;
            case Macro.TRANS_CATEGORY_FERRY: // ferry
                resDrawable = R.drawable.icon_big_ferry;
			    break;
			default:
				resDrawable = R.drawable.icon;
				break;
		}

		mTabPhoto.setImageResource(resDrawable);
		// The listener is attached whether or not photos exist; onClick decides between opening
		// the gallery and showing a toast.
		mTabPhoto.setOnClickListener(imageClickListener);
		
		if (strPhotoUrls != null && strPhotoUrls.length() > 0)
		{
			// The download runs on its own thread so the network call stays off the UI thread. The
			// bitmap is set through runOnUiThread, because views may only be touched from the UI
			// thread.
			mTabPhoto.post(new Runnable() {
				public void run() {
					new Thread(new Runnable() {
						public void run() {
							Bitmap bm = null;
							// First entry is the base URL, the rest are photo paths
							String[] mPhotoURLs = strPhotoUrls.split(",");
							// The loop tries the paths in order and stops at the first one that
							// yields a bitmap; an IOException simply moves on to the next path.
							// For "B,p1,p2" it tries B+p1 and then B+p2. With a single entry it
							// tries nothing and the icon stays.
							for (int i = 1; i < mPhotoURLs.length; ++i)
							{
								try {
									bm = Macro.getPhotoByURL(mPhotoURLs[0] + mPhotoURLs[i]);								
								} catch (IOException e) {
									e.printStackTrace();
								}

								if (bm != null)
									break;
							}
							
							if (bm != null)
							{
								final Bitmap mPhoto = bm;
								runOnUiThread(new Runnable() {
									public void run() {
										mTabPhoto.setImageBitmap(mPhoto);
									}
								});
							}
						}
					}).start();
				}
			});
		}

		mTabTitle.setText(strStationName);
		mTabTitle.setSelected(true);

		// Passed through unchanged to the map screen.
		String strPinBalloonText = getIntent().getStringExtra(KEY_PIN_BALLOON_TEXT);
		
		// The tab's content is a whole activity, given the station name and the coordinates in
		// degrees.
		mTabHost.addTab(
				mTabHost.newTabSpec(TAG_MAP).setIndicator(getString(R.string.tab_map))
				.setContent(new Intent(StationInfoActivity.this, SimpleMapActivity.class)
					.putExtra("nTransCategory", nTransCategory)
					.putExtra("strName", strStationName)
					.putExtra("dLatitude", dStationLat)
					.putExtra("dLongitude", dStationLon)
					.putExtra("strPinBalloonText", strPinBalloonText)));
		
		TabWidget mTabWidget = getTabWidget();
		int height = getResources().getDimensionPixelSize(R.dimen.default_tabwidget_height);
		// Indicator heights are set first, and then the whole widget is hidden, so only the map
		// content is shown.
		for (int i = 0; i < mTabWidget.getChildCount(); ++i)
			mTabWidget.getChildAt(i).getLayoutParams().height = height;
		mTabWidget.setVisibility(View.GONE);
	}

	@Override
	public View createTabContent(String tag) {
		// The only tab gets its content from an Intent, not from this factory.
		return null;
	}

	/**
	 * Menu actions for this station. Start and goal receive integer micro-degree coordinates and
	 * show the matching array string as a toast. Add favorite passes mDBData as it stands.
	 * Feedback opens FeedbackActivity as a wrong-stop report.
	 */
	void processTransitSetting(int index) {
		String[] items = getResources().getStringArray(
				R.array.itemOfTransitSetting);
		switch (index) {
		case INDEX_SET_STARTING:
			Macro.setTransitInfo(StationInfoActivity.this,
					Macro.POINT_TYPE_START, strStationName,
					(int) (dStationLat * 1E6), (int) (dStationLon * 1E6));
			Toast.makeText(StationInfoActivity.this, items[index],
					Toast.LENGTH_SHORT).show();
			break;
		case INDEX_SET_GOAL:
			Macro.setTransitInfo(StationInfoActivity.this,
					Macro.POINT_TYPE_END, strStationName,
					(int) (dStationLat * 1E6), (int) (dStationLon * 1E6));
			Toast.makeText(StationInfoActivity.this, items[index],
					Toast.LENGTH_SHORT).show();
			break;
		case INDEX_ADD_FAVORITE:
			Macro.addFavStation(StationInfoActivity.this, mDBData);			
			break;
		case INDEX_BUG_FEEDBACK:
			Intent intent = new Intent(StationInfoActivity.this,
					FeedbackActivity.class);
			intent.putExtra("nFeedbackType", FeedbackActivity.TYPE_WRONG_STOP);
			intent.putExtra("nWrongID", nStationID);
			intent.putExtra("strName", strStationName);
			intent.putExtra("nCategoryID", nTransCategory);
			startActivity(intent);
			break;
		default:
			break;
		}
	}

	private View.OnClickListener imageClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Uses the same non-empty check as the photo download. The gallery receives the full
			// comma-separated list, with the base URL first.
			if (strPhotoUrls != null && strPhotoUrls.length() > 0)
			{
		    	Intent photoGallery = new Intent(v.getContext(), PhotoGalleryActivity.class);
		    	photoGallery.putExtra("nPhotoType", PhotoGalleryActivity.PHOTO_TYPE_STOP);
		    	photoGallery.putExtra("nDataID", nStationID);
		    	photoGallery.putExtra("nTransCategory", nTransCategory);
		    	photoGallery.putExtra("strPhotoTitle", strStationName);
		    	photoGallery.putExtra("strPhotoURLs", strPhotoUrls);
		    	StationInfoActivity.this.startActivity(photoGallery);
			}
			else
				Toast.makeText(v.getContext(), R.string.tab_no_station_photo_hint, Toast.LENGTH_SHORT).show();
		}
	};
}
