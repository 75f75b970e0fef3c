package com.tortafen;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Window;

import com.tortafen.gotcha.transit.OpeningActivity;
import com.tortafen.gotcha.transit.util.Macro;

import net.fet.android.licensing.AESObfuscator;
import net.fet.android.licensing.AcquireLicenseHelper;
import net.fet.android.licensing.LicenseChecker;
import net.fet.android.licensing.LicenseCheckerCallback;
import net.fet.android.licensing.Obfuscator;

public class CheckLicenseFET extends Activity implements LicenseCheckerCallback {
	
    // Generate 20 random bytes, and put them here.
    private static final byte[] SALT = new byte[] {
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0, 0
    };
    
    private LicenseChecker mChecker;
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		// Window features must be requested before any content view is set, so this stays ahead of
		// other UI setup.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		
        // Construct the LicenseChecker with an obfuscator.
        String deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        Obfuscator mObfuscator = new AESObfuscator(SALT, getPackageName(), deviceId);
        mChecker = new LicenseChecker(this, mObfuscator);
        // The answer comes back later through allow() or dontAllow() on this activity.
        mChecker.checkAccess(this);
	}
	
	@Override
	protected void onDestroy() {
	    super.onDestroy();
	    // mChecker is assigned only in onCreate, so this call depends on onCreate having run to
	    // completion.
	    mChecker.onDestroy();
	}

	@Override
	public void dontAllow(final DontAllowReason reason, final AcquireLicenseHelper helper) {	
        // Posting to the UI thread lets the branches start activities and call finish() whichever
        // thread delivers the callback.
        runOnUiThread(new Runnable() {
            public void run() {
                switch(reason) {
					case MISSING_MARKET_CLIENT:
						// Try to help Market Client acquire license.	
						helper.helpAcquire(CheckLicenseFET.this, "licensed_broadcast");
						break;
					case NO_LICENSE:
						Macro.IS_PASS_VAILD = true;

						Intent intent = new Intent();
						intent.setClass(CheckLicenseFET.this, OpeningActivity.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
						

						helper.helpAcquire(CheckLicenseFET.this, "licensed_broadcast");
						finish();
						break;
					// Any other denial reason leaves this screen open, with no navigation and no
					// message.
					default:
						break;
                }		 
            }
        });
	   
	}
	
	@Override 
	public void allow() {

        // Should allow user access.
		Macro.IS_PASS_VAILD = true;

		Intent intent = new Intent();
		intent.setClass(this, OpeningActivity.class);
		// With CLEAR_TOP, an OpeningActivity already in the task is reused and anything above it
		// is removed, so a second copy is not stacked.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);

		finish();
	}
}
