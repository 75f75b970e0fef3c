package com.tortafen.gotcha.transit;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.Window;

import com.android.vending.licensing.AESObfuscator;
import com.android.vending.licensing.LicenseChecker;
import com.android.vending.licensing.LicenseCheckerCallback;
import com.android.vending.licensing.ServerManagedPolicy;
import com.app.ui.support.MessageRunnable;
import com.tortafen.gotcha.transit.util.Macro;

/**
 * Runs a license check on launch. If the check allows access, the pass code is saved and
 * OpeningActivity opens. Otherwise the user gets a dialog to buy the app or quit.
 */
public class MarketLicenseCheck extends Activity {
	public Activity activity;
	public LicenseCheckerCallback callback;
	public Handler handler;
	public LicenseChecker licenseChecker;
	
	// Replace with the app's Base64 licensing public key
	private static final String BASE64_PUBLIC_KEY = "YOUR_BASE64_PUBLIC_KEY";
	
	// Replace with the app's own 20 byte salt
	public static final byte[] salt = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = this;
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		
		handler = new Handler();
		
		String deviceId = Settings.Secure.getString(getContentResolver(),
				Settings.Secure.ANDROID_ID);
		
		// Construct the LicenseCheckerCallback. The library calls this when done.
		callback = new ActivityLicenseCallback();
		
		// Construct the LicenseChecker with a ServerManagedPolicy
		licenseChecker = new LicenseChecker(this, new ServerManagedPolicy(this, 
                new AESObfuscator(salt, getPackageName(), deviceId)), // 1. Obfuscator                
                BASE64_PUBLIC_KEY);	// 2. Public key
				
		// Set indeterminate progress
        setProgressBarIndeterminateVisibility(true);
        
		// The check is asynchronous. Its result arrives later on the callback, possibly after the
		// user has left, which is why each callback method first checks isFinishing().
		licenseChecker.checkAccess(callback);
	}
	
	/**
     * callback LicenseCheckCallback
     */
	public class ActivityLicenseCallback implements LicenseCheckerCallback {
		/**
		 * allow to use
		 */
		public void allow() {
			if (isFinishing()) {
				// Don't update UI if Activity is finishing.
				return;
			}

			// Should allow user access.
			Context appContext = activity.getApplicationContext();
			
			// commit() writes synchronously, so the pass code is stored before OpeningActivity is
			// started below.
			String passCode = Macro.getEncodeString(appContext);
			appContext.getSharedPreferences("pref_pass_code", Context.MODE_PRIVATE).edit().putString("PASS_CODE", passCode).commit();
            
            // This static flag is set only after the pass code has been saved.
            Macro.IS_PASS_VAILD = true;
			
            // open OpeningActivity
            Intent intent = new Intent();
			intent.setClass(MarketLicenseCheck.this, OpeningActivity.class);
			// CLEAR_TOP removes any activities above an existing OpeningActivity instance.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			
			// finish this activity
			finish();
		}

		/**
		 * don't allow to use
		 */
		public void dontAllow() {
			if (isFinishing()) {
				// Don't update UI if Activity is finishing.
				return;
			}
			
			// Should not allow access: show a message and a dialog
			// that takes the user to Market.
			String dontAllowMsg = getString(R.string.market_dont_allow);
			// The message is posted through the handler created in onCreate instead of being shown
			// directly from the callback.
			handler.post(new MessageRunnable(MarketLicenseCheck.this, dontAllowMsg));
			// 0 is the only dialog id used, and onCreateDialog builds the same dialog for any id.
			showDialog(0);
		}

		/**
		 * LicenseChecker error
		 */
		public void applicationError(LicenseCheckerCallback.ApplicationErrorCode errorCode) {
			if (isFinishing()) {
				// Don't update UI if Activity is finishing.
				return;
			}
			
			// The license checker library was set up or called incorrectly;
			// show the error code.
			String result = String.format(getString(R.string.market_application_error), errorCode);
			handler.post(new MessageRunnable(MarketLicenseCheck.this, result));
			showDialog(0);
		}

	}
	
	@Override
	public Dialog onCreateDialog(int id) {
		// Both buttons finish this activity, so the app never continues past an unlicensed result.
		return new AlertDialog.Builder(this)
                .setTitle(R.string.market_unlicensed_dialog_title)
                .setMessage(R.string.market_unlicensed_dialog_body)
                .setPositiveButton(R.string.market_buy_button, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Intent marketIntent = new Intent(
                              Intent.ACTION_VIEW,
                              Uri.parse("http://market.android.com/details?id=" + getPackageName()));
                        startActivity(marketIntent);
                        finish();   
                    }

                })
                .setNegativeButton(R.string.market_quit_button, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        finish();   
                    }
                })
                .create();
	}

	@Override
    public void onDestroy() {
         super.onDestroy();
         // Releases the checker's resources. licenseChecker is assigned in onCreate, so it is set
         // whenever onCreate ran to this point.
         licenseChecker.onDestroy();
    }

}
