/*
 * Checked database failure that, on construction, writes its message to the Android error log
 * under its class name.
 */
package com.galrevan.android.framework.database;

import android.util.Log;

public class DatabaseHelperException extends Exception {

	public static final long serialVersionUID = 1L;

	public DatabaseHelperException(String message) {
		super(message);
		Log.e(this.getClass().getName(), String.format("%s : %s", Thread.currentThread().getStackTrace().toString(), message));
	}
	
}
