/*
 * Loads the GotchaTransit native library at class initialisation, only logging a failure, and
 * exposes one native two-string function.
 */
package com.tortafen.gotchatransit.util;

import com.tortafen.gotcha.transit.util.DebugHelper;

public class HashLib
{
	static {
		try {
			DebugHelper.debugLog("JNI", "loading libGotchaTransit.so");
			System.loadLibrary("GotchaTransit");
		} catch (UnsatisfiedLinkError e) {
			DebugHelper.debugLog("JNI", "Error: can't load libGotchaTransit.so");
		}
	}
	
    public native static String GetHashKey(String sAgent, String sHostHeader);		
}
