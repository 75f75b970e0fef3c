/*
 * Shows a web page in a WebView, with a menu whose back and forward items follow the page history.
 * onCreate styles the action bar and reads the URL, title and origin from the launching Intent's
 * extras. It then configures the WebView and its clients and loads the page only when a network is
 * available. The Menu given to onCreateOptionsMenu is kept in a field so updateMenu can rebuild it
 * later. The Back key, the leave item and the home item all go through returnToMain, which uses
 * comeFrom to choose whether to reopen MainActivity.
 */
package com.tortafen.gotcha.transit;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.app.MenuHelper;
import com.app.ui.support.BrowserChromeClient;
import com.app.ui.support.BrowserWebViewClient;
import com.app.ui.support.OkClickListener;
import com.app.ui.support.base.activity.BaseActivity;

/**
 *
 * UI For openning a webView
 */
public class UiBrowser extends BaseActivity {

    public NetworkInfo networkInfo;
    public int comeFrom;
    public ProgressBar progressBar;
    public WebView webView;
    public String pageTitle;
    public String browserUrl;
    /**
     * Starts at 0, so the first menu built by onCreateOptionsMenu uses that value until updateMenu
     * picks one of its four.
     */
    public int menuFlags = 0;
    public Menu menu;
    public boolean hasLoaded = false;

    /**
     * Rebuilds the kept menu from the WebView history: back and forward gives 1024, back only
     * gives 2048, forward only gives 4096 and neither gives 8192. The value is stored in
     * menuFlags, so a later onCreateOptionsMenu uses it too. Does nothing until onCreate has set
     * webView and onCreateOptionsMenu has set menu.
     */
    public static void updateMenu(UiBrowser activity) {
        if (activity.menu != null && activity.webView != null) {
            if (activity.webView.canGoBack() == true && activity.webView.canGoForward() == true) {
                activity.menuFlags = 1024;

                activity.menu.clear();
                MenuHelper.createMenu(activity, activity.menu, activity.menuFlags);
            } else if (activity.webView.canGoBack() == true && activity.webView.canGoForward() == false) {
                activity.menuFlags = 2048;

                activity.menu.clear();
                MenuHelper.createMenu(activity, activity.menu, activity.menuFlags);
            } else if (activity.webView.canGoBack() == false && activity.webView.canGoForward() == true) {
                activity.menuFlags = 4096;

                activity.menu.clear();
                MenuHelper.createMenu(activity, activity.menu, activity.menuFlags);
            } else {
                activity.menuFlags = 8192;

                activity.menu.clear();
                MenuHelper.createMenu(activity, activity.menu, activity.menuFlags);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // NoSuchMethodError is caught so that a missing action bar method does not stop the
        // activity; the rest of onCreate still runs.
        try {
            ActionBar actionBar = getActionBar();
            if (actionBar != null) {
                int bgColor = getResources().getColor(android.R.color.transparent);
                actionBar.setIcon(new ColorDrawable(bgColor));
                int actionbarbackgroundColor = getResources().getColor(R.color.action_bar_background);
                actionBar.setBackgroundDrawable(new ColorDrawable(actionbarbackgroundColor));
                actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_TITLE);

                actionBar.setHomeButtonEnabled(false);
                actionBar.setDisplayShowTitleEnabled(true);
                actionBar.setDisplayUseLogoEnabled(true);
                actionBar.setDisplayShowHomeEnabled(true);
                actionBar.setDisplayHomeAsUpEnabled(false);
            }
        } catch (NoSuchMethodError e) {
            e.printStackTrace();
        }

        setContentView(R.layout.ui_browser);

        // With no extras, the URL is empty and comeFrom is 0, which makes returnToMain reopen
        // MainActivity, and pageTitle stays null. With extras but no BrowserUrl key, getString
        // yields null.
        Bundle parameters = getIntent().getExtras();
        if (parameters == null) {
            this.browserUrl = "";
            this.comeFrom = 0;
        } else {
            this.browserUrl = parameters.getString("BrowserUrl");
            this.comeFrom = parameters.getInt("comeFromWhere", 0);
            this.pageTitle = parameters.getString("page_title_name");
        }

        this.progressBar = (ProgressBar) findViewById(R.id.progressBar);
        this.webView = (WebView) findViewById(R.id.webview);

        // -------------- set webView start
        this.progressBar.getProgressDrawable().setColorFilter(
                getResources().getColor(R.color.progress_horizontal_color),
                android.graphics.PorterDuff.Mode.SRC_IN);

        this.progressBar.getIndeterminateDrawable().setColorFilter(
                getResources().getColor(R.color.progress_horizontal_color),
                android.graphics.PorterDuff.Mode.SRC_IN);

        WebSettings settings = this.webView.getSettings();
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        settings.setJavaScriptEnabled(true);
        // Wide viewport with overview mode loads the page zoomed out to fit its full width; pinch
        // zoom stays on while the on-screen zoom buttons are hidden.
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        settings.setRenderPriority(WebSettings.RenderPriority.HIGH);

        settings.setCacheMode(WebSettings.LOAD_DEFAULT);

        settings.setDomStorageEnabled(true);

        this.webView.setWebChromeClient(new BrowserChromeClient(this));
        this.webView.setWebViewClient(new BrowserWebViewClient(this));
        // -------------- set webView end

        // -------------- check internet connection
        this.networkInfo = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE))
                .getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when no network is active, so both tests are needed.
        // Without a network the page is never loaded, and the dialog cannot be dismissed with Back
        // because it is not cancelable.
        if (this.networkInfo != null && this.networkInfo.isAvailable()) {
            this.webView.loadUrl(this.browserUrl);
        } else {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.web_no_internet)
                    .setMessage(R.string.web_no_internet_msg)
                    .setPositiveButton(R.string.web_ok,
                            new OkClickListener(this))
                    .setCancelable(false).show();
        }
    }

    @Override
    public String getPageName() {
        return "web browser頁";
    }

    public void returnToMain() {
        // comeFromWhere == 1: just close without reopening MainActivity
        if (this.comeFrom != 1) {
            Intent intent = new Intent(this, MainActivity.class);
            // FLAG_ACTIVITY_CLEAR_TOP clears the activities above an existing MainActivity instead
            // of stacking another copy on top of this one.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Only the first Menu is kept, so updateMenu keeps rebuilding that same object even if the
        // framework passes another one later.
        if (this.menu == null) {
            this.menu = menu;
        }

        MenuHelper.createMenu(this, menu, this.menuFlags);
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // returnToMain already finishes the activity; the event is still passed to super,
            // which handles Back as well.
            this.returnToMain();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);

        int itemId = item.getItemId();
        // Navigation items act on the WebView history; the menu itself changes only through
        // updateMenu.
        switch (itemId) {
            case MenuHelper.ITEM_FORWARD:
                this.webView.goForward();
                break;
            case MenuHelper.ITEM_BACK:
                this.webView.goBack();
                break;
            case MenuHelper.ITEM_RELOAD:
                this.webView.reload();
                break;
            case MenuHelper.ITEM_LEAVE:
            case android.R.id.home:
                this.returnToMain();
                break;
        }
        // true is returned for every item, including ids not handled above.
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
