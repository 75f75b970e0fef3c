package com.tortafen.gotcha.transit;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import com.tortafen.gotcha.transit.util.DebugHelper;
import com.tortafen.gotcha.transit.util.LocalDataHelper;

import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Keeps the latest fix and the nearest city ID in a private preference file. The static getters
 * read the same file, so callers need no instance.
 */
public class LocationService implements LocationListener {

	public static final String TAG = "LocationService";
	
	private static final int MIN_UPDATE_SECONDS = 15;
	private static final int MIN_UPDATE_DISTANCE = 10;
	
	private static Criteria mCriteria;

	private Context mContext;
	private SharedPreferences mPref;
	private LocationManager mLocMgr;
	
	static {
		// One Criteria object is shared by every instance, for both the best-provider lookup and
		// the fallback provider list.
		mCriteria = new Criteria();
		mCriteria.setAccuracy(Criteria.ACCURACY_FINE);
		mCriteria.setPowerRequirement(Criteria.POWER_LOW);
		mCriteria.setCostAllowed(true);
		mCriteria.setAltitudeRequired(false);
		mCriteria.setBearingRequired(false);
		mCriteria.setSpeedRequired(false);
	}
	
	
	public LocationService(Context context) {
		mContext = context;
		mPref = context.getSharedPreferences(PREF_CURRENT_LOC, Context.MODE_PRIVATE);
		mLocMgr = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}
	
	/**
	 * Refresh my location and file the latest location to sharedPreference and the nearest city id.
	 * 
	 * <p/>This method is a one-shot locating action
	 * 
	 */
	public void refreshMyLocation() {
		
		DebugHelper.debugLog(TAG, "Refresh Location..");
		
		Location mLoc = null;
		
		try {
			// Only enabled providers are considered. If none is best, the loop takes the first
			// provider that has any cached fix.
			String provider = mLocMgr.getBestProvider(mCriteria, true);
			if (provider != null)
				mLoc = mLocMgr.getLastKnownLocation(provider);
			else {
				List<String> providers = mLocMgr.getProviders(mCriteria, true);
				if (providers != null) {
					for (String p : providers) {
						mLoc = mLocMgr.getLastKnownLocation(p);
						if (mLoc != null) break;
					}
				}
			}
			
			// Returning here still runs the finally block, which skips the save because mLoc is
			// null.
			if (mLoc == null)
				return;			
			
		} catch (Exception e) {
			if (DebugHelper.checkOpen()) e.printStackTrace();
		} finally {
			// Saving in finally keeps a fix found before an exception. The stored city ID is
			// written back unchanged, since no geocoding happens here.
			if (mLoc != null)
				saveMyLocation(mLoc, mPref.getInt(PREF_NEAREST_CITY_ID, 1));
		}
		
	}
	
	public void setListenser() {
		List<String> providers = mLocMgr.getAllProviders();
		for (String p : providers) {
			// Registers on every provider, enabled or not, for updates every 15 s (15 * 1000 ms)
			// or 10 m. One listener serves them all, so removeUpdates(this) drops every
			// registration.
			mLocMgr.requestLocationUpdates(p, MIN_UPDATE_SECONDS * 1000L, MIN_UPDATE_DISTANCE, this);
		}
	}
	
	public void removeUpdates() {
		if (mLocMgr != null) mLocMgr.removeUpdates(this);
	}
	
	@Override
	public void onLocationChanged(final Location location) {
		
		// First, check last location and save location
		saveMyLocation(location, mPref.getInt(PREF_NEAREST_CITY_ID, 1));
		
		// Geocoding runs on its own thread. It and the callback thread can both call
		// saveMyLocation, which is synchronized.
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				// Second, call geocoder and save again.
				Map<Integer, String> cities = LocalDataHelper.getCityData(mContext);
				int cityId = mPref.getInt(PREF_NEAREST_CITY_ID, 1);
				Geocoder geocoder = new Geocoder(mContext, Locale.TAIWAN);
				List<Address> addresses; 
				try {
					// An empty result or a null admin area throws inside the try. cityId then
					// keeps the stored value, and the fix is saved again.
					addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
					String city = addresses.get(0).getAdminArea();
					city = LocalDataHelper.getNewCityName(city);
					
					// If no city name matches, the previous city ID is kept.
					for (int id : cities.keySet()) {
						if (city.equals(cities.get(id))) {
							cityId = id;
							break;
						}
					}
				} catch (Exception e) {
					Log.v(TAG, "", e);
				}
				
				saveMyLocation(location, cityId);
			}
			
		}).start();
		
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}
	
	/** sharedPreference key for my location */
	private static final String PREF_CURRENT_LOC = "pref_current_loc";
	
	/** sharedPreference key for my coordinate - latitude */
	private static final String PREF_CURRENT_LOC_LATITUDE = "dLatitude";
	
	/** sharedPreference key for my coordinate - longitude */
	private static final String PREF_CURRENT_LOC_LONGITUDE = "dLongitude";
	
	/** sharedPreference key for update time of my coordinate */
	private static final String PREF_CURRENT_LOC_UPDATE_TIME = "lUpdateTime";
	
	/** sharedPreference key for the nearest city ID from my current location */
	private static final String PREF_NEAREST_CITY_ID = "nNearestCityID";
	
	/**
	 * Get my latest latitude info where is stored in the sharedPreference
	 * 
	 * @param ctx interface for global information about an application environment
	 * 
	 * @see Context
	 * 
	 * @return latest location - latitude
	 */
	public static double getLatitude(Context ctx) {
		SharedPreferences pref = ctx.getSharedPreferences(PREF_CURRENT_LOC, Context.MODE_PRIVATE);
		// The value is stored as a float, so the returned double has only float precision. The
		// default applies until a fix is saved.
		return pref.getFloat(PREF_CURRENT_LOC_LATITUDE, 25.027285F);
	}
	
	/**
	 * Get my latest longitude info where is stored in the sharedPreference
	 * 
	 * @param ctx interface for global information about an application environment
	 * 
	 * @see Context
	 * 
	 * @return latest location - longitude
	 */
	public static double getLongitude(Context ctx) {
		SharedPreferences pref = ctx.getSharedPreferences(PREF_CURRENT_LOC, Context.MODE_PRIVATE);
		return pref.getFloat(PREF_CURRENT_LOC_LONGITUDE, 121.52226F);
	}
	
	/**
	 * Get ID of the nearest city from my latest location
	 * 
	 * @param ctx interface for global information about an application environment
	 * 
	 * @see Context
	 * 
	 * @return nearest city ID
	 */
	public static int getNearestCityID(Context ctx) {
		SharedPreferences pref = ctx.getSharedPreferences(PREF_CURRENT_LOC, Context.MODE_PRIVATE);
		// Returns 1 when nothing has been saved yet.
		return pref.getInt(PREF_NEAREST_CITY_ID, 1);
	}
	
	/**
	 * Write my current location info into sharedPreference.
	 * 
	 * @param location Location helper class, get latitude, longitude and update time here
	 * @param nearestCityId nearest city ID from my location
	 * 
	 * @see Location
	 */
	synchronized void saveMyLocation(Location location, int nearestCityId) {
		
		long fixTime = location.getTime();
		// Defaulting to fixTime lets the first save always pass.
		long curtime = mPref.getLong(PREF_CURRENT_LOC_UPDATE_TIME, fixTime);
		
		// Older fixes are dropped. Equal times pass, which lets the geocoder thread re-save the
		// same fix with its city ID.
		if (fixTime < curtime) return;
		
		// Narrowed to float because the values are stored with putFloat.
		float latitude = (float) location.getLatitude();
		float longitude = (float) location.getLongitude();
		
		String provider = location.getProvider();
		
		Log.v(TAG, "Location provider: " + provider);
		Log.v(TAG, "Location accuracy: " + location.getAccuracy());
		Log.v(TAG, "Location fix time: " + fixTime);
		
		SharedPreferences.Editor edit = mPref.edit();
		edit.putFloat(PREF_CURRENT_LOC_LATITUDE, latitude);
		edit.putFloat(PREF_CURRENT_LOC_LONGITUDE, longitude);
		edit.putLong(PREF_CURRENT_LOC_UPDATE_TIME, location.getTime());
		edit.putInt(PREF_NEAREST_CITY_ID, nearestCityId);
		edit.commit();
	}
}
