/*
 * Constants shared by the ad classes, which implement this interface to use them without
 * qualification: the XOR key, loading background colour, reload delay in milliseconds, default app
 * ID, numeric codes for platform, app source, category, orientation, action, location source and
 * true/false flags, the request URL prefix and the local fallback page.
 */
package com.tortafen.ad;

public interface IAd {
	/**
	 * AdUtility's encodeString and decodeString both derive their XOR key from this string.
	 */
	String HASH_KEY = "3yx98YgeoaFe5zRI";
	int AD_LOADING_BG_COLOR = android.graphics.Color.TRANSPARENT;
	int AD_RELOAD_TIME = 10000;
	String DEFAULT_APP_ID_NAME ="0";
	
	int TYPE_PLATFORM_IPHONE =1;	// 系統平台類型：1:iPhone、2:Android平台
	int TYPE_PLATFORM_ANDROID =2;
	int TYPE_PLATFORM_WP7 =3;
	
	int TYPE_APP_SOURCE_APPLE_APP_STORE =0;	 // APP來源： 0:Apple App Store、1:google android market、2:hami Apps
	int TYPE_APP_SOURCE_ANDROID_MARKET = 1;	
	int TYPE_APP_SOURCE_HAMI_APPS =2;
	
	int TYPE_CATOGORY_DEFAULT =0;
	int TYPE_CATOGORY_FOOD=100;				// 查詢的廣告是屬於哪一類型：100:飲食(咖啡廳/小吃。。。)
	int TYPE_CATOGORY_DRINK=200;			// 查詢的廣告是屬於哪一類型：200:飲食(飲料)
	
	int TYPE_SCREEN_ORIENTATION_PORT= 1;	//螢幕方向：1:直	
	int TYPE_SCREEN_ORIENTATION_LAND= 2;	//螢幕方向：2:橫	
	
	int TYPE_ACTION_MODE_WEBSITE = 0;	// 廣告類型：0: 網站、1:電話(動作)、2:GOOGLE地圖、3:GOOGLE Navi回應
	int TYPE_ACTION_MODE_PHONECALL = 1;	
	int TYPE_ACTION_MODE_GOOGLE_SHOWMAP = 2;	
	int TYPE_ACTION_MODE_GOOGLE_NAVI = 3;	
	
	int TYPE_LOCATION_SRC_UKNOW = 0; 	// 取得位置方式
	int TYPE_LOCATION_SRC_WIFI = 1;		
	int TYPE_LOCATION_SRC_3G = 2;		
	int TYPE_LOCATION_SRC_GPS = 3;	
	
	int TYPE_BOOLEAN_FALSE = 0;			// 是否為平板電腦：0:手機 、1:平板
	int TYPE_BOOLEAN_TRUE = 1;
	
	String URL_REX = "http://ads.example/ad.aspx?data="; 
	/**
	 * Loaded by AdWebView.stopLoading whenever a load error occurs.
	 */
	String URL_LOCAL_ADDRESS = "file:///android_asset/local_ad.htm";
	
}
