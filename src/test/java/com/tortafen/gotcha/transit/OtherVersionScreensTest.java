package com.tortafen.gotcha.transit;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.Menu;
import com.tortafen.gotcha.transit.util.Macro;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

/** The screens from another version: UiBrowser and transit.MarketLicenseCheck, started as the app would. */
@RunWith(RobolectricTestRunner.class)
public class OtherVersionScreensTest {
    private final android.app.Application app = RuntimeEnvironment.getApplication();
    private static final String URL = "http://www.transit-app.example/notice.htm";

    private UiBrowser startBrowser() {
        Intent intent = new Intent(app, UiBrowser.class).putExtra("BrowserUrl", URL).putExtra("page_title_name", "公告");
        return Robolectric.buildActivity(UiBrowser.class, intent).setup().get();
    }

    @Test
    public void browserLoadsTheUrlAndItsMenuFollowsTheHistory() {
        UiBrowser browser = startBrowser();
        ShadowWebView web = shadowOf(browser.webView);
        assertEquals(URL, web.getLastLoadedUrl());
        Menu menu = browser.menu; // the options menu the framework had the browser build
        assertNull(menu.findItem(32768));
        assertNotNull(menu.findItem(131072));
        web.pushEntryToHistory(URL);
        web.pushEntryToHistory(URL + "?page=2");
        web.getWebViewClient().onPageFinished(browser.webView, URL);
        assertEquals(2048, browser.menuFlags);
        assertNotNull(menu.findItem(32768));
        assertNull(menu.findItem(16384));
        browser.onOptionsItemSelected(menu.findItem(32768));
        web.getWebViewClient().onPageFinished(browser.webView, URL);
        assertEquals(4096, browser.menuFlags);
        assertNull(menu.findItem(32768));
        assertNotNull(menu.findItem(16384));
        browser.onOptionsItemSelected(menu.findItem(131072));
        assertTrue(browser.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void browserWithoutNetworkShowsTheNoInternetDialog() {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        UiBrowser browser = startBrowser();
        assertNull(shadowOf(browser.webView).getLastLoadedUrl());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.web_no_internet_msg), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(browser.isFinishing());
    }

    @Test
    public void otherMarketLicenseCheckEndsRefusedWithNoPassCode() {
        Macro.IS_PASS_VAILD = false;
        MarketLicenseCheck check = Robolectric.buildActivity(MarketLicenseCheck.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertNull(app.getSharedPreferences("pref_pass_code", Context.MODE_PRIVATE).getString("PASS_CODE", null));
        assertFalse(Macro.IS_PASS_VAILD);
        assertNull(AppStart.nextStartedInApp());
        assertFalse(check.isFinishing());
    }
}
