/*
 * ListActivity base class that calls BaseActivity.attachAd on every onStart, to add the shared ad
 * banner, and passes title changes to BaseActivity.setTitle.
 */
package com.tortafen.gotcha.transit.ui.framework;

import android.app.ListActivity;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

public class BaseListActivity extends ListActivity {
    private static final String TAG = "BaseListActivity";
    private ImageView mIcon;
    private TextView mTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onStart() {
    	super.onStart();
  
		// Attach the ad banner to this activity
    	BaseActivity.attachAd(this);
    }

    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        BaseActivity.setTitle(mTitle, title, color);

    }
}
