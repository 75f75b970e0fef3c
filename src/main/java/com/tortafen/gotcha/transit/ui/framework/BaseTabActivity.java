/*
 * TabActivity version of BaseActivity's shared-location lifecycle. It adds the ad banner on each
 * onStart and passes title changes to BaseActivity.setTitle. StationInfoActivity extends it
 * without setting the location flags, so for that screen only the banner and the title handling
 * apply. A subclass that wants location must set mLocationServiceEnabled, and optionally
 * mLocationListenerEnabled, before calling super.onCreate.
 */
package com.tortafen.gotcha.transit.ui.framework;

import android.app.TabActivity;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.tortafen.gotcha.transit.LocationService;
import com.tortafen.gotcha.transit.MainActivity;
import com.tortafen.gotcha.transit.util.DebugHelper;

public class BaseTabActivity extends TabActivity {

    private ImageView mIcon;
    private TextView mTitle;
    protected boolean mLocationServiceEnabled = false;
    protected boolean mLocationListenerEnabled = false;
    protected boolean mUseLocationListenerFirst = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        DebugHelper.debugLog("LocationService", "===========================");
        // The log includes the concrete subclass name, to tell tab screens apart.
        DebugHelper.debugLog("LocationService", "Create..." + this.getClass().getName());

        if (BaseTabActivity.this.mLocationServiceEnabled) {
            // Create a LocationService
            if (MainActivity.mLocationService == null) {
                DebugHelper.debugLog("LocationService", "Create New LocationService...");
                // Created only if no screen has made one yet; every later screen reuses the shared
                // instance.
                MainActivity.mLocationService = new LocationService(BaseTabActivity.this);
            }
            MainActivity.mLocationService.refreshMyLocation();
        }
    }

    @Override
    protected void onStart() {
    	super.onStart();
    	
		// Attach the ad banner to this activity
    	BaseActivity.attachAd(this);        
    }

    @Override
    protected void onResume() {
        super.onResume();

        DebugHelper.debugLog("LocationService", "Resuming...");


        if (BaseTabActivity.this.mLocationServiceEnabled) {
            if (this.mUseLocationListenerFirst == false) {
                // using last known location first
                MainActivity.mLocationService.refreshMyLocation();
            } else {
                // The first resume skips the refresh, because onCreate has just performed one.
                this.mUseLocationListenerFirst = false;
            }


            // Use location listener to receive the latest GPS Location.
            if (BaseTabActivity.this.mLocationListenerEnabled) {
                DebugHelper.debugLog("LocationService", "+SetListener...");
                MainActivity.mLocationService.setListenser();
            }
        }

    }

    @Override
    protected void onPause() {
        super.onPause();

        // Disable location listener.
        if (BaseTabActivity.this.mLocationServiceEnabled && BaseTabActivity.this.mLocationListenerEnabled) {
            DebugHelper.debugLog("LocationService","+Remove LocationUpdate....");
            DebugHelper.debugLog("LocationService","- - - - - - - - - - - - - - ");
            // Undoes the setListenser call from onResume under the same conditions.
            MainActivity.mLocationService.removeUpdates();
        }
    }

    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        BaseActivity.setTitle(mTitle, title, color);
    }
}
