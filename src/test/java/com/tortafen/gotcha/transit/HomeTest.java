package com.tortafen.gotcha.transit;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.TextView;
import com.tortafen.gotcha.transit.historyfavorite.FavMainActivity;
import com.tortafen.gotcha.transit.historyfavorite.HistoryMainActivity;
import com.tortafen.gotcha.transit.settings.SettingsMainListActivity;
import com.tortafen.gotcha.transit.settings.StopAlarmListActivity;
import com.tortafen.gotcha.transit.timetable.FeedbackActivity;
import com.tortafen.gotcha.transit.timetable.StationSearchActivity;
import com.tortafen.gotcha.transit.timetable.TimetableMainActivity;
import com.tortafen.gotcha.transit.transit.TransitInputActivity;
import com.tortafen.gotcha.transit.widget.MainButton;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The home menu behind the licence check, its quit and no-network dialogs, and the settings list. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    private final android.app.Application app = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void server() {
        standin.TransitServer.start();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private AlertDialog latestDialog() {
        idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void homeButtonsEachStartTheirScreen() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNull(ShadowDialog.getLatestDialog());
        int[] ids = {R.id.button_stationSearch, R.id.button_transit, R.id.button_timetable, R.id.button_favorites,
                R.id.button_history, R.id.button_alarm, R.id.button_feedback, R.id.button_settings};
        int[] labels = {R.string.main_btn_station_search, R.string.main_btn_transit, R.string.main_btn_timetable,
                R.string.main_btn_favorite, R.string.main_btn_history, R.string.main_btn_alarm, R.string.main_btn_feedback,
                R.string.main_btn_settings};
        Class<?>[] screens = {StationSearchActivity.class, TransitInputActivity.class, TimetableMainActivity.class,
                FavMainActivity.class, HistoryMainActivity.class, StopAlarmListActivity.class, FeedbackActivity.class,
                SettingsMainListActivity.class};
        for (int i = 0; i < ids.length; i++) {
            MainButton button = main.findViewById(ids[i]);
            assertEquals(app.getString(labels[i]), button.getText().toString());
            button.performClick();
            Intent next = AppStart.nextStartedInApp();
            assertEquals(screens[i].getName(), next.getComponent().getClassName());
            assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, next.getFlags());
            Activity screen = Robolectric.buildActivity(screens[i].asSubclass(Activity.class), next).setup().get();
            idle();
            assertFalse(screens[i].getName(), screen.isFinishing());
        }
    }

    @Test
    public void backAsksToQuit() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        AlertDialog quit = latestDialog();
        assertEquals(app.getString(R.string.dialog_quit_app_hint, app.getString(R.string.app_name)),
                shadowOf(quit).getMessage().toString());
        quit.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(main.isFinishing());
        main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(main.isFinishing());
    }

    @Test
    public void noNetworkOffersWirelessSettings() {
        shadowOf((ConnectivityManager) app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        Robolectric.buildActivity(MainActivity.class).setup();
        AlertDialog hint = latestDialog();
        assertEquals(app.getString(R.string.dialog_enable_network_hint_title), shadowOf(hint).getTitle().toString());
        hint.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Settings.ACTION_WIRELESS_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
    }

    /** Reaches the settings list from the timetable's settings menu, as the app does. */
    private ListView settingsList() {
        TimetableMainActivity timetable = Robolectric.buildActivity(TimetableMainActivity.class).setup().get();
        assertTrue(shadowOf(timetable).clickMenuItem(4));
        assertEquals(MainActivity.class.getName(), AppStart.nextStartedInApp().getComponent().getClassName());
        assertTrue(shadowOf(timetable).clickMenuItem(1));
        Intent intent = AppStart.nextStartedInApp();
        assertEquals(SettingsMainListActivity.class.getName(), intent.getComponent().getClassName());
        Activity settings = Robolectric.buildActivity(SettingsMainListActivity.class, intent).setup().get();
        ListView list = settings.findViewById(R.id.list);
        assertEquals(3, list.getAdapter().getCount());
        return list;
    }

    @Test
    public void aboutShowsTheVersion() throws Exception {
        ListView list = settingsList();
        assertEquals(app.getString(R.string.about_gotcha_transit, app.getString(R.string.app_name)), list.getAdapter().getItem(1));
        list.performItemClick(null, 1, 1);
        AlertDialog about = latestDialog();
        assertTrue(about.isShowing());
        String version = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
        assertEquals(app.getString(R.string.about_software_version, version),
                ((TextView) about.findViewById(R.id.about_version_name)).getText().toString());
    }

    @Test
    public void forumFallsBackToTheWebAndNoticeOpensInTheBrowser() {
        ListView list = settingsList();
        // No app takes fb:// here, a browser takes http: the forum's web address opens instead.
        shadowOf(app).checkActivities(true);
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new android.content.pm.ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse(app.getString(R.string.facebook_forum_url))), browser);
        list.performItemClick(null, 0, 0);
        assertEquals(app.getString(R.string.facebook_forum_url), shadowOf(app).getNextStartedActivity().getDataString());
        shadowOf(app).checkActivities(false);
        list.performItemClick(null, 2, 2);
        Intent notice = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, notice.getAction());
        assertEquals("http://www.transit-app.example/member/tpgovinfo.html", notice.getDataString());
    }
}
