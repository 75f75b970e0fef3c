/*
 * Drives the station-search screens under Robolectric against the local TransitServer, which is
 * started once for the class. A test fills the keyword tab through search(), then waits in next()
 * for the activity the app starts and builds that activity from its intent. It reads the shown
 * rows with rows() and text(), and answers dialogs through dialog() and keepCategories(). Each
 * test begins with reset(), which drops the static location service and the stored transit info so
 * earlier tests leave nothing behind. arrivals() queries the server directly, so the live arrival
 * text on the screen can be compared with the server's own answer.
 */
package com.tortafen.gotcha.transit.timetable;

import static com.tortafen.gotcha.transit.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;
import com.google.android.maps.MapView;
import com.tortafen.gotcha.transit.MainActivity;
import com.tortafen.gotcha.transit.R;
import com.tortafen.gotcha.transit.timetable.common.PhotoGalleryActivity;
import com.tortafen.gotcha.transit.timetable.common.SimpleMapActivity;
import com.tortafen.gotcha.transit.timetable.common.StationInfoActivity;
import com.tortafen.gotcha.transit.transit.TransitInputActivity;
import com.tortafen.gotcha.transit.util.CommonDBHelper;
import com.tortafen.gotcha.transit.util.FavSearchDBHelper;
import com.tortafen.gotcha.transit.util.Macro;
import com.tortafen.gotcha.transit.webservice.WebSearch;
import com.tortafen.gotcha.transit.widget.BalloonPopup;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Station search (keyword and nearby), its results, station and stop detail and the photo gallery, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class StationSearchTest {
    /**
     * Every helper shares this application; shadowOf(app) is where the intents the app starts are
     * queued.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void server() throws Exception {
        // Started once for the class; every test reaches it through the app's own web calls.
        standin.TransitServer.start();
    }

    @Before
    public void reset() {
        MainActivity.mLocationService = null; // it holds the previous test's context
        // Stored transit info is cleared, so a start point saved by one test is not read by a
        // later planner.
        Macro.clearTransitInfo(app);
    }

    /** Waits for the next activity the app starts, builds it from its intent and returns it. */
    <T extends Activity> T next(Class<T> cls) throws InterruptedException {
        // A one-element array lets the lambda store the intent it polls for.
        Intent[] started = new Intent[1];
        // getNextStartedActivity removes the intent it returns, so each call to next() takes a
        // different started screen.
        waitUntil(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
        // Fails at once if the app started a different screen from the one the test expects.
        assertEquals(cls.getName(), started[0].getComponent().getClassName());
        // setup() runs create, start and resume, so the activity's views exist before it is
        // returned.
        return Robolectric.buildActivity(cls, started[0]).setup().get();
    }

    static AlertDialog dialog() {
        // The latest dialog is cast to AlertDialog; if the latest dialog is of another kind, the
        // cast throws.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    static List<View> rows(ListView list) {
        List<View> rows = new ArrayList<>();
        // Rows are built straight from the adapter, with no recycled view, so they follow the
        // adapter's data even when the ListView has not laid them out; a null adapter gives an
        // empty list.
        Adapter adapter = list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++)
            rows.add(adapter.getView(i, null, list));
        return rows;
    }

    /** Fills the keyword tab (the city unless null, the keyword, only the categories given checked) and searches. */
    StationSearchActivity search(String city, String keyword, int... categories) {
        // Each call builds a new search activity; an earlier one in the same test is not reused.
        StationSearchActivity search = Robolectric.buildActivity(StationSearchActivity.class).setup().get();
        TabHost tabs = search.getTabHost();
        // Tab 0 is the keyword tab, and the form's views are looked up inside its current view.
        tabs.setCurrentTab(0);
        View form = tabs.getCurrentView();
        ((EditText) form.findViewById(R.id.editext_entry)).setText(keyword);
        if (city != null) {
            // The city button opens a list dialog, and idling lets that dialog show before its
            // adapter is read.
            form.findViewById(R.id.station_search_select_city).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            Adapter cities = dialog().getListView().getAdapter();
            // Each item whose text equals the city is clicked; a name that is not in the list
            // clicks nothing.
            for (int i = 0; i < cities.getCount(); i++)
                if (cities.getItem(i).toString().equals(city)) shadowOf(dialog()).clickOnItem(i);
        }
        // The category button opens the multi-choice dialog that keepCategories expects to find on
        // top.
        form.findViewById(R.id.station_search_select_category).performClick();
        keepCategories(categories);
        // With no category kept, the app shows a reminder instead of starting the result screen.
        form.findViewById(R.id.station_search_btn).performClick();
        return search;
    }

    /** In the shown category dialog, where every category is checked, unchecks all but those given and confirms. */
    static void keepCategories(int... categories) {
        // Idles so the category dialog is shown before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        // There is one slot for each of the categories 0 to 6; a number outside that range throws
        // ArrayIndexOutOfBoundsException.
        boolean[] wanted = new boolean[7];
        for (int c : categories) wanted[c] = true;
        // Every item starts checked, so a click unchecks it and only unwanted items are clicked:
        // keeping 0 and 1 clicks items 2 to 6.
        for (int i = 0; i < 7; i++)
            if (!wanted[i]) shadowOf(dialog()).clickOnItem(i);
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the work the positive button posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    ListView listMode(StationSearchResultActivity result) {
        // The result screen opens on its map; this button switches to the list, which uses the
        // platform list id.
        result.findViewById(R.id.mapview_show_list_btn).performClick();
        return (ListView) result.findViewById(android.R.id.list);
    }

    @Test
    public void keywordSearchListsStationsOfTheChosenCategories() throws Exception {
        search("高雄市", "高雄", 0, 1); // bus and metro
        StationSearchResultActivity result = next(StationSearchResultActivity.class);
        // Categories 0 and 1 become the mask bits 1 and 2, and 1 + 2 = 3.
        assertEquals(3, result.getIntent().getIntExtra("nCategoryBitmask", 0));
        assertEquals(2, result.getIntent().getIntExtra("nCityID", 0));
        List<String> shown = new ArrayList<>();
        for (View row : rows(listMode(result))) {
            shown.add(text(row, R.id.list_title) + "/" + text(row, R.id.list_summary));
            // Each row's comment is a distance ending in 公尺 or 公里.
            assertTrue(text(row, R.id.list_comments).matches(".*(公尺|公里)"));
        }
        // the server's matches, nearest to the default position (in 台北) first
        assertEquals(List.of("高雄車站/公車", "高雄車站/捷運", "高雄國際機場/捷運"), shown);

        // save the search
        assertTrue(shadowOf(result).clickMenuItem(3));
        FavSearchDBHelper db = new FavSearchDBHelper(app);
        // The saved entry is found by its formatted title, which is built from the city, the
        // keyword and the chosen category names.
        FavSearchDBHelper.DBData saved = db.getDataByTitle(app.getString(R.string.station_search_fav_title, "高雄市", "高雄", "公車、捷運"));
        db.close();
        assertEquals(8, saved.type);
        // The params string joins the city ID, the city name and the keyword with semicolons.
        assertEquals("2;高雄市;高雄", saved.params);
    }

    @Test
    public void emptyCategoriesAndNoMatchShowTheirDialogs() throws Exception {
        // No category is passed, so keepCategories unchecks all seven.
        search(null, "台北"); // no category
        assertEquals(app.getString(R.string.dialog_search_remind_msg), shadowOf(dialog()).getMessage().toString());
        search(null, "不存在的站", 0, 1);
        // The no-result dialog appears only after the server answers, so the test waits for it
        // instead of reading it at once.
        waitUntil(() -> app.getString(R.string.dialog_search_no_result).equals(String.valueOf(shadowOf(dialog()).getMessage())));
        // Neither search may have started the result screen.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /** The server's answers for a stop: route name → live arrival text (無資料 when it has none). */
    static Map<String, String> arrivals(int stopID) throws Exception {
        WebSearch ws = new WebSearch(RuntimeEnvironment.getApplication());
        // There are two server calls: one for the live entries keyed by route id, and one for the
        // routes that stop here.
        JSONArray live = ws.getEBusInfoByStop(stopID), routes = ws.getRoutesByPOI(stopID);
        Map<String, String> byName = new HashMap<>();
        for (int i = 0; i < routes.length(); i++) {
            int id = routes.getJSONObject(i).getInt("RouteID");
            String desc = "無資料";
            // If several live entries match a route, the last match wins; with no match the route
            // keeps 無資料.
            for (int j = 0; j < live.length(); j++)
                if (live.getJSONObject(j).getInt("id") == id) desc = live.getJSONObject(j).getString("desc");
            // Routes that share a name overwrite one another in the map.
            byName.put(routes.getJSONObject(i).getString("name"), desc);
        }
        return byName;
    }

    @Test
    public void tapOnAStopOpensItsRoutesWithLiveArrival() throws Exception {
        search(null, "台北車站", 0);
        // Only category 0 is searched, so the first row is the stop, and its click starts the stop
        // screen.
        ListView list = listMode(next(StationSearchResultActivity.class));
        list.performItemClick(null, 0, 0);
        Map<String, String> before = arrivals(1001); // the screen asks between before and after
        BusStopInfoActivity stop = next(BusStopInfoActivity.class);
        assertEquals("台北車站", text(stop.getWindow().getDecorView(), R.id.tab_title));
        TabHost tabs = stop.getTabHost();
        tabs.setCurrentTab(1);
        ListView routes = (ListView) tabs.getCurrentView().findViewById(android.R.id.list);
        // Waits until both routes are listed and the first one has its arrival text, because the
        // live lookup fills the rows later.
        waitUntil(() -> rows(routes).size() == 2 && !text(rows(routes).get(0), R.id.list_comments).isEmpty());
        Map<String, String> shown = new HashMap<>();
        for (View row : rows(routes)) shown.put(text(row, R.id.list_title), text(row, R.id.list_comments));
        assertEquals(2, before.size()); // 綠1 and 棕9 stop here
        // Live data may change between the two fetches, so the screen must equal one of them.
        assertTrue(shown.equals(before) || shown.equals(arrivals(1001)));
        assertTrue(shadowOf((Activity) stop).clickMenuItem(11)); // refresh
        // Refresh shows a dialog, and the wait ends once that dialog is dismissed.
        waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(2, rows(routes).size());
        // the map tab shows the stop through SimpleMapActivity
        Intent map = shadowOf(shadowOf(tabs).getSpecByTag("map")).getContentAsIntent();
        SimpleMapActivity simple = Robolectric.buildActivity(SimpleMapActivity.class, map).setup().get();
        MapView mapView = (MapView) simple.findViewById(R.id.mapview);
        // The map's first child is the balloon opened on the stop.
        assertEquals("台北車站", text(mapView.getChildAt(0), R.id.bp_tv_title));
    }

    @Test
    public void metroStationDetailShowsItsPhotos() throws Exception {
        search(null, "台北車站", 1);
        listMode(next(StationSearchResultActivity.class)).performItemClick(null, 0, 0);
        StationInfoActivity station = next(StationInfoActivity.class);
        // The photo tab starts the gallery as a separate activity instead of switching tabs.
        station.findViewById(R.id.tab_photo).performClick();
        PhotoGalleryActivity gallery = next(PhotoGalleryActivity.class);
        Gallery photos = (Gallery) gallery.findViewById(R.id.photo_gallery);
        // The adapter is set only once the photos have loaded.
        waitUntil(() -> photos.getAdapter() != null);
        assertEquals(2, photos.getAdapter().getCount()); // the stand-in's two photos of this station
        assertNotNull(photos.getAdapter().getItem(1));
    }

    @Test
    public void nearbyStationsFilteredByCategory() throws Exception {
        // Gives the GPS provider a last-known fix stamped now at these coordinates, and the first
        // nearby result is expected to be 高雄車站.
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(22.6395); // 高雄車站
        here.setLongitude(120.3025);
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Application.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        StationSearchActivity search = Robolectric.buildActivity(StationSearchActivity.class).setup().get();
        // The nearby tab's intent is reused to build the result screen directly.
        Intent nearby = shadowOf(shadowOf(search.getTabHost()).getSpecByTag("station_nearby_search")).getContentAsIntent();
        // turned while the search runs: the new screen searches again
        java.util.concurrent.CountDownLatch searching = holdSerialTasks();
        // recreate() destroys and rebuilds the screen while the held work is still pending.
        StationSearchResultActivity result = Robolectric.buildActivity(StationSearchResultActivity.class, nearby).setup().recreate().get();
        // Releasing the latch lets the held work go on only after the rebuild.
        searching.countDown();
        waitUntil(() -> result.findViewById(R.id.mapview_show_list_btn) != null);
        // The rebuilt screen must not have closed itself.
        assertFalse(result.isFinishing());
        ListView list = listMode(result);
        assertEquals("高雄車站/公車", text(rows(list).get(0), R.id.list_title) + "/" + text(rows(list).get(0), R.id.list_summary));

        assertTrue(shadowOf(result).clickMenuItem(19)); // category filter: metro only
        keepCategories(1);
        // The filter reloads the list; with metro only, two stations remain.
        waitUntil(() -> rows(list).size() == 2);
        assertEquals("高雄車站/捷運", text(rows(list).get(0), R.id.list_title) + "/" + text(rows(list).get(0), R.id.list_summary));
        assertEquals("美麗島/捷運", text(rows(list).get(1), R.id.list_title) + "/" + text(rows(list).get(1), R.id.list_summary));
    }

    @Test
    public void setAsStartFromTheMapIsReadByTheTripPlanner() throws Exception {
        search(null, "台北101", 0, 1);
        StationSearchResultActivity result = next(StationSearchResultActivity.class);
        // Idles so the map's pins are added before one is tapped.
        shadowOf(Looper.getMainLooper()).idle();
        MapView map = (MapView) result.findViewById(R.id.mapview);
        // tap just above the pin of 台北101/世貿 (5008)
        android.graphics.Point p = map.getProjection().toPixels(new com.google.android.maps.GeoPoint(25033000, 121563700), null);
        long t = SystemClock.uptimeMillis();
        // A down and an up at the same time and the same spot, 5 px above the pin's projected
        // point, make a tap.
        map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.x, p.y - 5, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, p.x, p.y - 5, 0));
        // The tapped pin's balloon is added as the map's first child.
        BalloonPopup balloon = (BalloonPopup) map.getChildAt(0);
        String name = text(balloon, R.id.bp_tv_title);
        assertEquals("台北101/世貿", name);
        balloon.findViewById(R.id.bp_icon_more).performClick();
        shadowOf(dialog()).clickOnItem(0); // set as start
        // A new planner reads the start that this choice saved.
        TransitInputActivity planner = Robolectric.buildActivity(TransitInputActivity.class).setup().get();
        assertEquals(name, text(planner.getWindow().getDecorView(), R.id.macTextView_start));

        balloon.findViewById(R.id.bp_icon_more).performClick();
        shadowOf(dialog()).clickOnItem(3); // add to favourites
        CommonDBHelper db = new CommonDBHelper(app);
        // The favourite is stored under the station's id 5008 in favList.
        CommonDBHelper.DBData fav = db.getStationByID("favList", 5008);
        db.close();
        assertEquals(name, fav.title);
        balloon.findViewById(R.id.bp_icon_more).performClick();
        shadowOf(dialog()).clickOnItem(4); // report a wrong stop
        // The intent is read directly, because next() would assert a class and build the activity.
        Intent report = shadowOf(app).getNextStartedActivity();
        assertEquals(FeedbackActivity.class.getName(), report.getComponent().getClassName());
        assertEquals(1, report.getIntExtra("nFeedbackType", 0));
        assertEquals(5008, report.getIntExtra("nWrongID", 0));
    }
}
