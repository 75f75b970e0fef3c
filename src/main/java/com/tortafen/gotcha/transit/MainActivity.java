/*
 * Serves as the home screen. Eight buttons each carry their index as a tag, and one shared click
 * listener turns that index into an intent through getIntents, which maps it to a feature
 * activity. It also creates the process-wide LocationService once and asks the user to turn on the
 * network when Macro reports it off. Back asks for quit confirmation, and destruction clears data
 * held by Macro and LocalDataHelper. backToHome lets other screens return here, with the
 * activities above it cleared.
 */
package com.tortafen.gotcha.transit;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;

import com.tortafen.gotcha.transit.historyfavorite.FavMainActivity;
import com.tortafen.gotcha.transit.historyfavorite.HistoryMainActivity;
import com.tortafen.gotcha.transit.settings.SettingsMainListActivity;
import com.tortafen.gotcha.transit.settings.StopAlarmListActivity;
import com.tortafen.gotcha.transit.timetable.FeedbackActivity;
import com.tortafen.gotcha.transit.timetable.StationSearchActivity;
import com.tortafen.gotcha.transit.timetable.TimetableMainActivity;
import com.tortafen.gotcha.transit.transit.TransitInputActivity;
import com.tortafen.gotcha.transit.ui.framework.BaseActivity;
import com.tortafen.gotcha.transit.util.DebugHelper;
import com.tortafen.gotcha.transit.util.LocalDataHelper;
import com.tortafen.gotcha.transit.util.Macro;
import com.tortafen.gotcha.transit.webservice.WebService;

public class MainActivity extends BaseActivity {
	
	/**
	 * Dialog ID for the quit confirmation; onCreateDialog hands every other ID to
	 * Macro.createDialog.
	 */
	private static final int DIALOG_QUIT_APP = 255;
		
	/**
	 * Button indexes are used three ways: as array slots in setMainButtons, as view tags, and as
	 * switch cases in getIntents. All three must stay in step, and the indexes run 0 to 7 to fit
	 * MAIN_BUTTON_COUNTS.
	 */
	private static final int INDEX_STATION_SEARCH = 0;
	private static final int INDEX_TRANSIT = 1;
	private static final int INDEX_TIMETABLE = 2;
	private static final int INDEX_FAVORITES = 3;
	private static final int INDEX_HISTORY = 4;
	private static final int INDEX_EBUS_REMIND = 5;
	private static final int INDEX_FEEDBACK = 6;
	private static final int INDEX_SETTINGS = 7;
	
	private static final int MAIN_BUTTON_COUNTS = 8;

	/**
	 * Static, so a single instance outlives this activity and is shared for the whole process; it
	 * is built with the application context rather than the activity.
	 */
	public static LocationService mLocationService = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		DebugHelper.debugLog("LocationService", "Ctreating LocationService....");
		// Set before super.onCreate so the value is already in place while BaseActivity.onCreate
		// runs.
		mLocationServiceEnabled = true;
		if (mLocationService == null)
			mLocationService = new LocationService(getApplicationContext());
		
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.main);
		
		setMainButtons();
		
		// This ID is not DIALOG_QUIT_APP, so onCreateDialog passes it on to Macro.createDialog.
		if (! Macro.isNetworkEnabled(this)) {
			// dialog is built by Macro.createDialog
			showDialog(Macro.DIALOG_ENABLE_NETWORK_HINT);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Runs when the home screen is destroyed, for example after the user confirms the quit
		// dialog, whose button calls finish().
		Macro.clearTransitInfo(this);
		Macro.clearPass(this);
		LocalDataHelper.clearCache(this);
		
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		if (id == DIALOG_QUIT_APP) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.close);
			builder.setMessage(getString(R.string.dialog_quit_app_hint, getString(R.string.app_name)));
			builder.setPositiveButton(
					R.string.close,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					});
			builder.setNegativeButton(
					R.string.cancel,
					null);
			dialog = builder.create();
		} else {
			dialog = Macro.createDialog(this, id);
		}
		return dialog;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back never leaves directly: it opens the quit dialog, and returning true consumes the
		// key. Menu switches the web service only when WebService.CheckDebugOpen() is true. All
		// other keys get the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			showDialog(DIALOG_QUIT_APP);
			
		} else if (keyCode == KeyEvent.KEYCODE_MENU && WebService.CheckDebugOpen()) {
			WebService.ChangeDebugService(this);
		} else {
			return super.onKeyDown(keyCode, event);
		}
		
		return true;
	}

	private void setMainButtons() {
		
		View[] mainBtns = new View[MAIN_BUTTON_COUNTS];
		
		mainBtns[INDEX_STATION_SEARCH] = findViewById(R.id.button_stationSearch);
		mainBtns[INDEX_TRANSIT] = findViewById(R.id.button_transit);
		mainBtns[INDEX_TIMETABLE] = findViewById(R.id.button_timetable);
		mainBtns[INDEX_FAVORITES] = findViewById(R.id.button_favorites);
		mainBtns[INDEX_HISTORY] = findViewById(R.id.button_history);
		mainBtns[INDEX_EBUS_REMIND] = findViewById(R.id.button_alarm);
		mainBtns[INDEX_FEEDBACK] = findViewById(R.id.button_feedback);
		mainBtns[INDEX_SETTINGS] = findViewById(R.id.button_settings);
		
		// Each tag holds the button's index as a boxed Integer, which the listener casts back; for
		// example, the timetable button gets tag 2 and opens TimetableMainActivity.
		for (int i = 0 ; i < MAIN_BUTTON_COUNTS ; i++) {
			mainBtns[i].setTag(i);
			mainBtns[i].setOnClickListener(mainBtnClickListener);
		}
	}
	
	private View.OnClickListener mainBtnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			startActivity(getIntents((Integer)v.getTag()));
		}
	};
	
	Intent getIntents(int btnIndex) {
		Intent intent = new Intent();
		// CLEAR_TOP means that if the target activity is already in the task, the activities above
		// it are closed instead of a second copy being stacked on top.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		
		// An index with no case leaves the intent with its flag but no target class.
		switch (btnIndex) {
		case INDEX_STATION_SEARCH:
			intent = intent.setClass(this, StationSearchActivity.class);
			break;
		case INDEX_TRANSIT:
			intent = intent.setClass(this, TransitInputActivity.class);
			break;
		case INDEX_TIMETABLE:
			intent = intent.setClass(this, TimetableMainActivity.class);
			break;
		case INDEX_FAVORITES:
			intent = intent.setClass(this, FavMainActivity.class);
			break;
		case INDEX_HISTORY:
			intent = intent.setClass(this, HistoryMainActivity.class);
			break;
		case INDEX_EBUS_REMIND:
			intent = intent.setClass(this, StopAlarmListActivity.class);
			break;
		case INDEX_FEEDBACK:
			intent = intent.setClass(this, FeedbackActivity.class);
			break;
		case INDEX_SETTINGS:
			intent = intent.setClass(this, SettingsMainListActivity.class);
			break;
		}
		
		return intent;
	}
	
	public static void backToHome(Context context) {
		Intent intent = new Intent(context, MainActivity.class);
		
		// CLEAR_TOP closes every activity above an existing MainActivity, so the user lands back
		// on the home screen.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		
		context.startActivity(intent);
	}	
}
