/*
 * Collects device and app facts (model, screen size, requested orientation, a hardware ID, network
 * operator code, OS release, coordinates from LocationService) and packs them for ad requests.
 * getFullAdUploadInfo copies these getters into the class's static fields, writes them as one JSON
 * object and returns it Base64-encoded. encodeString and decodeString pair a repeating-key XOR
 * over HASH_KEY with Base64; AdWebView uses encodeString to build its request URL. The static
 * fields are shared by the whole process and are overwritten on every getFullAdUploadInfo call.
 * Any getter that measures the screen needs a Context that is really an Activity.
 */
package com.tortafen.ad;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import com.tortafen.ad.util.Base64;
import com.tortafen.ad.util.Base64DecoderException;
import com.tortafen.ad.util.LocationService;

import org.json.JSONException;
import org.json.JSONStringer;

public class AdUtility implements IAd{	

	static double latid;
	static double longid;
	
	static final String TAG = "ADView";
	static final boolean DEBUG = false;
	
	/**
	 * getFullAdUploadInfo refills these on each call, but mDeviceType and mLocationType are never
	 * reassigned in this class, so the JSON always carries their defaults, 0 for both.
	 */
	private static String mAppID			= DEFAULT_APP_ID_NAME;		// 唯一廠商ID
	private static int mDeviceType 			= TYPE_BOOLEAN_FALSE;		// 是否為平板電腦：0:手機 、1:平板
	private static int mPlatformType 		= TYPE_PLATFORM_ANDROID;	// 系統平台類型：1:iPhone、2:Android平台
	private static int mAppSourceType 		= TYPE_BOOLEAN_FALSE;		// APP來源： 0:Apple App Store、1:google android market、2:hami Apps
	private static int mQueryCatogory 		= TYPE_CATOGORY_DEFAULT;	// 查詢的廣告是屬於哪一類型：100:飲食(咖啡廳/小吃。。。)
	private static int mADType 				= TYPE_BOOLEAN_FALSE;		// 廣告類型：0: 網站、1:電話(動作)、2:GOOGLE地圖、3:GOOGLE Navi回應
	private static int mLocationType 		= TYPE_LOCATION_SRC_UKNOW;	// 取得位置方式
	private static int mScreenOrientation 	= TYPE_BOOLEAN_FALSE;		// 螢幕方向：1:直、2:橫				
		
	private static double mLat;					// 裝置的緯度
	private static double mLon; 				// 裝置的經度
	private static String mDeviceName; 			// 手機的型號名稱：ex: Sony Ericsson Mini Elm(X10 mini)
	private static String mDeviceID;			// 手機ID：為目前裝置的序號，例如imei,MEID...
	private static String mScreenSize; 			// 手機螢幕大小(寬與高)
	private static String mMobileOperatorsName; // 電信業者名：fareastone(遠傳)
	private static String mOsVersion; 			// I裝置的OS版本: ex:Android 2.3
	private static String mLocation;			// java:> + "," + lon; EX:[LAT,LON] "25.11111,121.22222"
	private static String mAPIVersion;			// API版本
	
	public static String getDeviceName(){
		
		return android.os.Build.MODEL;
	}
	
	
	
	/**
	 * Each call asks LocationService again; nothing is cached here.
	 */
	public static double getLatDouble(Context context){
		return LocationService.getLatitude(context);
	}
	
	public static double getLonDouble(Context context){
		return LocationService.getLongitude(context);
	}
	
	public static String getLat(Context context){
		
		// The double is turned into text by String.valueOf, so 25.5 becomes "25.5".
		return String.valueOf(LocationService.getLatitude(context));
	}
	
	public static String getLon(Context context){
		return String.valueOf(LocationService.getLongitude(context));
	}
	
	
	
	/**
	 * 取得目前廣告要搜尋的類別
	 * 100:飲食(咖啡廳/小吃。。。) 
	 */
	public static int getCatogoryType(){
		
		// Always returns TYPE_CATOGORY_DEFAULT, which is 0, and not the food category 100.
		return TYPE_CATOGORY_DEFAULT;
	}
	
	/**
	 * 回傳 系統平台類型：1:iPhone、2:Android平台	
	 * 
	 */
	public static int getPlatformType(){
		
		return TYPE_PLATFORM_ANDROID;
	}
	
	/**
	 * 取得目前手機螢幕寬與高以 x 相接的字串
	 * ex: width=240, height=320 → 240x320
	 */
	public static String getScreenSize(Context ctx){
	
		String result ;
		int width = 0;
		int height = 0;
		// The Context is cast to Activity to reach its window, so any other kind of Context throws
		// ClassCastException.
		DisplayMetrics metrics = new DisplayMetrics();
		
		((Activity)ctx).getWindowManager().getDefaultDisplay().getMetrics(metrics);
		 width = metrics.widthPixels;
		 height = metrics.heightPixels;
		 
		 
		 // A 480-pixel-wide, 800-pixel-high display gives "480x800", the form that
		 // AdWebView.getHeightForScreenSize splits on "x".
		 result = width + "x" + height;
		
		return result;

	}
	
	/**
	 * 取得目前手機的螢幕方向
	 * 1:直 2:橫
	 * @return
	 */
	public static int getDeviceOrientation(Activity ctx){
		
		// This reads the orientation the Activity requested, not how the device is held. Every
		// value other than SCREEN_ORIENTATION_PORTRAIT, including unspecified or sensor-driven,
		// maps to landscape (2).
		int result = ctx.getRequestedOrientation();
		if(result == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
		{
			result = TYPE_SCREEN_ORIENTATION_PORT; //直
		}
		else
			result = TYPE_SCREEN_ORIENTATION_LAND; //橫
		
		return result;
		
	}
	
	
	/**
	 * 取得任一個硬體ID
	 * 
	 * 1. IMEI，如果我們的手機又有打電話的功能，則一定需要這個 ID。
		所以幾乎所有的 Android 手機都有這個 ID。
		2. MAC address，在這年頭，你的 Android 手機也都有 Wifi 介面吧？已經匯流排的時代，USB 網路卡等等也都是便宜的東西。
		所以如果用上了 Wifi 介面的話，一定會有對應的 MAC address。
		3. 如果上面兩項都搞不定的話，就回傳 "0"。
	 */
	public static String getDeviceID(Context ctx){
	
		String result = null;
		
		
		TelephonyManager mTelephonyMgr = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE); 
		// getDeviceId may return null, and only then is the Wi-Fi MAC address tried.
		result = mTelephonyMgr.getDeviceId();
		
		//沒imei 取mac address
		if(result==null){
			WifiManager wifiMan = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
			WifiInfo wifiInf = wifiMan.getConnectionInfo();
			result = wifiInf.getMacAddress();
			if(result !=null){
				
				// A MAC of six colon-separated pairs becomes 12 characters, and the loop then
				// appends two "0"s so the ID is 14 long.
				result = result.replaceAll(":", ""); //拿掉冒號
				
				while(result.length() <14){
					result += "0";
				}
			}
		}
		
		// The null check and the empty check together mean the result is never null or empty; "0"
		// stands in for both.
		if(result==null){
			result = "0";
		}
		
		if(result!=null && result.equals("")){
			result = "0";
		}
		
		return result;
	}
	
	/**
	 * 取得電信業者名(遠傳或中華電信> )
	 * @param ctx
	 * @return
	 */
	public static String getMobileOperatorName(Context ctx) {
		String result = null;
		TelephonyManager mTelephonyMgr = (TelephonyManager) ctx
				.getSystemService(Context.TELEPHONY_SERVICE);
		
		// getNetworkOperator gives the numeric MCC+MNC code rather than a display name, and it is
		// empty when the device is not registered on a network.
		result = mTelephonyMgr.getNetworkOperator();
		if(result.equals("")){
			result = "0";
		}
		
		return result;
	}
	
	/**
	 * 回傳OS SDK 版號
	 * @return
	 */
	public static String getDeviceVersion() {
		return Build.VERSION.RELEASE;
	}
	
	
	/**
	 * 取得目前位置，唯二分別為本人現在位置的  lat  long
	 * @param ctx
	 * @return
	 */
	public static String getLocation(Context ctx) {
		String result = null;
		double lat,lon;
		
		 lat = LocationService.getLatitude(ctx);
		 lon = LocationService.getLongitude(ctx);
		// Two doubles joined by a comma, e.g. 25.1 and 121.2 give "25.1,121.2".
		result =  lat + "," + lon;
		return result;
	}
	
	/**
	 * 用於AD web 的資料編碼(Base64)
	 */
	public static String encodeForFullAd(String data) {
		String result = null;
		
	
		// A null input gives a null result. Otherwise the string's bytes in the platform default
		// charset are Base64-encoded.
		if(data!=null){
			byte[] btdata = data.getBytes();
			result = "";
			result +=  Base64.encode(btdata);
		}

		
		
		return result;
	}
	
	/**
	 * 用於網站AD(google AD) 的資料加密
	 */
	public static String encodeString(String content) {
		String result = null;

		if(content!=null){
			byte[] btd = content.getBytes();
			String Skey = HASH_KEY;
			byte[] btkey = null;
			try {
				// Here the key is HASH_KEY Base64-decoded to bytes.
				btkey = Base64.decode(Skey);
			} catch (Base64DecoderException e) {
				e.printStackTrace();
			}
			
			byte[] result2 = btd.clone(); // 建立傳回值byte[]
			int size = btd.length;
			int keysize = btkey.length;
			// The key repeats over the input: with a key of k bytes, input index k uses key byte 0
			// again, index k+1 uses key byte 1, and so on.
			for (int i = 0; i < size; i++) {
				int idx = i % keysize;
				result2[i] = (byte) (btd[i] ^ btkey[idx]); // 將來源與加密鑰匙進行xor，產生的byte即為加密後的值
			}
			
			// Base64 turns the XOR bytes, which can be any value, into text that can be appended
			// to the request URL.
			result = Base64.encode(result2);
			
		}
		return result;

	}
	
	/**
	 * 用於網站AD(google AD) 的資料解密
	 */	
	public static String decodeString(String content){
		
		StringBuilder sb = new StringBuilder();
		byte[] result = null;
		byte[] btd;
		try {
			// If content is not valid Base64, the exception is thrown before the loop, so the
			// method returns an empty string.
			btd = Base64.decode(content);
		
		// Here the key is the raw bytes of HASH_KEY, not a Base64 decoding of it.
		byte[] btkey = HASH_KEY.getBytes();
		result = btd.clone(); // 建立傳回值byte[]
		int size = btd.length;
		int keysize = btkey.length;
		for (int i = 0; i < size; i++) {
			int idx = i % keysize;
			result[i] = (byte) (btd[i] ^ btkey[idx]); // 將來源與鑰匙進行xor，產生的byte即為解密後的值
			// Each byte is cast to char on its own, so only single-byte characters come back as
			// they were.
			sb.append((char)result[i]);
		}
		
		} catch (Base64DecoderException e) {
			e.printStackTrace();
		}

		return sb.toString();
	}
	
	/**
	 * 取得完整AD影像顯示時所需的資料JSON 格式
	 * @param ctx
	 * @return
	 */
	public static String getFullAdUploadInfo(Context ctx) {
		
		
		// The Context must be an Activity because getScreenSize casts it. Every call refreshes
		// these shared statics.
		mAppID = ctx.getApplicationContext().getPackageName();								// 程式包名
		mPlatformType = AdUtility.getPlatformType();							//系統平台類型：1:iPhone、2:Android平台
		mQueryCatogory = AdUtility.getCatogoryType(); 
		mDeviceID = AdUtility.getDeviceID(ctx); 										
		mScreenSize = AdUtility.getScreenSize(ctx);
		mDeviceName = AdUtility.getDeviceName(); 
		mLat = AdUtility.getLatDouble(ctx);
		mLon = AdUtility.getLonDouble(ctx); 
		mAppSourceType = TYPE_APP_SOURCE_ANDROID_MARKET; 
		mMobileOperatorsName = getMobileOperatorName(ctx); 
		mOsVersion = AdUtility.getDeviceVersion(); 
		mAPIVersion = "1.0.0.0";
		
		
////////////////////build json///////////////////
		JSONStringer jsonText;
			
		String result = null;
		
		try {
			// Keys are written in this fixed order. PlatformType, Lat, Lon and the other int or
			// double fields go in as JSON numbers, the rest as strings.
			jsonText = new JSONStringer();
			jsonText.object();
			jsonText.key("PlatformType");  jsonText.value(mPlatformType);
			jsonText.key("Version");  jsonText.value(mOsVersion);
			jsonText.key("ScreenSize");  jsonText.value(mScreenSize);
			jsonText.key("DeviceID");  jsonText.value(mDeviceID);
			jsonText.key("Lat"); jsonText.value(mLat);
			jsonText.key("Lon"); jsonText.value(mLon);
			jsonText.key("LocationType"); jsonText.value(mLocationType);
			jsonText.key("MobileOperators"); jsonText.value(mMobileOperatorsName);
			jsonText.key("AppID"); jsonText.value(mAppID);
			jsonText.key("QueryCatogory"); jsonText.value(mQueryCatogory);
			jsonText.key("AppSourceType"); jsonText.value(mAppSourceType);
			jsonText.key("DeviceName"); jsonText.value(mDeviceName);
			jsonText.key("DeviceType"); jsonText.value(mDeviceType);
			jsonText.key("APIVersion"); jsonText.value(mAPIVersion);
			jsonText.endObject();
			result = jsonText.toString();

		} catch (JSONException e1) {
			// On a JSONException, result stays null, and encodeForFullAd(null) returns null to the
			// caller.
			e1.printStackTrace();
		}
		
		return encodeForFullAd( result);
		
	}
	
	
}
