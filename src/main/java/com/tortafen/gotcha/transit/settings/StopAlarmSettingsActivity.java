/*
 * Lets the user create or edit bus-arrival reminders for one stop and saves them through
 * EbusAlarmDBHelper. onCreate loads the row named by the intent, or builds defaults in the shared
 * dbData when none comes back. It then builds the views and starts a background fetch of the
 * stop's routes. The fetch fills ebusMap, routesArray and selectedRoutes, which the route spinner
 * (edit mode) or the multi-choice route dialog (add mode) read. The settings list, its dialogs and
 * the time pickers write their choices into dbData and the list adapter, and the set button
 * inserts or updates rows and passes each row ID to Macro.addEbusAlarm.
 */
package com.tortafen.gotcha.transit.settings;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.tortafen.gotcha.transit.R;
import com.tortafen.gotcha.transit.ui.framework.BaseActivity;
import com.tortafen.gotcha.transit.util.DebugHelper;
import com.tortafen.gotcha.transit.util.EbusAlarmDBHelper;
import com.tortafen.gotcha.transit.util.EbusAlarmDBHelper.DBData;
import com.tortafen.gotcha.transit.util.Macro;
import com.tortafen.gotcha.transit.webservice.WebSearch;
import com.tortafen.gotcha.transit.widget.MinSecPicker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StopAlarmSettingsActivity extends BaseActivity {
	
	/**
	 * Intent extra keys read in onCreate; a missing row ID defaults to -1 and a missing stop ID to
	 * 0.
	 */
	public static final String KEY_ALARM_ROW_ID = "alarmRowID";
	public static final String KEY_STOP_ID = "nStopID";
	public static final String KEY_STOP_NAME = "strStopName";

	/**
	 * Remind time is stored in seconds, so the default is 5 * 60 = 300, shown by the picker as 5
	 * minutes 0 seconds.
	 */
	private static final int DEFAULT_REMIND_TIME = 5 * StopAlarmSettingsActivity.SECONDS_PER_MIN;
	private static final int DEFAULT_RINGTONE_TYPE = RingtoneManager.TYPE_ALARM;
	private static final int DEFAULT_PERIOD_IN_HOUR = 2;

	/**
	 * Set in onCreate only when no stored row is found; it picks add mode (multi-route selector,
	 * one insert per route) over edit mode (single spinner, update).
	 */
	boolean isAddNewAlarm = false;

	/**
	 * Route name to route ID, filled by the background fetch; null until it finishes, and the set
	 * button reads it to turn a name into an ID.
	 */
	LinkedHashMap<String, Integer> ebusMap;
	int mAlarmRowID;
	/**
	 * Shared working copy of the alarm: loaded or defaulted in onCreate, changed in place by every
	 * picker and dialog, and written out by the set button.
	 */
	DBData dbData;

	Spinner mRouteSpinner;
	TextView mRoutesSummary;
	ListView mAlarmListView;
	/**
	 * Parallel to routesArray by index; both are rebuilt together in onPostExecute, and the route
	 * dialog replaces this array only on confirm.
	 */
	boolean[] selectedRoutes;  // checked status of route item
	String[] routesArray;  // routes name

	/**
	 * Row positions in AlarmSettingsAdapter; the click listener, getView and setRowContents all
	 * switch on these same four values.
	 */
	static final int POS_TIME_SEG = 0;
	static final int POS_RING = 1;
	static final int POS_VIBRATE = 2;
	static final int POS_REPEAT = 3;
	/**
	 * The adapter always reports exactly this many rows, one per POS_ constant.
	 */
	private static final int MAX_SETTINGS_ITEM_COUNT = 4;

	static final int MINUTES_PER_HOUR = 60;
	static final int SECONDS_PER_MIN = 60;
	/**
	 * Minimum row height in dp, multiplied by screen density in the adapter constructor.
	 */
	private static final int TWO_LINE_LIST_ITEM_HEIGHT = 60;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.stop_alarm_settings);	

		Intent callerIntent = getIntent();
		// The helper's result for this ID decides the mode: a null result means a new alarm is
		// being added.
		mAlarmRowID = callerIntent.getIntExtra(KEY_ALARM_ROW_ID, -1);
		int nStopID = callerIntent.getIntExtra(KEY_STOP_ID, 0);
		String strStopName = callerIntent.getStringExtra(KEY_STOP_NAME);

		// Initializing pre-defined values
		EbusAlarmDBHelper dbHelper = new EbusAlarmDBHelper(this);
		dbData = dbHelper.getDataByRowID(mAlarmRowID);
		dbHelper.close();

		if (dbData == null) {

			// Setting for a new alarm
			isAddNewAlarm = true;
			dbData = new DBData();
			dbData.stopID = nStopID;
			dbData.stopName = strStopName;
			dbData.remindTime = DEFAULT_REMIND_TIME;

			RingtoneManager rm = new RingtoneManager(this);
			rm.setType(DEFAULT_RINGTONE_TYPE);
			// This takes the first ringtone of the alarm type. Title and URI stay unset if the
			// device has none.
			Ringtone rt = rm.getRingtone(0);
			if (rt != null) {
				dbData.ringTitle = rt.getTitle(this);
			}
			Uri ringtoneUri = rm.getRingtoneUri(0);
			if (ringtoneUri != null) {
				dbData.ringUri = ringtoneUri.toString();
			}

			dbData.isVibrate = 1;
			dbData.repeatDays = "1234567";

			// Start and end are minutes since midnight, based on the current Taipei hour. At 14:xx
			// the span is 840 to 960, shown as 14:00 - 16:00; the end stays within the day (23:59).
			Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("Asia/Taipei"));
			int hourOfDay = calendar.get(Calendar.HOUR_OF_DAY);
			dbData.startTime = hourOfDay * MINUTES_PER_HOUR;
			dbData.endTime = Math.min((hourOfDay + DEFAULT_PERIOD_IN_HOUR) * MINUTES_PER_HOUR, 24 * MINUTES_PER_HOUR - 1);
		}

		// Both titles are formatted with the stop name from the intent, not with the stored name.
		if (isAddNewAlarm) {
			this.setTitle(getString(R.string.add_ebus_reminder_title, strStopName));
		} else {
			this.setTitle(getString(R.string.set_ebus_reminder_title, strStopName));
		}

		// Views must exist before the fetch starts, because onPostExecute fills mRouteSpinner and
		// mRoutesSummary.
		setViews();

		fetchEbusInfo();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Any OK result is treated as a ringtone pick. A null intent, missing URI or unreadable
		// ringtone throws inside the try and is only logged, leaving dbData unchanged.
		if (resultCode == RESULT_OK) {

			try {
				Uri pickedUri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
				dbData.ringUri = pickedUri.toString();

				Ringtone rt = RingtoneManager.getRingtone(this, pickedUri);
				dbData.ringTitle = rt.getTitle(this);

				AlarmSettingsAdapter adapter = (AlarmSettingsAdapter) mAlarmListView.getAdapter();
				// Refreshes the visible ring row; the adapter stores the title and sets it on its
				// cached text view.
				adapter.setRowContents(POS_RING, dbData.ringTitle);

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void setViews() {
		mRouteSpinner = (Spinner) findViewById(R.id.alarm_settings_spinner);
		mRouteSpinner.setPromptId(R.string.add_ebus_reminder_spinner_prompt_title);

		View v = findViewById(R.id.alarm_settings_multichoice_selector);
		// This row opens the multi-choice route dialog; it is only visible in add mode, while edit
		// mode shows the single-choice spinner instead.
		v.setBackgroundResource(android.R.drawable.list_selector_background);
		v.setFocusable(true);
		v.setOnClickListener(routeSelectorClickListener);

		TextView tvTitle = (TextView) v.findViewById(R.id.list_title);
		tvTitle.setText(R.string.tab_routes);
		tvTitle.setTextAppearance(this, android.R.style.TextAppearance_Medium);

		mRoutesSummary = (TextView) v.findViewById(R.id.list_summary);

		if (isAddNewAlarm) {
			findViewById(R.id.alarm_settings_spinner_title).setVisibility(View.GONE);
			mRouteSpinner.setVisibility(View.GONE);
			v.setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.alarm_settings_spinner_title).setVisibility(View.VISIBLE);
			mRouteSpinner.setVisibility(View.VISIBLE);
			v.setVisibility(View.GONE);
		}

		MinSecPicker tp = (MinSecPicker) findViewById(R.id.TimePicker01);
		// Splits stored seconds for the picker, for example 125 gives 2 minutes and 5 seconds.
		tp.setCurrentMinute(dbData.remindTime/SECONDS_PER_MIN);
		tp.setCurrentSecond(dbData.remindTime%SECONDS_PER_MIN);
		tp.setMinuteText(getText(R.string.minute));
		tp.setSecondText(getText(R.string.second));

		tp.setOnTimeChangedListener(new MinSecPicker.OnTimeChangedListener() {
			@Override
			public void onTimeChanged(MinSecPicker view, int minute, int second) {
				// Written back on every change, so dbData always holds the picker's current total
				// in seconds.
				dbData.remindTime = minute*SECONDS_PER_MIN+second;
			}
		});

		float density = getResources().getDisplayMetrics().density;
		mAlarmListView = (ListView) findViewById(R.id.alarm_settings_list);
		// Fixed list height of 270 dp scaled by density, for example 540 pixels at density 2.0.
		mAlarmListView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
				(int) (270.0 * density)));
		mAlarmListView.setOnItemClickListener(mItemClickListener);
		// The adapter gets its own copies of these values at creation; later edits must update
		// both dbData and the adapter through setRowContents.
		mAlarmListView.setAdapter(new AlarmSettingsAdapter(
				this,
				dbData.ringTitle,
				(dbData.isVibrate == 1),
				dbData.repeatDays,
				dbData.startTime,
				dbData.endTime
				));

		Button btnSet = (Button) findViewById(R.id.bottom_button_setting);
		btnSet.setOnClickListener(mSettingButtonClickListener);

		Button btnCancel = (Button) findViewById(R.id.bottom_button_cancel);
		btnCancel.setOnClickListener(mCancelButtonClickListener);
	}

	private View.OnClickListener routeSelectorClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			// Edits go to a copy, so pressing cancel leaves selectedRoutes and the summary
			// untouched.
			final boolean[] checkedItems = selectedRoutes.clone();

			// Create the multi-selection dialog
			AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
			builder.setTitle(R.string.add_ebus_reminder_spinner_prompt_title);
			builder.setMultiChoiceItems(
					routesArray,
					checkedItems,
					new DialogInterface.OnMultiChoiceClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which, boolean isChecked) {
							checkedItems[which] = isChecked;
						}
					});
			builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The edited copy becomes the live selection that the set button iterates
					// over.
					selectedRoutes = checkedItems;
					setRoutesSelectorContent(selectedRoutes);
				}
			});
			builder.setNegativeButton(R.string.cancel, null);
			AlertDialog dialog = builder.create();
			// Full-screen window flags are set before show so they apply to the dialog's window.
			dialog.getWindow().setFlags(
					WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
			dialog.show();
		}
	};

	/**
	 * Joins the names of checked routes with the ideographic comma; checked [true, false, true]
	 * over ["A", "B", "C"] gives "A、C", and nothing checked gives an empty summary.
	 */
	void setRoutesSelectorContent(boolean[] checkedItems) {
		int length = checkedItems.length;
		String[] items = routesArray;
		StringBuffer sb = new StringBuffer();
		for (int i=0; i<length; i++) {
			if (checkedItems[i]) {
				if (sb.length() == 0) sb.append(items[i]);
				else {
					sb.append("\u3001").append(items[i]);
				}
			}
		}
		mRoutesSummary.setText(sb.toString());
	}

	private View.OnClickListener mCancelButtonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			finish();
		}
	};

	private View.OnClickListener mSettingButtonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Stays -1 unless an insert or update assigns a real row ID.
			long rowID = -1;

			if (isAddNewAlarm) {

				EbusAlarmDBHelper dbHelper = new EbusAlarmDBHelper(v.getContext());

				LinkedHashMap<String, Integer> map = ebusMap;
				// One DBData object is reused for every insert; only route name, ID and on flag
				// change per route, and the time, ring, vibrate and repeat settings are shared.
				DBData data = dbData;  // With shared attributes
				String[] items = routesArray;
				boolean[] checkedItems = selectedRoutes;
				int count = 0;

				for (int i=0, length=checkedItems.length; i<length; i++) {
					if (checkedItems[i]) {

						String strRouteName = items[i];

						data.routeName = strRouteName;
						// Selected names come from ebusMap's keys, so the lookup finds the ID
						// captured by the fetch.
						data.routeID = map.get(strRouteName);
						data.isTurnOn = 1;
						rowID = dbHelper.insert(data);

						// The alarm is registered only when the insert returned a row ID, while
						// count still counts the checked route either way.
						if (rowID != -1)
							Macro.addEbusAlarm(v.getContext(), rowID, data.startTime);

						count++;
					}
				}

				dbHelper.close();

				// No route checked shows the incorrect-input dialog and keeps the screen open;
				// otherwise a success toast is shown and the screen closes.
				if (count == 0) {
					Macro.createDialog(v.getContext(), Macro.DIALOG_INCORRECT_INPUT).show();
					return;
				} else {
					Toast.makeText(v.getContext(), R.string.add_ebus_reminder_success, Toast.LENGTH_LONG).show();
					finish();
				}

			} else {

				// An empty spinner means no routes are available to pick, so the incorrect-input
				// dialog is shown instead of saving.
				if (mRouteSpinner.getCount() > 0) {

					String strRouteName = (String) mRouteSpinner.getSelectedItem();
					dbData.routeName = strRouteName;
					dbData.routeID = ebusMap.get(strRouteName);
					dbData.isTurnOn = 1;

					EbusAlarmDBHelper dbHelper = new EbusAlarmDBHelper(v.getContext());
					if (isAddNewAlarm) {
						rowID = dbHelper.insert(dbData);
					} else {
						dbHelper.update(mAlarmRowID, dbData);
						rowID = mAlarmRowID;
					}
					dbHelper.close();

					// In edit mode the row ID passed on is the one from the intent.
					Macro.addEbusAlarm(v.getContext(), rowID, dbData.startTime);

					Toast.makeText(v.getContext(), R.string.update_ebus_reminder_success, Toast.LENGTH_LONG).show();

					finish();

				} else {
					Macro.createDialog(v.getContext(), Macro.DIALOG_INCORRECT_INPUT).show();
				}
			}
		}
	};

	private void fetchEbusInfo() {

		// Runs the network lookups off the UI thread; the progress dialog blocks the screen until
		// the result arrives or the user dismisses it.
		AsyncTask<Integer, Void, LinkedHashMap<String, Integer>> task = new AsyncTask<Integer, Void, LinkedHashMap<String, Integer>>() {

			private Dialog mDialog;

			@Override
			protected void onPreExecute() {
				mDialog = Macro.createDialog(StopAlarmSettingsActivity.this, Macro.DIALOG_PROGRESS);
				// Dismissing the progress dialog cancels the task, and onCancelled then closes the
				// whole activity.
				mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						cancel(true);
					}
				});
				mDialog.show();
			}

			@Override
			protected LinkedHashMap<String, Integer> doInBackground(Integer... params) {
				int nStopID = params[0].intValue();

				WebSearch webSearch = new WebSearch(StopAlarmSettingsActivity.this);

				JSONArray routes = webSearch.getRoutesByPOI(nStopID);
				JSONArray ebusInfo = webSearch.getEBusInfoByStop(nStopID);

				int i, len;

				// First pass maps each RouteID to its name; entries that fail to parse are logged
				// and skipped.
				LinkedHashMap<Integer, String> routeMap = new LinkedHashMap<Integer, String>();
				for (i=0, len = routes.length(); i<len; i++) {
					JSONObject jsonObj;
					int nRouteID;
					String strRouteName;
					try {
						jsonObj = routes.getJSONObject(i);
						nRouteID = jsonObj.getInt("RouteID");
						strRouteName = jsonObj.getString("name");
					} catch (JSONException e) {
						e.printStackTrace();
						continue;
					}
					routeMap.put(nRouteID, strRouteName);
				}

				// Second pass keeps only eBus entries whose id has a known name, in eBus order.
				// For example, routes {5: "A"} and eBus ids [5, 9] give {"A": 5}, and 9 is
				// dropped. A repeated name keeps its first position but takes the later ID.
				LinkedHashMap<String, Integer> map = new LinkedHashMap<String, Integer>();
				for (i=0, len = ebusInfo.length(); i<len; i++) {
					JSONObject jsonObj;
					int nRouteID;
					String strRouteName;
					try {
						jsonObj = ebusInfo.getJSONObject(i);
						nRouteID = jsonObj.getInt("id");
						strRouteName = routeMap.get(nRouteID);
						if (strRouteName == null) continue;
					} catch (JSONException e) {
						e.printStackTrace();
						continue;
					}
					map.put(strRouteName, nRouteID);
				}
				return map;
			}

			@Override
			protected void onCancelled() {
				DebugHelper.debugLog("eBusUpdateTask", "eBusUpdateTask is cancelled by user.");
				finish();
			}

			@Override
			protected void onPostExecute(LinkedHashMap<String, Integer> result) {
				try {
					// Dismiss can throw IllegalArgumentException if the dialog's window is already
					// gone; that case is ignored.
					mDialog.dismiss();
				} catch (IllegalArgumentException e) {}

				// Fetch successfully
				ebusMap = result;

				try {
					ArrayList<String> routes = new ArrayList<String>(result.keySet());
					ArrayAdapter<String> adapter = new ArrayAdapter<String>(
							StopAlarmSettingsActivity.this,
							android.R.layout.simple_spinner_item,
							routes);
					adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					mRouteSpinner.setAdapter(adapter);

					// routesArray and selectedRoutes are sized from the same list, so their
					// indexes match the spinner's.
					routesArray = new String[routes.size()];
					routesArray = routes.toArray(routesArray);

					selectedRoutes = new boolean[routes.size()];
					Arrays.fill(selectedRoutes, false);

					// In edit mode the stored route is preselected in both the spinner and the
					// selector; otherwise the first route is. An empty result throws on index 0
					// here, which lands in the catch and closes the screen with a toast.
					if (dbData.routeName != null && routes.contains(dbData.routeName)) {
						int index = routes.indexOf(dbData.routeName);
						mRouteSpinner.setSelection(index);

						selectedRoutes[index] = true;
						mRoutesSummary.setText(routesArray[index]);
					} else {
						selectedRoutes[0] = true;
						mRoutesSummary.setText(routesArray[0]);
					}

				} catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(StopAlarmSettingsActivity.this, R.string.ebus_title_cannot_get_info, Toast.LENGTH_LONG).show();
					finish();
				}
			}
		};
		task.execute(dbData.stopID);
	}

	private AdapterView.OnItemClickListener mItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View v, final int position, long id) {
			final AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
			// The builder is only used by the repeat case; the other rows open their own pickers
			// or toggle in place.
			switch (position) {
			case POS_TIME_SEG:
				showTimePickerDialog();
				break;
			case POS_RING:
				Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
				intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, false);
				intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
				intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_ALARM);
				// The request code is 0; onActivityResult handles any OK result as a ringtone
				// pick.
				startActivityForResult(intent, 0);
				break;
			case POS_VIBRATE:
				((CheckedTextView) v).toggle();
				dbData.isVibrate = ((CheckedTextView) v).isChecked() ? 1 : 0;
				break;
			case POS_REPEAT:
				final AlarmSettingsAdapter adapter = (AlarmSettingsAdapter) parent.getAdapter();
				boolean[] checkedStatusTmp = (boolean[]) adapter.getItem(position);
				// Copies the adapter's day flags so unconfirmed changes in the dialog do not alter
				// the shown state.
				final boolean[] checkedStatus = new boolean[checkedStatusTmp.length];
				for (int i=0; i<checkedStatus.length; i++)
					checkedStatus[i] = checkedStatusTmp[i];

				builder.setTitle(R.string.repeat)
				.setMultiChoiceItems(R.array.dayOfWeek, checkedStatus, new DialogInterface.OnMultiChoiceClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which, boolean isChecked) {
						checkedStatus[which] = isChecked;
					}
				})
				.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						adapter.setRowContents(position, checkedStatus);
						// Encodes checked days as 1-based digits, for example checked indexes 0
						// and 2 give "13", the same format the adapter constructor parses.
						StringBuilder sb = new StringBuilder();
						for (int i=0; i<checkedStatus.length; i++)
							if (checkedStatus[i])
								sb.append(i+1);
						dbData.repeatDays = sb.toString();
					}
				});
				AlertDialog dialog = builder.create();
				dialog.getWindow().setFlags(
						WindowManager.LayoutParams.FLAG_FULLSCREEN,
						WindowManager.LayoutParams.FLAG_FULLSCREEN);
				dialog.show();
				break;
			}
		}
	};

	/**
	 * Backs the four-row settings list. It keeps the current values plus the value text views from
	 * first inflation, so setRowContents can update a visible row without a full refresh.
	 */
	private class AlarmSettingsAdapter extends BaseAdapter {

		private TextView tvTimeSegment;
		private TextView tvRingTitle;
		private TextView tvRepeatDays;

		private LayoutInflater mInflater;
		private String mRingTitle;
		private boolean mIsVibrate;
		private String[] mDateNames;
		private boolean[] mRepeatDaysArr = new boolean[7];
		private int[] mStartEndTime = new int[2];

		private final int nMinItemHeight;

		public AlarmSettingsAdapter(Context context, String ringTitle, boolean isVibrate, String repeatDays, int nStartTime, int nEndTime) {
			nMinItemHeight = (int) (TWO_LINE_LIST_ITEM_HEIGHT * context.getResources().getDisplayMetrics().density);
			mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mRingTitle = ringTitle;
			mIsVibrate = isVibrate;
			if (repeatDays == "1234567") {
				Arrays.fill(mRepeatDaysArr, true);
			} else {
				// Each digit '1' to '7' sets day index 0 to 6, so "135" marks indexes 0, 2 and 4;
				// any other character is ignored.
				char[] dayset = repeatDays.toCharArray();
				for (int i=0; i<dayset.length; i++) {
					try {
						switch (dayset[i]) {
						case '1': mRepeatDaysArr[0] = true; break;
						case '2': mRepeatDaysArr[1] = true; break;
						case '3': mRepeatDaysArr[2] = true; break;
						case '4': mRepeatDaysArr[3] = true; break;
						case '5': mRepeatDaysArr[4] = true; break;
						case '6': mRepeatDaysArr[5] = true; break;
						case '7': mRepeatDaysArr[6] = true; break;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			mStartEndTime[0] = nStartTime;
			mStartEndTime[1] = nEndTime;

			// Day names are indexed like mRepeatDaysArr and label the repeat summary.
			mDateNames = context.getResources().getStringArray(R.array.dayOfWeek);
		}

		@Override
		public int getCount() {
			return MAX_SETTINGS_ITEM_COUNT;
		}

		@Override
		public Object getItem(int position) {
			// Only the time and repeat rows expose their arrays, which the click listener copies;
			// the other positions return null.
			Object obj = null;
			switch (position) {
			case POS_TIME_SEG:
				obj = mStartEndTime;
				break;
			case POS_REPEAT:
				obj = mRepeatDaysArr;
				break;
			}
			return obj;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		/**
		 * Stores the new value for the row, then updates its text view if getView has created it;
		 * before that only the stored value changes.
		 */
		public void setRowContents(int position, Object data) {
			switch(position) {
			case POS_TIME_SEG:
				mStartEndTime = (int[]) data;
				if (tvTimeSegment != null) {
					// Minutes since midnight are split for display, for example 545 becomes 09:05.
					int mStartHour = mStartEndTime[0] / MINUTES_PER_HOUR;
					int mStartMinute = mStartEndTime[0] % MINUTES_PER_HOUR;
					int mEndHour = mStartEndTime[1] / MINUTES_PER_HOUR;
					int mEndMinute = mStartEndTime[1] % MINUTES_PER_HOUR;
					String strTimeSeg = String.format("%02d:%02d - %02d:%02d",
							mStartHour, mStartMinute, mEndHour, mEndMinute);
					tvTimeSegment.setText(strTimeSeg);
				}
				break;
			case POS_RING:
				mRingTitle = (String) data;
				if (tvRingTitle != null) {
					tvRingTitle.setText(mRingTitle);
				}
				break;
			case POS_VIBRATE:
				mIsVibrate = (Boolean) data;
				break;
			case POS_REPEAT:
				mRepeatDaysArr = (boolean[]) data;
				StringBuilder builder = new StringBuilder();
				boolean isNotFirstItem = false;
				int selectedCount = 0;
				for (int i = 0; i < mRepeatDaysArr.length; i++) {
					if (mRepeatDaysArr[i]) {
						if (isNotFirstItem) {
							builder.append("\u3001");
						}
						isNotFirstItem = true;
						builder.append(mDateNames[i]);
						selectedCount++;
					}
				}
				// one shot: no repetitions, repeat everyday: seven days, otherwise
				if (tvRepeatDays != null) {
					if (selectedCount == 0) {
						tvRepeatDays.setText(R.string.never);
					} else if (selectedCount == mRepeatDaysArr.length) {
						tvRepeatDays.setText(R.string.everyday);
					} else {
						tvRepeatDays.setText(builder.toString());
					}
				}
				break;
			}
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TextView tvLabel;
			TextView tvValue;
			// Rows are built only when no recycled view is given; a recycled view is returned
			// unchanged, and the cached text views keep it current.
			if (convertView == null) {
				View item = mInflater.inflate(android.R.layout.two_line_list_item, null);
				tvLabel = (TextView) item.findViewById(android.R.id.text1);
				tvLabel.setTextAppearance(item.getContext(), android.R.style.TextAppearance_Medium);
				tvLabel.setPadding(6, 0, 6, 0);
				tvValue = (TextView) item.findViewById(android.R.id.text2);
				tvValue.setPadding(6, 0, 6, 0);
				switch(position) {
				case POS_TIME_SEG:
					tvLabel.setText(R.string.time_seg);
					tvTimeSegment = tvValue;
					setRowContents(position, mStartEndTime);
					break;
				case POS_RING:
					tvLabel.setText(R.string.ring);
					tvRingTitle = tvValue;
					setRowContents(position, mRingTitle);
					break;
				case POS_VIBRATE:
					// The vibrate row swaps the two-line layout for a single checkable row; the
					// click listener depends on this row being a CheckedTextView.
					item = mInflater.inflate(android.R.layout.simple_list_item_multiple_choice, null);
					((CheckedTextView) item).setTextAppearance(item.getContext(), android.R.style.TextAppearance_Medium);
					((CheckedTextView) item).setText(R.string.vibrate);
					((CheckedTextView) item).setChecked(mIsVibrate);
					break;
				case POS_REPEAT:
					tvLabel.setText(R.string.repeat);
					tvRepeatDays = tvValue;
					setRowContents(position, mRepeatDaysArr);
					break;
				default:
					return null;
				}
				item.setMinimumHeight(nMinItemHeight);
				// Gravity is applied only to the inflated two-line layout, since the checkable row
				// is a single TextView and not a LinearLayout.
				if (item instanceof LinearLayout) {
					((LinearLayout)item).setGravity(Gravity.CENTER_VERTICAL);
				}
				convertView = item;
			}
			return convertView;
		}
	}

	/**
	 * Asks for start then end time in two chained 24-hour pickers, each prefilled from dbData.
	 * Both values are saved only when end is strictly later than start, so 08:30 to 08:30, or a
	 * span past midnight such as 22:00 to 01:00, is rejected and the start picker opens again.
	 */
	private void showTimePickerDialog() {
		TimePickerDialog stTimePicker = new TimePickerDialog(
				StopAlarmSettingsActivity.this,
				new TimePickerDialog.OnTimeSetListener() {
					@Override
					public void onTimeSet(TimePicker view, int nStartHour, int nStartMinute) {
						final int nStartTime = nStartHour * MINUTES_PER_HOUR + nStartMinute;
						TimePickerDialog edTimePicker = new TimePickerDialog(
								view.getContext(),
								new TimePickerDialog.OnTimeSetListener() {
									@Override
									public void onTimeSet(TimePicker view, int nEndHour, int nEndMinute) {
										int nEndTime = nEndHour * MINUTES_PER_HOUR + nEndMinute;
										// dbData changes only after both times pass the check, so
										// a rejected pair leaves the old span in place.
										if (nEndTime > nStartTime) {
											dbData.startTime = nStartTime;
											dbData.endTime = nEndTime;
											int[] startEndTime = new int[]{nStartTime, nEndTime};
											AlarmSettingsAdapter adapter = (AlarmSettingsAdapter) mAlarmListView.getAdapter();
											adapter.setRowContents(POS_TIME_SEG, startEndTime);
										} else {
											new AlertDialog.Builder(view.getContext())
											.setTitle(R.string.alarm_time_seg_error)
											.setMessage(R.string.alarm_time_seg_error_desc)
											.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog, int which) {
													showTimePickerDialog();
												}
											}).show();
										}
									}
								},
								dbData.endTime/MINUTES_PER_HOUR,
								dbData.endTime%MINUTES_PER_HOUR,
								true);
						edTimePicker.setTitle(R.string.alarm_end_time);
						// Using the picker as its own positive-button listener keeps its built-in
						// onTimeSet callback while relabelling the button.
						edTimePicker.setButton(DialogInterface.BUTTON_POSITIVE, getText(R.string.confirm), edTimePicker);
						edTimePicker.show();
					}
				},
				dbData.startTime/MINUTES_PER_HOUR,
				dbData.startTime%MINUTES_PER_HOUR,
				true);
		stTimePicker.setTitle(R.string.alarm_start_time);
		stTimePicker.setButton(DialogInterface.BUTTON_POSITIVE, getText(R.string.confirm), stTimePicker);
		stTimePicker.show();
	}
}
