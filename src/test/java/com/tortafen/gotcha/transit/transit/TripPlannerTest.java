/*
 * Exercises the trip planner end to end under Robolectric against the local TransitServer, whose
 * clock is set through the standin.now property for the class and cleared afterwards. open()
 * starts the planner the way the home screen does and keeps its controller in the static planner,
 * so a test can drive its lifecycle. choose(), tapMap() and station() set the two ends, and plan()
 * picks 10:00, presses Plan and returns the intent the planner then starts. Results are checked by
 * building RoutingResultListActivity or RoutingResultMapActivity from that intent. Their text,
 * read through tab() and texts(), is compared with the routes JSON in the intent and with the
 * requests TransitServer.lastRequest recorded.
 */
package com.tortafen.gotcha.transit.transit;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.graphics.Point;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.tortafen.gotcha.transit.MainActivity;
import com.tortafen.gotcha.transit.R;
import com.tortafen.gotcha.transit.Screens;
import com.tortafen.gotcha.transit.util.CommonDBHelper;
import com.tortafen.gotcha.transit.util.LocalDataHelper;
import com.tortafen.gotcha.transit.util.Macro;
import java.util.Map;
import java.util.function.Supplier;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Trip planner → route list → route map, against the stand-in server (its clock held at 10:00). */
@RunWith(RobolectricTestRunner.class)
public class TripPlannerTest {
    /**
     * Each pair is {latitude, longitude} in microdegrees, the form GeoPoint and the stored
     * stations use.
     */
    static final int[] STATION_1001 = {25046500, 121517300}, STOP_1009 = {25033500, 121564500};
    /**
     * Set by open(); it keeps only the planner opened last.
     */
    static ActivityController<TransitInputActivity> planner;

    @BeforeClass
    public static void server() {
        standin.TransitServer.start();
        // The server takes its time from this property; 09:40 is before the 10:00 that plan()
        // picks.
        System.setProperty("standin.now", "2024-05-06T09:40");
    }

    @AfterClass
    public static void clock() {
        // Cleared so that other test classes see the real clock.
        System.clearProperty("standin.now");
    }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /** Idles the main looper until the supplier gives a value (at most 20 s) and returns it. */
    static <T> T waitFor(Supplier<T> s) throws InterruptedException {
        T t = s.get();
        // 400 rounds of 50 ms give the 20 s limit, and each round idles the main looper so posted
        // results are delivered.
        for (int i = 0; i < 400 && t == null; i++) { Thread.sleep(50); idle(); t = s.get(); }
        assertNotNull(t);
        return t;
    }

    /** The dialog on top once no progress dialog is. */
    static AlertDialog shown(Dialog before) throws InterruptedException {
        return waitFor(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            // Skips the dialog that was on top before and any ProgressDialog, which is also an
            // AlertDialog, so the result is the dialog that follows the server's answer.
            return d != before && d instanceof AlertDialog && !(d instanceof ProgressDialog) ? (AlertDialog) d : null;
        });
    }

    static Intent next() {
        Intent i;
        // Intents with no component are skipped; null means nothing is queued.
        do i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity(); while (i != null && i.getComponent() == null);
        return i;
    }

    /** Home → trip planner button → the planner, as the app starts it. */
    static TransitInputActivity open() {
        // The home screen's button starts the planner, and next() takes that intent.
        Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.button_transit).performClick();
        // The controller is kept so a test can later pause, stop and destroy this planner.
        return (planner = Robolectric.buildActivity(TransitInputActivity.class, next()).setup()).get();
    }

    /** Opens the start or end chooser and picks an item of itemsOfChoosePlace. */
    static void choose(Activity a, int button, int item) {
        // The chooser is a list dialog; idling before and after the click lets it show and lets
        // the click's work run.
        a.findViewById(button).performClick();
        idle();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(item);
        idle();
    }

    static void confirm(AlertDialog d) {
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** "Choose on map", a tap at the point, then a click on the balloon. */
    static void tapMap(TransitInputActivity a, int button, int[] at) {
        choose(a, button, 1);
        MapView map = a.findViewById(R.id.map_view);
        // Projects the point to screen pixels so the tap lands on it.
        Point p = map.getProjection().toPixels(new GeoPoint(at[0], at[1]), null);
        map.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, p.x, p.y, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, p.x, p.y, 0));
        // The balloon the tap added is the map's last child.
        View balloon = map.getChildAt(map.getChildCount() - 1);
        assertEquals(a.getString(R.string.tap_to_choose_this), ((TextView) balloon.findViewById(R.id.bp_tv_title)).getText().toString());
        // Clicking the balloon takes the tapped point as that side's place.
        balloon.performClick();
        idle();
    }

    static void station(String table, int id, String name, int[] at) {
        // Builds a station row whose depart and arrival fields hold the latitude and longitude as
        // strings, with category 1101, and inserts it into the given table.
        CommonDBHelper.DBData d = new CommonDBHelper.DBData();
        d.title = name;
        d.summary = "台北市/中正區";
        d.dataID = id;
        d.categoryID = 1101;
        d.depart = String.valueOf(at[0]);
        d.arrival = String.valueOf(at[1]);
        CommonDBHelper db = new CommonDBHelper(RuntimeEnvironment.getApplication());
        db.insertStation(table, d);
        db.close();
    }

    /** Sets 10:00 with the time picker and presses Plan; gives the intent the planner then starts, or null. */
    static Intent plan(TransitInputActivity a) throws InterruptedException {
        a.findViewById(R.id.time).performClick();
        // The time picker is the latest dialog; updateTime and then OK sets 10:00.
        TimePickerDialog tp = (TimePickerDialog) ShadowDialog.getLatestDialog();
        tp.updateTime(10, 0);
        confirm(tp);
        // the window's focused field (Robolectric's activity keeps its own record of it)
        shadowOf(a).setCurrentFocus(a.getWindow().getDecorView().findFocus());
        a.findViewById(R.id.btn_routes_plan).performClick();
        // Polls for up to 20 s while a progress dialog shows, so the plan's server work ends
        // before the next intent is read.
        for (int i = 0; i < 400 && ShadowDialog.getLatestDialog() instanceof ProgressDialog && ShadowDialog.getLatestDialog().isShowing(); i++) {
            Thread.sleep(50);
            idle();
        }
        // Null when the planner started nothing, as when start and end are the same point.
        return next();
    }

    /** The tab's content as the TabHost builds it when the tab becomes current. */
    static View tab(RoutingResultListActivity l, int i) {
        l.getTabHost().setCurrentTab(i);
        // Tabs are tagged route_1, route_2 and so on, so index 0 maps to route_1.
        return l.createTabContent("route_" + (i + 1));
    }

    static String texts(View v) {
        // Visible TextViews are collected depth-first, each followed by "|"; hidden TextViews add
        // nothing, but hidden groups are still walked.
        if (v instanceof TextView && v.getVisibility() == View.VISIBLE) return ((TextView) v).getText() + "|";
        StringBuilder b = new StringBuilder();
        // For a row with the visible texts 綠2 and 15元, the result is "綠2|15元|", so the tests look
        // for a name as "|綠2|" inside larger text.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) b.append(texts(((ViewGroup) v).getChildAt(i)));
        return b.toString();
    }

    @Test
    public void keywordStartIsResolvedToTheChosenCandidate() throws Exception {
        TransitInputActivity a = open();
        // Item 3 opens an input dialog whose view is the keyword field.
        choose(a, R.id.btn_choose_start, 3);
        AlertDialog input = (AlertDialog) ShadowDialog.getLatestDialog();
        ((TextView) shadowOf(input).getView()).setText("台北");
        confirm(input);
        AlertDialog list = shown(input);
        assertTrue(standin.TransitServer.lastRequest("getTransitRoutingPaths").get("strStartPoint").endsWith(",台北,1"));
        Macro.AlertListAdapter candidates = (Macro.AlertListAdapter) list.getListView().getAdapter();
        assertTrue(candidates.getCount() > 2);
        Screens.assertLightOnDark(list, candidates.getView(0, null, list.getListView()).findViewById(R.id.list_title));
        // Every candidate contains the keyword.
        for (int i = 0; i < candidates.getCount(); i++) assertTrue(candidates.getItem(i).toString().contains("台北"));
        shadowOf(list).clickOnItem(2);
        confirm(list);
        assertEquals(candidates.getItem(2), ((TextView) a.findViewById(R.id.macTextView_start)).getText().toString());
        // The chosen candidate's coordinates are stored as side 0's transit info.
        JSONObject stored = new JSONObject(Macro.getTransitInfo(a, 0));
        assertEquals(candidates.getLat(2), stored.getInt("lat"));
        assertEquals(candidates.getLon(2), stored.getInt("lon"));
    }

    @Test
    public void planShowsTheServersRoutesInTabsWithTheirTotals() throws Exception {
        TransitInputActivity a = open();
        choose(a, R.id.btn_choose_start, 0);
        // The end point comes from a tap on the map at stop 1009.
        tapMap(a, R.id.btn_choose_end, STOP_1009);
        assertEquals(a.getString(R.string.point_on_map), ((TextView) a.findViewById(R.id.macTextView_end)).getText().toString());
        Intent shown = plan(a);
        Map<String, String> sent = standin.TransitServer.lastRequest("getTransitRoutingPaths_RT");
        // The 10:00 picked in plan() is sent as the request time.
        assertTrue(sent.get("RequestTime").endsWith("T10:00:00"));
        assertEquals("3", sent.get("RouteNum"));
        JSONArray routes = new JSONArray(shown.getStringExtra(RoutingResultListActivity.KEY_ROUTES));
        RoutingResultListActivity l = Robolectric.buildActivity(RoutingResultListActivity.class, shown).setup().get();
        TabHost host = l.getTabHost();
        assertTrue(routes.length() >= 2);
        // There is no tab beyond the number of routes.
        assertNull(shadowOf(host).getSpecByTag("route_" + (routes.length() + 1)));
        for (int r = 0; r < routes.length(); r++) {
            View v = tab(l, r);
            JSONArray lines = routes.getJSONObject(r).getJSONArray("lines");
            // The totals are rebuilt from the legs: period and price are summed; category 0 legs
            // are walks whose schedule holds metres, and every other leg is a ride.
            int time = 0, rides = 0, walk = 0, price = 0;
            for (int i = 0; i < lines.length(); i++) {
                JSONObject line = lines.getJSONObject(i);
                time += line.getInt("period");
                price += line.getInt("price");
                if (line.getInt("category") == 0) walk += Integer.parseInt(line.getString("schedule"));
                else rides++;
                assertTrue(texts(v).contains("|" + line.getString("name") + "|"));
            }
            assertEquals(RoutingResultListActivity.getTimeString(time), ((TextView) v.findViewById(R.id.time_field)).getText().toString());
            // Transfers are rides minus one; a walk, a bus, a walk and a metro give two rides and
            // show 1次.
            assertEquals((rides - 1) + "次", ((TextView) v.findViewById(R.id.routing_times_field)).getText().toString());
            assertEquals(RoutingResultListActivity.getDistString("" + walk), ((TextView) v.findViewById(R.id.walk_distance_field)).getText().toString());
            assertEquals(price + "元", ((TextView) v.findViewById(R.id.total_price_field)).getText().toString());
        }
    }

    @Test
    public void swappingALegReplacesItInTheRoute() throws Exception {
        // One station goes into each stored list; the request asserted below shows item 5 picks
        // 1011 as the start and item 4 picks 1010 as the end.
        station("favList", 1011, "南京敦化路口", new int[] {25052200, 121549000});
        station("historyList", 1010, "松山機場", new int[] {25063000, 121552000});
        TransitInputActivity a = open();
        choose(a, R.id.btn_choose_start, 5);
        // A pick from a stored list opens a further dialog that must be confirmed.
        confirm((AlertDialog) ShadowDialog.getLatestDialog());
        choose(a, R.id.btn_choose_end, 4);
        confirm((AlertDialog) ShadowDialog.getLatestDialog());
        RoutingResultListActivity l = Robolectric.buildActivity(RoutingResultListActivity.class, plan(a)).setup().get();
        View v = tab(l, 0);
        assertTrue(texts(v).contains("|綠2|"));
        assertEquals("15元", ((TextView) v.findViewById(R.id.total_price_field)).getText().toString());
        // The dialog on top is remembered so shown() waits for the one that the leg's more button
        // opens.
        Dialog before = ShadowDialog.getLatestDialog();
        v.findViewById(R.id.routing_line_more).performClick();
        AlertDialog others = shown(before);
        Map<String, String> sent = standin.TransitServer.lastRequest("getRoutesByTwoPoints_RT");
        assertEquals("1101,1011,1010", sent.get("nCategoryID") + "," + sent.get("nDepartPOIID") + "," + sent.get("nArrivalPOIID"));
        // the trip's date and time, as the planner sent them with the plan
        assertEquals(l.getIntent().getStringExtra("startDate") + "T10:00:00", sent.get("RequestTime"));
        Macro.AlertListAdapter rows = (Macro.AlertListAdapter) others.getListView().getAdapter();
        for (int i = 0; i < rows.getCount(); i++) System.out.println("ROW " + texts(rows.getView(i, null, others.getListView())).replace('\n', ' '));
        assertEquals("綠2", rows.getItem(0));
        assertEquals("棕9", rows.getItem(1));
        // Choosing the second alternative puts 棕9 in place of 綠2 in the same tab view and raises
        // the total to 30元.
        shadowOf(others).clickOnItem(1);
        idle();
        assertFalse(texts(v).contains("|綠2|"));
        assertTrue(texts(v).contains("|棕9|"));
        assertEquals("30元", ((TextView) v.findViewById(R.id.total_price_field)).getText().toString());
    }

    @Test
    public void vehicleMaskIsStoredAndSentWithTheNextPlan() throws Exception {
        station("favList", 1001, "台北車站", STATION_1001);
        TransitInputActivity a = open();
        // The settings dialog lists vehicle types; clicking item 0 toggles it, and confirming
        // stores the mask, which is expected to be 126.
        a.findViewById(R.id.btn_routes_settings).performClick();
        idle();
        AlertDialog vehicles = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(vehicles).clickOnItem(0);
        confirm(vehicles);
        assertEquals(126, Macro.getRoutingSetting(a, "vehicles"));
        choose(a, R.id.btn_choose_start, 5);
        confirm((AlertDialog) ShadowDialog.getLatestDialog());
        tapMap(a, R.id.btn_choose_end, STOP_1009);
        Intent shown = plan(a);
        // The stored mask is sent with the plan as nCategoryBits.
        assertEquals("126", standin.TransitServer.lastRequest("getTransitRoutingPaths_RT").get("nCategoryBits"));
        String routes = shown.getStringExtra(RoutingResultListActivity.KEY_ROUTES);
        assertTrue(routes.contains("\"category\":1102"));
        assertFalse(routes.contains("\"category\":1101"));
        // the typed names are kept as suggestions, the map point is not
        planner.pause().stop().destroy();
        assertEquals("[台北車站]", LocalDataHelper.getTransitSuggestions(a).toString());
    }

    @Test
    public void routeMapStepsThroughPointsAndLegsAndDrawsThePaths() throws Exception {
        TransitInputActivity a = open();
        choose(a, R.id.btn_choose_start, 0);
        tapMap(a, R.id.btn_choose_end, STOP_1009);
        RoutingResultListActivity l = Robolectric.buildActivity(RoutingResultListActivity.class, plan(a)).setup().get();
        JSONObject route = new JSONArray(l.getIntent().getStringExtra(RoutingResultListActivity.KEY_ROUTES)).getJSONObject(0);
        // The summary button starts the map screen, which is built from the next intent.
        tab(l, 0).findViewById(R.id.btn_map_summary).performClick();
        RoutingResultMapActivity m = Robolectric.buildActivity(RoutingResultMapActivity.class, next()).setup().get();
        MapView map = m.findViewById(R.id.mapview);
        TextView title = map.findViewById(R.id.bp_tv_title);
        JSONArray points = route.getJSONArray("points"), lines = route.getJSONArray("lines");
        // The first balloon shows the start point.
        assertEquals(m.getString(R.string.start_place) + ":" + points.getJSONObject(0).getString("name"), title.getText().toString());
        // The step buttons are found by ids 1 and 2; right steps forward and left steps back.
        View left = m.findViewById(1), right = m.findViewById(2);
        // The steps go point 0, then leg 0 to point 1, then point 1.
        right.performClick();
        assertEquals(lines.getJSONObject(0).getString("name") + " 至" + points.getJSONObject(1).getString("name"), title.getText().toString());
        right.performClick();
        assertTrue(title.getText().toString().endsWith(points.getJSONObject(1).getString("name")));
        // Three steps back from point 1 must stop at the start and not go past it.
        left.performClick();
        left.performClick();
        left.performClick();
        assertTrue(title.getText().toString().startsWith(m.getString(R.string.start_place)));
        // the path overlay goes under the markers once the paths of the legs come back
        waitFor(() -> map.getOverlays().size() == 2 ? true : null);
        assertTrue(map.getOverlays().get(0) instanceof RoutingResultMapActivity.RoutingPathOverlay);
        assertEquals(String.valueOf(lines.getJSONObject(0).getInt("RouteID")), standin.TransitServer.lastRequest("getPathBetween2POIs").get("nRouteID"));
        // "more routes" on a leg's balloon: the chosen route takes the leg's place and the map is redrawn
        right.performClick();
        Dialog before = ShadowDialog.getLatestDialog();
        map.findViewById(R.id.bp_icon_more).performClick();
        AlertDialog others = shown(before);
        Map<String, String> sent = standin.TransitServer.lastRequest("getRoutesByTwoPoints_RT");
        // The alternatives requested end at the leg's arrival point, point 1.
        assertEquals(points.getJSONObject(1).getString("id"), sent.get("nArrivalPOIID"));
        shadowOf(others).clickOnItem(0);
        idle();
        String name = ((Macro.AlertListAdapter) others.getListView().getAdapter()).getItem(0).toString();
        assertEquals(name + " 至" + points.getJSONObject(1).getString("name"), ((TextView) map.findViewById(R.id.bp_tv_title)).getText().toString());
    }

    @Test
    public void tooCloseOrSamePointsArePlannedWithoutTheServer() throws Exception {
        TransitInputActivity a = open();
        // Both sides take item 0, which gives the same point.
        choose(a, R.id.btn_choose_start, 0);
        choose(a, R.id.btn_choose_end, 0);
        // The last plan request is kept to show that no new one is sent.
        Object before = standin.TransitServer.lastRequest("getTransitRoutingPaths_RT");
        assertNull(plan(a));
        assertEquals(a.getString(R.string.dialog_search_same_start_end), shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        JSONObject here = new JSONObject(Macro.getTransitInfo(a, 0));
        // 2000 microdegrees north of the start is 0.002° of latitude, about 222 m.
        tapMap(a, R.id.btn_choose_end, new int[] {here.getInt("lat") + 2000, here.getInt("lon")});
        JSONArray routes = new JSONArray(plan(a).getStringExtra(RoutingResultListActivity.KEY_ROUTES));
        assertSame(before, standin.TransitServer.lastRequest("getTransitRoutingPaths_RT"));
        JSONObject walk = routes.getJSONObject(0).getJSONArray("lines").getJSONObject(0), there = new JSONObject(Macro.getTransitInfo(a, 1));
        // The ×1000 turns getDistance's result into metres.
        double metres = Macro.getDistance(here.getInt("lat"), here.getInt("lon"), there.getInt("lat"), there.getInt("lon")) * 1000;
        assertEquals(1, routes.length());
        assertEquals(0, walk.getInt("category"));
        // The single walking leg's schedule holds the metres truncated to a whole number, and its
        // period is the metres divided by 40 and rounded up: 222 m gives 6.
        assertEquals((int) metres, walk.getInt("schedule"));
        assertEquals((int) Math.ceil(metres / 40), walk.getInt("period"));
        // clearing a side empties it and turns Plan off
        choose(a, R.id.btn_choose_end, 6);
        assertEquals("", ((TextView) a.findViewById(R.id.macTextView_end)).getText().toString());
        assertFalse(a.findViewById(R.id.btn_routes_plan).isEnabled());
    }
}
