/*
 * Drives the app's start under Robolectric. AppStart.launch follows the launcher from
 * PermissionActivity, while openingStarts sets the package versionName, builds OpeningActivity,
 * lets two seconds of main-looper time pass and pops the next started intent. Only the versionName
 * string changes between the edition cases, and it decides which licence activity or screen
 * OpeningActivity goes to next. Macro.IS_PASS_VAILD is a static flag that outlives a test, so it
 * is cleared before each test and again inside the no-check test. Each dialog check reads
 * ShadowDialog's latest dialog, so it must come right after the step that shows that dialog.
 */
package com.tortafen.gotcha.transit;

import static com.tortafen.gotcha.transit.Screens.find;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import com.tortafen.gotcha.transit.util.Macro;
import java.time.Duration;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The start: launcher, permissions, splash and the licence check of each edition. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private final android.app.Application app = RuntimeEnvironment.getApplication();

    @Before
    public void reset() {
        // Static, so a value set by an earlier test would otherwise carry into the next one.
        Macro.IS_PASS_VAILD = false;
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_PHONE_STATE);
    }

    private void setVersion(String versionName) {
        // Writes into the PackageInfo that the shadow package manager keeps, so the app's later
        // lookups of its own versionName return this value.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = versionName;
    }

    private String textOf(int id) {
        return app.getString(id);
    }

    /** Starts OpeningActivity for an edition and returns the class of the activity it starts next, after the splash. */
    private Intent openingStarts(String versionName) {
        setVersion(versionName);
        Robolectric.buildActivity(OpeningActivity.class).setup();
        // Robolectric's main looper is paused, so nothing posted runs by itself. idleFor moves its
        // clock two seconds and runs all work due by then; a start posted with a longer delay
        // would not be seen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Pops the oldest started intent, or gives null when nothing was started. Because it pops,
        // each later call sees only starts made after this one.
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void launcherEndsAtUnlicensedDialogOfMarketPro() throws Exception {
        // With true, launch ends at MarketLicenseCheck; with false, as in the next test, it stays
        // at PermissionActivity.
        Activity last = AppStart.launch(new Intent(app, PermissionActivity.class), true);
        assertEquals(com.tortafen.MarketLicenseCheck.class, last.getClass());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(textOf(R.string.market_unlicensed_dialog_body), shadowOf(dialog).getMessage().toString());
        assertEquals(textOf(R.string.market_buy_button), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        // A refusal must leave both the flag and Macro.checkPassCode false.
        assertFalse(Macro.IS_PASS_VAILD);
        assertFalse(Macro.checkPassCode(app));
    }

    @Test
    public void deniedPermissionStopsTheStart() throws Exception {
        Activity last = AppStart.launch(new Intent(app, PermissionActivity.class), false);
        assertEquals(PermissionActivity.class, last.getClass());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(textOf(R.string.dialog_permission_denied_text), shadowOf(dialog).getMessage().toString());
        // The OK click posts its work, so the looper is idled before checking that
        // PermissionActivity is finishing.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(last.isFinishing());
    }

    @Test
    public void editionsWithLicenceChecksEndRefused() throws Exception {
        // Hami Pro: its forwarder refuses and never reaches OpeningActivity again.
        Intent hami = openingStarts("1.2.1.0");
        // CheckLicense is built with the very intent OpeningActivity sent, so it sees the same
        // extras.
        assertEquals(com.tortafen.CheckLicense.class.getName(), hami.getComponent().getClassName());
        Activity check = Robolectric.buildActivity(com.tortafen.CheckLicense.class, hami).setup().get();
        assertTrue(check.isFinishing());
        // Null because the CheckLicense intent was already popped and the finishing checker starts
        // nothing else.
        assertNull(shadowOf(app).getNextStartedActivity());
        // FET: no store client, so the checker helps acquire and goes no further.
        Intent fet = openingStarts("1.0.1.0");
        assertEquals(com.tortafen.CheckLicenseFET.class.getName(), fet.getComponent().getClassName());
        Robolectric.buildActivity(com.tortafen.CheckLicenseFET.class, fet).setup();
        assertNull(shadowOf(app).getNextStartedActivity());
        // Samsung Pro: the invalid-licence dialog.
        Intent samsung = openingStarts("1.4.1.0");
        assertEquals(com.tortafen.SamsungCheckLicense.class.getName(), samsung.getComponent().getClassName());
        Robolectric.buildActivity(com.tortafen.SamsungCheckLicense.class, samsung).setup();
        // The refusal dialog appears only after posted work runs, hence the idle before reading
        // it.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(textOf(R.string.SamsungApp_unlicensed_dialog_body),
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        assertFalse(Macro.IS_PASS_VAILD);
        assertFalse(Macro.checkPassCode(app));
    }

    @Test
    public void editionsWithoutChecksGoToMainOrTerms() {
        Intent next = openingStarts("1.1.0.0");
        assertTrue(Macro.IS_PASS_VAILD);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // Cleared so the next start has to set the flag on its own again.
        Macro.IS_PASS_VAILD = false;
        // With no network the terms of use show first; "I have read it" goes on to MainActivity.
        shadowOf((ConnectivityManager) app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        // Null: while the terms dialog is up, OpeningActivity has not started anything.
        assertNull(openingStarts("1.3.0.0"));
        AlertDialog terms = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(textOf(R.string.dialog_terms_of_use_title), shadowOf(terms).getTitle().toString());
        // The terms text is the first child of the ScrollView inside the dialog's custom view, and
        // it is passed to Screens.assertLightOnDark together with the dialog.
        Screens.assertLightOnDark(terms, (android.widget.TextView) find(terms.findViewById(android.R.id.custom), android.widget.ScrollView.class).getChildAt(0));
        terms.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // "Never show again" checked: the next start goes straight on to MainActivity.
        find(terms.getWindow().getDecorView(), android.widget.CheckBox.class).setChecked(true);
        // The network is still absent, yet this start goes to MainActivity without showing the
        // terms.
        assertEquals(MainActivity.class.getName(), openingStarts("1.3.0.0").getComponent().getClassName());
    }
}
