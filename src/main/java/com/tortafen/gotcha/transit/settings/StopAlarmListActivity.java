/*
 * Lists stored stop alarms read through EbusAlarmDBHelper, under a header switch that saves the
 * global enabled flag via Macro and starts or stops EbusAlarmService. refreshAlarmList rebuilds
 * the parallel arrays mRowIDs, mStopTitles, mStopSummaries and mStopIDs from the database on every
 * resume and after each delete or clear. The click and menu handlers index those arrays by list
 * position, so the arrays must stay aligned with the adapter rows. Tapping a row opens
 * StopAlarmSettingsActivity with that row's ids, the context menu deletes one alarm, and the
 * options menu clears all of them. Each row's checkbox writes its on/off state back to the
 * database and restarts the service.
 */
package com.tortafen.gotcha.transit.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.tortafen.gotcha.transit.EbusAlarmService;
import com.tortafen.gotcha.transit.MainActivity;
import com.tortafen.gotcha.transit.R;
import com.tortafen.gotcha.transit.ui.framework.BaseListActivity;
import com.tortafen.gotcha.transit.util.EbusAlarmDBHelper;
import com.tortafen.gotcha.transit.util.Macro;

import java.util.LinkedList;

/**
 * The activity with a list of selected ebus stops as well as remind time in minutes.
 */
public class StopAlarmListActivity extends BaseListActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.stop_alarm_list_layout);

		// The summary text and the checkbox both start from the stored flag. The checkbox is set
		// before mReminderListener is attached, so this initial setChecked neither starts the
		// service nor shows the dialog.
		final boolean isEbusAlarmOn = Macro.isEbusAlarmEnabled(this);
		
		//is remind enabled
		View v = findViewById(R.id.ebus_remind_enabler);
		TextView tvTitle = (TextView) v.findViewById(android.R.id.title);
		tvTitle.setText(R.string.ebus_remind_settings_item);
		tvStatus = (TextView) v.findViewById(android.R.id.summary);
		tvStatus.setText(isEbusAlarmOn ? R.string.open : R.string.close);
		final CheckBox checkBox = (CheckBox) v.findViewById(android.R.id.checkbox);
		checkBox.setChecked(isEbusAlarmOn);
		checkBox.setOnCheckedChangeListener(mReminderListener);
		// A tap anywhere on the container toggles the checkbox, which fires mReminderListener just
		// like a direct tap on the box.
		v = findViewById(R.id.ebus_remind_enabler_container);
		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				checkBox.toggle();
			}
		});
		
		mListHeader = findViewById(R.id.stop_check_list_header);
		
		//setup list
		ListView list = getListView();
		registerForContextMenu(list);
		// The list shows this view whenever the adapter has no rows.
		list.setEmptyView(findViewById(android.R.id.empty));
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Reloading here, not only in onCreate, makes changes saved in StopAlarmSettingsActivity
		// appear on return.
		refreshAlarmList();		
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		final Intent intent = new Intent(StopAlarmListActivity.this, StopAlarmSettingsActivity.class);
		// Position indexes the arrays from the last refreshAlarmList, whose order is the same as
		// the adapter rows.
		intent.putExtra("alarmRowID", mRowIDs[position]);
		intent.putExtra("nStopID", mStopIDs[position]);
		intent.putExtra("strStopName", mStopSummaries[position]);
		startActivity(intent);	
	}
	
	//-----options menu-----
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		final String strEbusRemind = getString(R.string.ebus_remind_settings);
		menu.add(
				Menu.NONE,
				MENU_ITEM_CLEAR_ALL_ALARMS,
				0,
				getString(R.string.options_menu_clear_something, strEbusRemind))
				.setIcon(android.R.drawable.ic_menu_close_clear_cancel);
		
		//add home group
		menu.add(GROUP_HOME, MENU_ITEM_HOME, 0, R.string.options_menu_back_to_home).setIcon(R.drawable.ic_menu_home);
		
		return true;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		//check if task is root then show or hide home group
		if ( isTaskRoot() )
			menu.setGroupVisible(GROUP_HOME, false);
		else
			menu.setGroupVisible(GROUP_HOME, true);
		
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		
		// Unknown item ids leave handled false, so the method returns false for them.
		switch ( item.getItemId() ) {
		
		case MENU_ITEM_CLEAR_ALL_ALARMS:
			final AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder
			.setTitle(R.string.ebus_remind_settings)
			.setMessage(R.string.dialog_ebus_clear_all_hint)
			.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					//remove all alarms and cancel their pending alarms
					for (Integer rowID : mRowIDs) {
						Macro.removeEbusAlarm(StopAlarmListActivity.this, rowID);
					}
					final EbusAlarmDBHelper dbHelper = new EbusAlarmDBHelper(getBaseContext());
					dbHelper.removeAll();
					dbHelper.close();
					refreshAlarmList();
				}
			})
			.setNegativeButton(R.string.no, null);
			builder.create().show();
			handled = true;
			break;			
		case MENU_ITEM_HOME:
			MainActivity.backToHome(this);
			handled = true;
			break;
		}
		
		return handled;
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
		// The header shows the route name of the long-pressed row.
		menu.setHeaderTitle(mStopTitles[info.position]);
		
		menu.add(Menu.NONE, MENU_ITEM_DELETE, 0, R.string.ebus_delete_remind);
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
		
		switch ( item.getItemId() ) {
		
		case MENU_ITEM_DELETE:
			// The row id is read before refreshAlarmList replaces mRowIDs, because after the
			// refresh this position would point at a different alarm.
			final long rowID = mRowIDs[info.position];
			final EbusAlarmDBHelper dbHelper = new EbusAlarmDBHelper(this);
			dbHelper.delete(rowID);
			dbHelper.close();
			
			refreshAlarmList();
			
			//cancel pending alarm with this rowID
			Macro.removeEbusAlarm(this, rowID);
			break;
			
		}
		
		return super.onContextItemSelected(item);
	}
	
	/**
	 * Saves whether ebus alarms are enabled and starts or stops the alarm service.
	 */
	private CompoundButton.OnCheckedChangeListener mReminderListener = new CompoundButton.OnCheckedChangeListener() {
		
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// The context is taken from the button, so the service intent and the dialog use the
			// switch's context.
			final Context context = buttonView.getContext();
			Macro.setEbusAlarmEnabled(context, isChecked);
			
			final Intent service = new Intent(context, EbusAlarmService.class);
			
			// The summary text follows the switch. Turning it on starts the service and shows a
			// notice; turning it off stops the service.
			if ( isChecked ) {
				tvStatus.setText(R.string.open);
				
				startService(service);

				// Pop up an alert dialog to notify users that service has been started
				new AlertDialog.Builder(context)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(R.string.dialog_ebus_alarm_opened)
				.setMessage(R.string.dialog_ebus_alarm_opened_hint)
				.setPositiveButton(R.string.confirm, null)
				.show();				
				
			} else {
				tvStatus.setText(R.string.close);
				
				stopService(service);				
			}						
			
		}
	};
	
	/**
	 * Refresh list of alarms retrieved from database
	 */
	void refreshAlarmList() {
		// Each cursor row appends to all six lists in the same pass, so index i in every resulting
		// array describes the same database row.
		final LinkedList<Integer> rowIDs = new LinkedList<Integer>();
		final LinkedList<String> titles = new LinkedList<String>();
		final LinkedList<String> summaries = new LinkedList<String>();
		final LinkedList<Integer> stopIDs = new LinkedList<Integer>();
		final LinkedList<String> remindTimes = new LinkedList<String>();
		final LinkedList<Boolean> checkedStops = new LinkedList<Boolean>(); 
		
		final EbusAlarmDBHelper dbHelper = new EbusAlarmDBHelper(this);
		final Cursor cursor = dbHelper.getAll();
		
		// An empty table makes moveToFirst return false, so every array ends up empty and the list
		// shows its empty view.
		if ( cursor.moveToFirst() ) {
			final int indexRowID = cursor.getColumnIndex("_id");
			final int indexRouteName = cursor.getColumnIndex("route_name"); 
			final int indexStopname = cursor.getColumnIndex("stop_name");
			final int indexStopID = cursor.getColumnIndex("stop_id");
			final int indexRemindTime = cursor.getColumnIndex("remind_time");
			final int indexIsTurnOn = cursor.getColumnIndex("is_turn_on");
			final int length = cursor.getCount();
			
			for (int i = 0; i < length; i++) {
				cursor.moveToPosition(i);
				rowIDs.add(cursor.getInt(indexRowID));
				titles.add(cursor.getString(indexRouteName));
				summaries.add(cursor.getString(indexStopname));
				stopIDs.add(cursor.getInt(indexStopID));
				// remind_time is passed to formatElapsedTime as seconds and shown as whole
				// minutes.
				remindTimes.add(formatElapsedTime(cursor.getInt(indexRemindTime)));
				checkedStops.add(cursor.getInt(indexIsTurnOn) == 1);
			}
		}
		
		cursor.close();
		dbHelper.close();
		
		// The fields are replaced, not filled in place, so anything that captured a position reads
		// the new arrays from here on.
		mRowIDs = rowIDs.toArray(new Integer[rowIDs.size()]);
		mStopTitles = titles.toArray(new String[titles.size()]);
		mStopSummaries = summaries.toArray(new String[summaries.size()]);
		mStopIDs = stopIDs.toArray(new Integer[stopIDs.size()]);
		final String[] stopRemindTimes = remindTimes.toArray(new String[remindTimes.size()]);
		final Boolean[] mCheckedStops = checkedStops.toArray(new Boolean[checkedStops.size()]);
		
		// The column header is shown only while there is at least one alarm.
		mListHeader.setVisibility(mStopTitles.length > 0 ? View.VISIBLE : View.GONE);
		
		// The first call creates the adapter, and later calls swap its arrays and notify it. The
		// cast relies on this method being the only code that sets the list adapter.
		final AlarmListAdapter adapter = (AlarmListAdapter) getListAdapter();
		if ( adapter != null )
		{
			adapter.setNewContents(mStopTitles, mStopSummaries, stopRemindTimes, mCheckedStops);
		} else {
			setListAdapter(new AlarmListAdapter(this, mStopTitles, mStopSummaries, stopRemindTimes, mCheckedStops));
		}
	}

	/*  去掉秒，向上取整
	 * */
    private static String formatElapsedTime(final float elapsedSeconds) {        	
    	// Seconds are divided by 60 and rounded up, then the minutes suffix is appended; 90 gives
    	// 1.5 and becomes 2, 120 gives 2, and 0 gives 0.
    	return new StringBuilder().append((int)Math.ceil(elapsedSeconds / 60)).append("分鐘").toString();
    }

	
	/**
	 * Adapter for list rows:<br>
	 * route name, stop name and remind time,<br>
	 * with a checkbox toggling it enabled/disabled 
	 */
	class AlarmListAdapter extends BaseAdapter {
		
		/**
		 * @param context The context of lists
		 * @param mTitles route name
		 * @param mSummaries stop name
		 * @param mHints remind time
		 * @param checkedItems Items checked in list
		 */		
		public AlarmListAdapter(
				Context context,
				String[] mTitles,
				String[] mSummaries,
				String[] mHints,
				Boolean[] checkedItems) {
			
			// Holds the caller's arrays as given; setNewContents later swaps them the same way.
			mInflater = (LayoutInflater) context.getSystemService(LAYOUT_INFLATER_SERVICE);

			this.mTitles = mTitles;
			this.mSummaries = mSummaries;
			this.mHints = mHints;
			this.checkedItems = checkedItems;
		}
		
		public void setNewContents(
				String[] mTitles,
				String[] mSummaries,
				String[] mHints,
				Boolean[] checkedItems)
		{
			this.mTitles = mTitles;
			this.mSummaries = mSummaries;
			this.mHints = mHints;
			this.checkedItems = checkedItems;

			// Redraws the visible rows so they pick up the swapped arrays.
			notifyDataSetChanged();
		}
		

		public int getCount() {
			// Row count comes from the titles; the other arrays are guarded by length checks in
			// getView.
			return mTitles.length;
		}

		public Object getItem(int position) {
			return mTitles[position];
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			
			View v;

			// A recycled row view is reused as is, and every field below is rebound for the new
			// position.
			if (convertView == null) {
				v = mInflater.inflate(R.layout.common_list_checked_item, null);
			} else {
				v = convertView;
			}
			
			TextView t = (TextView) v.findViewById(android.R.id.title);
			if ( mTitles != null  && mTitles.length > position ) {
				t.setText(mTitles[position]);
				t.setVisibility(View.VISIBLE);
			} else {
				t.setVisibility(View.GONE);
			}
			
			t = (TextView) v.findViewById(android.R.id.summary);
			if ( mSummaries != null  && mSummaries.length > position ) {
				t.setText(mSummaries[position]);						
				t.setVisibility(View.VISIBLE);
			} else {
				t.setVisibility(View.GONE);
			}
			
			t = (TextView) v.findViewById(android.R.id.hint);
			if ( mHints != null  && mHints.length > position ) {
				t.setText(mHints[position]);						
				t.setVisibility(View.VISIBLE);
			} else {
				t.setVisibility(View.GONE);						
			}
			
			CheckBox c = (CheckBox) v.findViewById(android.R.id.checkbox);
			// The tag is set before setChecked, so any listener already attached to a recycled
			// checkbox reads this row's position.
			c.setTag(Integer.valueOf(position));
			if ( checkedItems != null && checkedItems.length > position ) {
				c.setChecked(checkedItems[position]);
				c.setOnCheckedChangeListener(checkBoxListener);
			}
			
			return v;
		}

		private CompoundButton.OnCheckedChangeListener checkBoxListener = new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// The tag gives the row position, and mRowIDs at that position is the database id,
				// because adapter rows and mRowIDs come from the same refresh.
				final int position = (Integer)buttonView.getTag();
				checkedItems[position] = isChecked;
				
				//update changes to db
				final int rowID = mRowIDs[position];
				final EbusAlarmDBHelper dbHelper = new EbusAlarmDBHelper(buttonView.getContext());
				// If the row no longer exists, nothing is written, but the service is still
				// restarted below.
				final EbusAlarmDBHelper.DBData data = dbHelper.getDataByRowID(rowID);
				if (data != null) {
					data.isTurnOn = isChecked ? 1 : 0;
					
					dbHelper.update(rowID, data);
				}
				
				dbHelper.close();

				final Intent service = new Intent(buttonView.getContext(), EbusAlarmService.class);
				// An unchecked row stops the service before the start call below, so the service
				// is started anew. A checked row gets only the start call.
				if( !isChecked ) {
					stopService(service);					
				}
				
				// 不管開還關都要啟動 Ebus alarm service
				startService(service);					
			}
		};
		
		private LayoutInflater mInflater;
		private String[] mTitles;
		private String[] mSummaries;
		private String[] mHints;
		/**
		 * Shared with checkBoxListener, which updates the entry for a toggled row so rebinding
		 * shows the new state.
		 */
		Boolean[] checkedItems;
	}
	
	/**
	 * Database _id for each list position, rebuilt by refreshAlarmList and read by the click, menu
	 * and checkbox handlers.
	 */
	Integer[] mRowIDs;
	private String[] mStopTitles; 
	private String[] mStopSummaries;
	private Integer[] mStopIDs;
	TextView tvStatus;
	
	private View mListHeader;
	
	/**
	 * GROUP_HOME holds only the home item so onPrepareOptionsMenu can toggle it. MENU_ITEM_HOME is
	 * Menu.FIRST + 3, which is 4.
	 */
	private static final int GROUP_HOME = 0xff;
	private static final int MENU_ITEM_CLEAR_ALL_ALARMS = 18;
	private static final int MENU_ITEM_DELETE = 255;
	private static final int MENU_ITEM_HOME	= Menu.FIRST + 3;
}
