/*
 * Lets the user pick a trip's start and end places and a departure date and time on a map screen,
 * then asks a routing web service for transit routes. Each end point is kept as a trimmed name, E6
 * latitude and longitude and a keyword type; it is shown in a text field and as a map marker, and
 * storePlaceInfo saves it through Macro so onCreate can restore it. A place can come from the
 * device position, a tap on the map, a history or favorites table, or a keyword or address search
 * whose candidates the user confirms in a choice dialog. Planning sends both points to WebSearch
 * on a background task, or builds a local walking plan when the points are close.
 * parsePlanResponse then either asks the user to pick among candidate places and plans again, or
 * opens RoutingResultListActivity. Typed text counts as a chosen point only while it equals the
 * stored name and neither stored coordinate is INVALID_LATLON.
 */
package com.tortafen.gotcha.transit.transit;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TimePicker;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;
import com.tortafen.gotcha.transit.LocationService;
import com.tortafen.gotcha.transit.MainActivity;
import com.tortafen.gotcha.transit.R;
import com.tortafen.gotcha.transit.settings.RoutingSettingsListActivity;
import com.tortafen.gotcha.transit.ui.framework.BaseMapActivity;
import com.tortafen.gotcha.transit.util.CommonDBHelper;
import com.tortafen.gotcha.transit.util.DebugHelper;
import com.tortafen.gotcha.transit.util.LandMarkOverlay;
import com.tortafen.gotcha.transit.util.LocalDataHelper;
import com.tortafen.gotcha.transit.util.Macro;
import com.tortafen.gotcha.transit.webservice.WebSearch;
import com.tortafen.gotcha.transit.widget.BalloonPopup;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TransitInputActivity extends BaseMapActivity {

	/**
	 * Group of the routing-settings menu item; onPrepareOptionsMenu hides this group every time
	 * the menu is shown.
	 */
	private static final int			MENU_GROUP_ROUTING_SETTINGS					= 255;

	/**
	 * Options menu item ids; onOptionsItemSelected matches on them, so each value must stay
	 * distinct.
	 */
	private static final int			MENU_ID_ROUTING_SETTINGS					= 1;
	private static final int			MENU_ID_CLEAR_INPUT							= 2;
	private static final int			MENU_ID_BACK_TO_HOME						= 4;
	private static final int			MENU_ID_SWITCH_END_POINTS					= 16;
	private static final int			MENU_ID_HELP								= 17;

	/**
	 * Positions in R.array.itemsOfChoosePlace. The chooser dialog reports the tapped row as
	 * `which`, so these values and that array's order must agree; the label at ITEM_ID_CURRENT_POS
	 * also becomes the place name and is kept out of the suggestion list.
	 */
	private static final int			ITEM_ID_CURRENT_POS							= 0;
	private static final int			ITEM_ID_FROM_MAP							= 1;
	private static final int			ITEM_ID_INPUT_ADDR							= 2;
	private static final int			ITEM_ID_INPUT_POI_KEYWORD					= 3;
	private static final int			ITEM_ID_FROM_HISTORY						= 4;
	private static final int			ITEM_ID_FROM_FAVORITE						= 5;
	private static final int			ITEM_ID_CLEAR_SETTING						= 6;

	/**
	 * Compared with the "result" integer of a planning response. Any other value, including a
	 * missing key (optInt gives 0), falls to the no-result dialog.
	 */
	private static final int			PLAN_RESULT_PLACE_NOT_FOUND					= 1;
	private static final int			PLAN_RESULT_MULTIPLACE_PLACES				= 2;
	private static final int			PLAN_RESULT_OK								= 3;

	private static final String			INVALID_NAME								= "";
	/**
	 * Marks an unset coordinate. Every "has this point been chosen" test checks latitude and
	 * longitude against it separately.
	 */
	private static final int			INVALID_LATLON								= Integer.MAX_VALUE;
	/**
	 * Keyword type of an end point that was not entered through the search dialog.
	 */
	private static final int			INVALID_TYPE								= -1;
	/**
	 * Compared with Macro.getDistance of the two stored points; a smaller value makes
	 * startPlanningWebService build the local walking plan instead of calling the service.
	 */
	private static final double			START_END_TOO_CLOSE_THRESHOLD				= 0.5;
	/**
	 * Suggestions drop down after a single typed character in the search dialog.
	 */
	private static final int			DEFAULT_TEXT_COMPLETION_THRESHOLD			= 1;

	/**
	 * Device position in degrees, read once in onCreate. It is scaled by 1E6 whenever it is stored
	 * or sent, so 1.5 becomes 1500000.
	 */
	private double						dLatitude;
	private double						dLongitude;

	/**
	 * Markers on mChoosePlaceOverlay. The start and end items are replaced by storePlaceInfo and
	 * removed when a point is cleared or searched again.
	 */
	private OverlayItem					mCurrentPosOvlItem;
	private OverlayItem					mStartOvlItem;
	private OverlayItem					mEndOvlItem;

	/**
	 * Start point state; the name is kept trimmed so it can be compared with the trimmed field
	 * text.
	 */
	private String						mSpName										= INVALID_NAME;
	private int							mSpLat										= INVALID_LATLON;
	private int							mSpLon										= INVALID_LATLON;
	private int							mSpKWType									= INVALID_TYPE;

	/**
	 * End point state, kept under the same rules as the start point fields.
	 */
	private String						mEpName										= INVALID_NAME;
	private int							mEpLat										= INVALID_LATLON;
	private int							mEpLon										= INVALID_LATLON;
	private int							mEpKWType									= INVALID_TYPE;

	/**
	 * Which end a pending choice applies to. mChoosePlaceClickListener sets it before the
	 * callbacks that read it run: the chooser rows, the history and favorite confirm buttons, and
	 * the map balloon.
	 */
	private int							mPointType;

	private AutoCompleteTextView		mMacTextView_start;
	private AutoCompleteTextView		mMacTextView_end;
	private AutoCompleteTextView		mMacTextView_date;
	private AutoCompleteTextView		mMacTextView_time;

	private MapController				mMapController;
	private MapView						mMapview;
	private ChoosePlaceOverlay			mChoosePlaceOverlay;

	/**
	 * Most recent history or favorites adapter; the confirm callbacks of those dialogs read the
	 * selection from it.
	 */
	private Macro.AlertListAdapter		mAlertAdapter;

	/**
	 * Suggestion source for every search dialog; its list is saved back to local data in
	 * onDestroy.
	 */
	private SuggestionAdapter			fieldAdapter;

	/**
	 * Formatted date and time shown in the fields and sent with the request; the int fields below
	 * seed the pickers.
	 */
	private String						startDate;
	private String						startTime;

	private int							startYear;
	private int							startMonth;
	private int							startDay;
	private int							startHour;
	private int							startMin;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mLocationServiceEnabled = mLocationListenerEnabled = true;

		setContentView(R.layout.transit_input);

		// A single Calendar snapshot, so the default date and time come from the same instant.
		Calendar c = Calendar.getInstance();
		startYear = c.get(Calendar.YEAR);
		startMonth = c.get(Calendar.MONTH);
		startDay = c.get(Calendar.DAY_OF_MONTH);
		startDate = getDate(startYear, startMonth, startDay);

		startHour = c.get(Calendar.HOUR_OF_DAY);
		startMin = c.get(Calendar.MINUTE);
		startTime = getTime(startHour, startMin);

		mMacTextView_start = (AutoCompleteTextView) findViewById(R.id.macTextView_start);
		mMacTextView_end = (AutoCompleteTextView) findViewById(R.id.macTextView_end);
		mMacTextView_date = (AutoCompleteTextView) findViewById(R.id.date);
		mMacTextView_time = (AutoCompleteTextView) findViewById(R.id.time);

		// All four fields share one watcher, so date and time edits also re-run the plan-button
		// check.
		mMacTextView_start.addTextChangedListener(fieldTextWatcher);
		mMacTextView_end.addTextChangedListener(fieldTextWatcher);
		mMacTextView_date.addTextChangedListener(fieldTextWatcher);
		mMacTextView_time.addTextChangedListener(fieldTextWatcher);

		// These listeners turn the first tap on an unfocused field into a click, so a single tap
		// opens the dialog.
		mMacTextView_start.setOnTouchListener(fieldTouchListener);
		mMacTextView_end.setOnTouchListener(fieldTouchListener);
		mMacTextView_time.setOnTouchListener(timeTouchListener);
		mMacTextView_date.setOnTouchListener(dateTouchListener);

		mMacTextView_start.setOnClickListener(fieldClickListener);
		mMacTextView_end.setOnClickListener(fieldClickListener);
		mMacTextView_date.setOnClickListener(dateClickListener);
		mMacTextView_date.setText(startDate);

		mMacTextView_time.setOnClickListener(timeClickListener);
		mMacTextView_time.setText(startTime);

		mMacTextView_start.setOnLongClickListener(fieldLongClickListener);
		mMacTextView_end.setOnLongClickListener(fieldLongClickListener);

		// Previously saved suggestions; SuggestionAdapter keeps this list and adds new entries to
		// it.
		fieldAdapter = new SuggestionAdapter(this, LocalDataHelper.getTransitSuggestions(this));

		// With the cursor hidden, the place fields act as buttons that open dialogs rather than
		// places to type.
		mMacTextView_start.setCursorVisible(false);
		mMacTextView_end.setCursorVisible(false);

		// Focus starts on the choose-start button, so neither place field is focused and the first
		// tap on one goes through fieldTouchListener.
		View v = findViewById(R.id.btn_choose_start);
		v.setOnClickListener(mChoosePlaceClickListener);
		v.requestFocus();
		v = findViewById(R.id.btn_choose_end);
		v.setOnClickListener(mChoosePlaceClickListener);

		Button btnRoutingSettings = (Button) findViewById(R.id.btn_routes_settings);
		btnRoutingSettings.setOnClickListener(mSettingsClickListener);

		Button btnStartPlanning = (Button) findViewById(R.id.btn_routes_plan);
		btnStartPlanning.setOnClickListener(mPlanClickListener);
		// Stays disabled until fieldTextWatcher sees text in both place fields; storePlaceInfo's
		// setText calls also trigger that check.
		btnStartPlanning.setEnabled(false);

		mMapview = (MapView) findViewById(R.id.map_view);
		mMapview.setBuiltInZoomControls(true);

		mMapController = mMapview.getController();
		mMapController.setZoom(LandMarkOverlay.DEFAULT_MAP_ZOOM_LEVEL);

		// The context constructor is used because only it creates the balloon popup that onTap
		// needs.
		mChoosePlaceOverlay = new ChoosePlaceOverlay(this, getResources().getDrawable(R.drawable.pin_balloon), mMapview);

		// JSON strings written by storePlaceInfo through Macro.setTransitInfo when a point was
		// last set.
		String start_json_info = Macro.getTransitInfo(this, Macro.POINT_TYPE_START);
		String end_json_info = Macro.getTransitInfo(this, Macro.POINT_TYPE_END);

		try {
			JSONObject json_info;

			// End is restored before start. Each store moves focus to the other field and animates
			// the map, so afterwards focus is on the end field and the map is on the start point.
			if (end_json_info != null) {
				json_info = new JSONObject(end_json_info);
				if (json_info != null) {
					storePlaceInfo(json_info.getString("name"), json_info.getInt("lat"), json_info.getInt("lon"), Macro.POINT_TYPE_END, true);
				}
			}

			if (start_json_info != null) {
				json_info = new JSONObject(start_json_info);
				if (json_info != null) {
					storePlaceInfo(json_info.getString("name"), json_info.getInt("lat"), json_info.getInt("lon"), Macro.POINT_TYPE_START, true);
				}
			}

		} catch (JSONException e) {
			// A parse failure on the end entry jumps here before the start entry is read, so
			// neither is restored; the stack trace is printed only when the debug check is open.
			if (DebugHelper.checkOpen()) {
				e.printStackTrace();
			}
		}
		
		// Position at creation time. Later "current position" picks and planning fallbacks use
		// these cached values.
		dLatitude = LocationService.getLatitude(this);
		dLongitude = LocationService.getLongitude(this);
		// GeoPoint takes integer micro-degrees, hence the 1E6 scaling and cast.
		GeoPoint gp = new GeoPoint((int) (dLatitude * 1E6), (int) (dLongitude * 1E6));
		mCurrentPosOvlItem = new OverlayItem(gp, null, null);
		mChoosePlaceOverlay.addOverlay(mCurrentPosOvlItem);

		// The overlay is added only when storePlaceInfo has not already added it during the
		// restore.
		if (!mMapview.getOverlays().contains(mChoosePlaceOverlay)) mMapview.getOverlays().add(mChoosePlaceOverlay);

		// The map is centered on the device only when nothing was restored, because a restore
		// already animated to the start or end point.
		if (start_json_info == null && end_json_info == null) {
			mMapController.animateTo(getFixedPoint(gp));
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Saves the list held by fieldAdapter, which includes the names added in
		// startPlanningWebService.
		LocalDataHelper.putTransitSuggestions(TransitInputActivity.this, fieldAdapter.getList());
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Dialog ids passed to showDialog are all built by Macro.createDialog.
		return Macro.createDialog(this, id);
	}

	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		menu.add(Menu.NONE, MENU_ID_SWITCH_END_POINTS, Menu.NONE, R.string.options_menu_switch_end_points).setIcon(R.drawable.ic_menu_refresh);
		menu.add(Menu.NONE, MENU_ID_CLEAR_INPUT, Menu.NONE, R.string.options_menu_clear_input).setIcon(android.R.drawable.ic_menu_close_clear_cancel);
		menu.add(MENU_GROUP_ROUTING_SETTINGS, MENU_ID_ROUTING_SETTINGS, Menu.NONE, R.string.routing_settings).setIcon(android.R.drawable.ic_menu_preferences);
		menu.add(Menu.NONE, MENU_ID_HELP, Menu.NONE, R.string.options_menu_help).setIcon(android.R.drawable.ic_menu_help);
		menu.add(Menu.NONE, MENU_ID_BACK_TO_HOME, Menu.NONE, R.string.options_menu_back_to_home).setIcon(R.drawable.ic_menu_home);

		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		// Returning true keeps the menu shown with the routing-settings group hidden; the routing
		// settings button still opens the same dialog.
		menu.setGroupVisible(MENU_GROUP_ROUTING_SETTINGS, false);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean bRes = false;
		switch (item.getItemId()) {
		// storePlaceInfo with false leaves the markers alone, so both are removed here, the
		// keyword types are reset, and the map returns to the device position.
		case MENU_ID_CLEAR_INPUT:
			storePlaceInfo(null, INVALID_LATLON, INVALID_LATLON, Macro.POINT_TYPE_START, false);
			storePlaceInfo(null, INVALID_LATLON, INVALID_LATLON, Macro.POINT_TYPE_END, false);
			mSpKWType = INVALID_TYPE;
			mEpKWType = INVALID_TYPE;
			mMacTextView_start.requestFocus();
			mChoosePlaceOverlay.removeOverlay(mStartOvlItem);
			mChoosePlaceOverlay.removeOverlay(mEndOvlItem);
			mMapController.animateTo(getFixedPoint(mCurrentPosOvlItem.getPoint()));
			bRes = true;
			break;
		// Swaps the stored values and the visible texts of the two points, including text that
		// does not match a stored point.
		case MENU_ID_SWITCH_END_POINTS:
			String tmpName = mSpName;
			int tmpLat = mSpLat;
			int tmpLon = mSpLon;
			int tmpKWType = mSpKWType;
			// The start text is copied before the start field is overwritten with the end field's
			// text.
			String tmpDisplayText = mMacTextView_start.getText().toString();

			mSpName = mEpName;
			mSpLat = mEpLat;
			mSpLon = mEpLon;
			mSpKWType = mEpKWType;
			mMacTextView_start.setText(mMacTextView_end.getText());

			mEpName = tmpName;
			mEpLat = tmpLat;
			mEpLon = tmpLon;
			mEpKWType = tmpKWType;
			mMacTextView_end.setText(tmpDisplayText);

			// A side is stored again only if its swapped text still matches its swapped name and
			// coordinates. This redraws its marker with the correct start or end icon and saves
			// the swap.
			tmpDisplayText = mMacTextView_start.getText().toString();
			// Try find the last correct point info.
			if (mSpName != null && mSpName.equals(tmpDisplayText) && mSpLat != INVALID_LATLON && mSpLon != INVALID_LATLON) {
				storePlaceInfo(mSpName, mSpLat, mSpLon, Macro.POINT_TYPE_START, true);
			}

			tmpDisplayText = mMacTextView_end.getText().toString();

			// Try find the last correct point info.
			if (mEpName != null && mEpName.equals(tmpDisplayText) && mEpLat != INVALID_LATLON && mEpLon != INVALID_LATLON) {
				storePlaceInfo(mEpName, mEpLat, mEpLon, Macro.POINT_TYPE_END, true);
			}

			bRes = true;
			break;
		case MENU_ID_ROUTING_SETTINGS:
			mSettingsClickListener.onClick(mMapview);
			bRes = true;
			break;
		case MENU_ID_HELP:
			showDialog(Macro.DIALOG_HELP_TRANSIT);
			bRes = true;
			break;
		case MENU_ID_BACK_TO_HOME:
			MainActivity.backToHome(TransitInputActivity.this);
			bRes = true;
			break;
		}
		return bRes;
	}

	/**
	 * Returns the point unchanged; every map animation in this class passes through it.
	 */
	private GeoPoint getFixedPoint(GeoPoint gp) {
		return gp;
	}

	/**
	 * Pads hour and minute to two digits, so (9, 30) gives "09:30". The result is shown in the
	 * time field and, with ":00" appended, sent in the routing request.
	 */
	private String getTime(int nStartHour, int nStartMin) {
		String hour;
		String min;

		// eg. 23:09 or 04:02
		if (Integer.toString(nStartHour).length() == 2) {
			hour = Integer.toString(nStartHour);
		} else {
			hour = "0" + Integer.toString(nStartHour);
		}
		if (Integer.toString(nStartMin).length() == 2) {
			min = Integer.toString(nStartMin);
		} else {
			min = "0" + Integer.toString(nStartMin);
		}

		String time = String.format("%s:%s", hour, min);
		return time;
	}

	private TextWatcher fieldTextWatcher = new TextWatcher() {
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		// Only the two place fields decide the button state; date and time always hold text.
		public void afterTextChanged(Editable s) {
			String strSp = mMacTextView_start.getText().toString().trim();
			String strEp = mMacTextView_end.getText().toString().trim();

			/* Set Enabled according to the fields' content */
			Button btnPlan = (Button) findViewById(R.id.btn_routes_plan);
			if (strSp.length() > 0 && strEp.length() > 0) {
				btnPlan.setEnabled(true);
			} else {
				btnPlan.setEnabled(false);
			}
		}
	};

	/**
	 * Month values from Calendar and DatePicker start at zero, so one is added before padding:
	 * month 0 becomes "01". The result has the form year-month-day.
	 */
	private String getDate(int nStartYear, int nStartMonth, int nStartDay) {
		String year;
		String month;
		String day;
		String date;
		year = Integer.toString(nStartYear);

		if (Integer.toString(nStartMonth + 1).length() == 2) {
			month = Integer.toString(nStartMonth + 1);
		} else {
			month = "0" + Integer.toString(nStartMonth + 1);
		}

		if (Integer.toString(nStartDay).length() == 2) {
			day = Integer.toString(nStartDay);
		} else {
			day = "0" + Integer.toString(startDay);
		}

		date = String.format("%s-%s-%s", year, month, day);
		return date;
	}

	/**
	 * When the field is not focused, the lift of the finger focuses it and opens the time picker.
	 * Returning true consumes that event; a tap on a field that already has focus goes through
	 * normal handling to timeClickListener.
	 */
	private View.OnTouchListener timeTouchListener = new View.OnTouchListener() {
		public boolean onTouch(View v, MotionEvent event) {
			boolean bRes = false;

			if (event.getAction() == MotionEvent.ACTION_UP && !v.hasFocus()) {
				v.requestFocus();
				timeClickListener.onClick(v);
				bRes = true;
			}

			return bRes;
		}
	};

	/**
	 * ArrayAdapter for the search dialog's dropdown that also keeps suggestionList, the list given
	 * at construction, in step. That list is what getList returns for saving.
	 */
	class SuggestionAdapter extends ArrayAdapter<String> {
		private List<String>	suggestionList;

		public SuggestionAdapter(Context context, List<String> objects) {
			// The adapter gets its own copy: sharing the list would add and remove every string twice.
			super(context, R.layout.simple_dropdown_item_1line, new ArrayList<String>(objects));
			suggestionList = objects;
		}

		/**
		 * Ignores a string already in the list, so a repeated name is stored once.
		 */
		@Override
		public void add(String object) {
			if (!suggestionList.contains(object)) {
				super.add(object);
				suggestionList.add(object);
			}
		}

		/**
		 * Removes only a string that is present in suggestionList.
		 */
		@Override
		public void remove(String object) {
			if (suggestionList.contains(object)) {
				super.remove(object);
				suggestionList.remove(object);
			}
		}

		public List<String> getList() {
			return suggestionList;
		}
	}

	/**
	 * Same first-tap handling as timeTouchListener, opening the date picker.
	 */
	private View.OnTouchListener dateTouchListener = new View.OnTouchListener() {
		public boolean onTouch(View v, MotionEvent event) {
			boolean bRes = false;

			if (event.getAction() == MotionEvent.ACTION_UP && !v.hasFocus()) {
				v.requestFocus();
				dateClickListener.onClick(v);
				bRes = true;
			}

			return bRes;
		}
	};

	private View.OnClickListener dateClickListener = new View.OnClickListener() {
		public void onClick(View v) {

			// The picker opens on the stored date. On confirm it updates the numbers, the
			// formatted date and the field together.
			DatePickerDialog dialog = new DatePickerDialog(TransitInputActivity.this, new DatePickerDialog.OnDateSetListener() {
				public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

					startYear = year;
					startMonth = monthOfYear;
					startDay = dayOfMonth;
					startDate = getDate(startYear, startMonth, startDay);
					mMacTextView_date.setText(startDate);
				}

			}, startYear, startMonth, startDay);
			dialog.show();

		}
	};
	
	private View.OnClickListener timeClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			// The picker opens on the stored time; the final true selects a 24-hour picker,
			// matching getTime's format.
			TimePickerDialog dialog = new TimePickerDialog(TransitInputActivity.this, new TimePickerDialog.OnTimeSetListener() {
				public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
					startHour = hourOfDay;
					startMin = minute;
					startTime = getTime(startHour, startMin);
					mMacTextView_time.setText(startTime);
				}
			}, startHour, startMin, true);
			dialog.show();

		}
	};

	/**
	 * Same first-tap handling, routed to fieldClickListener for the place fields.
	 */
	private View.OnTouchListener fieldTouchListener = new View.OnTouchListener() {
		public boolean onTouch(View v, MotionEvent event) {
			boolean bRes = false;

			if (event.getAction() == MotionEvent.ACTION_UP && !v.hasFocus()) {
				v.requestFocus();
				fieldClickListener.onClick(v);
				bRes = true;
			}

			return bRes;
		}
	};

	/**
	 * Consumes long presses on the place fields so the text view's default long-press handling
	 * does not run.
	 */
	private View.OnLongClickListener fieldLongClickListener = new View.OnLongClickListener() {
		public boolean onLongClick(View v) {
			return true;
		}
	};

	private View.OnClickListener fieldClickListener = new View.OnClickListener() {

		// Either repeats the search for text that has no resolved point yet, or opens the place
		// chooser.
		public void onClick(View v) {

			int pType;
			boolean bEmptyText;
			boolean bSet;

			if (v.getId() == R.id.macTextView_start) {
				pType = Macro.POINT_TYPE_START;

				String strSpText = mMacTextView_start.getText().toString().trim();
				bEmptyText = (strSpText.length() == 0) ? true : false;
				bSet = (mSpName != null && mSpName.trim().equals(strSpText) && mSpLat != INVALID_LATLON && mSpLon != INVALID_LATLON) ? true : false;
			} else {
				pType = Macro.POINT_TYPE_END;

				String strEpText = mMacTextView_end.getText().toString().trim();
				bEmptyText = (strEpText.length() == 0) ? true : false;
				bSet = (mEpName != null && mEpName.trim().equals(strEpText) && mEpLat != INVALID_LATLON && mEpLon != INVALID_LATLON) ? true : false;
			}

			// The field holds searched text without a confirmed point, so the search dialog
			// reopens using the keyword type recorded when that text was entered.
			if (!bEmptyText && !bSet) {
				// When click fields directly,suppose that
				// the users input some known place names.
				int nType = WebSearch.ROUTING_KEYWORD_TYPE_POI;
				if (pType == Macro.POINT_TYPE_START) {
					nType = mSpKWType;
				} else {
					nType = mEpKWType;
				}
				showSearchInputDialog(pType, nType);

			} else {
				// When click fields directly,suppose that
				// the users want to choose place by a list.
				mChoosePlaceClickListener.onClick(v);
			}
		}
	};

	private View.OnClickListener mChoosePlaceClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			final int titleId;

			// Both the choose button and the text field of the start side select the start; any
			// other view selects the end.
			if (v.getId() == R.id.btn_choose_start || v.getId() == R.id.macTextView_start) {
				mPointType = Macro.POINT_TYPE_START;
				titleId = R.string.choose_start_place;
			} else {
				mPointType = Macro.POINT_TYPE_END;
				titleId = R.string.choose_end_place;
			}

			AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
			builder.setTitle(titleId);
			// Row labels; the current-position label is also used as the stored place name.
			final String[] strItems = getResources().getStringArray(R.array.itemsOfChoosePlace);
			builder.setItems(strItems, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case ITEM_ID_CURRENT_POS:
						// Now location
						storePlaceInfo(strItems[ITEM_ID_CURRENT_POS], (int) (dLatitude * 1E6), (int) (dLongitude * 1E6), mPointType, true);
						break;
					case ITEM_ID_FROM_MAP:
						// Choose from map
						chooseFromMap(mPointType);
						break;
					case ITEM_ID_INPUT_ADDR:
						// Input addr
						showSearchInputDialog(mPointType, WebSearch.ROUTING_KEYWORD_TYPE_ADDR);
						break;
					case ITEM_ID_INPUT_POI_KEYWORD:
						// Input POI keyword
						showSearchInputDialog(mPointType, WebSearch.ROUTING_KEYWORD_TYPE_POI);
						break;
					case ITEM_ID_FROM_HISTORY:
						// Choose from history
						chooseFromHistory(mPointType);
						break;
					case ITEM_ID_FROM_FAVORITE:
						// Choose from favorite
						chooseFromFavorite(mPointType);
						break;
					case ITEM_ID_CLEAR_SETTING:
						// Clear the input
						storePlaceInfo(null, INVALID_LATLON, INVALID_LATLON, mPointType, false);
						if (mPointType == Macro.POINT_TYPE_START) {
							mSpKWType = INVALID_TYPE;
							mChoosePlaceOverlay.removeOverlay(mStartOvlItem);
						} else {
							mEpKWType = INVALID_TYPE;
							mChoosePlaceOverlay.removeOverlay(mEndOvlItem);
						}
						mMapview.invalidate();
						break;
					}
				}
			});
			AlertDialog dialog = builder.create();
			// The list dialog is shown with the full-screen window flag set.
			dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
			dialog.show();
		}
	};

	private View.OnClickListener mSettingsClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			// Opens the vehicle selection dialog that RoutingSettingsListActivity builds.
			RoutingSettingsListActivity.getRoutingVehicleDialog(v.getContext()).show();
		}
	};

	private View.OnClickListener mPlanClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			startPlanningWebService();
		}
	};

	/**
	 * Shows the history table as a single-choice list, or a hint toast when it is empty. The
	 * confirmed row becomes the point for mPointType.
	 */
	private void chooseFromHistory(int pType) {

		String strTitle = null;

		if (pType == Macro.POINT_TYPE_START) {
			strTitle = getString(R.string.choose_start_place) + ":" + getString(R.string.history_list_title);
		} else if (pType == Macro.POINT_TYPE_END) {
			strTitle = getString(R.string.choose_end_place) + ":" + getString(R.string.history_list_title);
		}

		// Table name read by CommonDBHelper.getStationAll.
		mAlertAdapter = getAdapterFromDatabase("historyList");

		if (mAlertAdapter != null && mAlertAdapter.getCount() > 0) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			// Row 0 starts selected; the adapter records each selection so the confirm button can
			// read it.
			builder.setTitle(strTitle).setSingleChoiceItems(mAlertAdapter, 0, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					mAlertAdapter.setSelectionPos(which);
					mAlertAdapter.getListView().invalidate();
					mAlertAdapter.notifyDataSetChanged();
				}
			}).setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					final int nPos = mAlertAdapter.getSelectionPos();
					// The row's title becomes the name, with the coordinates read from the adapter
					// at the same position.
					storePlaceInfo(mAlertAdapter.getItem(nPos).toString(), mAlertAdapter.getLat(nPos), mAlertAdapter.getLon(nPos), mPointType, true);
				}
			}).setNegativeButton(R.string.cancel, null);
			AlertDialog dialog = builder.create();
			dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
			dialog.show();
		} else {
			Toast.makeText(this, R.string.transit_no_history_hint, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Same flow as chooseFromHistory, reading the favorites table and showing its own empty hint.
	 */
	private void chooseFromFavorite(int pType) {

		String strTitle = null;

		if (pType == Macro.POINT_TYPE_START) {
			strTitle = getString(R.string.choose_start_place) + ":" + getString(R.string.favorites_list_title);
		} else if (pType == Macro.POINT_TYPE_END) {
			strTitle = getString(R.string.choose_end_place) + ":" + getString(R.string.favorites_list_title);
		}

		mAlertAdapter = getAdapterFromDatabase("favList");

		if (mAlertAdapter != null && mAlertAdapter.getCount() > 0) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(strTitle).setSingleChoiceItems(mAlertAdapter, 0, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					mAlertAdapter.setSelectionPos(which);
					mAlertAdapter.getListView().invalidate();
					mAlertAdapter.notifyDataSetChanged();
				}
			}).setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					final int nPos = mAlertAdapter.getSelectionPos();
					storePlaceInfo(mAlertAdapter.getItem(nPos).toString(), mAlertAdapter.getLat(nPos), mAlertAdapter.getLon(nPos), mPointType, true);
				}
			}).setNegativeButton(R.string.cancel, null);
			AlertDialog dialog = builder.create();
			dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
			dialog.show();
		} else {
			Toast.makeText(this, R.string.transit_no_favorites_hint, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Reads every row of the named table into parallel arrays and wraps them in an
	 * AlertListAdapter. An empty table gives zero-length arrays and a count of 0, which the
	 * callers turn into a toast.
	 */
	private Macro.AlertListAdapter getAdapterFromDatabase(String dbName) {

		String[] categoryName = getResources().getStringArray(R.array.timetable_category);

		CommonDBHelper dbHelper = new CommonDBHelper(this);
		// The cursor and helper are closed once the arrays are filled.
		Cursor cursor = dbHelper.getStationAll(dbName);

		int length = cursor.getCount();

		int[] mStationIDs = new int[length];
		int[] mLats = new int[length];
		int[] mLons = new int[length];

		String[] strTitles = new String[length];
		String[] strSummaries = new String[length];
		String[] strCategories = new String[length];

		int indexID = cursor.getColumnIndex("data_id");
		int indexTitle = cursor.getColumnIndex("title");
		int indexSummary = cursor.getColumnIndex("summary");
		int indexCategoryID = cursor.getColumnIndex("category_id");
		// Latitude comes from the "depart" column and longitude from "arrival", both stored as
		// text.
		int indexLat = cursor.getColumnIndex("depart");
		int indexLon = cursor.getColumnIndex("arrival");

		// With no rows moveToFirst returns false and the arrays stay empty; otherwise each row is
		// visited by position.
		if (cursor.moveToFirst()) {
			for (int i = 0; i < length; i++) {
				cursor.moveToPosition(i);
				mStationIDs[i] = cursor.getInt(indexID);
				strTitles[i] = cursor.getString(indexTitle);
				strSummaries[i] = cursor.getString(indexSummary);
				// Category ids start at 1101
				strCategories[i] = "[" + categoryName[cursor.getInt(indexCategoryID) - Macro.TRANS_CATEGORY_BUS] + "]";
				// Integer.parseInt throws NumberFormatException when the stored text is not a
				// whole number.
				mLats[i] = Integer.parseInt(cursor.getString(indexLat));
				mLons[i] = Integer.parseInt(cursor.getString(indexLon));
			}
		}

		cursor.close();
		dbHelper.close();

		return new Macro.AlertListAdapter(this, strTitles, strSummaries, strCategories, mStationIDs, mLats, mLons);
	}

	/**
	 * Builds a choice adapter from candidate places in a response. It returns null for a null
	 * array or when no entry parses, and callers treat null as no candidates.
	 */
	private Macro.AlertListAdapter getAdapterFromJSONArray(JSONArray jsonArray) {
		if (jsonArray != null) {

			ArrayList<String> titles = new ArrayList<String>();
			ArrayList<String> summaries = new ArrayList<String>();
			ArrayList<String> comments = new ArrayList<String>();
			ArrayList<Integer> Lats = new ArrayList<Integer>();
			ArrayList<Integer> Lons = new ArrayList<Integer>();

			LinkedHashMap<Integer, String> townMap = LocalDataHelper.getTownData(this);

			for (int i = 0, length = jsonArray.length(); i < length; i++) {

				String name, region, type;
				int lat, lon;

				try {
					JSONObject jsonObj = jsonArray.getJSONObject(i);

					name = jsonObj.getString("Name").trim();
					// The region id is looked up in the town table, so an id missing from it gives
					// a null summary.
					region = townMap.get(jsonObj.getInt("Region"));
					type = jsonObj.getString("type").trim();
					lat = jsonObj.getInt("Lat");
					lon = jsonObj.getInt("Lon");
				} catch (JSONException e) {
					if (DebugHelper.checkOpen()) {
						e.printStackTrace();
					}
					continue;
				}

				titles.add(name);
				summaries.add(region);
				comments.add(type);
				Lats.add(lat);
				Lons.add(lon);

			}

			// Every entry failed to parse.
			if (titles.size() == 0) {
				return null;
			}

			String[] mTitles = titles.toArray(new String[titles.size()]);
			String[] mSummaries = summaries.toArray(new String[summaries.size()]);
			String[] mComments = comments.toArray(new String[comments.size()]);
			int length;
			length = Lats.size();
			int[] mLats = new int[length];
			for (int i = 0; i < length; i++) {
				mLats[i] = Lats.get(i);
			}

			length = Lons.size();
			int[] mLons = new int[length];
			for (int i = 0; i < length; i++) {
				mLons[i] = Lons.get(i);
			}

			// No station ids exist for search results, and titles may wrap because names can be
			// long.
			Macro.AlertListAdapter adapter = new Macro.AlertListAdapter(TransitInputActivity.this, mTitles, mSummaries, mComments, null, mLats, mLons);
			adapter.setTitleSingleLine(false);
			return adapter;
		}

		return null;
	}

	/**
	 * Hides the input panels and turns on choose mode, so the next map tap opens the balloon
	 * handled by mOnBallonClickListener. That listener shows the panels again.
	 */
	private void chooseFromMap(int pType) {

		findViewById(R.id.ll_start_place).setVisibility(View.GONE);
		findViewById(R.id.ll_end_place).setVisibility(View.GONE);
		findViewById(R.id.ll_action).setVisibility(View.GONE);
		findViewById(R.id.ll_time).setVisibility(View.GONE);

		mChoosePlaceOverlay.setChooseMode(true);

		String strMsg = null;
		if (pType == Macro.POINT_TYPE_START) {
			strMsg = getString(R.string.choose_on_map) + getString(R.string.start_place);
		} else if (pType == Macro.POINT_TYPE_END) {
			strMsg = getString(R.string.choose_on_map) + getString(R.string.end_place);
		}

		Toast.makeText(this, strMsg, Toast.LENGTH_SHORT).show();
	}

	private void showSearchInputDialog(int pType, int inputType) {

		AlertDialog.Builder builder = new AlertDialog.Builder(TransitInputActivity.this);

		final int nType = inputType;

		// The title depends on the keyword type; any other type leaves the dialog without one.
		if (nType == WebSearch.ROUTING_KEYWORD_TYPE_ADDR) {
			builder.setTitle("請輸入地址查詢");
		} else if (nType == WebSearch.ROUTING_KEYWORD_TYPE_POI) {
			builder.setTitle("請輸入關鍵字查詢");
		}

		// Set an EditText view to get user input
		final int pointType = pType;
		final AutoCompleteTextView textEntry = new AutoCompleteTextView(TransitInputActivity.this);
		// Prefilled with the field's current text so a search can be edited and repeated.
		textEntry.setText((pointType == Macro.POINT_TYPE_START) ? mMacTextView_start.getText() : mMacTextView_end.getText());

		// Shares fieldAdapter, so names used in earlier plans are offered as completions.
		textEntry.setAdapter(fieldAdapter);
		textEntry.setThreshold(DEFAULT_TEXT_COMPLETION_THRESHOLD);
		textEntry.setSingleLine(true);

		builder.setView(textEntry);

		final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

		builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// Confirm writes the keyword into the field, drops that side's marker and records
				// the keyword type. The stored name is not changed, so the field no longer matches
				// a stored point until a candidate is confirmed.
				final String strKeyword = textEntry.getText().toString();
				if (pointType == Macro.POINT_TYPE_START) {
					mMacTextView_start.setText(strKeyword);
					mChoosePlaceOverlay.removeOverlay(mStartOvlItem);
					mSpKWType = nType;
				} else {
					mMacTextView_end.setText(strKeyword);
					mChoosePlaceOverlay.removeOverlay(mEndOvlItem);
					mEpKWType = nType;
				}
				imm.hideSoftInputFromWindow(textEntry.getWindowToken(), 0);

				// An empty keyword just clears the field; a non-empty one starts a candidate
				// search.
				if (strKeyword.length() > 0) {
					// The search is anchored at the position cached in onCreate.
					LoadMultiPointsTask task = new LoadMultiPointsTask(textEntry.getContext(), pointType, dLatitude, dLongitude);
					// Execute search task.
					task.execute(strKeyword, nType);
				}
			}
		});

		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				imm.hideSoftInputFromWindow(textEntry.getWindowToken(), 0);
			}
		});

		AlertDialog alert = builder.create();
		alert.show();
		// Forces the soft keyboard open; both dialog buttons hide it again.
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
	}

	/**
	 * Builds on a background task a response with the same shape as the service's: result OK and
	 * one route of two points joined by a single walking line. It then hands that response to
	 * parsePlanResponse, which opens the result list.
	 */
	private void showFakeRoutingPlan(final int nSpLat, final int nSpLon, final int nEpLat, final int nEpLon) {
		AsyncTask<Void, Void, JSONObject> task = new AsyncTask<Void, Void, JSONObject>() {
			private Dialog	mDialog;

			@Override
			protected void onPreExecute() {
				mDialog = Macro.createDialog(TransitInputActivity.this, Macro.DIALOG_PROGRESS);
				mDialog.show();
			}

			@Override
			protected JSONObject doInBackground(Void... params) {
				JSONObject result = new JSONObject();

				try {
					// One map is reused for each JSON object and cleared between them.
					Map<String, Object> map = new LinkedHashMap<String, Object>();
					JSONArray points = new JSONArray();
					JSONArray lines = new JSONArray();

					map.put("id", 0);
					map.put("name", "起點");
					map.put("region", 0);
					map.put("lat", nSpLat);
					map.put("lon", nSpLon);
					points.put(0, new JSONObject(map));

					map.clear();
					map.put("id", 0);
					map.put("name", "終點");
					map.put("region", 0);
					map.put("lat", nEpLat);
					map.put("lon", nEpLon);
					points.put(1, new JSONObject(map));

					// The distance is scaled by 1000, and the period is that value over 40,
					// rounded up: a getDistance of 0.3 gives 300 and ceil(7.5) = 8.
					double distance = Macro.getDistance(nSpLat, nSpLon, nEpLat, nEpLon) * 1000;
					int period = (int) Math.ceil(distance / 40);

					map.clear();
					map.put("RouteID", 0);
					map.put("name", "步行");
					map.put("category", 0);
					map.put("price", 0);
					map.put("schedule", (int) distance);
					map.put("period", period);
					lines.put(new JSONObject(map));

					// Mirrors the service response read by parsePlanResponse: a "result" code and
					// a "routes" array of objects holding "points" and "lines".
					result.put("result", PLAN_RESULT_OK);
					result.put("routes", new JSONArray().put(new JSONObject().put("points", points).put("lines", lines)));

					Log.d("DEBUG", result.toString(4));
				} catch (JSONException e) {
					e.printStackTrace();
				}

				return result;
			}

			@Override
			protected void onPostExecute(JSONObject result) {
				try {
					// Dismiss can throw IllegalArgumentException when the dialog's window is
					// already gone; it is swallowed so the result is still handled.
					mDialog.dismiss();
				} catch (IllegalArgumentException e) {
				}

				parsePlanResponse(result);
			}
		};
		task.execute();
	}

	/**
	 * Checks the two points, records the typed names as suggestions, and sends the routing request
	 * on a background task. When both points are resolved and close together it builds the local
	 * plan instead.
	 */
	private void startPlanningWebService() {

		// Only two resolved, identical points are rejected. Unresolved text is sent as a keyword
		// even if it looks the same.
		if (mSpLat != INVALID_LATLON && mSpLon != INVALID_LATLON && mEpLat != INVALID_LATLON && mEpLon != INVALID_LATLON) {
			/* Both points are chosen, so compare them. */
			if (mSpLat == mEpLat && mSpLon == mEpLon) {
				showDialog(Macro.DIALOG_SAME_START_END);
				return;
			}
		}

		String strSp = mMacTextView_start.getText().toString().trim();
		String strEp = mMacTextView_end.getText().toString().trim();

		// If text is the same as the stored value,
		// suppose that the stored value is set correctly.
		final boolean isSpSetFromSelection = (mSpName != null && mSpName.equals(strSp) && mSpLat != INVALID_LATLON && mSpLon != INVALID_LATLON) ? true : false;
		final boolean isEpSetFromSelection = (mEpName != null && mEpName.equals(strEp) && mEpLat != INVALID_LATLON && mEpLon != INVALID_LATLON) ? true : false;

		// The local walking plan needs both points resolved, because the distance uses the stored
		// coordinates.
		if (isSpSetFromSelection && isEpSetFromSelection) {
			double k = Macro.getDistance(mSpLat, mSpLon, mEpLat, mEpLon);
			if (k < START_END_TOO_CLOSE_THRESHOLD) {
				showFakeRoutingPlan(mSpLat, mSpLon, mEpLat, mEpLon);
				return;
			}
		}

		// Generated labels are removed from the suggestions and never added, so only names the
		// user searched are offered later.
		String strNowLoc = getResources().getStringArray(R.array.itemsOfChoosePlace)[ITEM_ID_CURRENT_POS];
		String strOnMap = getString(R.string.point_on_map);

		fieldAdapter.remove(strNowLoc);
		fieldAdapter.remove(strOnMap);

		if (!strSp.equals(strNowLoc) && !strSp.equals(strOnMap)) {
			fieldAdapter.add(strSp);
		}

		if (!strEp.equals(strNowLoc) && !strEp.equals(strOnMap)) {
			fieldAdapter.add(strEp);
		}

		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// Hides the keyboard from whichever view holds focus before the progress dialog appears.
		imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

		AsyncTask<Void, Void, JSONObject> task = new AsyncTask<Void, Void, JSONObject>() {
			private Dialog	mDialog;

			@Override
			protected void onPreExecute() {
				mDialog = Macro.createDialog(TransitInputActivity.this, Macro.DIALOG_PROGRESS);

				// Make user cancelable
				mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					// Dismissing the progress dialog, for example with Back, cancels the request.
					// The dismiss in onPostExecute also lands here, but cancel has no effect on a
					// finished task.
					public void onDismiss(DialogInterface dialog) {
						cancel(true);
					}
				});

				mDialog.show();
			}

			@Override
			protected JSONObject doInBackground(Void... params) {

				Context context = TransitInputActivity.this;
				// Vehicle bits and plan choice come from the routing settings stored by Macro.
				int nCategoryBits = Macro.getRoutingSetting(context, "vehicles");
				int nRoutePlan = Macro.getRoutingSetting(context, "plan");
				String strSp = assemblyPlaceInfo(true);
				String strEp = assemblyPlaceInfo(false);
				
				WebSearch ws = new WebSearch(TransitInputActivity.this);
				String upload_startTime = startTime + ":00";
				// Date and time are joined with "T" and seconds appended, giving for example
				// "...T09:30:00".
				return ws.getTransitRoutingPaths_RT(nCategoryBits, nRoutePlan, strSp, strEp, 3, startDate + "T" + upload_startTime);
			}

			@Override
			protected void onCancelled() {
				// A cancelled task does not run onPostExecute, so no response is parsed.
				if (DebugHelper.checkOpen()) {
					Log.i("TransitRoutingTask", "TransitRoutingTask is cancelled by user.");
				}
			}

			@Override
			protected void onPostExecute(JSONObject result) {
				try {
					mDialog.dismiss();
				} catch (IllegalArgumentException e) {
				}

				parsePlanResponse(result);
			}
		};

		task.execute();
	}

	/**
	 * Routes a planning response. An "Error" string is shown as a toast; otherwise the "result"
	 * code picks between the no-result dialog, candidate selection and opening the route list.
	 */
	private void parsePlanResponse(JSONObject response) {

		int nCategoryBits = Macro.getRoutingSetting(this, "vehicles");
		int nRoutePlan = Macro.getRoutingSetting(this, "plan");
		String strSp = assemblyPlaceInfo(true);
		String strEp = assemblyPlaceInfo(false);

		if (response.has("Error")) {
			Toast.makeText(this, response.optString("Error"), Toast.LENGTH_LONG).show();
		} else {
			int resVal = response.optInt("result", 0);

			JSONArray spArr, epArr;
			switch (resVal) {
			case PLAN_RESULT_PLACE_NOT_FOUND:
				showDialog(Macro.DIALOG_NO_SEARCH_RESULT);
				break;
			case PLAN_RESULT_MULTIPLACE_PLACES:
				// The candidate arrays are read under keys that end in a colon.
				spArr = response.optJSONArray("start_points:");
				epArr = response.optJSONArray("end_points:");

				// Start candidates take priority: the end array is passed along and resolved after
				// a start is confirmed.
				if (spArr != null) {
					if (spArr.length() > 0) {
						// multiple start places
						resolveMultipleStartPoints(spArr, epArr, true);
					} else {
						showDialog(Macro.DIALOG_UNDEFINED_START_POINT);
					}
				} else {
					// When the response has neither array, nothing is shown.
					if (epArr != null) {
						if (epArr.length() > 0) {
							// multiple end places
							resolveMultipleEndPoints(epArr, true);
						} else {
							showDialog(Macro.DIALOG_UNDEFINED_END_POINT);
						}
					}
				}
				break;
			case PLAN_RESULT_OK:
				try {
					JSONArray jsArraRoutes = response.getJSONArray("routes");

					// The routes travel as a JSON string together with the date and time used for
					// the request.
					Intent intent = new Intent(this, RoutingResultListActivity.class);
					intent.putExtra("startDate", startDate);
					intent.putExtra("startTime", startTime);
					intent.putExtra("planned_routes", jsArraRoutes.toString());
					startActivity(intent);
				} catch (JSONException e) {
					if (DebugHelper.checkOpen()) {
						e.printStackTrace();
					}
				}
				break;
			default:
				showDialog(Macro.DIALOG_NO_SEARCH_RESULT);
				break;
			}
		}
	}

	/**
	 * Lets the user confirm one start candidate and stores it. It then resolves the end
	 * candidates, or plans again when forcePlan is set. A null adapter shows the undefined-start
	 * dialog.
	 */
	private void resolveMultipleStartPoints(final JSONArray spArr, final JSONArray epArr, final boolean forcePlan) {
		final Macro.AlertListAdapter adapter = getAdapterFromJSONArray(spArr);
		if (adapter == null) {
			showDialog(Macro.DIALOG_UNDEFINED_START_POINT);
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(TransitInputActivity.this);
			builder.setTitle(R.string.confirm_the_start_place);
			builder.setSingleChoiceItems(adapter, 0, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					adapter.setSelectionPos(which);
					adapter.notifyDataSetChanged();
					adapter.getListView().invalidate();
				}
			});
			builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// The selection recorded by the single-choice listener; row 0 when the user
					// changed nothing.
					final int position = adapter.getSelectionPos();
					String strName;
					int nLat, nLon;
					strName = (String) adapter.getItem(position);
					nLat = adapter.getLat(position);
					nLon = adapter.getLon(position);
					storePlaceInfo(strName, nLat, nLon, Macro.POINT_TYPE_START, true);
					dialog.dismiss();

					// With a start now stored, its text matches the stored name, so the next
					// request sends its coordinates.
					if (epArr != null && epArr.length() > 0) {
						// Step 2: Let user confirm the options of end points.
						resolveMultipleEndPoints(epArr, forcePlan);
					} else {
						// Step 1': Only the options of start points are
						// returned, so we treat the position user confirmed as
						// the final start point, and invoke the request with
						// this point.
						if (forcePlan) startPlanningWebService();
					}
				}
			}).setNegativeButton(R.string.cancel, null);
			AlertDialog dialog = builder.create();
			dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
			dialog.show();
		}
	}
	
	/**
	 * End-side counterpart of resolveMultipleStartPoints; when no candidate parses, nothing is
	 * shown.
	 */
	private void resolveMultipleEndPoints(final JSONArray epArr, final boolean forcePlan) {
		final Macro.AlertListAdapter adapter = getAdapterFromJSONArray(epArr);
		if (adapter != null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(TransitInputActivity.this);
			builder.setTitle(R.string.confirm_the_end_place);
			builder.setSingleChoiceItems(adapter, 0, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					adapter.setSelectionPos(which);
					adapter.notifyDataSetChanged();
					adapter.getListView().invalidate();
				}
			});
			builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					final int position = adapter.getSelectionPos();
					String strName;
					int nLat, nLon;
					strName = (String) adapter.getItem(position);
					nLat = adapter.getLat(position);
					nLon = adapter.getLon(position);
					storePlaceInfo(strName, nLat, nLon, Macro.POINT_TYPE_END, true);
					dialog.dismiss();

					// forcePlan is false when this comes from a keyword search, so only the point
					// is stored.
					if (forcePlan) startPlanningWebService();
				}
			}).setNegativeButton(R.string.cancel, null);
			AlertDialog dialog = builder.create();
			dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
			dialog.show();
		}
		
	}

	/**
	 * Sets one end point's name, coordinates and field text and saves them through
	 * Macro.setTransitInfo. With toUpdateUI it also focuses the other field, replaces that side's
	 * marker, leaves choose mode and centers the map. Clearing callers pass false and remove
	 * markers themselves.
	 */
	private void storePlaceInfo(String name, int lat, int lon, int type, boolean toUpdateUI) {
		if (type == Macro.POINT_TYPE_START) {
			// A null name is stored as INVALID_NAME, while the field still gets null and shows no
			// text.
			mSpName = (name != null) ? (name.trim()) : (INVALID_NAME);
			mSpLat = lat;
			mSpLon = lon;
			// setText fires fieldTextWatcher, so the plan button follows each stored point.
			mMacTextView_start.setText(name);
			Macro.setTransitInfo(this, Macro.POINT_TYPE_START, name, lat, lon);
		} else if (type == Macro.POINT_TYPE_END) {
			mEpName = (name != null) ? (name.trim()) : (INVALID_NAME);
			mEpLat = lat;
			mEpLon = lon;
			mMacTextView_end.setText(name);
			Macro.setTransitInfo(this, Macro.POINT_TYPE_END, name, lat, lon);
		}

		// type must be one of the two point types here, since icon stays null otherwise.
		if (toUpdateUI) {
			// Make another field focused
			if (type == Macro.POINT_TYPE_START)
				mMacTextView_end.requestFocus();
			else if (type == Macro.POINT_TYPE_END)
				mMacTextView_start.requestFocus();

			Drawable icon = null;
			OverlayItem oi = new OverlayItem(new GeoPoint(lat, lon), null, null);
			if (type == Macro.POINT_TYPE_START) {
				icon = getResources().getDrawable(R.drawable.start_place);
				if (mStartOvlItem != null) {
					mChoosePlaceOverlay.removeOverlay(mStartOvlItem);
				}
				mStartOvlItem = oi;
			} else if (type == Macro.POINT_TYPE_END) {
				icon = getResources().getDrawable(R.drawable.end_place);
				if (mEndOvlItem != null) {
					mChoosePlaceOverlay.removeOverlay(mEndOvlItem);
				}
				mEndOvlItem = oi;
			}

			// Centers the icon horizontally with its bottom edge on the point: a 40×60 icon gets
			// bounds (-20, -60, 20, 0).
			icon.setBounds(-icon.getIntrinsicWidth() / 2, -icon.getIntrinsicHeight(), icon.getIntrinsicWidth() / 2, 0);
			oi.setMarker(icon);
			mChoosePlaceOverlay.addOverlay(oi);
			// Any pending map choice ends once a place is stored.
			mChoosePlaceOverlay.setChooseMode(false);
			// The overlay is put on the map once; later places only add items to it.
			if (!mMapview.getOverlays().contains(mChoosePlaceOverlay)) mMapview.getOverlays().add(mChoosePlaceOverlay);
			mMapController.animateTo(getFixedPoint(new GeoPoint(lat, lon)));
		}
	}

	/**
	 * Builds the point string sent to the service. A resolved point sends "lat,lon" from the
	 * stored coordinates. Otherwise the cached device position is sent, and the name and keyword
	 * type are appended only when the name is non-empty after commas are removed, for example
	 * "lat,lon,Park,type".
	 */
	private String assemblyPlaceInfo(boolean isStart) {
		String strRes;
		if (isStart) {
			String tmpName = mMacTextView_start.getText().toString().trim();
			int tmpLat, tmpLon;
			// The stored point is used only while the field text still equals its name; otherwise
			// the text is treated as a keyword.
			if (mSpName != null && mSpName.trim().equals(tmpName) && mSpLat != INVALID_LATLON && mSpLon != INVALID_LATLON) {
				// Use the selected point.
				tmpLat = mSpLat;
				tmpLon = mSpLon;
				tmpName = INVALID_NAME;
			} else {
				// Got invalid name or no point has been chosen, so use current
				// position.
				tmpLat = (int) (dLatitude * 1E6);
				tmpLon = (int) (dLongitude * 1E6);
			}

			// Remove all commas
			tmpName = tmpName.replaceAll(",", "");

			// Assembly the point info.
			strRes = String.valueOf(tmpLat) + "," + String.valueOf(tmpLon) + ((tmpName.length() > 0) ? "," + tmpName + "," + mSpKWType : "");

		} else {
			// similar to start point...
			String tmpName = mMacTextView_end.getText().toString().trim();
			int tmpLat, tmpLon;
			if (mEpName != null && mEpName.trim().equals(tmpName) && mEpLat != INVALID_LATLON && mEpLon != INVALID_LATLON) {
				// Use the selected point.
				tmpLat = mEpLat;
				tmpLon = mEpLon;
				tmpName = INVALID_NAME;
			} else {
				// Got invalid name or no point has been chosen, so use current
				// position.
				tmpLat = (int) (dLatitude * 1E6);
				// Same fallback to the cached device position as on the start side.
				tmpLon = (int) (dLongitude * 1E6);
			}

			// Remove all commas
			tmpName = tmpName.replaceAll(",", "");

			// Assembly the point info.
			strRes = String.valueOf(tmpLat) + "," + String.valueOf(tmpLon) + ((tmpName.length() > 0) ? "," + tmpName + "," + mEpKWType : "");
		}
		return strRes;
	}

	/**
	 * Confirms a map choice: removes the balloon, shows the panels hidden by chooseFromMap and
	 * stores the tapped point for mPointType.
	 */
	private View.OnClickListener mOnBallonClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			/* Remove the popup */
			mMapview.removeView(v);
			findViewById(R.id.ll_start_place).setVisibility(View.VISIBLE);
			findViewById(R.id.ll_end_place).setVisibility(View.VISIBLE);
			findViewById(R.id.ll_action).setVisibility(View.VISIBLE);
			findViewById(R.id.ll_time).setVisibility(View.VISIBLE);

			// The tag is the GeoPoint that onTap set on the balloon.
			storePlaceInfo(getString(R.string.point_on_map), ((GeoPoint) v.getTag()).getLatitudeE6(), ((GeoPoint) v.getTag()).getLongitudeE6(), mPointType, true);
			String strMsg = null;

			if (mPointType == Macro.POINT_TYPE_START) {
				strMsg = getString(R.string.has_chosen) + getString(R.string.start_place);
			} else if (mPointType == Macro.POINT_TYPE_END) {
				strMsg = getString(R.string.has_chosen) + getString(R.string.end_place);
			}

			Toast.makeText(v.getContext(), strMsg, Toast.LENGTH_SHORT).show();
		}
	};

	/**
	 * Map overlay holding the markers. In choose mode a tap shows a balloon at the tapped point.
	 */
	private class ChoosePlaceOverlay extends LandMarkOverlay {
		private boolean			mIsChooseMode;
		private BalloonPopup	mBalloonPopup;

		/**
		 * This constructor leaves mBalloonPopup null; the activity uses the context constructor,
		 * which creates it.
		 */
		public ChoosePlaceOverlay(Drawable defaultMarker, MapView mapView) {
			super(defaultMarker, mapView);
		}

		public ChoosePlaceOverlay(Context context, Drawable defaultMarker, MapView mapView) {
			this(defaultMarker, mapView);
			mBalloonPopup = (BalloonPopup) ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.balloon_popup, null);
		}

		@Override
		public boolean onTap(GeoPoint gp, MapView mapView) {
			// Taps outside choose mode only get the base overlay's handling.
			if (mIsChooseMode) {
				// Show a popup at the tapped point; clicking it confirms the place.
				mBalloonPopup.attachToMapView(mapView, gp, BalloonPopup.TYPE_CHOOSE_PLACE);
				mBalloonPopup.setOnClickListener(mOnBallonClickListener);
				mBalloonPopup.setTag(gp);
				mMapController.animateTo(getFixedPoint(gp));
			}
			// The base overlay still handles every tap, in or out of choose mode.
			return super.onTap(gp, mapView);
		}

		public void setChooseMode(boolean isChooseMode) {
			mIsChooseMode = isChooseMode;
		}
	}

	/**
	 * Background search for candidate places for one keyword. The searched side is sent as
	 * "lat,lon,keyword,type" and the other side as the bare position. Returned candidates are
	 * offered through resolveMultipleStartPoints or resolveMultipleEndPoints without planning.
	 */
	class LoadMultiPointsTask extends AsyncTask<Object, Void, JSONObject> {

		private Context	context;
		private int		mLatE6, mLonE6;
		private Dialog	mDialog;
		private int		mPointType;

		public LoadMultiPointsTask(Context context, int pointType, double dLat, double dLon) {
			this.context = context;
			mPointType = pointType;
			// Scaled once here from the degrees passed in, so later position changes don't affect
			// a running search.
			mLatE6 = (int) (dLat * 1E6);
			mLonE6 = (int) (dLon * 1E6);
		}

		@Override
		protected void onPreExecute() {
			mDialog = Macro.createDialog(context, Macro.DIALOG_PROGRESS);

			// Make user cancelable
			mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				public void onDismiss(DialogInterface dialog) {
					cancel(true);
				}
			});

			mDialog.show();
		}

		@Override
		protected JSONObject doInBackground(Object... params) {

			// Commas are removed for the same field-separator reason as in assemblyPlaceInfo.
			String strKeyword = ((String) params[0]).replaceAll(",", "");
			int inputType = (Integer) params[1];

			StringBuffer sbKeyword = new StringBuffer();
			// With position (1500000, 2500000), keyword "Park" and type t this gives
			// "1500000,2500000,Park,t".
			sbKeyword.append(mLatE6).append(",").append(mLonE6).append(",").append(strKeyword).append(",").append(inputType);

			StringBuffer sb = new StringBuffer();
			sb.append(mLatE6).append(",").append(mLonE6);

			int nCategoryBits = Macro.getRoutingSetting(context, "vehicles");
			int nRoutePlan = Macro.getRoutingSetting(context, "plan");
			
			WebSearch ws = new WebSearch(context);
			JSONObject response;
			// The keyword goes in the start slot when searching for a start and in the end slot
			// otherwise; the other slot gets the plain position.
			if (mPointType == Macro.POINT_TYPE_START) {
				response = ws.getTransitRoutingPaths(nCategoryBits, nRoutePlan, sbKeyword.toString(), sb.toString());
			} else {
				response = ws.getTransitRoutingPaths(nCategoryBits, nRoutePlan, sb.toString(), sbKeyword.toString());
			}
			return response;
		}

		@Override
		protected void onCancelled() {
			DebugHelper.debugLog("LoadMultiPointsTask", "LoadMultiPointsTask is cancelled by user.");
		}

		@Override
		protected void onPostExecute(JSONObject response) {
			try {
				mDialog.dismiss();
			} catch (IllegalArgumentException e) {
			}

			// An "Error" string in the response is shown as a long toast.
			if (response.has("Error")) {
				Toast.makeText(context, response.optString("Error"), Toast.LENGTH_LONG).show();
			} else {
				JSONArray jsonArray = null;
				// Candidates are read only for the multiple-places result, and only from the array
				// for this task's side.
				if (response.optInt("result", 0) == PLAN_RESULT_MULTIPLACE_PLACES) {
					if (mPointType == Macro.POINT_TYPE_START) {
						jsonArray = response.optJSONArray("start_points:");
					} else {
						jsonArray = response.optJSONArray("end_points:");
					}
				}

				// The passed null end array and forcePlan false mean a confirmed candidate is
				// stored without starting a plan.
				if (jsonArray != null && jsonArray.length() > 0) {
					if (mPointType == Macro.POINT_TYPE_START) {
						resolveMultipleStartPoints(jsonArray, null, false);
					} else {
						resolveMultipleEndPoints(jsonArray, false);
					}
				} else {
					// Any other outcome, including a place found directly, shows this
					// no-suggestion toast.
					Toast.makeText(context, "沒有建議結果", Toast.LENGTH_LONG).show();
				}
			}
		}
	}
}
