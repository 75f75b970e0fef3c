/*
 * Activity base class for screens that share one LocationService, stored in
 * MainActivity.mLocationService. It also provides static helpers that the list, map and tab base
 * classes call. Subclasses opt in to location handling through protected flags, which onCreate
 * reads, so a subclass must set them before calling super.onCreate. The flags then decide whether
 * onResume refreshes the location and registers a listener, and whether onPause removes it.
 * attachAd inserts an ad banner into an activity's content view, but only while the static flag
 * set by setAdBannerEnabled is true.
 */
package com.tortafen.gotcha.transit.ui.framework;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tortafen.ad.AdWebView;
import com.tortafen.gotcha.transit.LocationService;
import com.tortafen.gotcha.transit.MainActivity;
import com.tortafen.gotcha.transit.util.DebugHelper;

public class BaseActivity extends Activity {

    private static final String TAG = "BaseActivity";
    private ImageView mIcon;
    private TextView mTitle;
    /**
     * Static, so one switch covers every activity; attachAd does nothing while it is false.
     */
    private static boolean mIsAdBannerEnabled = false;

    public static boolean isAdBannerEnabled() {
        return mIsAdBannerEnabled;
    }

    private static final long RELOAD_TIME_INTERVAL = 10 * 60 * 1000; // 10 min

    public static View.OnClickListener onTitleIconClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        }
    };
    /**
     * Static, holding the banner and container from the most recent attachAd; every call
     * overwrites them.
     */
    private static View mAdLayout = null;
    private static RelativeLayout mRelativeLayout = null;
    /**
     * mUseLocationListenerFirst makes the first onResume skip the refresh that onCreate has just
     * done; every later resume refreshes.
     */
    protected boolean mLocationServiceEnabled = false;
    protected boolean mLocationListenerEnabled = false;
    protected boolean mUseLocationListenerFirst = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        DebugHelper.debugLog("LocationService", "===========================");
        DebugHelper.debugLog("LocationService", "Create...");

        // The shared service is created lazily, with the first opting-in activity as its context,
        // and is then reused.
        if (BaseActivity.this.mLocationServiceEnabled) {
            // Create a LocationService
            if (MainActivity.mLocationService == null) {
                DebugHelper.debugLog("LocationService",
                        "Create New LocationService...");
                MainActivity.mLocationService = new LocationService(
                        BaseActivity.this);
            }
            MainActivity.mLocationService.refreshMyLocation();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        DebugHelper.debugLog("LocationService", "Resuming...");


        if (BaseActivity.this.mLocationServiceEnabled) {
            if (this.mUseLocationListenerFirst == false) {
                // using last known location first
                MainActivity.mLocationService.refreshMyLocation();
            } else {
                this.mUseLocationListenerFirst = false;
            }


            // Use location listener to receive the latest GPS Location.
            if (BaseActivity.this.mLocationListenerEnabled) {
                DebugHelper.debugLog("LocationService", "+SetListener...");
                // Registered here and removed in onPause under the same two flags; keep both
                // conditions in step so that every registration has a matching removal.
                MainActivity.mLocationService.setListenser();
            }
        }

    }

    @Override
    protected void onStart() {
    	super.onStart();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Disable location listener.
        if (BaseActivity.this.mLocationServiceEnabled
                && BaseActivity.this.mLocationListenerEnabled) {
            DebugHelper.debugLog("LocationService",
                    "+Remove LocationUpdate....");
            DebugHelper.debugLog("LocationService",
                    "- - - - - - - - - - - - - - ");
            MainActivity.mLocationService.removeUpdates();
        }

    }

    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        setTitle(mTitle, title, color);

    }

    public static void setAdBannerEnabled(boolean enable) {
        mIsAdBannerEnabled = enable;
    }

    /**
     * A null TextView is ignored, and a color of 0 leaves the text color unchanged.
     */
    public static void setTitle(TextView title, CharSequence text, int color) {
        if (title != null) {
            title.setText(text);
            if (color != 0) {
                title.setTextColor(color);
            }
        }
    }

    /**
     * Depth-first dump of the view tree to the verbose log. Each level adds one tab to the prefix,
     * and each line shows the view and its id.
     */
    public static void traverse(String prefix, ViewGroup view) {
        if (view == null) return;

        if (prefix == null) {
            prefix = "";
        }

        Log.v("BaseActivity", prefix + view.toString() + ": " + view.getId());
        if (view.getChildCount() != 0) {
            for (int i = 0; i < view.getChildCount(); ++i) {
                View child = view.getChildAt(i);
                if (child instanceof ViewGroup) {
                    traverse(prefix + "\t", (ViewGroup) child);
                } else {
                    Log.v("BaseActivity", prefix + "\t" + child.toString() + ": " + child.getId());
                }
            }
        }
    }

    public static void attachAd(final Context context) 
   {
    	// The context must be an Activity, and the cast happens before the try. Child activities,
    	// such as those embedded in a TabActivity, are skipped, so the banner is added only to
    	// top-level windows.
    	if (mIsAdBannerEnabled && context != null && ((Activity) context).isChild() == false) 
    	{
    		Window window = ((Activity) context).getWindow();
    		if (window != null)
    		{
        		ViewGroup layout = (ViewGroup) window.getDecorView();
	            try 
	            {
	                DebugHelper.debugLog(TAG, "attachAd()");
					// The content view's first child becomes the host. If it is missing or is not
					// a ViewGroup, the exception is printed and no banner is added.
					ViewGroup parent = (ViewGroup) ((ViewGroup) layout.findViewById(android.R.id.content))
							.getChildAt(0);
	
					DebugHelper.debugLog(TAG, "parent.getId():" + parent.getId());
					traverse(null, parent);
	
	                DebugHelper.debugLog(TAG, "mRelativelayout");
	                // The container fills its parent and keeps its children at the bottom.
	                mRelativeLayout = new RelativeLayout(context);
	                mRelativeLayout.setGravity(Gravity.BOTTOM);
	                mRelativeLayout.setLayoutParams(new LinearLayout.LayoutParams(
	                        LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
	  
	                DebugHelper.debugLog(TAG, "mAdLayout");
	                mAdLayout = new AdWebView(context);
					// The banner stays hidden until its page-finished callback shows it and
					// removes the placeholder.
					mAdLayout.setVisibility(View.GONE);

	                // Local placeholder shown until the ad page has finished loading
                	final WebView webViewTemp = new WebView(context);
					webViewTemp.setLayoutParams(mAdLayout.getLayoutParams());
                	webViewTemp.loadUrl("file:///android_asset/local_ad.htm");
					webViewTemp.setScrollContainer(false);
					webViewTemp.setVerticalScrollBarEnabled(false);
					webViewTemp.setBackgroundColor(0);
	                	
                	// This attach's own banner and container, which a later attachAd replaces in the fields.
                	final View adLayout = mAdLayout;
                	final RelativeLayout relativeLayout = mRelativeLayout;
                    ((AdWebView) mAdLayout)
                    	.setOnPageFinishEvent(new Runnable() {
                    		public void run() 
                    		{
                    			adLayout.setVisibility(View.VISIBLE);
                    			if (webViewTemp != null)
                    			{
                    				DebugHelper.debugLog(TAG, "mRelativelayout.removeView(webViewTemp);");
                    				relativeLayout.removeView(webViewTemp);
                    			}
                    		}
	                    });
	                DebugHelper.debugLog(TAG, "addView...");
					// The placeholder is added first, so the banner, added later, is drawn on top
					// of it.
					mRelativeLayout.addView(webViewTemp);
					mRelativeLayout.addView(mAdLayout);
	                // The container is appended as the last child of the host view.
	                parent.addView(mRelativeLayout);
	            } catch (Exception e) {
	                e.printStackTrace();
	            }
    		}
        }
    }

    private static void removeAd(View view) {
        if (view != null) {
            ViewParent vp = view.getParent();
            if (vp != null && vp instanceof ViewGroup) {
                ViewGroup parent = (ViewGroup) vp;
                parent.removeView(view);
            }
        }
    }
}
