/*
 * Central helper for the transit app: feature switches, shared constants for categories, menus and
 * dialogs, and static utilities that run on an Android Context. Dialogs built by createDialog are
 * reused by the AsyncTask classes, which show a progress dialog, fetch JSON through WebSearch on a
 * worker thread, then either show a no-result dialog or start a detail activity with the JSON as
 * the "strOtherInfo" string extra. Several private SharedPreferences files hold shared state:
 * route start/end points and routing settings, the pass code derived from device ID and version, a
 * web-service key, remote image lengths per tag, and the bus alarm switch. Alarm helpers pair one
 * PendingIntent per database row, so addEbusAlarm and removeEbusAlarm must build identical
 * intents.
 */
package com.tortafen.gotcha.transit.util;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.tortafen.ad.util.Base64;
import com.tortafen.gotcha.transit.EbusAlarmService;
import com.tortafen.gotcha.transit.R;
import com.tortafen.gotcha.transit.timetable.BusLineInfoActivity;
import com.tortafen.gotcha.transit.timetable.BusStopInfoActivity;
import com.tortafen.gotcha.transit.timetable.common.RouteInfoActivity;
import com.tortafen.gotcha.transit.timetable.common.RouteInfoExActivity;
import com.tortafen.gotcha.transit.timetable.common.StationInfoActivity;
import com.tortafen.gotcha.transit.webservice.WebSearch;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Macro {

	public static final boolean IS_YAHOO_VERSION = false;

	/**
	 * This is the only non-final flag in this group, so it can change at runtime; the other
	 * switches are compile-time constants.
	 */
	public static boolean IS_PASS_VAILD = false;

	public static final boolean OPEN_FULL_AD = false;

	public static final boolean UPDATE_VISIBLE_REGION_ONLY = false;

	public static final boolean DRAW_ROUTING_PATH = true;

	public static final boolean ENABLE_TRANSIT_DETAIL = false;
	
	public static final boolean ENABLE_CUSTOM_TITLE = false;

	public static final boolean NEED_FETNET_CHECK = false;
	/* Bundle Key */
	public static final String BUNDLE_BOOLEAN_IS_SHOW_AD = "MACRO_BUNDLE_BOOLEAN_SHOW_AD";

	/* Transit Category */
	public static final int TRANS_CATEGORY_BUS = 1101;
	/**
	 * Category codes run consecutively from 1101 (bus) to 1107 (ferry); the info tasks below pass
	 * them unchanged to WebSearch and to the launched activity as "nTransCategory".
	 */
	public static final int TRANS_CATEGORY_METRO = 1102;
	public static final int TRANS_CATEGORY_LONG_DST = 1103;
	public static final int TRANS_CATEGORY_TRAIN = 1104;
	public static final int TRANS_CATEGORY_HSR = 1105;
	public static final int TRANS_CATEGORY_AIRLINE = 1106;	
	public static final int TRANS_CATEGORY_FERRY = 1107;

	/* Route Settings */
	public static final String PREF_ROUTE_SETTINGS_VEHICLES = "vehicles";
	public static final String PREF_ROUTE_SETTINGS_PLAN = "plan";
	/**
	 * One private preference file holds both the saved start/end points and the integer routing
	 * settings stored under PREF_ROUTE_SETTINGS_VEHICLES and PREF_ROUTE_SETTINGS_PLAN.
	 */
	private static final String PREF_ROUTE_SETTINGS = "pref_route_settings";
	private static final String PREF_ROUTE_START_INFO = "mTransitStrartInfos";
	private static final String PREF_ROUTE_END_INFO = "mTransitEndInfos";

	/* Version Type */
	public static final int PLATFORM_NORMAL = 0;
	/**
	 * Values 1 to 10 pair a pro and a standard variant for each distribution channel;
	 * getVersionType returns one of them, or PLATFORM_NORMAL (0) when the channel number in the
	 * version name is not 0 to 4.
	 */
	public static final int PLATFORM_PRO_MARKET = 1;
	public static final int PLATFORM_STD_MARKET = 2;
	public static final int PLATFORM_PRO_HAMI = 3;
	public static final int PLATFORM_STD_HAMI = 4;
	public static final int PLATFORM_PRO_FETNET = 5;
	public static final int PLATFORM_STD_FETNET = 6;
	public static final int PLATFORM_PRO_TWMATCH = 7;
	public static final int PLATFORM_STD_TWMATCH = 8;
	public static final int PLATFORM_PRO_SAMSUNG = 9;
	public static final int PLATFORM_STD_SAMSUNG = 10;
	
	/* POINT TYPE */
	public static final int POINT_TYPE_START = 0;
	/**
	 * setTransitInfo and getTransitInfo treat any value other than POINT_TYPE_START as the end
	 * point.
	 */
	public static final int POINT_TYPE_END = 1;
	
	/* TIME TYPE */
	public static final int MORNING = 0;
	/**
	 * getCurrentTimePeriod returns only MORNING, AFTERNOON or EVENING; ALL_DAY_LONG is never
	 * produced there.
	 */
	public static final int AFTERNOON = 1;
	public static final int EVENING = 2;
	public static final int ALL_DAY_LONG= 3;
	
	/*
	 * ************************************************************************** Menu
	 * Constants
	 * ************************************************************************
	 */
	// Menu Icon
	public static final int MENU_ICON_SETTINGS = android.R.drawable.ic_menu_preferences;
	public static final int MENU_ICON_METRO_ROUTE = android.R.drawable.ic_menu_camera;
	public static final int MENU_ICON_MAP_MODE = android.R.drawable.ic_menu_mapmode;
	public static final int MENU_ICON_LIST_MODE = android.R.drawable.ic_menu_sort_by_size;
	public static final int MENU_ICON_SET_STARTING = android.R.drawable.ic_menu_myplaces;
	public static final int MENU_ICON_SET_GOAL = android.R.drawable.ic_menu_directions;
	public static final int MENU_ICON_UPDATE_INFO = android.R.drawable.ic_menu_rotate;
	public static final int MENU_ICON_ADD_FAVORITE = android.R.drawable.ic_menu_add;
	public static final int MENU_ICON_BUG_FEEDBACK = android.R.drawable.ic_menu_close_clear_cancel;
	public static final int MENU_ICON_CLEAR_SETTINGS = android.R.drawable.ic_menu_close_clear_cancel;
	public static final int MENU_ICON_BACK_TO_HOME = R.drawable.ic_menu_home;
	public static final int MENU_ICON_ABOUT = android.R.drawable.ic_menu_info_details;
	public static final int MENU_ICON_CLEAR_ROUTES = android.R.drawable.ic_menu_close_clear_cancel;
	public static final int MENU_ICON_CLEAR_STATIONS = android.R.drawable.ic_menu_close_clear_cancel;
	public static final int MENU_ICON_CLEAR_SEARCHES = android.R.drawable.ic_menu_close_clear_cancel;
	public static final int MENU_ICON_SWITCH_END_POINT = R.drawable.ic_menu_refresh;
	public static final int MENU_ICON_USAGE_HELP = android.R.drawable.ic_menu_help;
	public static final int MENU_ICON_CLEAR_EBUS_ALARMS = android.R.drawable.ic_menu_close_clear_cancel;
	public static final int MENU_ICON_ADD_EBUS_REMIND = R.drawable.ic_popup_reminder;
	public static final int MENU_ICON_CATEGORY_FILTER = android.R.drawable.ic_menu_set_as;

	// Menu Item
	public static final int MENU_ABOUT = 0;
	public static final int MENU_SETTINGS = 1;
	public static final int MENU_CLEAR_SETTINGS = 2;
	public static final int MENU_ADD_FAVORITE = MENU_SETTINGS + 2;
	public static final int MENU_BACK_TO_HOME = MENU_SETTINGS + 3;
	public static final int MENU_LIST_MODE = MENU_SETTINGS + 4;
	public static final int MENU_MAP_MODE = MENU_SETTINGS + 5;
	public static final int MENU_METRO_ROUTE = MENU_SETTINGS + 6;
	public static final int MENU_BUG_FEEDBACK = MENU_SETTINGS + 9;
	public static final int MENU_SET_STARTING = MENU_SETTINGS + 7;
	public static final int MENU_SET_GOAL = MENU_SETTINGS + 8;
	public static final int MENU_UPDATE_INFO = MENU_SETTINGS + 10;
	public static final int MENU_ADD_EBUS_REMIND = MENU_SETTINGS + 11;
	public static final int MENU_CLEAR_ROUTES = MENU_SETTINGS + 12;
	public static final int MENU_CLEAR_STATIONS = MENU_SETTINGS + 13;
	public static final int MENU_CLEAR_SEARCHES = MENU_SETTINGS + 14;
	public static final int MENU_SWITCH_END_POINT = MENU_SETTINGS + 15;
	public static final int MENU_USAGE_HELP = MENU_SETTINGS + 16;
	public static final int MENU_CLEAR_EBUS_ALARMS = MENU_SETTINGS + 17;
	public static final int MENU_CATEGORY_FILTER = MENU_SETTINGS + 18;

	/*
	 * ******************************************************************************
	 * ALERT DIALOG
	 * **************************************************************************
	 */
	public static final int DIALOG_INCORRECT_INPUT = 0;
	/**
	 * These ids are the cases handled by createDialog; values 0 to 11 are each used once.
	 */
	public static final int DIALOG_NO_SEARCH_RESULT = 1;
	public static final int DIALOG_SAME_START_END = 2;
	public static final int DIALOG_START_END_TOO_CLOSE = 3;
	public static final int DIALOG_HELP_TRANSIT = 4;
	public static final int DIALOG_HELP_TRANSIT_IN_LIST_MODE = 5;
	public static final int DIALOG_HELP_TRANSIT_IN_MAP_MODE = 6;
	public static final int DIALOG_PROGRESS = 7;
	public static final int DIALOG_APP_ABOUT = 8;
	public static final int DIALOG_ENABLE_NETWORK_HINT = 9;
	public static final int DIALOG_UNDEFINED_START_POINT = 10;
	public static final int DIALOG_UNDEFINED_END_POINT = 11;

	/**
	 * Create a Dialog based on integer
	 * 
	 * @param id
	 *            - an integer that identifies the dialog
	 * @return the created {@link Dialog}
	 */
	public static Dialog createDialog(final Context context, int id) {
		// The id must be one of the DIALOG_ constants handled below, because the fullscreen flag
		// is set on the resulting dialog after the switch.
		Dialog dialog = null;
		switch (id) {
			case DIALOG_INCORRECT_INPUT:
			case DIALOG_NO_SEARCH_RESULT:
			case DIALOG_SAME_START_END:
			case DIALOG_START_END_TOO_CLOSE:
			case DIALOG_UNDEFINED_START_POINT:
			case DIALOG_UNDEFINED_END_POINT:
				
				// The six input and search problems share one title, warning icon and a confirm
				// button with no listener, so the only difference between them is the message
				// chosen in the inner switch.
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				
				builder.setTitle(R.string.dialog_search_title).setIcon(android.R.drawable.ic_dialog_alert)
						.setPositiveButton(R.string.confirm, null);
				
				switch (id) {
					case DIALOG_INCORRECT_INPUT:
						builder.setMessage(R.string.dialog_search_remind_msg);
						break;
					case DIALOG_NO_SEARCH_RESULT:
						builder.setMessage(R.string.dialog_search_no_result);
						break;
					case DIALOG_SAME_START_END:
						builder.setMessage(R.string.dialog_search_same_start_end);
						break;
					case DIALOG_START_END_TOO_CLOSE:
						builder.setMessage(R.string.dialog_search_start_end_too_close);
						break;
					case DIALOG_UNDEFINED_START_POINT:
						builder.setMessage(R.string.dialog_search_undefined_start);
						break;
					case DIALOG_UNDEFINED_END_POINT:
						builder.setMessage(R.string.dialog_search_undefined_end);
						break;
				}
				
				dialog = builder.create();
				break;
	
			case DIALOG_HELP_TRANSIT:
			case DIALOG_HELP_TRANSIT_IN_LIST_MODE:
			case DIALOG_HELP_TRANSIT_IN_MAP_MODE:				
				// The app name is formatted into each help text, so every help string resource is
				// expected to take one format argument.
				String appName = context.getString(R.string.app_name);
				String content = "";
				switch (id) {
					case DIALOG_HELP_TRANSIT:
						content = context.getString(R.string.dialog_help_transit_content, appName);
						break;
					case DIALOG_HELP_TRANSIT_IN_LIST_MODE:
						content = context.getString(R.string.dialog_help_transit_in_list_content, appName);
						break;
					case DIALOG_HELP_TRANSIT_IN_MAP_MODE:
						content = context.getString(R.string.dialog_help_transit_in_map_content, appName);
						break;
				}
				
				AlertDialog.Builder mHelpTransitBuilder = new AlertDialog.Builder(context);
				mHelpTransitBuilder
					.setTitle(R.string.dialog_help_title)
					.setIcon(android.R.drawable.ic_dialog_info)
					.setMessage(content)
					.setPositiveButton(R.string.close, null);
	
				dialog = mHelpTransitBuilder.create();
				break;
	
			case DIALOG_PROGRESS:
				// The progress dialog is what each info task shows while fetching; its dismissal
				// is wired by the task to cancel the fetch.
				dialog = new ProgressDialog(context);
				((ProgressDialog) dialog).setMessage(context.getString(R.string.waiting));
				break;
	
			case DIALOG_APP_ABOUT:
				View about = View.inflate(context, R.layout.about, null);

				// set version number in about dialog
				String strVersionName = "";
				
				try {
					// Flag 0 asks only for the basic package data, which is enough to read
					// versionName.
					PackageInfo pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
					strVersionName = pinfo.versionName;
					
				} catch (PackageManager.NameNotFoundException e) {
					// keep the empty version name
				} finally {
					// Done in finally so the version label is filled even when the lookup fails,
					// in which case it shows the empty version name.
					TextView text = ((TextView) about.findViewById(R.id.about_version_name));
					text.setText(context.getString(R.string.about_software_version, strVersionName));
				}
				
				AlertDialog.Builder aboutBuilder = new AlertDialog.Builder(context);
				aboutBuilder.setIcon(R.drawable.icon).setTitle(R.string.app_name).setView(about)
						.setInverseBackgroundForced(true).setPositiveButton(R.string.confirm, null);
				
				dialog = aboutBuilder.create();
				break;
				
			case DIALOG_ENABLE_NETWORK_HINT:
				AlertDialog.Builder alert = new AlertDialog.Builder(context);
				
				alert.setTitle(R.string.dialog_enable_network_hint_title)
				.setMessage(R.string.dialog_enable_network_hint_msg)
				.setPositiveButton(R.string.set, new DialogInterface.OnClickListener() {
	        
	        @Override
	        public void onClick(DialogInterface dialog, int which) {
	        	context.startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
	        }
				})
				.setNegativeButton(R.string.cancel, null);
				
				dialog = alert.create();
				
				break;
		}

		// Every dialog built here, including the progress dialog, gets the fullscreen window flag
		// before it is returned.
		dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		return dialog;
	}

	
	/**
	 * 取得今天是星期幾
	 * @return
	 * 		今天對應的星期
	 */
	public static int getCurrentDayOfWeek() {
		// Calendar numbers Sunday as 1 through Saturday as 7, so subtracting one gives 0 for
		// Sunday up to 6 for Saturday.
		return Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1;
	}
	
	
	/**
	 * 取得目前時段
	 * @return MORNING or AFTERNOON or EVENING
	 */
  public static int getCurrentTimePeriod() {
  	// Hours 0 to 11 map to MORNING, 12 to 17 to AFTERNOON and 18 to 23 to EVENING; for example 11
  	// gives MORNING, 12 gives AFTERNOON and 18 gives EVENING.
  	int nHourOfDay = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
  	
    // MORNING => 0 ~ 12
    // AFTERNOON => 12 ~ 18
    return nHourOfDay >= 0 && nHourOfDay < 12 ? MORNING
    					 : nHourOfDay >= 12 && nHourOfDay < 18 ? AFTERNOON
    					 : EVENING;
  }


	/**
	 * 計算兩點之間的距離(單位為公里)，並回傳
	 * 
	 * @param nSpLat
	 *            - 起點的緯度
	 * @param nSpLon
	 *            - 起點的經度
	 * @param nEpLat
	 *            - 終點的緯度
	 * @param nEpLon
	 *            - 終點的經度
	 * @return 相距多少公里
	 */
	public static double getDistance(int nSpLat, int nSpLon, int nEpLat, int nEpLon) {
		// Coordinates arrive as integer microdegrees, so dividing by one million gives degrees;
		// 25033000 becomes 25.033.
		double dSpLat = nSpLat / 1E6;
		double dSpLon = nSpLon / 1E6;
		double dEpLat = nEpLat / 1E6;
		double dEpLon = nEpLon / 1E6;

		// The result adds the absolute latitude and longitude differences and scales by 111.12 km
		// per degree; for a 0.01 degree latitude and 0.02 degree longitude difference it returns
		// (0.01 + 0.02) * 111.12 = 3.3336 km.
		double distance = (Math.abs(dSpLat - dEpLat) + Math.abs(dSpLon - dEpLon)) * 111.12;
		return distance;
	}


	/**
	 * Positive fees give the number, with the "元" suffix in list form (30 becomes "30元"); 0 gives
	 * no_info in a list and free otherwise; -1 gives no_info in a list and a no-fee-info hint
	 * otherwise; -2 gives the cannot-get-in-or-off text; any other negative value gives the
	 * cannot-get-fee hint.
	 */
	public static String getTicketFeeText(final Resources res, int nTicketFee, boolean showInList) {
		return nTicketFee > 0 ? 
				showInList ? nTicketFee + "元" : String.valueOf(nTicketFee) 
									 : nTicketFee == 0 ? 
				showInList ? res.getString(R.string.no_info) : res.getString(R.string.free) 
									 : nTicketFee == -1 ? (showInList ? res.getString(R.string.no_info) : 
				res.getString(R.string.tab_no_ticketfee_info_hint)) 
									 : nTicketFee == -2 ? 
				res.getString(R.string.tab_ticketfee_cannot_getin_off)
									 : res.getString(R.string.tab_cannot_get_ticketfee_hint);
	}


	/**
	 * Encode URL and using URL to download Picture on web
	 * 
	 * @param url
	 *            the url that encoded before access it
	 * @return Bitmap
	 */
	public static Bitmap getPhotoByURL(String url) throws IOException {
		// The whole URL is URL-encoded and only ':' and '/' are restored, so a space becomes '+'
		// and characters such as '?', '=' or '&' stay percent-encoded in the request.
		String s = URLEncoder.encode(url, "UTF-8").replaceAll("%3A", ":").replaceAll("%2F", "/");
		URL photoUrl = new URL(s);

		BufferedInputStream bis = new BufferedInputStream(photoUrl.openStream());
		// BitmapFactory.decodeStream returns null when the downloaded bytes are not a decodable
		// image, so callers can receive null without an exception.
		Bitmap bm = BitmapFactory.decodeStream(bis);
		bis.close();

		return bm;
	}


	public static boolean isDebuggable(Context context) {
		try {
			Context appCtx = context.getApplicationContext();
			ApplicationInfo appInfo = appCtx.getPackageManager().getApplicationInfo(appCtx.getPackageName(), 0);
			
			// Only the FLAG_DEBUGGABLE bit of the application flags is tested; other flag bits do
			// not affect the result.
			return (appInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) > 0;
		} catch (Exception e) {
			// treat as not debuggable
		}
		
		// Reached only when the package lookup throws, so any failure reports the app as not
		// debuggable.
		return false;
	}


	/**
	 * List adapter for alert-style lists that recolours rows, shows a radio icon for the selected
	 * position and can carry per-row IDs and coordinates beside the text.
	 */
	public static class AlertListAdapter extends CommonListAdapter {
		/**
		 * While true, titles keep the single-line layout from the base adapter; setting it false
		 * lets titles wrap and also narrows and marquees the comment column.
		 */
		private boolean isTitleSingleLine = true;
		private ListView mAlertListView;
		private int[] mIDs, mLats, mLons;
		private Resources mResources;
		/**
		 * Starts at 0, so the first row shows as selected until setSelectionPos is called.
		 */
		private int mCurrSelPos;

		public AlertListAdapter(Context context, String[] mTitles, String[] mSummaries) {
			this(context, mTitles, mSummaries, null);
		}

		public AlertListAdapter(Context context, String[] mTitles, String[] mSummaries, String[] mComments) {
			super(context, mTitles, mSummaries, null, mComments);
			mResources = context.getResources();
		}

		public AlertListAdapter(Context context, String[] mTitles, String[] mSummaries, String[] mComments, int[] IDs, int[] Lats, int[] Lons) {
			super(context, mTitles, mSummaries, null, mComments);
			mResources = context.getResources();

			mIDs = IDs;
			mLats = Lats;
			mLons = Lons;
		}

		public void setSelectionPos(int pos) {
			mCurrSelPos = pos;
		}

		public int getSelectionPos() {
			return mCurrSelPos;
		}

		public ListView getListView() {
			return mAlertListView;
		}

		/**
		 * getId, getLat and getLon need the seven-argument constructor, since the other
		 * constructors leave these arrays null.
		 */
		public int getId(int pos) {
			return mIDs[pos];
		}

		public int getLat(int pos) {
			return mLats[pos];
		}

		public int getLon(int pos) {
			return mLons[pos];
		}

		public void setTitleSingleLine(final boolean singleLine) {
			isTitleSingleLine = singleLine;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// The base adapter builds or recycles the row; this override only adjusts colours,
			// line modes and the selection icon on it.
			View item = super.getView(position, convertView, parent);

			TextView tvTitle = (TextView) item.findViewById(R.id.list_title);
			tvTitle.setTextColor(mResources.getColor(android.R.color.white));

			// Single-line and ellipsis are changed only when wrapping is wanted; with the default
			// true the base adapter's title settings stay as they are.
			if (!isTitleSingleLine) {
				tvTitle.setSingleLine(isTitleSingleLine);
				tvTitle.setEllipsize(null);
			}

			TextView tvSummary = (TextView) item.findViewById(R.id.list_summary);
			tvSummary.setTextColor(mResources.getColor(R.color.gray));
			
			// A summary spreads over several lines only when it contains a newline; missing or
			// shorter summary arrays leave the default layout.
			if (mSummaries != null 
					&& mSummaries.length > position 
					&& mSummaries[position] != null
					&& mSummaries[position].contains("\n")) {
				
				tvSummary.setSingleLine(false);
				tvSummary.setEllipsize(null);
			}

			TextView tvComment = (TextView) item.findViewById(R.id.list_comments);
			tvComment.setTextColor(mResources.getColor(android.R.color.white));

			if (!isTitleSingleLine) {
				// With wrapping titles the comment is limited to 4 ems and 2 lines, and overflow
				// is handled by marquee instead of an ellipsis.
				tvComment.setMaxEms(4);
				tvComment.setMaxLines(2);
				tvComment.setEllipsize(TextUtils.TruncateAt.MARQUEE);
			}

			ImageView iv = (ImageView) item.findViewById(R.id.list_more);
			// The radio icon is chosen on every call, so a recycled row never keeps the previous
			// row's selected state.
			if (mCurrSelPos == position)
				iv.setImageResource(R.drawable.btn_radio_on);
			else
				iv.setImageResource(R.drawable.btn_radio_off);

			// The list is only known once a row has been drawn, so getListView returns null before
			// the first getView and assumes the parent is a ListView.
			mAlertListView = (ListView) parent;

			return item;
		}
	}


	public static boolean isNetworkEnabled(final Context context) {
		ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo nwInfo = connMgr.getActiveNetworkInfo();
		
		// No active network means no connectivity; otherwise the answer is whether that network is
		// currently connected.
		if (nwInfo == null) return false;
		
		boolean isConnected = nwInfo.isConnected();
		return isConnected;
	}
	
	
	public static String getIMEI(Context context) {
		// The value may be the telephony device ID, a padded WiFi MAC, or an empty string, as
		// getDeviceID decides.
		return getDeviceID(context);
	}
	
	
	public static boolean checkPassCode(Context context) {
		// A missing stored code reads as null, which never equals a computed code, so the check
		// fails until savePassCode has run.
		final String PASS_CODE_IN_SP = context.getSharedPreferences("pref_pass_code", Context.MODE_PRIVATE).getString("PASS_CODE", null);
		final String PASS_CODE = getEncodeString(context);
		// A null computed code also fails the check, even if nothing is stored.
		return PASS_CODE != null && PASS_CODE.equals(PASS_CODE_IN_SP);
	}
	
	
	public static void savePassCode(Context context) {
		// The stored code depends on device ID, package name and version name, so a changed
		// version name makes a later checkPassCode fail until this is called again.
		final String PASS_CODE = getEncodeString(context);
    SharedPreferences sharePrefer = context.getSharedPreferences("pref_pass_code", Context.MODE_PRIVATE);
    sharePrefer.edit().putString("PASS_CODE", PASS_CODE).commit();
	}
	
	
	public static String getEncodeString(Context context) {
		// The device ID is the XOR key and the package name plus version name is the data, as the
		// steps below show.
		final String IMEI = getDeviceID(context);
		final String PACKAGE_NAME = context.getPackageName();
		final String VERSION = getPlatformVersion(context);
		String result=null;
		String sourceText = PACKAGE_NAME + VERSION;
		
		/**
		*
		* 1. xor(PACKAGENAME+版本號碼, IMEI) => A
		* 2. base64(A) => encoded String
		*
		*/
		if( sourceText != null ) {
			// getBytes uses the platform default charset for both the source text and the key.
			byte [] btSrc = sourceText.getBytes();
			byte [] btKey = IMEI.getBytes();
			byte [] btResult;			

			// The result goes into a copy so the original source bytes stay intact while each
			// result byte is computed from them.
			byte [] newBtSrc = btSrc.clone();
			btResult = newBtSrc;

			int len_src = newBtSrc.length;
			int len_key = btKey.length;
			int keyIndex;
			//xor算法
			for (int i = 0; i< len_src; i++){
				// The key repeats cyclically: with a 30-byte source and a 15-byte key, source byte
				// 17 is XORed with key byte 17 % 15 = 2.
				keyIndex = i%len_key;
				btResult[i] = (byte) (btSrc[i] ^ btKey[keyIndex] );
			}
			// The XORed bytes are turned into text with the app's Base64 helper so the code can be
			// stored as a preference string.
			result = Base64.encode( btResult );
		}
		
		// Only the package name and version are logged, not the device ID or the resulting code.
		DebugHelper.debugLog("Macro","Packagename:"+ PACKAGE_NAME+",Version:"+VERSION);
		return result;
	}
	
	
	static String getDeviceID( Context context ) {
		String HardwareId = null;
		WifiManager wifiMgr = null;
		TelephonyManager telMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		// The telephony device ID is tried first; WiFi is used only when this returns null.
		HardwareId = telMgr.getDeviceId();

		// 無任何SIM卡USIM的平板改使用WiFi MAC
		if (HardwareId == null) {
			wifiMgr = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
			// The MAC address from the current WiFi connection info becomes the fallback device
			// ID.
			HardwareId = wifiInfo.getMacAddress();

			// 若WiFi打開狀態也抓不回來,只好放空值
			if (HardwareId == null) {
				// With neither source available the ID is an empty string, not null, so callers
				// always get a non-null value.
				HardwareId = "";
				
			} else {
				// Colons are removed and the text is right-padded with '0' to at least 14
				// characters; a 17-character MAC with five colons becomes 12 characters and then
				// gets two zeros.
				HardwareId = HardwareId.replaceAll(":", "");
				while (HardwareId.length() < 14) HardwareId += "0";
			}
		}
		
		return HardwareId;
	}


	public static boolean checkMetroPhotoLength(Context context, int tag, String strURL) {

		// The method assumes an update is needed and clears that only when both lengths are known
		// and match.
		boolean isNeedtoUpdate = true;

		// The last length saved for this tag, or -1 if none was ever saved.
		int localMetroPhotoLength = getMetroPhotoLength(context, tag);
		int webMetroPhotoLength = -1;

		try {
			URL imgUrl = new URL(strURL);
			HttpURLConnection httpURLConnection = (HttpURLConnection) imgUrl.openConnection();

			httpURLConnection.connect();
			// getContentLength returns -1 when the server sends no usable length.
			webMetroPhotoLength = httpURLConnection.getContentLength();
			httpURLConnection.disconnect();

		} catch (Exception ex) {
			// On any connection failure the web length stays -1, which forces an update result
			// below.
			ex.printStackTrace();
		}

		// Example: stored 5120 and web 5120 gives no update; stored -1, web -1, or any mismatch
		// keeps the update result.
		if (localMetroPhotoLength != -1 && webMetroPhotoLength != -1 && localMetroPhotoLength == webMetroPhotoLength) {
			isNeedtoUpdate = false;
		}

		if (isNeedtoUpdate) {
			// The web length is saved whenever an update is reported, so a failed fetch stores -1
			// and the next check also reports an update.
			saveMetroPhotoLength(context, tag, webMetroPhotoLength);
		}

		return isNeedtoUpdate;
	}


	public static void saveMetroPhotoLength(Context context, int tag, int length) {
		// Each tag gets its own preference file named by its decimal value, so tag 3 is kept in
		// file "3" under "metro_length".
		SharedPreferences mPref = context.getSharedPreferences(String.valueOf(tag), Context.MODE_PRIVATE);
		mPref.edit().putInt("metro_length", length).commit();
	}


	public static int getMetroPhotoLength(Context context, int tag) {
		return context.getSharedPreferences(String.valueOf(tag), Context.MODE_PRIVATE).getInt("metro_length", -1);
	}


	public static String getPass(Context context) {
		// Returns an empty string, never null, when no key has been saved.
		return context.getSharedPreferences("wsHeaderInfo", Context.MODE_PRIVATE).getString("strAuthKey", "");
	}


	public static boolean savePass(Context context, String value) {
		SharedPreferences mPref = context.getSharedPreferences("wsHeaderInfo", Context.MODE_PRIVATE);
		// The boolean is commit's result, telling whether the write reached storage.
		return mPref.edit().putString("strAuthKey", value).commit();
	}


	public static boolean clearPass(Context context) {
		SharedPreferences mPref = context.getSharedPreferences("wsHeaderInfo", Context.MODE_PRIVATE);
		// clear removes every entry in this preference file, not only the key.
		return mPref.edit().clear().commit();
	}


	public static void addFavRoute(Context context, CommonDBHelper.DBData mDBData) {
		// A new helper is opened for each insert and closed right after, so no database connection
		// is kept between calls.
		CommonDBHelper dbHelper = new CommonDBHelper(context);
		dbHelper.insertRoute("favList", mDBData);
		dbHelper.close();
		// Toast needs a thread with a Looper, so these favourite helpers are meant to be called
		// from the main thread.
		Toast.makeText(context, R.string.dialog_search_addfav_route, Toast.LENGTH_SHORT).show();
	}


	public static void addFavStation(Context context, CommonDBHelper.DBData mDBData) {
		CommonDBHelper dbHelper = new CommonDBHelper(context);
		dbHelper.insertStation("favList", mDBData);
		dbHelper.close();
		Toast.makeText(context, R.string.dialog_search_addfav_station, Toast.LENGTH_SHORT).show();
	}


	public static void addFavSearch(Context context, FavSearchDBHelper.DBData mDBData) {
		FavSearchDBHelper dbHelper = new FavSearchDBHelper(context);
		dbHelper.insert(mDBData);
		dbHelper.close();
		Toast.makeText(context, R.string.dialog_search_addfav_search, Toast.LENGTH_SHORT).show();
	}


	public static void addEbusAlarm(Context context, long rowIdInDB, int nStartTime) {
		Intent service = new Intent(context, EbusAlarmService.class);
		// The row ID goes into the intent data so each database row gets its own PendingIntent;
		// intents that differ only in data are not treated as equal when matching.
		service.setData(Uri.parse("ebus://" + rowIdInDB));
		PendingIntent sender = PendingIntent.getService(context, 0, service, PendingIntent.FLAG_IMMUTABLE);

		// nStartTime is minutes after midnight; 450 gives hour 7 and minute 30.
		int hour = nStartTime / 60;
		int minute = nStartTime % 60;

		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, hour);
		c.set(Calendar.MINUTE, minute);
		c.set(Calendar.SECOND, 0);

		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// Any existing alarm for this row is cancelled first so rescheduling replaces it instead
		// of adding a second one.
		am.cancel(sender);
		// The alarm repeats every 86,400,000 ms (one day) from today's chosen time; a time earlier
		// than now today is not moved to tomorrow.
		am.setRepeating(AlarmManager.RTC_WAKEUP, c.getTimeInMillis(), 1000 * 60 * 60 * 24, sender);
	}


	public static void removeEbusAlarm(Context context, long rowIdInDB) {
		Intent service = new Intent(context, EbusAlarmService.class);
		service.setData(Uri.parse("ebus://" + rowIdInDB));
		PendingIntent sender = PendingIntent.getService(context, 0, service, PendingIntent.FLAG_IMMUTABLE);

		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		am.cancel(sender);
	}

	
	/**
	 * =============================
	 * Shared Preference that used for whether enable or disable Ebus alarm.
	 * =============================
	 */
	private static final String PREF_EBUS_ALARM = "PrefEbusAlarm";
	private static final String PREF_IS_EBUS_ALARM_ON = "isEbusAlarmOn";
	
	
	public static boolean isEbusAlarmEnabled(final Context context) {
		// Alarms count as enabled until setEbusAlarmEnabled has stored a value.
		return context.getSharedPreferences(PREF_EBUS_ALARM, Context.MODE_PRIVATE).getBoolean(PREF_IS_EBUS_ALARM_ON, true);
	}
	
	
	public static boolean setEbusAlarmEnabled(final Context context, final boolean isEnabled) {
		SharedPreferences mPref = context.getSharedPreferences(PREF_EBUS_ALARM, Context.MODE_PRIVATE);
		return mPref.edit().putBoolean(PREF_IS_EBUS_ALARM_ON, isEnabled).commit();
	}
	

	/*
	 * ************************************************************************* AsyncTasks for
	 * Information Retrieving.
	 * *************************************************************************
	 */

	public static void showBusLineInfo(Context context, int nLineID, String strLineName, String strLineCompany, int nCatergory,
			boolean isEndOfTraversal) throws Exception {
		// AsyncTask.execute must be called on the main thread; the task then shows a progress
		// dialog and starts BusLineInfoActivity when data arrives.
		BusLineInfoTask task = new BusLineInfoTask(context, nLineID, strLineName, strLineCompany, nCatergory, isEndOfTraversal);
		task.execute();
	}

	/**
	 * onPreExecute shows a progress dialog, doInBackground fetches the line data, and
	 * onPostExecute either reports no result or opens the detail activity; dismissing the dialog
	 * cancels the task, which then ends in onCancelled.
	 */
	static class BusLineInfoTask extends AsyncTask<Void, Void, JSONArray> {

		private Dialog mDialog;
		private Context context;
		private int nLineID, nCatergory;
		private String strLineName, strLineCompany;
		private boolean isEndOfTraversal;

		public BusLineInfoTask(Context context, int nLineID, String strLineName, String strLineCompany, int nCatergory,
				boolean isEndOfTraversal) {
			super();
			this.context = context;
			this.nLineID = nLineID;
			this.strLineName = strLineName;
			this.strLineCompany = strLineCompany;
			this.nCatergory = nCatergory;
			this.isEndOfTraversal = isEndOfTraversal;
		}

		@Override
		protected void onPreExecute() {
			// The shared progress dialog from createDialog is used; its dismissal is the user's
			// way to cancel the fetch.
			mDialog = Macro.createDialog(context, Macro.DIALOG_PROGRESS);
			mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

				@Override
				public void onDismiss(DialogInterface dialog) {
					// cancel(true) may interrupt the worker thread, and a cancelled task calls
					// onCancelled instead of onPostExecute.
					cancel(true);
				}
			});

			mDialog.show();
		}

		@Override
		protected void onPostExecute(JSONArray result) {
			try {
				// The dialog may already be detached from its window, so the exception is ignored
				// and the result is still handled.
				mDialog.dismiss();
			} catch (IllegalArgumentException e) {
				// dialog is no longer attached to a window
			}

			// An empty JSON array shows the no-result dialog instead of opening the activity.
			if (result.length() == 0) {
				Macro.createDialog(context, Macro.DIALOG_NO_SEARCH_RESULT).show();
			} else {
				Intent intent = new Intent(context, BusLineInfoActivity.class);
				intent.putExtra("nTransCategory", nCatergory);
				intent.putExtra("nLineID", nLineID);
				intent.putExtra("strLineName", strLineName);
				intent.putExtra("strLineCompany", strLineCompany);
				// The JSON array is passed as a string extra, so the target activity must parse it
				// again.
				intent.putExtra("strOtherInfo", result.toString());
				intent.putExtra("bIsEndOfTraversal", isEndOfTraversal);
				context.startActivity(intent);
			}
		}

		@Override
		protected void onCancelled() {
			DebugHelper.debugLog("BusLineInfoTask", "BusLineInfoTask is cancelled by user.");
		}

		@Override
		protected JSONArray doInBackground(Void... params) {
			// Line details use the same WebSearch route query as RouteInfoTask, keyed by category
			// and line ID.
			return new WebSearch(context).getRouteInfo(nCatergory, nLineID);
		}
	}


	public static void showBusStopInfo(Context context, int nTransCategory, int nStopID, String strStopName, String strStopSummary,
			boolean isEndOfTraversal, String strPinBalloonText) throws Exception {
		BusStopInfoTask task = new BusStopInfoTask(context, nTransCategory, nStopID, strStopName, strStopSummary, isEndOfTraversal,
				strPinBalloonText);
		task.execute();
	}

	/**
	 * Same progress, cancel and result flow as BusLineInfoTask, but fetches stop data by stop ID
	 * and opens BusStopInfoActivity with the pin balloon text as well.
	 */
	static class BusStopInfoTask extends AsyncTask<Void, Void, JSONArray> {

		private Dialog mDialog;
		private Context context;
		private int nTransCategory, nStopID;
		private String strStopName;
		private String strStopSummary;
		private String strPinBalloonText;
		private boolean isEndOfTraversal;

		public BusStopInfoTask(Context context, int nTransCategory, int nStopID, String strStopName, String strStopSummary,
				boolean isEndOfTraversal, String strPinBalloonText) {
			super();
			this.context = context;
			this.nTransCategory = nTransCategory;
			this.nStopID = nStopID;
			this.strStopName = strStopName;
			this.strStopSummary = strStopSummary;
			this.isEndOfTraversal = isEndOfTraversal;
			this.strPinBalloonText = strPinBalloonText;
		}

		@Override
		protected void onPreExecute() {
			mDialog = Macro.createDialog(context, Macro.DIALOG_PROGRESS);
			mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

				@Override
				public void onDismiss(DialogInterface dialog) {
					cancel(true);
				}
			});

			mDialog.show();
		}

		@Override
		protected void onPostExecute(JSONArray result) {
			try {
				mDialog.dismiss();
			} catch (IllegalArgumentException e) {
				// dialog is no longer attached to a window
			}

			// An empty result shows the no-result dialog; otherwise every field passed to the
			// constructor goes to the activity as an extra.
			if (result.length() == 0) {
				Macro.createDialog(context, Macro.DIALOG_NO_SEARCH_RESULT).show();
			} else {
				Intent intent = new Intent(context, BusStopInfoActivity.class);
				intent.putExtra("nTransCategory", nTransCategory);
				intent.putExtra("nStopID", nStopID);
				intent.putExtra("strStopName", strStopName);
				intent.putExtra("strStopSummary", strStopSummary);
				intent.putExtra("strOtherInfo", result.toString());
				intent.putExtra("bIsEndOfTraversal", isEndOfTraversal);
				intent.putExtra("strPinBalloonText", strPinBalloonText);
				context.startActivity(intent);
			}
		}

		@Override
		protected void onCancelled() {
			DebugHelper.debugLog("BusStopInfoTask", "BusStopInfoTask is cancelled by user.");
		}

		@Override
		protected JSONArray doInBackground(Void... params) {
			// Only the stop ID is sent; the category is passed on to the activity but not used in
			// the query.
			return new WebSearch(context).getBusStopInfo(nStopID);
		}
	}


	public static void showRouteInfo(Context context, int nTransCategory, int nRouteID, String strRouteName,
			String strRouteCompany, boolean bIsEndOfTraversal) throws Exception {
		RouteInfoTask task = new RouteInfoTask(context, nTransCategory, nRouteID, strRouteName, strRouteCompany,
				bIsEndOfTraversal);
		task.execute();
	}

	/**
	 * Same flow as BusLineInfoTask, but opens RouteInfoActivity with route name and company
	 * extras.
	 */
	static class RouteInfoTask extends AsyncTask<Void, Void, JSONArray> {

		private Dialog mDialog;
		private Context context;
		private int nTransCategory, nRouteID;
		private String strRouteName;
		private String strRouteCompany;
		private boolean isEndOfTraversal;

		public RouteInfoTask(Context context, int nTransCategory, int nRouteID, String strRouteName, String strRouteCompany,
				boolean isEndOfTraversal) {
			super();
			this.context = context;
			this.nTransCategory = nTransCategory;
			this.nRouteID = nRouteID;
			this.strRouteName = strRouteName;
			this.strRouteCompany = strRouteCompany;
			this.isEndOfTraversal = isEndOfTraversal;
		}

		@Override
		protected void onPreExecute() {
			mDialog = Macro.createDialog(context, Macro.DIALOG_PROGRESS);
			mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

				@Override
				public void onDismiss(DialogInterface dialog) {
					cancel(true);
				}
			});

			mDialog.show();
		}

		@Override
		protected void onPostExecute(JSONArray result) {
			try {
				mDialog.dismiss();
			} catch (IllegalArgumentException e) {
				// dialog is no longer attached to a window
			}

			if (result.length() == 0) {
				Macro.createDialog(context, Macro.DIALOG_NO_SEARCH_RESULT).show();
			} else {
				Intent intent = new Intent(context, RouteInfoActivity.class);
				intent.putExtra("nTransCategory", nTransCategory);
				intent.putExtra("nRouteID", nRouteID);
				intent.putExtra("strRouteName", strRouteName);
				intent.putExtra("strRouteCompany", strRouteCompany);
				intent.putExtra("strOtherInfo", result.toString());
				intent.putExtra("bIsEndOfTraversal", isEndOfTraversal);
				context.startActivity(intent);
			}
		}

		@Override
		protected void onCancelled() {
			DebugHelper.debugLog("RouteInfoTask", "RouteInfoTask is cancelled by user.");
		}

		@Override
		protected JSONArray doInBackground(Void... params) {
			return new WebSearch(context).getRouteInfo(nTransCategory, nRouteID);
		}
	}


	public static void showRouteInfoEx(Context context, int nTransCategory, int nRouteID, String strRouteName,
			String strRouteSummary, String strDeparture, String strArrival, int nTicketFee) throws Exception {
		RouteInfoExTask task = new RouteInfoExTask(context, nTransCategory, nRouteID, strRouteName, strRouteSummary, strDeparture,
				strArrival, nTicketFee);
		task.execute();
	}

	/**
	 * Same progress and cancel flow, but the result may carry an "Error" object and the target is
	 * RouteInfoExActivity with departure, arrival and fee extras.
	 */
	static class RouteInfoExTask extends AsyncTask<Void, Void, JSONArray> {

		private Dialog mDialog;
		private Context context;
		private int nTransCategory, nRouteID, nTicketFee;
		private String strRouteName;
		private String strRouteSummary;
		private String strDeparture;
		private String strArrival;

		public RouteInfoExTask(Context context, int nTransCategory, int nRouteID, String strRouteName, String strRouteSummary,
				String strDeparture, String strArrival, int nTicketFee) {
			super();
			this.context = context;
			this.nTransCategory = nTransCategory;
			this.nRouteID = nRouteID;
			this.strRouteName = strRouteName;
			this.strRouteSummary = strRouteSummary;
			this.strDeparture = strDeparture;
			this.strArrival = strArrival;
			this.nTicketFee = nTicketFee;
		}

		@Override
		protected void onPreExecute() {
			mDialog = Macro.createDialog(context, Macro.DIALOG_PROGRESS);
			mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

				@Override
				public void onDismiss(DialogInterface dialog) {
					cancel(true);
				}
			});

			mDialog.show();
		}

		@Override
		protected void onPostExecute(JSONArray result) {
			try {
				mDialog.dismiss();
			} catch (IllegalArgumentException e) {
				// dialog is no longer attached to a window
			}

			// optJSONObject returns null for an empty array or a non-object first element, so the
			// error check falls through to the empty check in those cases.
			JSONObject jsonObj = result.optJSONObject(0);
			if (jsonObj != null && jsonObj.has("Error")) {
				// The error text from the server is shown as a long toast, and no activity is
				// started.
				Toast.makeText(context, jsonObj.optString("Error"), Toast.LENGTH_LONG).show();

			} else if (result.length() == 0) {
				Macro.createDialog(context, Macro.DIALOG_NO_SEARCH_RESULT).show();

			} else {
				Intent intent = new Intent(context, RouteInfoExActivity.class);
				intent.putExtra("nTransCategory", nTransCategory);
				intent.putExtra("nRouteID", nRouteID);
				intent.putExtra("strRouteName", strRouteName);
				intent.putExtra("strRouteSummary", strRouteSummary);
				intent.putExtra("strDeparture", strDeparture);
				intent.putExtra("strArrival", strArrival);
				intent.putExtra("nTicketFee", nTicketFee);
				intent.putExtra("strOtherInfo", result.toString());
				context.startActivity(intent);
			}
		}

		@Override
		protected void onCancelled() {
			DebugHelper.debugLog("RouteInfoExTask", "RouteInfoExTask is cancelled by user.");
		}

		@Override
		protected JSONArray doInBackground(Void... params) {
			// The extended view loads stations and times for the route instead of the plain route
			// info.
			return new WebSearch(context).getStationsAndTime(nTransCategory, nRouteID);
		}
	}


	public static void showStationInfo(Context context, int nTransCategory, int nStationID, String strStationName,
			String strStationSummary, String... strParams) throws Exception {
		String strPinBalloonText = null;

		// Only the first optional argument is used, as the pin balloon text; with none it stays
		// null and extra arguments are ignored.
		if (strParams.length >= 1) {
			strPinBalloonText = strParams[0];
		}

		StationInfoTask task = new StationInfoTask(context, nTransCategory, nStationID, strStationName, strStationSummary,
				strPinBalloonText);
		task.execute();
	}

	/**
	 * Same flow as the other tasks, fetching by station ID and opening StationInfoActivity with
	 * the optional pin balloon text.
	 */
	static class StationInfoTask extends AsyncTask<Void, Void, JSONArray> {

		private Dialog mDialog;
		private Context context;
		private int nTransCategory, nStationID;
		private String strStationName;
		private String strStationSummary;
		private String strPinBalloonText;

		public StationInfoTask(Context context, int nTransCategory, int nStationID, String strStationName, String strStationSummary,
				String strPinBalloonText) {
			super();
			this.context = context;
			this.nTransCategory = nTransCategory;
			this.nStationID = nStationID;
			this.strStationName = strStationName;
			this.strStationSummary = strStationSummary;
			this.strPinBalloonText = strPinBalloonText;
		}

		@Override
		protected void onPreExecute() {
			mDialog = Macro.createDialog(context, Macro.DIALOG_PROGRESS);
			mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

				@Override
				public void onDismiss(DialogInterface dialog) {
					cancel(true);
				}
			});

			mDialog.show();
		}

		@Override
		protected void onPostExecute(JSONArray result) {
			try {
				mDialog.dismiss();
			} catch (IllegalArgumentException e) {
				// dialog is no longer attached to a window
			}

			if (result.length() == 0) {
				Macro.createDialog(context, Macro.DIALOG_NO_SEARCH_RESULT).show();
			} else {
				Intent intent = new Intent(context, StationInfoActivity.class);
				intent.putExtra("nTransCategory", nTransCategory);
				intent.putExtra("nStationID", nStationID);
				intent.putExtra("strStationName", strStationName);
				intent.putExtra("strStationSummary", strStationSummary);
				intent.putExtra("strOtherInfo", result.toString());
				intent.putExtra("strPinBalloonText", strPinBalloonText);
				context.startActivity(intent);
			}
		}

		@Override
		protected void onCancelled() {
			DebugHelper.debugLog("StationInfoTask", "StationInfoTask is cancelled by user.");
		}

		@Override
		protected JSONArray doInBackground(Void... params) {
			return new WebSearch(context).getStationInfo(nStationID);
		}
	}


	public static void setTransitInfo(final Context context, final int type, String name, final int lat, final int lon) {
		String info = null;
		if (name != null) {
			try {
				// The point is stored as a JSON string with "name", "lat" and "lon", the
				// coordinates kept as integer microdegrees.
				JSONObject jsonObj = new JSONObject();
				jsonObj.put("name", name);
				jsonObj.put("lat", lat);
				jsonObj.put("lon", lon);
				info = jsonObj.toString();

			} catch (JSONException e) {
				if (DebugHelper.checkOpen()) {
					e.printStackTrace();
				}
			}
		}

		// A null name leaves info null, and putString with null removes the key, so getTransitInfo
		// then returns null for that point.
		SharedPreferences mPref = context.getSharedPreferences(PREF_ROUTE_SETTINGS, Context.MODE_PRIVATE);
		if (type == POINT_TYPE_START) {
			mPref.edit().putString(PREF_ROUTE_START_INFO, info).commit();
		} else {
			mPref.edit().putString(PREF_ROUTE_END_INFO, info).commit();
		}
	}


	public static String getTransitInfo(final Context context, final int type) {
		SharedPreferences mPref = context.getSharedPreferences(PREF_ROUTE_SETTINGS, Context.MODE_PRIVATE);
		
		if (type == POINT_TYPE_START) {
			// Returns the JSON string written by setTransitInfo, or null when the point was never
			// set or has been cleared.
			return mPref.getString(PREF_ROUTE_START_INFO, null);
		} else {
			return mPref.getString(PREF_ROUTE_END_INFO, null);
		}
	}


	public static void clearTransitInfo(Context context) {
		SharedPreferences mPref = context.getSharedPreferences(PREF_ROUTE_SETTINGS, Context.MODE_PRIVATE);
		// Writing null removes both point keys while leaving the routing settings in the same file
		// untouched.
		mPref.edit().putString(PREF_ROUTE_START_INFO, null).putString(PREF_ROUTE_END_INFO, null).commit();
	}


	public static int getRoutingSetting(Context context, String key) {
		// Defaults depend on the key: all vehicle categories for vehicles, the fastest plan for
		// plan, and 0 for any other key.
		int defValue = 0;
		
		if (key.equals(PREF_ROUTE_SETTINGS_VEHICLES)) {
			defValue = WebSearch.CATEGORY_MASK_ALL;
		} else if (key.equals(PREF_ROUTE_SETTINGS_PLAN)) {
			defValue = WebSearch.ROUTING_PLAN_FASTEST;
		}
		
		return context.getSharedPreferences(PREF_ROUTE_SETTINGS, Context.MODE_PRIVATE).getInt(key, defValue);
	}


	public static void saveRoutingSetting(Context context, String key, int value) {
		// Writes into the same preference file that getRoutingSetting reads.
		context.getSharedPreferences(PREF_ROUTE_SETTINGS, Context.MODE_PRIVATE).edit().putInt(key, value).commit();
	}


	public static String getPlatformVersion(Context context) {
		PackageManager pm = context.getPackageManager();
		PackageInfo pi;
		String packageName = context.getPackageName();
		String versionName = null;
		try {
			pi = pm.getPackageInfo(packageName, 16384);
			versionName = pi.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			versionName = "0.0.0.0";
		} 		
		return  versionName;
	}
	
	
	public static int getVersionType(String version) {
		int marketType = 0;

		// The version name is split on dots; the second part selects the channel and the third
		// marks the pro variant.
		String[] ver = version.split("\\.");
		int market_src_kind = Integer.parseInt(ver[1]);
		// Only the exact string "1" means pro; "3.2.0" gives channel 2, standard, and returns 4.
		boolean isProVersion = ver[2].equals("1");
		
		// A version with fewer than three parts or a non-numeric second part throws before this
		// switch is reached.
		switch (market_src_kind) {
			case 0:
				marketType = isProVersion ? PLATFORM_PRO_FETNET : PLATFORM_STD_FETNET;
				break;

			case 1:
				marketType = isProVersion ? PLATFORM_PRO_MARKET : PLATFORM_STD_MARKET;
				break;

			case 2:
				marketType = isProVersion ? PLATFORM_PRO_HAMI : PLATFORM_STD_HAMI;
				break;
				
			case 3:
				marketType = isProVersion ? PLATFORM_PRO_TWMATCH : PLATFORM_STD_TWMATCH;
				break;
				
			case 4:
				marketType = isProVersion ? PLATFORM_PRO_SAMSUNG : PLATFORM_STD_SAMSUNG;
			break;
		}
		
		// Channels outside 0 to 4 keep the initial 0, which is PLATFORM_NORMAL.
		return marketType;
	}
}
