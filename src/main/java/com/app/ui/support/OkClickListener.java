package com.app.ui.support;

import android.content.DialogInterface;

import com.tortafen.gotcha.transit.UiBrowser;

/**
 * OK on the browser's "no internet" dialog: leaves the browser.
 */
public class OkClickListener implements DialogInterface.OnClickListener {
    private final UiBrowser browser;

    public OkClickListener(UiBrowser browser) {
        this.browser = browser;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        browser.returnToMain();
    }
}
