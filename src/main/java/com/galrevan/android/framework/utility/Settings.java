/*
 * Reads and writes string values in one private SharedPreferences file; get returns null for a key
 * that was never set.
 */
package com.galrevan.android.framework.utility;

import android.content.Context;
import android.content.SharedPreferences;

public class Settings {

	public static final String SETTINGS_KEY = "FMSETTINGS";

	public static String get(Context ctx, String key) {
		 SharedPreferences prefs = ctx.getSharedPreferences(
                SETTINGS_KEY, Context.MODE_PRIVATE);

		 return prefs.getString(key, null);

	}

	public static void  set(Context ctx, String key, String value) {

		SharedPreferences prefs = ctx.getSharedPreferences(
				SETTINGS_KEY, Context.MODE_PRIVATE);

		// commit writes to disk synchronously on the calling thread, and its success flag is
		// dropped.
		prefs.edit().putString(key, value).commit();
	}

}
