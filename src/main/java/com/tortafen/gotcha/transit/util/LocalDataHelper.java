/*
 * Keeps app data in two SharedPreferences files: a raw-data file holding lookup tables copied from
 * bundled assets plus a saved suggestion list, and a separate cache file of JSON array strings
 * addressed by key. The four lookup getters go through getMapData, which copies the asset named by
 * the key into the raw-data file via saveData and turns the stored two-array JSON into an ordered
 * id-to-name map. Missing or unparsable suggestions and cache entries come back as empty results.
 * clear and clearCache each wipe only their own file.
 */
package com.tortafen.gotcha.transit.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class LocalDataHelper {
	
	/**
	 * Each lookup-table key is also the name of the asset file getAssetsData reads, and the
	 * preference key its copy is stored under.
	 */
	private static final String KEY_CITY_DATA = "city_data_v20101225";
	private static final String KEY_TOWN_DATA = "town_data_v20101225";
	private static final String KEY_LONGDST_COMPANY = "longdst_company";
	private static final String KEY_FERRY_COMPANY = "ferry_company";
	private static final String KEY_TRANSIT_SUGGESTION = "transit_suggestion";
	private static final String PREF_LOCAL_DATA = "LocalRawData";
	
	private static final String PREF_LOCAL_CACHE = "LocalCache";
	public static final String KEY_FERRY_CACHE = "ferry_cache";
	public static final String KEY_HSR_CACHE = "hsr_cache";
	public static final String KEY_TRAIN_CACHE = "train_cache";
	public static final String KEY_AIRLINE_CACHE = "airline_cache";
	public static final String KEY_METRO_CACHE = "metro_cache";
	
	public static LinkedHashMap<Integer, String> getCityData(Context context) {
		return getMapData(context, KEY_CITY_DATA);	
	}
	
	public static LinkedHashMap<Integer, String> getTownData(Context context) {
		return getMapData(context, KEY_TOWN_DATA);
	}
	
	public static LinkedHashMap<Integer, String> getLongDstCompany(Context context) {
		return getMapData(context, KEY_LONGDST_COMPANY);
	}
	
	public static LinkedHashMap<Integer, String> getFerryCompany(Context context) {
		return getMapData(context, KEY_FERRY_COMPANY);
	}
		
	/**
	 * Builds a new map on each call with codes 1 to 3 and then 11 to 17, kept in that insertion
	 * order; no stored data is read.
	 */
	public static LinkedHashMap<Integer, String> getDateType() {
		
		LinkedHashMap<Integer, String> typeMap = new LinkedHashMap<Integer, String>();
		typeMap.put(1, "平日    ");
		typeMap.put(2, "假日    ");
		typeMap.put(3, "每日    ");
		typeMap.put(11, "星期一");
		typeMap.put(12, "星期二");
		typeMap.put(13, "星期三");
		typeMap.put(14, "星期四");
		typeMap.put(15, "星期五");			
		typeMap.put(16, "星期六");
		typeMap.put(17, "星期日");		

		return typeMap;
	}
	
	/**
	 * Only the four listed names change; any other input comes back unchanged, and a null argument
	 * fails on equals.
	 */
	public static String getNewCityName(String oldName) {
		
		if(oldName.equals("台北縣")) oldName = "新北市";
		else if(oldName.equals("台中縣")) oldName = "台中市";
		else if(oldName.equals("台南縣")) oldName = "台南市";
		else if(oldName.equals("高雄縣")) oldName = "高雄市";

		return oldName;
	}
	
	/**
	 * For those four cities the town name's last character is replaced by a fixed suffix, so a
	 * three-character name keeps its first two characters; an empty town name passes through.
	 */
	public static String getNewTownName(String oldCityName, String oldTownName) {

		if(oldCityName.equals("台北縣")||oldCityName.equals("台中縣")||oldCityName.equals("台南縣")||oldCityName.equals("高雄縣"))
			if(oldTownName.length()>0)
				oldTownName = oldTownName.substring(0, oldTownName.length()-1) + "區";

		return oldTownName;
	}
	
	public static List<String> getTransitSuggestions(Context context) {
		
		JSONArray jsonArr = getJSONData(context, KEY_TRANSIT_SUGGESTION);
		List<String> data = new ArrayList<String>();
		
		int length = jsonArr.length(); 
		for (int i = 0; i < length; i++) {
			// Elements that getString cannot read are dropped silently, so the list may be shorter
			// than the stored array.
			try {
				data.add(jsonArr.getString(i));
			} 
			catch (JSONException e) {
			}
		} 
		
		return data;
	}
	
	public static List<String> putTransitSuggestions(Context context, List<String> suggestions) {

		LocalDataHelper.saveData(context, KEY_TRANSIT_SUGGESTION, new JSONArray(suggestions).toString()); 		
		return suggestions;
	}
	
	protected static void update(Context context) {
	}
		
	/**
	 * Also removes saved suggestions and the stored asset copies; the cache file is untouched.
	 */
	public static void clear(Context context) {
		
		SharedPreferences pref = context.getSharedPreferences(PREF_LOCAL_DATA, Context.MODE_PRIVATE);
		pref.edit().clear().commit();
	}
	
	private static LinkedHashMap<Integer, String> getMapData(Context context, String key) {
		
		SharedPreferences pref = context.getSharedPreferences(PREF_LOCAL_DATA, Context.MODE_PRIVATE);
		// The default argument is evaluated before getString runs, so every call reads the asset
		// and stores it under key, and that fresh copy is what comes back; only when the asset
		// cannot be opened is the earlier stored value, or else "", returned.
		String data = pref.getString(key, getAssetsData(context, key));
		
		JSONArray arrayID;
		JSONArray arrayName;
		try {
			JSONArray jsonArray = new JSONArray(data);
			arrayID = jsonArray.getJSONArray(0);
			arrayName = jsonArray.getJSONArray(1);
		} 
		catch (JSONException e) {
			e.printStackTrace();
			// Malformed or empty data gives an empty map rather than an exception.
			arrayID = new JSONArray();
			arrayName = new JSONArray();
		}
		
		LinkedHashMap<Integer, String> map = new LinkedHashMap<Integer, String>();
		
		// Pairs ids and names by index: [[5,7],["A","B"]] gives 5 to "A" and 7 to "B"; an id with
		// no name at its index is logged and skipped, and a repeated id keeps its first position
		// but takes the later name.
		int length = arrayID.length();
		for (int i = 0; i < length; i++) {
			try {
				map.put(arrayID.getInt(i), arrayName.getString(i));
			} 
			catch (JSONException e) {
				e.printStackTrace();
			}	 			
		}
		
		return map;
	}
	
	private static String getAssetsData(Context context, String key) {
		
		InputStream is;
		
		try {
			is = context.getAssets().open(key);
		} 
		catch (IOException e) {
			e.printStackTrace();
			return "";
		}
				
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		
		try {			
			int c;  
			while((c=is.read()) != -1) {  
				baos.write(c);  
			}  
		} 
		catch (IOException e) {
			e.printStackTrace();
		}

		// Decoded with the platform default charset; a read error above keeps whatever bytes were
		// read so far.
		String data = new String(baos.toByteArray());
		
		try {
			is.close();
			baos.close();
		} 
		catch (IOException e) {
			e.printStackTrace();
		}
		
		return saveData(context, key, data);
	}
	
	private static JSONArray getJSONData(Context context, String key) {
		
		SharedPreferences pref = context.getSharedPreferences(PREF_LOCAL_DATA, Context.MODE_PRIVATE);
		String data = pref.getString(key, "");
		
		JSONArray result; 
		try {
			result = new JSONArray(data);
		} 
		catch (JSONException e) {
			result = new JSONArray();
		}
		
		return result;
	}
	
	private static String saveData(Context context, String key, String data) {
		
		SharedPreferences pref = context.getSharedPreferences(PREF_LOCAL_DATA, Context.MODE_PRIVATE);
		pref.edit().putString(key, data).commit();
		
		return data;
	}
	
	public static JSONArray getCache(Context context, String key) {
		
		SharedPreferences pref = context.getSharedPreferences(PREF_LOCAL_CACHE, Context.MODE_PRIVATE);
		String data = pref.getString(key, "");
		
		JSONArray result; 
		try {
			result = new JSONArray(data);
		} 
		catch (JSONException e) {
			result = new JSONArray();
		}
		
		return result;
	}
	
	/**
	 * Stored as given without checking that it is JSON; getCache turns anything that does not
	 * parse as an array into an empty array.
	 */
	public static String saveCache(Context context, String key, String data) {
		
		SharedPreferences pref = context.getSharedPreferences(PREF_LOCAL_CACHE, Context.MODE_PRIVATE);
		pref.edit().putString(key, data).commit();
		
		return data;
	}
	
	public static void clearCache(Context context) {
		
		SharedPreferences pref = context.getSharedPreferences(PREF_LOCAL_CACHE, Context.MODE_PRIVATE);
		pref.edit().clear().commit();
	}

}
