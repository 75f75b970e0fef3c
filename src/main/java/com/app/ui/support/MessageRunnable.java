package com.app.ui.support;

import android.app.Activity;
import android.widget.Toast;

/**
 * Shows a message to the user, on the thread it is posted to.
 */
public class MessageRunnable implements Runnable {
    private final Activity activity;
    private final String message;

    public MessageRunnable(Activity activity, String message) {
        this.activity = activity;
        this.message = message;
    }

    @Override
    public void run() {
        Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
    }
}
