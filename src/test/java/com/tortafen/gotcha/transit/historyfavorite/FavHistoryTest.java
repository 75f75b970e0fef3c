/*
 * Exercises favourites and history end to end. Each test starts standin.TransitServer, then opens
 * detail screens through Macro entry points on a bare host Activity. awaitStarted polls until the
 * app starts an activity once its background work is done, and open builds that activity from the
 * intent. FavMainActivity and HistoryMainActivity are read through tab, where tab 0 holds routes,
 * 1 stations and 2 searches. Rows are tapped, deleted through a hand-made context-menu item, or
 * cleared through confirm. Some tests write CommonDBHelper or FavSearchDBHelper rows directly to
 * reach entry kinds that no screen here creates, and the last two tests check the helpers and the
 * list adapter on their own.
 */
package com.tortafen.gotcha.transit.historyfavorite;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;
import com.tortafen.gotcha.transit.MainActivity;
import com.tortafen.gotcha.transit.R;
import com.tortafen.gotcha.transit.timetable.BusLineInfoActivity;
import com.tortafen.gotcha.transit.timetable.BusLineListActivity;
import com.tortafen.gotcha.transit.timetable.BusSearchActivity;
import com.tortafen.gotcha.transit.timetable.common.StationInfoActivity;
import com.tortafen.gotcha.transit.transit.TransitInputActivity;
import com.tortafen.gotcha.transit.util.CommonDBHelper;
import com.tortafen.gotcha.transit.util.CommonListAdapter;
import com.tortafen.gotcha.transit.util.EbusAlarmDBHelper;
import com.tortafen.gotcha.transit.util.FavSearchDBHelper;
import com.tortafen.gotcha.transit.util.Macro;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Favourites and history: entries added by the detail screens, reopened with fresh data, deleted and cleared. */
@RunWith(RobolectricTestRunner.class)
public class FavHistoryTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private Activity home;

    @Before
    public void start() {
        standin.TransitServer.start();
        // A plain Activity serves as the context from which the Macro helpers start screens.
        home = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** Idles the main looper until the app starts an activity (its AsyncTask has finished). */
    private Intent awaitStarted() throws Exception {
        // Up to 600 rounds of idle plus a 100 ms sleep gives the background work about a minute.
        // The idle runs results posted to the main thread, and the sleep lets the worker thread
        // move on.
        for (int i = 0; i < 600; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedActivity();
            if (intent != null) return intent;
            Thread.sleep(100);
        }
        // The latest toast text, or null if there was none, usually tells why the app started
        // nothing.
        throw new AssertionError("no activity started; toast " + ShadowToast.getTextOfLatestToast());
    }

    private Activity open(Intent intent) throws Exception {
        // asSubclass throws ClassCastException when the named class is not an Activity, and setup
        // takes the activity through create, start and resume.
        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
    }

    private static ListView tab(android.app.TabActivity screen, int n) {
        TabHost host = screen.getTabHost();
        // Each tab's content must be a ListView for the cast below to hold. Switching tabs also
        // changes which empty hint is visible, as the test checks later.
        host.setCurrentTab(n);
        return (ListView) host.getCurrentView();
    }

    /** Taps a row and returns what the screen started. */
    private Intent tap(ListView list, int row) throws Exception {
        // The view is null and the id is 0, so the screen has to act on the position alone.
        list.performItemClick(null, row, 0);
        return awaitStarted();
    }

    /** The context menu's delete item (255) on a row, as the framework hands it to the screen. */
    private static void deleteRow(Activity screen, int row) {
        // 255 is the id the screens give their delete item, and the anonymous RoboMenuItem
        // supplies the menu info a real long-press would carry.
        screen.onContextItemSelected(new RoboMenuItem(255) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                // Only the position is filled in; the target view is null and the row id is 0.
                return new AdapterView.AdapterContextMenuInfo(null, row, 0);
            }
        });
    }

    /** Chooses an options item that asks first, checks the question and answers it. */
    private static void confirm(Activity screen, int item, int message, boolean yes) {
        shadowOf(screen).clickMenuItem(item);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(message), shadowOf(dialog).getMessage().toString());
        // The answer posts its work, so the looper is idled before the caller checks the list.
        dialog.getButton(yes ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String title(ListView list, int row) {
        // The adapters of these lists must hold the row titles as String items, or this cast
        // fails.
        return (String) list.getAdapter().getItem(row);
    }

    @Test
    public void routeAndStationAddedFromTheirScreensReopenFromFavourites() throws Exception {
        Macro.showBusLineInfo(home, 101, "綠1", "城市客運", 1101, false);
        // Menu.FIRST is 1, so this is item id 3, the same id the station screen's add item uses
        // two lines below.
        shadowOf(open(awaitStarted())).clickMenuItem(Menu.FIRST + 2);
        assertEquals(app.getString(R.string.dialog_search_addfav_route), ShadowToast.getTextOfLatestToast());
        Macro.showStationInfo(home, 1102, 5001, "台北車站", "中正區");
        shadowOf(open(awaitStarted())).clickMenuItem(3);
        assertEquals(app.getString(R.string.dialog_search_addfav_station), ShadowToast.getTextOfLatestToast());

        FavMainActivity fav = Robolectric.buildActivity(FavMainActivity.class).setup().get();
        ListView routes = tab(fav, 0);
        assertEquals("綠1", title(routes, 0));
        Intent reopened = tap(routes, 0);
        // getIntExtra falls back to 0, so a missing nLineID extra fails here just as a wrong id
        // would.
        assertEquals(101, reopened.getIntExtra("nLineID", 0));
        Activity line = open(reopened);
        assertEquals(BusLineInfoActivity.class, line.getClass());
        assertEquals("綠1", line.getTitle().toString());

        ListView stations = tab(fav, 1);
        assertEquals("台北車站", title(stations, 0));
        reopened = tap(stations, 0);
        assertEquals(StationInfoActivity.class.getName(), reopened.getComponent().getClassName());
        assertEquals(5001, reopened.getIntExtra("nStationID", 0));
        // The stored station data comes back in strOtherInfo; 25046200 is the same value the tests
        // below put in depart.
        assertTrue(reopened.getStringExtra("strOtherInfo").contains("25046200"));
    }

    @Test
    public void savedBusSearchRerunsFromFavourites() throws Exception {
        BusSearchActivity.showBusLineList(home, 0, "北部", "綠");
        Activity results = open(awaitStarted());
        shadowOf(results).clickMenuItem(3);

        FavMainActivity fav = Robolectric.buildActivity(FavMainActivity.class).setup().get();
        ListView searches = tab(fav, 2);
        // The saved title joins the area and the keyword passed to showBusLineList with one space:
        // "北部" + " " + "綠".
        assertEquals("北部 綠", title(searches, 0));
        Intent rerun = tap(searches, 0);
        assertEquals(BusLineListActivity.class.getName(), rerun.getComponent().getClassName());
        assertEquals("綠", rerun.getStringExtra(BusLineListActivity.KEY_SEARCH_KEYWORD));
        ListView lines = ((android.app.ListActivity) open(rerun)).getListView();
        // Two is the number of lines the server returns for keyword 綠 in this area.
        assertEquals(2, lines.getCount());
    }

    @Test
    public void historyRecordsViewedLineThenCleared() throws Exception {
        Macro.showBusLineInfo(home, 102, "藍5", "城市客運", 1101, false);
        open(awaitStarted());
        HistoryMainActivity history = Robolectric.buildActivity(HistoryMainActivity.class).setup().get();
        ListView routes = tab(history, 0);
        assertEquals("藍5", title(routes, 0));
        assertEquals(102, tap(routes, 0).getIntExtra("nLineID", 0));

        // Item 13 clears the routes tab. Answering no must leave the one recorded row in place.
        confirm(history, 13, R.string.dialog_history_routes_clear_all_hint, false);
        assertEquals(1, routes.getCount());
        confirm(history, 13, R.string.dialog_history_routes_clear_all_hint, true);
        assertEquals(0, routes.getCount());
        assertEquals(View.VISIBLE, routes.getEmptyView().getVisibility());
        CommonDBHelper db = new CommonDBHelper(app);
        // The clear must empty the historyList table itself, not just the list on screen.
        assertEquals(0, db.getRouteAll("historyList").getCount());
        db.close();
    }

    private static CommonDBHelper.DBData entry(int id, String title, int category) {
        CommonDBHelper.DBData data = new CommonDBHelper.DBData();
        data.dataID = id;
        data.title = title;
        data.categoryID = category;
        return data;
    }

    @Test
    public void historyStationRecordedByStopScreenIsDeletedFromItsMenu() throws Exception {
        // Merely opening the stop screen records the station in history.
        Macro.showBusStopInfo(home, 1101, 1001, "台北車站", "中正區", false, null);
        open(awaitStarted());
        HistoryMainActivity history = Robolectric.buildActivity(HistoryMainActivity.class).setup().get();
        ListView stations = tab(history, 1);
        assertEquals("台北車站", title(stations, 0));
        assertEquals(1001, tap(stations, 0).getIntExtra("nStopID", 0));
        // Delete acts right away, with no confirmation question.
        deleteRow(history, 0);
        assertEquals(0, stations.getCount());
        assertEquals(View.VISIBLE, stations.getEmptyView().getVisibility());
    }

    /**
     * Adds two routes, one station and one saved search. It then deletes a single row, refuses and
     * accepts a clear, and checks each tab's empty hint.
     */
    @Test
    public void favouritesDeleteOneAndClearEachTabAfterConfirm() throws Exception {
        Macro.addFavRoute(app, entry(101, "綠1", 1101));
        Macro.addFavRoute(app, entry(102, "藍5", 1101));
        CommonDBHelper.DBData station = entry(5001, "台北車站", 1102);
        station.depart = "25046200";
        station.arrival = "121517400";
        Macro.addFavStation(app, station);
        FavSearchDBHelper.DBData search = new FavSearchDBHelper.DBData();
        search.title = "旗津渡輪";
        search.type = 7;
        search.params = "41;旗津渡輪";
        Macro.addFavSearch(app, search);

        FavMainActivity fav = Robolectric.buildActivity(FavMainActivity.class).setup().get();
        ListView routes = tab(fav, 0);
        String first = title(routes, 0);
        deleteRow(fav, 0);
        assertEquals(1, routes.getCount());
        // The remaining row must be the other route, whichever of the two was listed first.
        assertNotEquals(first, title(routes, 0));
        confirm(fav, 13, R.string.dialog_fav_routes_clear_all_hint, false);
        assertEquals(1, routes.getCount());
        confirm(fav, 13, R.string.dialog_fav_routes_clear_all_hint, true);
        assertEquals(0, routes.getCount());
        TextView routesHint = (TextView) routes.getEmptyView();
        assertEquals(app.getString(R.string.favorites_routes_empty_hint), routesHint.getText().toString());
        assertEquals(View.VISIBLE, routesHint.getVisibility());

        ListView stations = tab(fav, 1);
        // INVISIBLE rather than GONE: leaving the routes tab hides its hint without removing it.
        assertEquals(View.INVISIBLE, routesHint.getVisibility());
        // For the category 1102 station, the adapter writes [捷運] into the list_comments view.
        assertEquals("[捷運]", ((TextView) stations.getAdapter().getView(0, null, stations).findViewById(R.id.list_comments)).getText().toString());
        // Item 14 clears the stations tab, just as 13 clears routes.
        confirm(fav, 14, R.string.dialog_fav_stations_clear_all_hint, true);
        assertEquals(0, stations.getCount());
        ListView searches = tab(fav, 2);
        assertEquals("旗津渡輪", title(searches, 0));
        // The saved search on tab 2 is deleted with the same context item, id 255.
        deleteRow(fav, 0);
        assertEquals(0, searches.getCount());
        assertEquals(View.VISIBLE, searches.getEmptyView().getVisibility());
    }

    @Test
    public void favouriteRoutesReopenTheScreenOfTheirCategory() throws Exception {
        // The category passed here, 1103, has to follow the favourite through to its reopened
        // screen.
        Macro.showBusLineInfo(home, 301, "1610", "國道快捷", 1103, false); // the coach line, added from its screen
        shadowOf(open(awaitStarted())).clickMenuItem(Menu.FIRST + 2);
        Macro.addFavRoute(app, entry(9501, "鼓山－旗津", 1107));
        CommonDBHelper.DBData hsr = entry(8601, "0603", 1105);
        hsr.depart = "台北";
        hsr.arrival = "左營";
        hsr.fee = 1490;
        Macro.addFavRoute(app, hsr);
        // Maps each favourite's title to the simple name of the screen its category opens, so the
        // loop needs no fixed row order.
        java.util.Map<String, String> screens = java.util.Map.of("1610", "BusLineInfoActivity",
                "鼓山－旗津", "RouteInfoActivity", "0603", "RouteInfoExActivity");

        ListView routes = tab(Robolectric.buildActivity(FavMainActivity.class).setup().get(), 0);
        for (int row = 0; row < 3; row++) {
            Intent opened = tap(routes, row);
            // Prefixing the dot keeps a class whose name only ends the same way from passing.
            assertTrue(opened.getComponent().getClassName().endsWith("." + screens.get(title(routes, row))));
            assertNotNull(opened.getStringExtra("strOtherInfo"));
            if (title(routes, row).equals("1610")) {  // a coach line reopens as a coach line, fetched as one
                assertEquals(1103, opened.getIntExtra("nTransCategory", 0));
                // Tapping fetches the route before the screen starts, and that request must carry
                // the category as the string 1103.
                assertEquals("1103", standin.TransitServer.lastRequest("getRouteInfo_StopsForward").get("nCategoryID"));
            }
        }
        // The coach line was viewed at the start of the test, so it is also the first entry on
        // history's routes tab.
        ListView history = tab(Robolectric.buildActivity(HistoryMainActivity.class).setup().get(), 0);
        assertEquals("1610", title(history, 0));
        assertEquals(1103, tap(history, 0).getIntExtra("nTransCategory", 0));
    }

    @Test
    public void savedSearchesOfEachWrittenTypeRerunTheirSearch() throws Exception {
        // Each title doubles as the simple name of the screen that the saved search must open,
        // covering types 3 to 8.
        String[][] saved = { // title = the screen the search opens; type; category; params as the list screens write them
                {"LongDstSearchListActivity", "3", "1103", "31;國道快捷;"},
                {"TrainLineListActivity", "4", "1104", "7001;7003;台北;高雄;0;3;7;2024-05-06"},
                {"HSRLineListActivity", "5", "1105", "7101;7103;台北;左營;0;3;2024-05-06"},
                {"AirlineFlightListActivity", "6", "1106", "7201;7202;台北松山機場;高雄國際機場;0;3"},
                {"FerryLineSelectActivity", "7", "1107", "41;旗津渡輪"},
                {"StationSearchResultActivity", "8", "2", "1;台北市;台北"}};
        FavSearchDBHelper db = new FavSearchDBHelper(app);
        for (String[] s : saved) {
            FavSearchDBHelper.DBData data = new FavSearchDBHelper.DBData();
            data.title = s[0];
            data.type = Integer.parseInt(s[1]);
            data.categoryID = Integer.parseInt(s[2]);
            data.params = s[3];
            db.insert(data);
        }
        db.close();

        ListView searches = tab(Robolectric.buildActivity(FavMainActivity.class).setup().get(), 2);
        // Six direct inserts make six rows, so the helper stored each row and the tab lists each
        // one.
        assertEquals(saved.length, searches.getCount());
        for (int row = 0; row < saved.length; row++)
            assertTrue(tap(searches, row).getComponent().getClassName().endsWith("." + title(searches, row)));
    }

    @Test
    public void tripPlannerPickersReadFavouriteAndHistoryStations() throws Exception {
        CommonDBHelper.DBData station = entry(5001, "台北車站", 1102);
        station.depart = "25046200";
        station.arrival = "121517400";
        Macro.addFavStation(app, station);
        // The transit button starts TransitInputActivity, which awaitStarted then picks up.
        Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.button_transit).performClick();
        TransitInputActivity planner = (TransitInputActivity) open(awaitStarted());
        planner.findViewById(R.id.btn_choose_start).performClick();
        // Choice 4 reads history, which is empty here, so only a hint toast appears.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(4);
        assertEquals(app.getString(R.string.transit_no_history_hint), ShadowToast.getTextOfLatestToast());

        planner.findViewById(R.id.btn_choose_start).performClick();
        // Choice 5 reads favourites, which opens a second list dialog holding the one saved
        // station.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(5);
        AlertDialog pick = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(1, pick.getListView().getAdapter().getCount());
        // No row is chosen before the positive button, yet the only entry, 台北車站, fills the start
        // field.
        pick.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("台北車站", ((TextView) planner.findViewById(R.id.macTextView_start)).getText().toString());
    }

    @Test
    public void namesWithAnApostropheAreStoredAsTyped() {
        CommonDBHelper common = new CommonDBHelper(app);
        CommonDBHelper.DBData route = new CommonDBHelper.DBData();
        route.dataID = 7;
        route.title = "St. John's Line";
        route.depart = "King's Cross";
        common.insertRoute(CommonDBHelper.DATABASE_TABLE_FAV, route);
        // Inserting the same route a second time must not break the later lookup by id 7.
        common.insertRoute(CommonDBHelper.DATABASE_TABLE_FAV, route); // the same item again
        assertEquals("St. John's Line", common.getRouteByID(CommonDBHelper.DATABASE_TABLE_FAV, 7).title);
        // The object passed to insertRoute must keep the apostrophe in depart as typed.
        assertEquals("King's Cross", route.depart);
        common.close();

        FavSearchDBHelper searches = new FavSearchDBHelper(app);
        FavSearchDBHelper.DBData search = new FavSearchDBHelper.DBData();
        search.title = "King's Cross→Loop";
        searches.insert(search);
        assertNotNull(searches.getDataByTitle("King's Cross→Loop"));
        searches.close();

        EbusAlarmDBHelper alarms = new EbusAlarmDBHelper(app);
        EbusAlarmDBHelper.DBData alarm = new EbusAlarmDBHelper.DBData();
        alarm.stopName = "King's Cross";
        // insert returns the new row id. The same row is then updated and read back through an int
        // cast of that id.
        long row = alarms.insert(alarm);
        alarms.update(row, alarm);
        assertEquals("King's Cross", alarms.getDataByRowID((int) row).stopName);
        alarms.close();
    }

    @Test
    public void reusedListRowsShowOnlyTheirOwnTexts() {
        // Only index 0 has an entry in the one-element arrays, so row 1 must hide each of those
        // views.
        CommonListAdapter adapter = new CommonListAdapter(home, new String[] {"a", "b"}, new String[] {"a's summary"},
                null, new String[] {"平日    "}, null, new String[] {"08:00"});
        ViewGroup parent = new android.widget.LinearLayout(home);
        View row = adapter.getView(1, null, parent);
        assertEquals(View.GONE, row.findViewById(R.id.list_summary).getVisibility());
        // Row 1's view, with its summary hidden, is handed back for row 0 and must show the
        // summary again.
        row = adapter.getView(0, row, parent);
        assertEquals(View.VISIBLE, row.findViewById(R.id.list_summary).getVisibility());
        // Reusing row 0's filled view for row 1 must still hide the comment and time views.
        row = adapter.getView(1, row, parent);
        assertEquals(View.GONE, row.findViewById(R.id.list_comments).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.list_times).getVisibility());
    }
}
