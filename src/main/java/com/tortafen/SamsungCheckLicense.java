/*
 * Checks through the Zirconia library whether the app was purchased, then either opens
 * OpeningActivity or shows a dialog whose only button quits. onCreate registers this activity as
 * the listener before calling checkLicense, so that the result reaches licenseCheckedAsValid or
 * licenseCheckedAsInvalid.
 */
package com.tortafen;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import com.tortafen.gotcha.transit.OpeningActivity;
import com.tortafen.gotcha.transit.R;
import com.tortafen.gotcha.transit.util.Macro;
import com.samsung.zirconia.LicenseCheckListener;
import com.samsung.zirconia.Zirconia;

public class SamsungCheckLicense extends Activity implements LicenseCheckListener {

		@Override
        public void onCreate(Bundle savedInstanceState) {
        	super.onCreate(savedInstanceState);
			requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

			Zirconia zirconia = new Zirconia(this);
			zirconia.doVariablesTest();
			// call Registers a listener to handle the callback after validation
			zirconia.setLicenseCheckListener(this);

			// call Validates the application if it was purchased
			zirconia.checkLicense(false, false);

			zirconia.doVariablesTest();
         }
		@Override
		public void licenseCheckedAsValid() {

			// Sets the shared flag that marks the app as unlocked, before OpeningActivity is
			// shown.
			Macro.IS_PASS_VAILD = true;
			
			Intent intent = new Intent();
			intent.setClass(this, OpeningActivity.class);
			// CLEAR_TOP reuses an existing OpeningActivity in the task instead of stacking a new
			// one.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);

			finish();
		}
		@Override
		public void licenseCheckedAsInvalid() {
			 // The dialog is built on the UI thread, whichever thread delivers this callback.
			 runOnUiThread(new Runnable() {

             public void run() {
                 new AlertDialog.Builder(SamsungCheckLicense.this)
                     .setTitle(R.string.market_unlicensed_dialog_title)
                     .setMessage(R.string.SamsungApp_unlicensed_dialog_body)
                     .setPositiveButton(R.string.market_quit_button, new DialogInterface.OnClickListener() {
                         public void onClick(DialogInterface dialog, int which) {
                             // Quit is the only choice, so an invalid license ends here without
                             // ever reaching OpeningActivity.
                             finish();
                         }
                     })
                     .show();               
             }
         
			});
		}
}
