/*
 * Writes debug messages to the Android log at info level only while bDeveloperMode is true, and
 * nothing here sets it.
 */
package com.tortafen.gotcha.transit.util;

import android.app.Activity;
import android.util.Log;

/**
 * Helper class for debug log
 */
public class DebugHelper 
{
	private static boolean bDeveloperMode = false;
	
	public static boolean checkOpen()
	{
		return bDeveloperMode;
	}

	public static boolean checkOpen(Activity activity)
	{
		return checkOpen();
	}
	
	public static void debugLog(String TAG, String message)
	{
		if(checkOpen())
		{
			Log.i(TAG, message);
		}
	}

}
