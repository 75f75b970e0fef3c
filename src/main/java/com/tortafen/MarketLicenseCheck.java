package com.tortafen;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.Window;

import com.android.vending.licensing.AESObfuscator;
import com.android.vending.licensing.LicenseChecker;
import com.android.vending.licensing.LicenseCheckerCallback;
import com.android.vending.licensing.ServerManagedPolicy;
import com.tortafen.gotcha.transit.OpeningActivity;
import com.tortafen.gotcha.transit.R;
import com.tortafen.gotcha.transit.util.Macro;

/**
 * Checks the application's license with Android Market. When access is allowed
 * the opening screen is started, otherwise a dialog offers to buy the
 * application or to quit.
 */
public class MarketLicenseCheck extends Activity {
    private static final String TAG = "MarketLicenseCheck";

    private static final String BASE64_PUBLIC_KEY = "REPLACE_WITH_BASE64_PUBLIC_KEY";

    // Generate your own 20 random bytes, and put them here.
    private static final byte[] SALT = new byte[] {
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0, 0
    };

    private Handler mHandler;

    private Activity mActivity;
    private LicenseChecker mLicenseChecker;
    private LicenseCheckerCallback mLicenseCheckerCallback;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        mActivity = this;

        // Turn on the progress spinner while performing the license check
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

        // We use a handler to queue up code to run on the main UI thread
        mHandler = new Handler();   

        String deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

        // Library calls this when it's done.
        mLicenseCheckerCallback = new MyLicenseCheckerCallback();

        // Construct the LicenseChecker with a policy.
        mLicenseChecker = new LicenseChecker(
            this, new ServerManagedPolicy(this,
                new AESObfuscator(SALT, getPackageName(), deviceId)),
            BASE64_PUBLIC_KEY);

        doCheck();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // We have only one dialog.
        return new AlertDialog.Builder(this)
            .setTitle(R.string.market_unlicensed_dialog_title)
            .setMessage(R.string.market_unlicensed_dialog_body)
            .setPositiveButton(R.string.market_buy_button, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    Intent marketIntent = new Intent(Intent.ACTION_VIEW,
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

    private void doCheck() {
        setProgressBarIndeterminateVisibility(true);
        mLicenseChecker.checkAccess(mLicenseCheckerCallback);
    }

    private void displayResult(final String result) {
        mHandler.post(new Runnable() {
            public void run() {
                setProgressBarIndeterminateVisibility(true);
                Log.v(TAG, result);
            }
        });
    }

    private class MyLicenseCheckerCallback implements LicenseCheckerCallback {
        public void allow() {
        	Log.v(TAG,"Market:allow()");
            if (isFinishing()) {
                // Don't update UI if Activity is finishing.
                return;
            }

            // Should allow user access.
    		Macro.savePassCode(mActivity.getApplicationContext());
    		Macro.IS_PASS_VAILD = true;

    		Intent intent = new Intent();
    		intent.setClass(MarketLicenseCheck.this, OpeningActivity.class);
    		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    		startActivity(intent);

    		finish();
        }

        public void dontAllow() { 
        	Log.v(TAG,"Market:dontAllow()");
        	
            if (isFinishing()) {
                // Don't update UI if Activity is finishing.
                return;
            }
            displayResult(getString(R.string.market_dont_allow));
            // Should not allow access; show a dialog that takes the user to Market.
            showDialog(0);
        }

        public void applicationError(ApplicationErrorCode errorCode) {
        	Log.v(TAG,"Market:applicationError()");
            if (isFinishing()) {
                // Don't update UI if Activity is finishing.
                return;
            }
            String result = String.format(getString(R.string.market_application_error), errorCode);
            displayResult(result);
            showDialog(0);
        }
    }

    @Override
    protected void onDestroy() {
    	Log.v(TAG,"Market:onDestory()");
        super.onDestroy();
        mLicenseChecker.onDestroy();
    }
}
