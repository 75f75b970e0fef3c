package com.tortafen.gotcha.transit;

import android.app.Application;

/**
 * sharedString starts empty and lives as long as the process does.
 */
public class MyApplication extends Application {

    // String held statically for the whole application
    public static String sharedString = "";

    @Override
    public void onCreate() {
        super.onCreate();
    }

}
