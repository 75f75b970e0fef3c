/*
 * Keeps the device's last known position and a nearest-city ID in a private preferences file, so
 * other code can read them through static getters without waiting for a live fix. Building an
 * instance picks a provider by criteria and takes its last known fix, or the first fix any enabled
 * matching provider has. It stores that fix through saveMyLocation, which refuses to overwrite a
 * newer stored fix.
 */
package com.tortafen.ad.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.util.Log;

import java.util.List;

public class LocationService
{
	
	private static final String TAG = "LocationService";
	
	private static final int MIN_UPDATE_SECONDS = 15;
	private static final int MIN_UPDATE_DISTANCE = 10;
	
	private static final String PREF_CURRENT_LOC = "pref_current_loc";
	private static final String PREF_CURRENT_LOC_LATITUDE = "dLatitude";
	private static final String PREF_CURRENT_LOC_LONGITUDE = "dLongitude";
	private static final String PREF_CURRENT_LOC_UPDATE_TIME = "lUpdateTime";
	private static final String PREF_NEAREST_CITY_ID = "nNearestCityID";
	
	private SharedPreferences mPref;
	private LocationManager mLocMgr;
	private Criteria mCriteria;
	
	
	public LocationService(Context ctx) {
		
		// The static getters reopen this same file name, so what is written here is what they
		// read.
		mPref = ctx.getSharedPreferences(PREF_CURRENT_LOC, Context.MODE_PRIVATE);
		mLocMgr = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
		mCriteria = new Criteria();
		mCriteria.setAccuracy(Criteria.ACCURACY_FINE);
		mCriteria.setPowerRequirement(Criteria.POWER_LOW);
		mCriteria.setCostAllowed(true);
		mCriteria.setAltitudeRequired(false);
		mCriteria.setBearingRequired(false);
		mCriteria.setSpeedRequired(false);
		
		Location loc = null;
		
		try {
			
			// Only enabled providers are considered; null means none fits the criteria, so the
			// else branch tries each enabled matching provider in turn.
			String strProvider = mLocMgr.getBestProvider(mCriteria, true);
			
			if (strProvider != null) {
				loc = mLocMgr.getLastKnownLocation(strProvider);
			} else {
				
				List<String> providers = mLocMgr.getProviders(mCriteria, true);
				
				if (providers != null) {
					
					// Take the first provider that has a last known location.
					for (String provider : providers) {
						
						loc = mLocMgr.getLastKnownLocation(provider);
						
						if (loc != null) {
							break;
						}
						
					}
					
					
				}
				
			}
			
			// The finally block still runs after this return, but with a null location it saves
			// nothing.
			if (loc == null) {
				return;
			}
			
		} catch (Exception e) {
			// A failure, such as a missing location permission, is only logged; a fix found before
			// the failure is still saved by the finally block.
			Log.v(TAG, "", e);
		} finally {
			
			if (loc != null) {
				// Passes the stored city ID (1 if none is stored), so refreshing the coordinates
				// leaves the city ID unchanged.
				saveMyLocation(loc, mPref.getInt(PREF_NEAREST_CITY_ID, 1));
			}
			
		}
		
	}
	
	
	
	/**
	 * Update and save the location info, unless the saved one is newer.
	 */
	synchronized void saveMyLocation(Location loc, int nNearestCityID) {
		
		
		long nUpdateTime = loc.getTime();
			
		// Using the new fix's own time as the default lets the first save pass; after that, a fix
		// timed 1000 replaces a stored 900 or 1000 but not a stored 1100.
		if ( nUpdateTime >= mPref.getLong(PREF_CURRENT_LOC_UPDATE_TIME, nUpdateTime) ) {
			
			Log.v(TAG, "Location provider: " + loc.getProvider());
			Log.v(TAG, "Location accuracy: " + loc.getAccuracy());
			Log.v(TAG, "Location fix time: " + nUpdateTime);
			
			// Coordinates are narrowed to float, so the getters return float precision widened to
			// double; commit writes before returning.
			mPref.edit()
					.putFloat(PREF_CURRENT_LOC_LATITUDE, (float) loc.getLatitude())
					.putFloat(PREF_CURRENT_LOC_LONGITUDE, (float) loc.getLongitude())
					.putLong(PREF_CURRENT_LOC_UPDATE_TIME, loc.getTime())
					.putInt(PREF_NEAREST_CITY_ID, nNearestCityID)
					.commit();
			
		}
		
	}
	
	
	
	/**
	 * Simply get the location value that saved before.
	 * @return		A default coordinate if we never gain our location.
	 */
	public static double getLatitude(Context ctx) {
		return ctx.getSharedPreferences(PREF_CURRENT_LOC, Context.MODE_PRIVATE).getFloat(PREF_CURRENT_LOC_LATITUDE, 25.027285f);
	}

	public static double getLongitude(Context ctx) {
		return ctx.getSharedPreferences(PREF_CURRENT_LOC, Context.MODE_PRIVATE).getFloat(PREF_CURRENT_LOC_LONGITUDE, 121.52226f);
	}

	public static int getNearestCityID(Context ctx) {
		return ctx.getSharedPreferences(PREF_CURRENT_LOC, Context.MODE_PRIVATE).getInt(PREF_NEAREST_CITY_ID, 1);
	}
	
	
}
