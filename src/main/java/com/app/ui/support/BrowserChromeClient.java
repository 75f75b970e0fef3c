package com.app.ui.support;

import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.tortafen.gotcha.transit.UiBrowser;

/**
 * Shows the loading progress of the browser's page in its progress bar, and the page's title.
 */
public class BrowserChromeClient extends WebChromeClient {
    private final UiBrowser browser;

    public BrowserChromeClient(UiBrowser browser) {
        this.browser = browser;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        browser.progressBar.setProgress(newProgress);
        browser.progressBar.setVisibility(newProgress < 100 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onReceivedTitle(WebView view, String title) {
        browser.setTitle(browser.pageTitle != null ? browser.pageTitle : title);
    }
}
