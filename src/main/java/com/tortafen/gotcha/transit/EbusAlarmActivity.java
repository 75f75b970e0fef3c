/*
 * Shows a reminder dialog that cannot be cancelled, built from the HTML message and alarm row ID
 * in the launching intent, which EbusAlarmService sends. Either button clears the service's
 * reminder notification and closes the screen. The not-for-today button also asks the service to
 * skip this alarm ID on later polls.
 */
package com.tortafen.gotcha.transit;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;

public class EbusAlarmActivity extends Activity {
	
	public static final String KEY_ALARM_MESSAGE = "strAlarmMessage";
	/**
	 * Holds an int extra despite the key text; it is read with getIntExtra and defaults to 0.
	 */
	public static final String KEY_ALARM_ID = "strAlarmID";
	
	private static final int DIALOG_ALARM_REMIND = 0xFF;
	
	private int mAlarmID;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate( savedInstanceState );
		
		// The id is matched in onCreateDialog, which builds the dialog from the intent the first
		// time it is shown.
		showDialog(DIALOG_ALARM_REMIND);
		
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		
		Dialog dialog;
		
		if (id == DIALOG_ALARM_REMIND) {
			
			Intent callerIntent = getIntent();
			String strMsg = callerIntent.getStringExtra(KEY_ALARM_MESSAGE);
			
			mAlarmID = callerIntent.getIntExtra(KEY_ALARM_ID, 0);
			
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			// Cancelable is false, so back presses and outside taps cannot close it; only the two
			// buttons, both handled by mDialogListener, end the screen.
			builder.setTitle(R.string.ebus_remind_settings)
				.setMessage( Html.fromHtml(strMsg) )
				.setPositiveButton(R.string.alarm_remind_later, mDialogListener)
				.setNegativeButton(R.string.alarm_remind_not_for_today, mDialogListener)
				.setCancelable(false);
			
			dialog = builder.create();
			
		} else {
			
			dialog = super.onCreateDialog(id);
			
		}
		
		return dialog;
	}
	
	
	private DialogInterface.OnClickListener mDialogListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
			
			case DialogInterface.BUTTON_NEGATIVE: {
				
				// Skip this alarm for the rest of the service's run.
				Intent i = new Intent(EbusAlarmActivity.this, EbusAlarmService.class);
				i.putExtra(EbusAlarmService.KEY_IS_ADD_FILTER, true);
				i.putExtra(EbusAlarmService.KEY_ALARM_ID, mAlarmID);
				startService(i);
				
			} break;
			
			}
			
			// Runs for both buttons; the positive button has no case of its own and only reaches
			// this cleanup.
			NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			mNotificationManager.cancel(EbusAlarmService.NOTIFICATION_ID);
			
			EbusAlarmActivity.this.finish();
			
		}
	};
	
	
}
