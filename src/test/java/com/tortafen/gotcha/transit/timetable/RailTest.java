/*
 * Tests the train and high-speed rail search screens against the server that the class setup
 * starts, and unit-tests TrainLineListActivity's two static time helpers and the station picker
 * adapter. Its static helpers are shared with FlightFerryTest: next() builds whatever activity the
 * app started last, layout() gives a view a fixed size so that a ListView creates its row views,
 * rows() and texts() read the visible text of those rows, and open(), ok(), dialog() and tab()
 * drive form rows, dialogs and tabs. The form tests go from search form to result list to run
 * detail to station screen, each step reached through next(), so the order of steps matters.
 */
package com.tortafen.gotcha.transit.timetable;

import static com.tortafen.gotcha.transit.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ListActivity;
import android.app.TabActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;
import com.tortafen.gotcha.transit.R;
import com.tortafen.gotcha.transit.timetable.common.RouteInfoExActivity;
import com.tortafen.gotcha.transit.timetable.common.StationInfoActivity;
import com.tortafen.gotcha.transit.util.LocalDataHelper;
import com.tortafen.gotcha.transit.util.CommonExListAdapter;
import com.tortafen.gotcha.transit.util.FavSearchDBHelper;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Train and high-speed rail timetables against the stand-in server; the helpers serve FlightFerryTest too. */
@RunWith(RobolectricTestRunner.class)
public class RailTest {
    /**
     * Runs once before any screen asks for stations or runs.
     */
    @BeforeClass
    public static void server() { standin.TransitServer.start(); }

    /**
     * Runs every task queued on the main looper, so that dialogs and posted work are in place
     * before the next assertion.
     */
    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /** Waits for the activity the app starts next and builds it as the host would. */
    static Activity next() throws Exception {
        // peekNextStartedActivity waits without using up the intent; getNextStartedActivity then
        // takes it, so each started activity is built just once.
        waitUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // asSubclass throws if the started class is not an Activity; setup() takes the new
        // activity through create, start and resume.
        return Robolectric.buildActivity(Class.forName(i.getComponent().getClassName()).asSubclass(Activity.class), i).setup().get();
    }

    static <T extends View> T layout(T v) {
        // A ListView creates child views only for rows that fit its laid-out height, so an exact
        // 480 by 1600 size gives it room; rows below 1600 pixels never become children.
        v.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 480, 1600);
        return v;
    }

    /** The texts a list shows, one row a line. */
    static List<String> rows(ListView l) {
        // rows() reads only child views, so a row that does not fit in the laid-out height is left
        // out.
        layout(l);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < l.getChildCount(); i++) rows.add(texts(l.getChildAt(i)).trim());
        return rows;
    }

    static String texts(View v) {
        StringBuilder sb = new StringBuilder();
        // Each visible TextView adds its text and a space; for a row with "台北" and "08:00" this
        // gives "台北 08:00 ", which rows() trims.
        if (v.getVisibility() == View.VISIBLE && v instanceof TextView) sb.append(((TextView) v).getText()).append(' ');
        // A hidden ViewGroup is skipped with all of its children.
        for (int i = 0; v.getVisibility() == View.VISIBLE && v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
            sb.append(texts(((ViewGroup) v).getChildAt(i)));
        return sb.toString();
    }

    static void click(ListView l, int pos) {
        // Clicks the laid-out child at pos, so pos must be a row that fits on the 1600-pixel
        // screen.
        layout(l).performItemClick(l.getChildAt(pos), pos, pos);
    }

    /** The clickable form row that shows this summary. */
    static View row(View summary) {
        while (!summary.hasOnClickListeners()) summary = (View) summary.getParent();
        // The summary text has no listener of its own; walking up its parents reaches the form row
        // that handles the click.
        return summary;
    }

    /** Clicks the form row that shows this summary and gives the dialog it opens. */
    static AlertDialog open(View summary) {
        // The click shows a dialog only after the looper runs, so idle() comes before dialog()
        // reads the latest one.
        row(summary).performClick();
        idle();
        return dialog();
    }

    static void ok(AlertDialog d) {
        // The positive button confirms the dialog, and idling applies the choice to the form.
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    static AlertDialog dialog() { return (AlertDialog) ShadowDialog.getLatestDialog(); }

    /**
     * Switching the current tab first makes getCurrentView return that tab's content; the cast
     * needs a TabActivity.
     */
    static View tab(Activity a, int index) {
        TabHost th = ((TabActivity) a).getTabHost();
        th.setCurrentTab(index);
        return th.getCurrentView();
    }

    @Test
    public void trainSearchBetweenTwoStationsListsTheRunsOfThePeriodAndCarClasses() throws Exception {
        ActivityController<TrainSearchActivity> c = Robolectric.buildActivity(TrainSearchActivity.class).setup();
        TrainSearchActivity a = c.get();
        // The station lists arrive asynchronously, so the form is read once the departure adapter
        // exists.
        waitUntil(() -> a.adapDepart != null);
        assertEquals("台北", a.spDepart.getSelectedItem());  // the first station of the nearest city
        assertEquals("自強號、莒光號、區間車", a.textVehicles.getText().toString());
        // arrival: open 高雄市 in the station picker, which loads its stations, and pick one
        a.spArrival.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        // An ACTION_UP touch on the arrival spinner opens a dialog with an ExpandableListView of
        // cities.
        ExpandableListView picker = layout(find(dialog().getWindow().getDecorView(), ExpandableListView.class));
        assertEquals(Arrays.asList("台北市", "高雄市", "台中市"), rows(picker));
        // Clicking city row 1 expands 高雄市, which starts the load of its stations.
        picker.performItemClick(picker.getChildAt(1), 1, 1);
        waitUntil(() -> a.adapArrival.getChildrenCount(1) == 1);
        // Once expanded, flat row 2 is the first child of group 1.
        assertEquals("高雄", rows(picker).get(2));
        picker.performItemClick(picker.getChildAt(2), 2, 2);
        assertEquals("高雄", a.spArrival.getSelectedItem());
        // a Friday, the whole day, without 區間車
        DatePickerDialog date = (DatePickerDialog) open(a.textDayOfWeek);
        // DatePicker months count from 0, so month 5 shows as 06 in 2025-06-13.
        date.updateDate(2025, 5, 13);
        ok(date);
        // Item 3 of the time period list gives 全天.
        shadowOf(open(a.textTimePeriod)).clickOnItem(3);
        // Item 2 unticks 區間車 in the car class list, and ok() confirms the choice.
        shadowOf(open(a.textVehicles)).clickOnItem(2);
        ok(dialog());
        assertEquals("2025-06-13 全天 自強號、莒光號", a.textDayOfWeek.getText() + " " + a.textTimePeriod.getText() + " " + a.textVehicles.getText());

        a.findViewById(R.id.button_search).performClick();
        // The list's start is awaited but not taken, so pausing the form first matches the host's
        // order and lets the form cache its lists.
        waitUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        c.pause();  // the host pauses the search screen, which caches its lists
        ListActivity list = (ListActivity) next();
        assertEquals("搜尋：台北→高雄 2025-06-13 全天 ", list.getTitle().toString());
        assertEquals(Arrays.asList("[自強號]101次 06:30 - 10:40（4時10分） 844元", "[莒光號]501次 08:00 - 13:45（5時45分） 651元",
                "[自強號]105次 13:00 - 17:10（4時10分） 844元"), rows(list.getListView()));
        // save the search
        shadowOf(list).clickMenuItem(3);
        FavSearchDBHelper fav = new FavSearchDBHelper(list);
        // The stored params join the form's values with ';', among them both station names and the
        // date.
        assertEquals("7001;7003;台北;高雄;0;3;3;2025-06-13", fav.getDataByTitle("台北→高雄 2025-06-13 全天 ").params);
        fav.close();

        // a run's stations with their times, and its fare
        click(list.getListView(), 1);
        Activity run = next();
        assertTrue(run instanceof RouteInfoExActivity);
        assertEquals("[莒光號]501次", run.getTitle());
        ListView stations = find(tab(run, 0), ListView.class);
        // Each row shows a station with its time for this run.
        assertEquals(Arrays.asList("台北 08:00", "台中 10:30", "高雄 13:45"), rows(stations));
        // The fare tab shows start, end and price.
        assertEquals("台北 高雄 651", texts(tab(run, 1)).trim());
        click(stations, 1);
        Activity station = next();
        assertTrue(station instanceof StationInfoActivity);
        assertEquals("台中", station.getTitle());

        // the cached lists open the form again at once; one car class names itself in the list's title
        c.resume();
        // A new instance has stationsOfCity straight from the cache saved at pause: one list per
        // city, with 台中市 empty because it was never expanded.
        TrainSearchActivity again = Robolectric.buildActivity(TrainSearchActivity.class).setup().get();
        assertEquals(Arrays.asList(Arrays.asList("台北"), Arrays.asList("高雄"), Arrays.asList()), again.stationsOfCity);
        // Back on the first form, item 0 unticks 自強號, which leaves only 莒光號, and that one name
        // goes into the title.
        shadowOf(open(a.textVehicles)).clickOnItem(0);
        ok(dialog());
        a.findViewById(R.id.button_search).performClick();
        ListActivity one = (ListActivity) next();
        assertEquals("搜尋：台北→高雄 2025-06-13 全天 莒光號", one.getTitle().toString());
        assertEquals(1, one.getListView().getCount());
    }

    @Test
    public void trainFormLeftOrTurnedWhileLoadingCachesNothingAndLoadsAgain() throws Exception {
        // Holding serial tasks keeps the station load pending while the form is paused and
        // recreated.
        java.util.concurrent.CountDownLatch loading = holdSerialTasks();
        ActivityController<TrainSearchActivity> c = Robolectric.buildActivity(TrainSearchActivity.class).setup();
        c.pause();
        // Pausing before the load finishes leaves the cache empty.
        assertEquals(0, LocalDataHelper.getCache(c.get(), "train_cache").length());
        // The recreated instance starts a load of its own, which runs once the latch is released.
        c.resume().recreate();
        loading.countDown();
        TrainSearchActivity a = c.get();
        waitUntil(() -> a.adapDepart != null && a.spDepart.getSelectedItem() != null);
        assertEquals("台北", a.spDepart.getSelectedItem());
        assertEquals("自強號、莒光號、區間車", a.textVehicles.getText().toString());
    }

    @Test
    public void highSpeedRailBetweenTwoStations() throws Exception {
        HSRSearchActivity a = Robolectric.buildActivity(HSRSearchActivity.class).setup().get();
        // The station names come from an asynchronous load.
        waitUntil(() -> a.listStationNames != null);
        assertEquals(Arrays.asList("台北", "台中", "左營"), a.listStationNames);  // the whole line
        assertEquals("台北", a.spDepart.getSelectedItem());  // the nearest station
        a.spArrival.setSelection(1);
        // Item 2 of the time period list gives 晚上 in the title.
        shadowOf(open(a.textTimePeriod)).clickOnItem(2);
        a.findViewById(R.id.button_search).performClick();
        ListActivity list = (ListActivity) next();
        // The date is the one the form starts with, so only its shape is checked.
        assertTrue(list.getTitle().toString().matches("搜尋：台北→左營 \\d{4}-\\d\\d-\\d\\d 晚上"));
        assertEquals(Arrays.asList("0653 18:00 - 19:36（1時36分） 1490元"), rows(list.getListView()));
        click(list.getListView(), 0);
        Activity run = next();
        assertEquals(Arrays.asList("台北 18:00", "台中 18:48", "左營 19:36"), rows(find(tab(run, 0), ListView.class)));
        assertEquals("台北 左營 1490", texts(tab(run, 1)).trim());
    }

    @Test
    public void timePeriodsAndTripLengths() {
        // The first argument is minutes after midnight: 719 (11:59) is in period 0 and 720 (12:00)
        // is not; 1079 (17:59) is in period 1 but not in period 2.
        assertTrue(TrainLineListActivity.checkTimePeriod(719, 0));
        assertFalse(TrainLineListActivity.checkTimePeriod(720, 0));
        assertTrue(TrainLineListActivity.checkTimePeriod(1079, 1));
        assertFalse(TrainLineListActivity.checkTimePeriod(1079, 2));
        assertTrue(TrainLineListActivity.checkTimePeriod(5, 3));
        // From minute 600 to 645 is 45 minutes; from 1380 (23:00) to 30 (00:30) crosses midnight
        // and gives 90 minutes, shown as 1時30分.
        assertEquals("45分", TrainLineListActivity.getPeriodString(600, 645));
        assertEquals("1時30分", TrainLineListActivity.getPeriodString(1380, 30));  // past midnight
    }

    @Test
    public void stationPickerKeepsOneSelectionAndOneDisabledStation() {
        // The inner lists are mutable so that addChildData can append stations to a city.
        List<List<String>> stations = new ArrayList<>(Arrays.asList(new ArrayList<>(Arrays.asList("台北")), new ArrayList<String>()));
        CommonExListAdapter adapter = new CommonExListAdapter(RuntimeEnvironment.getApplication(), Arrays.asList("台北市", "高雄市"), stations);
        assertFalse(adapter.hasSelectedChild());
        adapter.addChildData(1, Arrays.asList("高雄", "新左營"));
        assertEquals(2, adapter.getChildrenCount(1));
        // selectChild returns the chosen child's name, which getSelectedChild then reports.
        assertEquals("新左營", adapter.selectChild(1, 1));
        assertEquals("新左營", adapter.getSelectedChild());
        adapter.disableChild(0, 0);
        adapter.disableChild(1, 0);
        // Disabling 1,0 after 0,0 leaves 0,0 selectable again, so just one station is disabled at
        // a time.
        assertTrue(adapter.isChildSelectable(0, 0));
        assertFalse(adapter.isChildSelectable(1, 0));
        adapter.clearSelection();
        // After clearSelection no child is selected, so getSelectedChild gives null.
        assertNull(adapter.getSelectedChild());
    }
}
