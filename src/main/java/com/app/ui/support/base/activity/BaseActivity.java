package com.app.ui.support.base.activity;

import android.app.Activity;
import android.util.Log;

/**
 * Base of the screens of this package: each names its page, which is logged when it is shown.
 */
public abstract class BaseActivity extends Activity {
    public abstract String getPageName();

    @Override
    public void onResume() {
        super.onResume();
        Log.d("Page", getPageName());
    }
}
