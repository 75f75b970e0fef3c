package com.app.ui.support;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.tortafen.gotcha.transit.UiBrowser;

/**
 * Keeps the browser's links inside it, and refreshes its menu from the history when a page has loaded.
 */
public class BrowserWebViewClient extends WebViewClient {
    private final UiBrowser browser;

    public BrowserWebViewClient(UiBrowser browser) {
        this.browser = browser;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        return false;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        browser.hasLoaded = true;
        UiBrowser.updateMenu(browser);
    }
}
