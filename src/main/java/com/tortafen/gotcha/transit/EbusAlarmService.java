/*
 * Polls a local alarm table on a background handler thread and looks up live bus arrival times for
 * the alarms that match the current weekday and minute. When a bus is within an alarm's remind
 * time, it raises a notification and a reminder dialog. Control runs as a chain of handler
 * messages: a start triggers a database check, the check fills mAlarmList and triggers an arrival
 * update, and each update takes up to six alarms and reschedules itself until the list drains,
 * after which a new check is scheduled. Reminders go out as separate delayed messages. The service
 * stops itself when alarms are disabled or none match, and destroying it quits the looper.
 */
package com.tortafen.gotcha.transit;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.tortafen.gotcha.transit.settings.StopAlarmListActivity;
import com.tortafen.gotcha.transit.util.DebugHelper;
import com.tortafen.gotcha.transit.util.EbusAlarmDBHelper;
import com.tortafen.gotcha.transit.util.Macro;
import com.tortafen.gotcha.transit.webservice.WebSearch;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EbusAlarmService extends Service {
	
	
	private static final String TAG = "EbusAlarmService";
	
	private static final String ACTION_ALARM_CHANGED = "android.intent.action.ALARM_CHANGED";
	
	private static final long[] VIBRATE_PATTERN = { 500, 500 };
	
	public static final int NOTIFICATION_ID = 0x01;
	
	/**
	 * Also used as the retry delay for the arrival update when the network is unavailable.
	 */
	private static final long CHECK_ALARM_DB_INTERVAL = 10 * 1000;
	private static final long INTERVAL_OF_ALERTS = 10 * 1000;
	private static final long STOP_ARRIVAL_TIME_UPDATE_INTERVAL = 5 * 1000;
	
	/**
	 * With eight matched alarms, one round handles six and the next round, five seconds later,
	 * handles the last two.
	 */
	private static final int MAX_ALERTS_ONE_TIME = 6;
	
	private static final int MSG_EAA_START = 0x00;
	private static final int MSG_EAA_CHECK_ALARM_DB = 0x01;
	private static final int MSG_EAA_UPDATE_STOP_ARRIVAL_TIME = 0x02;
	private static final int MSG_EAA_SHOW_REMIND = 0x03;
	private static final int MSG_EAA_QUIT = 0x04;
	
	public static final String KEY_IS_ADD_FILTER = "isAddFilteredAlarm";
	public static final String KEY_ALARM_ID = "alarmID";
	
	
	/**
	 * One matched alarm row; remindTime is compared directly with the arrival time from the web
	 * service, which showAlarmAlert treats as seconds.
	 */
	class AlarmData {
		int rowID;
		int stopID;
		int routeID;
		int remindTime;
	};
	
	
	private Handler mHandler;
	/**
	 * Used only on the handler thread, so a plain LinkedList is enough; checkAlarmDB rebuilds it
	 * and updateStopArrivalTime drains it.
	 */
	private List<AlarmData> mAlarmList;
	// The filter list for manually set the alarm to be inactive for one time.
	private List<Integer> mAlarmFilterList;
	
	
	@Override
	public void onCreate() {
		
		super.onCreate();
		
		final HandlerThread thread = new HandlerThread("EbusAlarmHandlerThread");
		thread.start();
		
		mHandler = new Handler(thread.getLooper(), callBack);
		mAlarmList = new LinkedList<AlarmData>();
		// Synchronized because onStart adds to it on the main thread while checkAlarmDB reads it
		// on the handler thread.
		mAlarmFilterList = Collections.synchronizedList(new ArrayList<Integer>());
		
	}
	
	
	@Override
	public void onStart(Intent intent, int startId) {
		
		super.onStart(intent, startId);
		
		Log.v(TAG, "onStart()");
		
		// A filter request only records the row ID and does not start polling. Filtered IDs live
		// in memory and are lost when the service is destroyed.
		// A sticky restart delivers no intent; it starts polling like any other start.
		if (intent != null && intent.getBooleanExtra(KEY_IS_ADD_FILTER, false)) {
			
			int alarmID = intent.getIntExtra(KEY_ALARM_ID, 0);
			mAlarmFilterList.add(alarmID);
			
		} else if ( !Macro.isEbusAlarmEnabled(EbusAlarmService.this) ) {
			
			stopSelf();
			
		} else if (mHandler != null) {
			
			mHandler.sendMessage( Message.obtain(mHandler, MSG_EAA_START) );
			
		}
		
	}
	
	
	@Override
	public void onDestroy() {
		
		super.onDestroy();
		
		Log.v(TAG, "onDestroy()");
		
		if (mHandler != null) {
			
			// Quit the looper of the handler thread when this Service leaves.
			mHandler.sendMessage( Message.obtain(mHandler, MSG_EAA_QUIT) );
			
		}
		
	}
	
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	
	private void checkAlarmDB() {
		
		Calendar mCal = Calendar.getInstance();
		
		// Minutes since midnight, so 14:05 gives 845; the weekday is Calendar's 1 (Sunday) to 7
		// (Saturday).
		int nTime = mCal.get(Calendar.HOUR_OF_DAY) * 60 + mCal.get(Calendar.MINUTE);
		int nWeek = mCal.get(Calendar.DAY_OF_WEEK);
		
		EbusAlarmDBHelper dbHelper = new EbusAlarmDBHelper(EbusAlarmService.this);
		Cursor cs = dbHelper.getMatchecAlarms(nWeek, nTime);
		
		List<AlarmData> list = mAlarmList;
		// The list is cleared even when no row matches, which makes the next update round stop the
		// service.
		list.clear();
		
		if ( cs.moveToFirst() ) {
			
			int count = cs.getCount();
			int nColumnIndex_RowID = cs.getColumnIndex("_id");
			int nColumnIndex_StopID = cs.getColumnIndex("stop_id");
			int nColumnIndex_RouteID = cs.getColumnIndex("route_id");
			int nColumnIndex_RemindTime = cs.getColumnIndex("remind_time");
			
			List<Integer> filterList = mAlarmFilterList;
			for (int i = 0; i < count; i++) {
				
				cs.moveToPosition(i);
				int rowID = cs.getInt(nColumnIndex_RowID);
				
				if ( filterList.contains(rowID) ) {
					
					continue;
					
				}
				
				AlarmData data = new AlarmData();
				data.rowID = rowID;
				data.stopID = cs.getInt(nColumnIndex_StopID);
				data.routeID = cs.getInt(nColumnIndex_RouteID);
				data.remindTime = cs.getInt(nColumnIndex_RemindTime);
				
				list.add(data);
				
			}
			
		}
		// The cursor and the helper are both closed here, including when the result is empty.
		cs.close();
		dbHelper.close();
		
	}
	
	
	private void updateStopArrivalTime() {
		
		// An empty list means nothing matched at the last check, so the service ends and onDestroy
		// then quits the looper.
		if ( mAlarmList.isEmpty() ) {
			
			Log.v(TAG, Thread.currentThread().getName() + " | mAlarmList is empty.");
			stopSelf();
			
		} else if ( Macro.isNetworkEnabled(EbusAlarmService.this) ) {
			
			Handler handler = mHandler;
			List<Message> msgList = new ArrayList<Message>();
			WebSearch ws = new WebSearch(EbusAlarmService.this);
			
			// Handle at most MAX_ALERTS_ONE_TIME alarms per round.
			List<AlarmData> list = mAlarmList.subList( 0, (MAX_ALERTS_ONE_TIME > mAlarmList.size()) ? mAlarmList.size() : MAX_ALERTS_ONE_TIME );
			
			int nArrivalTime;
			
			for (AlarmData data : list) {
				
				nArrivalTime = getNewArrivalTime(ws, data);
				
				// 已快到站牌
				if ( nArrivalTime > 0 && nArrivalTime <= data.remindTime ) {
					// arg1 carries the row ID and arg2 the arrival time. Integer.MIN_VALUE from a
					// failed lookup, or any value of 0 or less, never triggers; with remindTime
					// 300, an arrival of 240 triggers and 360 does not.
					msgList.add( Message.obtain(handler, MSG_EAA_SHOW_REMIND, data.rowID, nArrivalTime) );
				}
				
			}
			
			// Removes the handled alarms through a copy, because removing them while the live
			// subList view is the argument would make that view throw
			// ConcurrentModificationException; AlarmData has no equals, so removal goes by
			// identity.
			mAlarmList.removeAll(new ArrayList<AlarmData>(list));
			
			int len = msgList.size();
			for (int i = 0; i < len; i++) {
				// Staggers reminders ten seconds apart, so three hits appear at 0, 10 and 20
				// seconds.
				handler.sendMessageDelayed( msgList.get(i), i * INTERVAL_OF_ALERTS );
			}
			
			// Each alarm is checked once per round; once the list drains, the table is read again
			// ten seconds later, and an alarm that still matches and is not filtered can remind
			// again.
			if ( !mAlarmList.isEmpty() ) {
				
				mHandler.sendMessageDelayed( Message.obtain(mHandler, MSG_EAA_UPDATE_STOP_ARRIVAL_TIME), STOP_ARRIVAL_TIME_UPDATE_INTERVAL );
				
			} else {
				
				mHandler.sendMessageDelayed( Message.obtain(mHandler, MSG_EAA_CHECK_ALARM_DB), CHECK_ALARM_DB_INTERVAL );
				
			}
			
		} else {
			
			Log.v(TAG, Thread.currentThread().getName() + " | Network service is not available.");
			// Retries the update with the same list rather than reading the table again.
			mHandler.sendMessageDelayed( Message.obtain(mHandler, MSG_EAA_UPDATE_STOP_ARRIVAL_TIME), CHECK_ALARM_DB_INTERVAL );
			
		}
		
	}
	
	
	private void showAlarmAlert(int rowID, int newArrivalTime) {
		
		EbusAlarmDBHelper dbHelper = new EbusAlarmDBHelper(EbusAlarmService.this);
		// Rereads the row so the reminder uses its current names and settings; a row deleted in
		// the meantime yields null and no reminder.
		EbusAlarmDBHelper.DBData dbData = dbHelper.getDataByRowID(rowID);
		dbHelper.close();
		
		if ( dbData != null ) {
			
			// Rounds seconds up to whole minutes: 240 gives 4 and 250 gives 5.
			int arrivalMin = (int) Math.ceil(newArrivalTime / 60.0);
			
			String strMsgContent = getString(
					R.string.alarm_remind_notification_text,
					dbData.routeName,
					arrivalMin, dbData.stopName
			);
			
			try {
				
				NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
				
				int icon = R.drawable.icon_statusbar_ebus;
				String tickerText = getString(R.string.ebus_remind_settings);
				long when = System.currentTimeMillis();
				
				mNotificationManager.createNotificationChannel(new NotificationChannel(TAG, tickerText, NotificationManager.IMPORTANCE_HIGH));
				Notification notification = new Notification.Builder(this, TAG).setSmallIcon(icon).setTicker(tickerText).setWhen(when).build();
				// The fixed NOTIFICATION_ID makes a later reminder replace the one shown, and
				// EbusAlarmActivity cancels the same ID.
				notification.flags |= Notification.FLAG_AUTO_CANCEL;
				
				if (dbData.ringUri != null) {
					notification.sound = Uri.parse(dbData.ringUri);
				}
				if (dbData.isVibrate == 1) {
					notification.vibrate = VIBRATE_PATTERN;
				}
				
				Context context = getApplicationContext();
				CharSequence contentTitle = tickerText;
				CharSequence contentText = strMsgContent;
				Intent notificationIntent = new Intent(this, StopAlarmListActivity.class);
				notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);
				
				notification.contentIntent = contentIntent;
				notification.extras.putCharSequence(Notification.EXTRA_TITLE, contentTitle);
				notification.extras.putCharSequence(Notification.EXTRA_TEXT, contentText);
				
				mNotificationManager.notify(NOTIFICATION_ID, notification);
				
			} catch (Exception e) {
				// A notification failure is only logged, so the reminder dialog below is still
				// launched.
				DebugHelper.debugLog(TAG, "Cannot make a notification!!");
			}
			
			
			strMsgContent = getString(
					R.string.dialog_ebus_alarm_remind_text,
					dbData.routeName,
					arrivalMin, dbData.stopName
			);
			
			Intent intent = new Intent(EbusAlarmService.this, EbusAlarmActivity.class);
			// NEW_TASK is required to start an activity from a Service context.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
					Intent.FLAG_ACTIVITY_CLEAR_TOP |
					Intent.FLAG_ACTIVITY_NO_USER_ACTION
			);
			intent.putExtra(EbusAlarmActivity.KEY_ALARM_MESSAGE, strMsgContent);
			// The row ID lets the dialog's not-for-today button send it back as a filter request.
			intent.putExtra(EbusAlarmActivity.KEY_ALARM_ID, rowID);
			
			startActivity(intent);
			
		}
		
	}
	
	
	private static int getNewArrivalTime(WebSearch ws, AlarmData data) {
		
		// Integer.MIN_VALUE marks not found; it stays the result if the route data fails to parse
		// or the stop is in neither direction.
		int newArrivalTime = Integer.MIN_VALUE;
		
		try {
			
			// Only the first object of the route response is examined.
			JSONObject jsonObj = ws.getEBusInfoByRoute(data.routeID).getJSONObject(0);
			int stopID = data.stopID;
			JSONObject jsObj;
			JSONArray jsArr;
			int len;
			
			jsArr = jsonObj.getJSONArray("e_stop_forward");
			len = jsArr.length();
			for (int i = 0; i < len; i++) {
				
				// A malformed entry is logged and skipped, so the rest of that direction is still
				// scanned.
				try {
					
					jsObj = jsArr.getJSONObject(i);
					if (jsObj.getInt("id") == stopID) {
						newArrivalTime = jsObj.getInt("time");
						break;
					}
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
			}
			
			// Not found going forward, look in the backward direction.
			if (newArrivalTime == Integer.MIN_VALUE) {
				
				jsArr = jsonObj.getJSONArray("e_stop_backward");
				len = jsArr.length();
				for (int i = 0; i < len; i++) {
					
					try {
						
						jsObj = jsArr.getJSONObject(i);
						if (jsObj.getInt("id") == stopID) {
							newArrivalTime = jsObj.getInt("time");
							break;
						}
						
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
				}
				
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return newArrivalTime;
		
	}
	
	
	/**
	 * Broadcasts ACTION_ALARM_CHANGED with the given flag in the alarmSet extra, sent through the
	 * caller's context.
	 */
	public static void setStatusBarIcon (Context ctx, boolean isLightOn) {
		
		Intent intent = new Intent(ACTION_ALARM_CHANGED);
		intent.putExtra("alarmSet", isLightOn);
		ctx.sendBroadcast(intent);
		
	}
	
	
	private Handler.Callback callBack = new Handler.Callback() {
		
		@SuppressWarnings("unused")
		@Override
		public boolean handleMessage(Message msg) {
			
			switch (msg.what) {
			
			case MSG_EAA_START: {
				
				Log.v(TAG, Thread.currentThread().getName() + " | Start looper of EAA thread.");
				mHandler.sendMessage( Message.obtain(mHandler, MSG_EAA_CHECK_ALARM_DB) );
				
			} break;
			
			case MSG_EAA_CHECK_ALARM_DB: {
				
				// Continue updating the alarm list. Don't interrupt here.
				if ( !mHandler.hasMessages(MSG_EAA_UPDATE_STOP_ARRIVAL_TIME) ) {
					
					Log.v(TAG, Thread.currentThread().getName() + " | Check alarm database.");
					
					// When two START messages arrive together, the first check rebuilds the list
					// and queues an update, and the second finds that update pending and is
					// dropped.
					checkAlarmDB();
					mHandler.sendMessage( Message.obtain(mHandler, MSG_EAA_UPDATE_STOP_ARRIVAL_TIME) );
					
				}
				
			} break;
			
			case MSG_EAA_UPDATE_STOP_ARRIVAL_TIME: {
				
				Log.v(TAG, Thread.currentThread().getName() + " | Update bus arrival time.");
				updateStopArrivalTime();
				
			} break;
			
			case MSG_EAA_SHOW_REMIND: {
				
				Log.v(TAG, Thread.currentThread().getName() + " | Show bus alarm notification.");
				
				int rowID = msg.arg1;
				int newArrivalTime = msg.arg2;
				
				showAlarmAlert(rowID, newArrivalTime);
				
			} break;
			
			case MSG_EAA_QUIT: {
				
				Log.v(TAG, Thread.currentThread().getName() + " | Quit looper of EAA thread.");
				// Quitting the looper discards any delayed update, check or reminder messages
				// still queued.
				mHandler.getLooper().quit();
				
			} break;
			
			}
			
			// Returning false lets the Handler also run its own handleMessage, which does nothing
			// more here.
			return false;
			
		}
		
	};
	
	
}
