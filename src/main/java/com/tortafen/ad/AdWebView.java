/*
 * Shows one ad page in a WebView, using a URL that carries device data. The constructor gathers
 * the device facts through AdUtility into static fields, sets the view's height from the screen's
 * shorter side, installs settings and clients, then loads. refresh joins the fields into one
 * string, passes it through AdUtility.encodeString and appends the result to URL_REX. Link clicks
 * go to an ACTION_VIEW intent instead of loading inside the view. A load error swaps in a local
 * asset page and schedules one refresh after AD_RELOAD_TIME. Because the fields are static,
 * setters or a new instance change the next link of every AdWebView.
 */
package com.tortafen.ad;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.tortafen.ad.exception.AdKeyIsNullExeception;
import com.tortafen.gotcha.transit.util.DebugHelper;

import java.util.HashMap;

public class AdWebView extends WebView implements IAd{

	private static String mAppID			= DEFAULT_APP_ID_NAME;		// 唯一廠商ID
	/**
	 * Never reassigned, so every link carries 1 as its device type.
	 */
	private static int mDeviceType 			= TYPE_BOOLEAN_TRUE;		// 是否為平板電腦：0:手機 、1:平板
	private static int mPlatformType 		= TYPE_PLATFORM_ANDROID;	// 系統平台類型：1:iPhone、2:Android平台
	private static int mAppSourceType 		= TYPE_BOOLEAN_FALSE;		// APP來源： 0:Apple App Store、1:google android market、2:hami Apps
	private static int mQueryCatogory 		= TYPE_CATOGORY_DEFAULT;	// 查詢的廣告是屬於哪一類型：100:飲食(咖啡廳/小吃。。。)
	private static int mADType 				= TYPE_BOOLEAN_FALSE;		// 廣告類型：0: 網站、1:電話(動作)、2:GOOGLE地圖、3:GOOGLE Navi回應
	private static int mLocationType 		= TYPE_LOCATION_SRC_UKNOW;	// 取得位置方式
	private static int mScreenOrientation 	= TYPE_BOOLEAN_FALSE;		// 螢幕方向：1:直、2:橫				
		
	private static String mLocation;			// java:> + "," + lon; EX:[LAT,LON] "25.11111,121.22222"
	private static String mLat;					// 裝置的緯度：格式：[double] 122.201202
	private static String mLon; 				// 裝置的經度：格式：[double] 122.201202
	private static String mDeviceName; 			// 手機的型號名稱：ex: Sony Ericsson Mini Elm(X10 mini)
	private static String mDeviceID;			// 手機ID：為目前裝置的序號，例如imei,MEID...
	private static String mScreenSize; 			// 手機螢幕大小(寬與高)
	private static String mMobileOperatorsName; // 電信業者名：fareastone(遠傳)
	private static String mOsVersion; 			// I裝置的OS版本: ex:Android 2.3
	private static String mAPIVersion;			// API版本
	
	/**
	 * Static, so across all instances at most one delayed reload is pending. onReceivedError sets
	 * it and rReload clears it after refreshing.
	 */
	private static boolean bReload = false;
	private static int mAD_Height=0;
	/**
	 * Maps the shorter screen side in pixels to the ad height, 15% of that side: 320 gives 48,
	 * 1080 gives 162, and 768 gives 115 after truncation. Key 0 is the fallback.
	 */
	private static HashMap<Integer,Integer> mSizeMap = new HashMap<Integer,Integer>();
	
	private Runnable rReload = new Runnable() {

        public void run() {
        	refresh();
        	bReload = false;
        }
    };
    
	private WebChromeClient myWebChromeClient = new WebChromeClient() {
		public void onProgressChanged(WebView view, int newProgress) {
	
		}
	};
	/**
	 * shouldOverrideUrlLoading always returns true, so the view never follows a link itself. If no
	 * activity can handle the URL, startActivity throws ActivityNotFoundException.
	 */
	private WebViewClient myWebViewClient = new WebViewClient(){
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Log.v(AdUtility.TAG,"01 shouldOverrideUrlLoading()");
			if (mContext != null) {
				Log.v(AdUtility.TAG,"shouldOverrideUrlLoading():"+url);				
				Intent intent = new Intent(
						android.content.Intent.ACTION_VIEW, Uri	.parse(url));
				mContext.startActivity(intent);
			}
			return true;
		}
		
		public void onPageFinished(WebView view, String url){
			
			Log.v(AdUtility.TAG,"onPageFinished()");
			
			// This also runs when the local fallback page from stopLoading finishes loading.
			if (runHideView != null) {
				runHideView.run();
			}
		}
		
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl){
			stopLoading();
			
			// Errors that arrive while a reload is already scheduled add no further posts.
			if(!bReload)
			{				
				bReload = true;
				view.postDelayed(rReload, AD_RELOAD_TIME);
			}
		}
	};
	
	
	private Context mContext;
	static{
		mSizeMap.put(240	, 	36);		
		mSizeMap.put(320	, 	48);
		mSizeMap.put(480	, 	72);
		mSizeMap.put(600	, 	90);
		mSizeMap.put(540	, 	81);
		mSizeMap.put(768	, 	115);
		mSizeMap.put(1080	, 	162);
		mSizeMap.put(1440	, 	216);
		mSizeMap.put(0		, 	115);	// 找不到
		
	}

	public AdWebView(Context ctx) {
		super(ctx);
		mContext = ctx;
		
		// The order matters: mScreenSize must be set before getHeightForScreenSize, mAD_Height
		// before settingInit builds the layout params, and the clients before refresh loads. The
		// constructor also overwrites any value set by earlier setter calls.
		mAppID = mContext.getPackageName();								// 程式包名
		mPlatformType = AdUtility.getPlatformType();							//系統平台類型：1:iPhone、2:Android平台
		mQueryCatogory = AdUtility.getCatogoryType(); 
		mDeviceID = AdUtility.getDeviceID(ctx); 										
		mScreenSize = AdUtility.getScreenSize(mContext);
		mDeviceName = AdUtility.getDeviceName(); 
		mLocation = AdUtility.getLocation(mContext);
		mLat = AdUtility.getLat(mContext);
		mLon = AdUtility.getLon(mContext); 
		mAppSourceType = TYPE_APP_SOURCE_ANDROID_MARKET; 
		mMobileOperatorsName = AdUtility.getMobileOperatorName(mContext); 
		mOsVersion = AdUtility.getDeviceVersion(); 
		mAPIVersion = "1.0.0.0";
		mAD_Height = getHeightForScreenSize(mScreenSize);	//取得高度設定(BY螢幕大小)
		settingInit();
		refresh();

	}
	
	/**
	 * 設定此webView的調式ID
	 * @param id
	 */
	public void setAppID(String id){
		// These setters change only the shared static value. The new value takes effect on the
		// next refresh or reload, not at once.
		mAppID = id;
	}
	
	/**
	 * 設定此webView的QueryCatogory (詳見 IAD TYPE_CATOGORY_FOOD =100;飲食 TYPE_CATOGORY_DRINK =200;飲食 )
	 * @param type
	 */
	public void setQueryCatogory(int type){
		mQueryCatogory = type;
	}
	
	/**
	 * 設定app軟體來源設定(0: APPLE 商城、1:Android 商城 、2:哈密Apps)
	 * @param type
	 */
	public void setAppSourceType(int type){
		mAppSourceType = type;
	}
	
	public void refresh() {
		loadUrl(getLink());
		setBackgroundColor(AD_LOADING_BG_COLOR);
	}	

	@Override
	public void stopLoading() {
		// Overridden without calling super: "stopping" replaces the content with the bundled local
		// page.
		loadUrl(URL_LOCAL_ADDRESS);
		setBackgroundColor(AD_LOADING_BG_COLOR);
	}
	
	private Runnable runHideView = null; 
	
	private void settingInit(){
		
		// The height is the pixel value taken from mSizeMap, and the width fills the parent.
		setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, mAD_Height));
		getSettings().setDomStorageEnabled(true);
		getSettings().setBuiltInZoomControls(false);
		getSettings().setPluginState(WebSettings.PluginState.OFF);
		setWebChromeClient(myWebChromeClient);
		setWebViewClient(myWebViewClient);
		setScrollContainer(false);
		clearCache(true);
		setHorizontalScrollBarEnabled(false);
		setVerticalScrollBarEnabled(false);
		getSettings().setJavaScriptEnabled(true);
		setVerticalScrollBarEnabled(false);
	}
	
	/**
	 * The fields are joined with no separators except the ",LAT=" and ",LON=" labels, e.g. ID "0",
	 * platform 2, OS "2.3" and screen "480x800" start as "022.3480x800,LAT=…". The whole string is
	 * then XOR-encoded and Base64-encoded.
	 */
	private String getLink() throws AdKeyIsNullExeception {
		StringBuilder sb = new StringBuilder();
		sb.append("" + mDeviceID);				//手機ID
		sb.append("" + mPlatformType); 			//系統平台類型
		sb.append("" + mOsVersion); 			//作業系統版本
		sb.append("" + mScreenSize); 			//螢幕大小
		sb.append(",LAT=" + mLat); 				//緯度
		sb.append(",LON=" + mLon); 				//經度                        
		sb.append("" + mLocationType); 			//位置取得方式
		sb.append("" + mMobileOperatorsName);	//電信業者
		sb.append("" + mAppID);					//APP ID
		sb.append("" + mQueryCatogory);			//查詢型別
		sb.append("" + mAppSourceType); 		//App來源(市場or hami)
		sb.append("" + mDeviceName); 			//手機型號
		sb.append("" + mDeviceType); 			//裝置類型：平版or手機
		sb.append("" + mAPIVersion);			//API版本
//----------------------------------------------------------------------------------------------
		String data = sb.toString();
	
		data = AdUtility.encodeString(data);
		
		return URL_REX + data;
	}
	
	/**
	 * 依螢幕寬高中較小的一邊取得廣告高度,找不到則用預設值
	 */
	private int getHeightForScreenSize(String mSize){
		
		int AD_Height;
		int minSide;		
		
		// For "480x800" the shorter side is 480, which maps to 72. A side not in the map, such as
		// 720, makes get return null; unboxing that throws NullPointerException, which falls back
		// to key 0 (115). Malformed input that fails to parse or split is not caught.
		String[] strValues = mSize.split("x");		
		
		try{			
			if(Integer.parseInt(strValues[0]) < Integer.parseInt(strValues[1]))
				minSide = Integer.parseInt(strValues[0]);
			else
				minSide = Integer.parseInt(strValues[1]);
			
			DebugHelper.debugLog(AdUtility.TAG, "minSide:"+minSide);
			
			AD_Height = mSizeMap.get(minSide);
		}
		catch(NullPointerException ne){
			AD_Height = mSizeMap.get(0);
		}

		DebugHelper.debugLog(AdUtility.TAG, "AD_Height:"+AD_Height);
		
		return AD_Height;
	}

	public void setOnPageFinishEvent(Runnable rHideView) {
		// Stored for this instance and run on every page finish until it is replaced.
		runHideView = rHideView;
	}
	
	
}
