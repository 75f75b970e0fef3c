/*
 * Shows the timetable menu as a list of transport categories. Each row takes its label from the
 * timetable_category array and its icon from iconResArray, matched by position. Tapping a row
 * starts the search activity for that category; the ferry row opens a company selection screen
 * instead. The options menu offers settings and a return to the home screen.
 */
package com.tortafen.gotcha.transit.timetable;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.tortafen.gotcha.transit.MainActivity;
import com.tortafen.gotcha.transit.R;
import com.tortafen.gotcha.transit.settings.SettingsMainListActivity;
import com.tortafen.gotcha.transit.ui.framework.BaseActivity;
import com.tortafen.gotcha.transit.util.CommonListAdapter;
import com.tortafen.gotcha.transit.util.Macro;

public class TimetableMainActivity extends BaseActivity {

	/**
	 * These positions must follow the order of the timetable_category labels and of iconResArray;
	 * any reorder must be done in all three.
	 */
	private static final int INDEX_BUS_SEARCH = 0;
	private static final int INDEX_METRO_SEARCH = 1;
	private static final int INDEX_LONG_DST_SEARCH = 2;
	private static final int INDEX_TRAIN_SEARCH = 3;
	private static final int INDEX_HSR_SEARCH = 4;
	private static final int INDEX_AIRLINE_SEARCH = 5;
	private static final int INDEX_FERRY_SEARCH = 6;

	private ListView lv;

	/**
	 * Seven icons, one per index constant, given to the adapter in list order.
	 */
	private int[] iconResArray = new int[] { R.drawable.icon_bus,
			R.drawable.icon_metro, R.drawable.icon_longdst,
			R.drawable.icon_train, R.drawable.icon_hsr,
			R.drawable.icon_airline, R.drawable.icon_ferry };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list_layout);

		// Runs before setViews, which needs lv assigned.
		findViews();
		setViews();
	}

	private void findViews() {
		lv = (ListView) findViewById(R.id.list);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The ad is attached again on every onStart, not only once in onCreate.
		attachAd(this);
	}

	private void setViews() {
		TimetableAdapter timetableAdapter = new TimetableAdapter(this,
				R.array.timetable_category, iconResArray);
		lv.setAdapter(timetableAdapter);
		lv.setOnItemClickListener(listClickListener);
	}

	private AdapterView.OnItemClickListener listClickListener = new AdapterView.OnItemClickListener() {

		public void onItemClick(AdapterView<?> parent, View v, int position,
				long id) {

			Intent intent;
			// A position outside 0 to 6 returns without starting any activity.
			switch (position) {
			case INDEX_BUS_SEARCH:
				intent = new Intent(TimetableMainActivity.this,
						BusSearchActivity.class);
				break;
			case INDEX_METRO_SEARCH:
				intent = new Intent(TimetableMainActivity.this,
						MetroSearchActivity.class);
				break;
			case INDEX_LONG_DST_SEARCH:
				intent = new Intent(TimetableMainActivity.this,
						LongDstSearchActivity.class);
				break;
			case INDEX_TRAIN_SEARCH:
				intent = new Intent(TimetableMainActivity.this,
						TrainSearchActivity.class);
				break;
			case INDEX_HSR_SEARCH:
				intent = new Intent(TimetableMainActivity.this,
						HSRSearchActivity.class);
				break;
			case INDEX_AIRLINE_SEARCH:
				intent = new Intent(TimetableMainActivity.this,
						AirlineSearchActivity.class);
				break;
			case INDEX_FERRY_SEARCH:
				intent = new Intent(TimetableMainActivity.this,
						FerryCompanySelectActivity.class);
				break;
			default:
				return;
			}
			
			startActivity(intent);
		}
	};

	class TimetableAdapter extends CommonListAdapter {

		public TimetableAdapter(Context context, int textArrayResID,
				int[] iconResArray) {
			// The label strings are read from the given array resource and handed to
			// CommonListAdapter together with the icons.
			super(context, context.getResources().getStringArray(textArrayResID), null,
					iconResArray);
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, Macro.MENU_SETTINGS, 0,
				R.string.options_menu_settings).setIcon(
				android.R.drawable.ic_menu_preferences);		
		menu.add(0, Macro.MENU_BACK_TO_HOME, 0,
				R.string.options_menu_back_to_home).setIcon(
				R.drawable.ic_menu_home);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;

		switch (item.getItemId()) {
		case Macro.MENU_SETTINGS:
			Intent intent = new Intent(this, SettingsMainListActivity.class);
			// With CLEAR_TOP, an existing settings activity in the task is brought to the front
			// and the activities above it are closed.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			break;
		case Macro.MENU_BACK_TO_HOME:
			MainActivity.backToHome(TimetableMainActivity.this);
			break;
		default:
			// Unknown ids return false so the framework handles them.
			result = false;
		}

		return result;
	}

}
