/*
 * Drives the metro search screen, its lines tab, the route map and the route detail screens under
 * Robolectric against the server that the class setup starts. The tests read MetroSearchActivity's
 * fields directly (the TPE and KHS adapters and route-name lists) to see when the line data has
 * loaded, and read LocalDataHelper's metro_cache to see when it is saved on stop and reused by the
 * next instance. open() and loaded() hold each test until the first load is done, pick() chooses
 * stations in the picker dialogs, and started() and follow() from LineScreens catch the activities
 * the app starts. The last test reaches ferry and coach route details through Macro.showRouteInfo.
 */
package com.tortafen.gotcha.transit.timetable;

import static com.tortafen.gotcha.transit.Screens.*;
import static com.tortafen.gotcha.transit.timetable.LineScreens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;
import com.tortafen.gotcha.transit.R;
import com.tortafen.gotcha.transit.timetable.common.RouteInfoActivity;
import com.tortafen.gotcha.transit.transit.RoutingResultListActivity;
import com.tortafen.gotcha.transit.util.CommonDBHelper;
import com.tortafen.gotcha.transit.util.LocalDataHelper;
import com.tortafen.gotcha.transit.util.Macro;
import java.io.File;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** Metro: a trip between two stations, the lines and a line's detail, the route map; route detail of coach and ferry. */
@RunWith(RobolectricTestRunner.class)
public class MetroTest {
    /**
     * Runs once for the class, before any screen loads its lines.
     */
    @BeforeClass
    public static void server() {
        standin.TransitServer.start();
    }

    /** Robolectric's TabHost builds both tabs at once, so each starts the first load: wait for both. */
    private static boolean loaded(MetroSearchActivity metro) {
        // While a progress dialog or any other dialog is still showing, the load is taken as
        // unfinished, even if the TPE adapter is already set.
        for (Dialog d : ShadowDialog.getShownDialogs()) if (d.isShowing()) return false;
        return metro.adapTpeDepart != null;
    }

    /**
     * Runs the activity to resumed and idles until loaded() holds; assertTrue fails the test if
     * idleUntil gives up first.
     */
    private static MetroSearchActivity open(ActivityController<MetroSearchActivity> controller) throws Exception {
        MetroSearchActivity metro = controller.setup().get();
        assertTrue(idleUntil(() -> loaded(metro)));
        return metro;
    }

    /** Picks station c of line g in the dialog of a "choose" button. */
    private static void pick(View button, int g, int c) {
        // The button opens an AlertDialog whose view is an ExpandableListView of lines. The group
        // is expanded first, because its children have flat positions only while it is expanded,
        // and the packed child position is then turned into the flat position that
        // performItemClick needs.
        button.performClick();
        ExpandableListView lines = (ExpandableListView) shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getView();
        lines.expandGroup(g);
        lines.performItemClick(null, lines.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c)), 0);
    }

    @Test
    public void loadIsCachedOnlyWhenDoneAndAMissingCityLoadsWithoutACopy() throws Exception {
        // The latch keeps serial tasks from running until countDown, so the load is still pending
        // when the screen is paused and stopped below.
        CountDownLatch loading = holdSerialTasks();
        ActivityController<MetroSearchActivity> c = Robolectric.buildActivity(MetroSearchActivity.class).setup();
        c.pause().stop(); // left while loading
        // Stopping before the load finishes writes nothing, so the cache is still empty.
        assertEquals(0, LocalDataHelper.getCache(c.get(), "metro_cache").length());
        // Releasing the latch lets the held load run to the end.
        loading.countDown();
        MetroSearchActivity first = c.get();
        assertTrue(idleUntil(() -> loaded(first)));
        int tpe = first.listRouteNamesTpe.size();
        // The names hold no duplicates, even though both tabs start a load.
        assertEquals(tpe, new LinkedHashSet<>(first.listRouteNamesTpe).size());
        // A second stop, now after the load, saves the cache; its entry 1 holds one item per TPE
        // route, as many as the route-name list.
        c.restart().resume().pause().stop();
        JSONArray cache = LocalDataHelper.getCache(first, "metro_cache");
        assertEquals(tpe, cache.getJSONArray(1).length());

        // a cache without the KHS lines: choosing a KHS station loads them, and TPE's lines once
        cache.put(4, new JSONArray()).put(5, new JSONArray()).put(6, new JSONArray()).put(7, new JSONObject());
        // Entries 4 to 7 are replaced with empty values to make the cache without KHS lines
        // described above; saving it means the next instance starts from this cache.
        LocalDataHelper.saveCache(first, "metro_cache", cache.toString());
        MetroSearchActivity metro = Robolectric.buildActivity(MetroSearchActivity.class).setup().get();
        // Started from that cache, the KHS adapter stays null until a KHS station is asked for.
        assertNull(metro.adapKhsDepart);
        // With radio_btn_2 checked, tapping the start button starts the KHS load.
        metro.radioGroupTransit.check(R.id.radio_btn_2);
        metro.btnChooseStart.performClick();
        assertTrue(idleUntil(() -> loaded(metro) && metro.adapKhsDepart != null));
        // The TPE list keeps its size, so the TPE lines were not appended a second time.
        assertEquals(tpe, metro.listRouteNamesTpe.size());
        assertTrue(metro.listRouteNamesKhs.size() > 0);
    }

    @Test
    public void tripBetweenTwoStationsReachesTheRouteList() throws Exception {
        MetroSearchActivity metro = open(Robolectric.buildActivity(MetroSearchActivity.class));
        assertEquals("板南線", metro.adapTpeDepart.getGroup(0));
        // Group 1, child 0 gives 台北車站 as the start.
        pick(metro.btnChooseStart, 1, 0);
        pick(metro.btnChooseEnd, 1, 5); // 大安, whose name is contained in 大安森林公園
        assertEquals("台北車站", metro.fieldStart.getText().toString());
        assertEquals("大安", metro.fieldEnd.getText().toString());
        // After 台北車站 (group 1, child 0) is chosen as the start, the same child cannot be selected
        // in the arrival picker.
        assertFalse(metro.adapTpeArrival.isChildSelectable(1, 0)); // the departure can't be the arrival
        // The search button belongs to the current tab's view, so it is found there and not on the
        // activity.
        metro.getTabHost().getCurrentView().findViewById(R.id.button_search).performClick();
        Intent routes = started();
        // The planned_routes extra holds a JSON array of routes; the first route's first line and
        // second point are checked.
        JSONObject route = new org.json.JSONArray(routes.getStringExtra("planned_routes")).getJSONObject(0);
        assertEquals("淡水信義線", route.getJSONArray("lines").getJSONObject(0).getString("name"));
        assertEquals("大安", route.getJSONArray("points").getJSONObject(1).getString("name"));
        // A RoutingResultListActivity built from this intent must not finish itself during setup.
        assertFalse(Robolectric.buildActivity(RoutingResultListActivity.class, routes).setup().get().isFinishing());
    }

    @Test
    public void linesTabOpensARoute() throws Exception {
        MetroSearchActivity metro = open(Robolectric.buildActivity(MetroSearchActivity.class));
        TabHost tabs = metro.getTabHost();
        ((ShadowActivity) Shadow.extract(metro)).setCurrentFocus(metro.fieldStart); // as on a device, where the first tab has it
        // Tab 1 is the lines tab.
        tabs.setCurrentTab(1);
        ListView lines = tabs.getCurrentView().findViewById(android.R.id.list);
        // both loads of this test append to the same lists; on a device the lines tab is built after the one load
        assertEquals("[板南線, 淡水信義線]", new LinkedHashSet<>(List.of(column(lines, R.id.list_title).split("\\|"))).toString());
        // The summary column begins with 台北捷運.
        assertTrue(column(lines, R.id.list_summary).startsWith("台北捷運"));
        click(lines, 0);
        // follow() fails the test, showing any toast or dialog, if anything but a
        // RouteInfoActivity was started.
        RouteInfoActivity route = follow(RouteInfoActivity.class);
        ListView stops = route.getTabHost().getCurrentView().findViewById(android.R.id.list);
        // column() joins the list_title text of every row with '|'.
        assertEquals("台北車站|善導寺|忠孝新生|忠孝復興|忠孝敦化|國父紀念館|市政府", column(stops, R.id.list_title));
        ((RadioGroup) route.findViewById(R.id.tab_route_direction)).check(R.id.tab_route_backwards);
        // Checking tab_route_backwards reverses the same stop list.
        assertEquals("市政府|國父紀念館|忠孝敦化|忠孝復興|忠孝新生|善導寺|台北車站", column(stops, R.id.list_title));
        assertNull(shadowOf(route.getTabHost()).getSpecByTag("ticketfee")); // no fare tab for metro
        route.getTabHost().setCurrentTab(1);
        ListView times = route.getTabHost().getCurrentView().findViewById(android.R.id.list);
        // The timetable tab loads asynchronously, so its adapter is waited for before its rows are
        // read.
        assertTrue(idleUntil(() -> times.getAdapter() != null));
        assertEquals("06:00|24:00|06:00|24:00", column(times, R.id.list_times));
        // Opening the route stores it in historyList under id 502 with category 1102.
        CommonDBHelper db = new CommonDBHelper(route);
        assertEquals(1102, db.getRouteByID("historyList", 502).categoryID);
        db.close();

        ((RadioGroup) tabs.getCurrentView().findViewById(R.id.radio_group)).check(R.id.radio_btn_2);
        // Checking radio_btn_2 in the lines tab refills the same list, now with 紅線 first.
        assertEquals("紅線", column(lines, R.id.list_title).split("\\|")[0]);
    }

    @Test
    public void routeMapIsDownloadedForAViewerAndTheLinesAreCached() throws Exception {
        // External storage must report mounted before the map can be written to a file.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ActivityController<MetroSearchActivity> controller = Robolectric.buildActivity(MetroSearchActivity.class);
        MetroSearchActivity metro = open(controller);
        // Menu item 7 downloads the route map and then starts a viewer for it.
        metro.onOptionsItemSelected(new RoboMenuItem(7));
        Intent[] viewer = new Intent[1];
        // The one-element array lets the lambda hand the started intent back to the test.
        assertTrue(idleUntil(() -> (viewer[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null));
        assertEquals(Intent.ACTION_VIEW, viewer[0].getAction());
        assertEquals("image/*", viewer[0].getType());
        File map = new File(viewer[0].getData().getPath());
        assertEquals("metro_routemap_tpe", map.getName());
        assertTrue(map.length() > 0);

        // Stopping the screen saves its line data to the cache.
        controller.pause().stop(); // saves the line data
        MetroSearchActivity again = Robolectric.buildActivity(MetroSearchActivity.class).setup().get();
        // The new instance has the adapter straight after setup, with no idling, and the same KHS
        // names as the first.
        assertNotNull(again.adapTpeDepart); // at once, from the cache
        assertEquals(metro.listRouteNamesKhs, again.listRouteNamesKhs);
    }

    @Test
    public void routeDetailOfCoachAndFerryRebuildsTheBackwardOrderAndAsksTheFare() throws Exception {
        // Category 1107 with route 9501 opens the ferry line's route detail.
        Macro.showRouteInfo(Robolectric.buildActivity(TimetableMainActivity.class).setup().get(), 1107, 9501, "鼓山－旗津", "旗津渡輪", false);
        RouteInfoActivity ferry = follow(RouteInfoActivity.class);
        ((RadioGroup) ferry.findViewById(R.id.tab_route_direction)).check(R.id.tab_route_backwards);
        ListView stops = ferry.getTabHost().getCurrentView().findViewById(android.R.id.list);
        // The backward direction lists the two ferry stops in reverse order.
        assertEquals("旗津輪渡站|鼓山輪渡站", column(stops, R.id.list_title));

        // Category 1103 with route 301 opens a coach route, which has a fare tab.
        Macro.showRouteInfo(ferry, 1103, 301, "1610 台北－高雄", "國道快捷", false);
        RouteInfoActivity coach = follow(RouteInfoActivity.class);
        // Tab 2 is the fare tab.
        coach.getTabHost().setCurrentTab(2);
        View fare = coach.getTabHost().getCurrentView();
        ((Spinner) fare.findViewById(R.id.spinner_2)).setSelection(1); // 台北轉運站 to 高雄建國站
        TextView fee = fare.findViewById(R.id.ticket_fee_result);
        // The fare is fetched after the selection changes, so the result text is polled until it
        // shows 520.
        assertTrue(idleUntil(() -> fee.getText().toString().equals("520")));
    }
}
