package com.tortafen.gotcha.transit.timetable;

import static com.tortafen.gotcha.transit.Screens.*;
import static com.tortafen.gotcha.transit.timetable.LineScreens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.Menu;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TabHost;
import com.tortafen.gotcha.transit.R;
import com.tortafen.gotcha.transit.timetable.common.PhotoGalleryActivity;
import com.tortafen.gotcha.transit.util.CommonDBHelper;
import com.tortafen.gotcha.transit.util.FavSearchDBHelper;
import com.tortafen.gotcha.transit.util.Macro;
import java.time.Duration;
import org.json.JSONArray;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

/** City bus and long-distance coach timetables: search, line list, line detail. */
@RunWith(RobolectricTestRunner.class)
public class BusTimetableTest {
    @BeforeClass
    public static void server() {
        standin.TransitServer.start();
    }

    @Test
    public void timetableMenuOpensTheSearchScreenOfEachCategory() throws Exception {
        TimetableMainActivity menu = Robolectric.buildActivity(TimetableMainActivity.class).setup().get();
        ListView list = menu.findViewById(R.id.list);
        // The screens array must stay in the same order as the seven menu rows, because the loop
        // checks row i against screens[i].
        assertEquals("公車|捷運|客運|台鐵|高鐵|航空|渡輪", column(list, R.id.list_title));
        Class<?>[] screens = { BusSearchActivity.class, MetroSearchActivity.class, LongDstSearchActivity.class,
                TrainSearchActivity.class, HSRSearchActivity.class, AirlineSearchActivity.class, FerryCompanySelectActivity.class };
        for (int i = 0; i < screens.length; i++) {
            click(list, i);
            assertEquals(screens[i].getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void busSearchByAreaAndKeywordListsTheServersLines() throws Exception {
        BusSearchActivity search = Robolectric.buildActivity(BusSearchActivity.class).setup().get();
        Spinner area = search.findViewById(R.id.spinner);
        assertEquals("北部", area.getSelectedItem()); // area of the nearest city (台北市 while unknown)
        ((EditText) search.findViewById(R.id.editext_entry)).setText("綠");
        search.findViewById(R.id.button_search).performClick();
        BusLineListActivity lines = follow(BusLineListActivity.class);
        // The keyword 綠 in area 北部 has to return exactly these two lines with their operators, in
        // this order.
        assertEquals("綠1|綠2", column(lines.getListView(), R.id.list_title));
        assertEquals("城市客運|北都客運", column(lines.getListView(), R.id.list_summary));

        // Menu item 3 saves the search under the list's title without the search prefix. The
        // stored params hold the area index, area name and keyword, separated by semicolons.
        lines.onOptionsItemSelected(new RoboMenuItem(3)); // save the search
        FavSearchDBHelper db = new FavSearchDBHelper(lines);
        assertEquals("0;北部;綠", db.getDataByTitle(lines.getTitle().toString().replace(lines.getString(R.string.search_prefix), "")).params);
        db.close();

        // Area index 2 with an empty keyword lists every line of that area, which here is the
        // single line 紅3.
        area.setSelection(2);
        ((EditText) search.findViewById(R.id.editext_entry)).setText("");
        search.findViewById(R.id.button_search).performClick();
        assertEquals("紅3", column(follow(BusLineListActivity.class).getListView(), R.id.list_title));
    }

    @Test
    public void lineShowsStopsWithLiveArrivalTimetableAndFare() throws Exception {
        BusSearchActivity.showBusLineList(Robolectric.buildActivity(BusSearchActivity.class).setup().get(), 0, "北部", "綠1");
        click(follow(BusLineListActivity.class).getListView(), 0);
        BusLineInfoActivity line = follow(BusLineInfoActivity.class);
        TabHost tabs = line.getTabHost();
        ListView stops = tabs.getCurrentView().findViewById(android.R.id.list);
        assertEquals("台北車站|台大醫院|中正紀念堂|古亭國小|師大|大安森林公園", column(stops, R.id.list_title));
        // Live arrivals arrive asynchronously, so the comparison below waits until jsonArrEbusInfo
        // is set.
        assertTrue(idleUntil(() -> line.jsonArrEbusInfo != null));
        JSONArray live = line.jsonArrEbusInfo.getJSONObject(0).getJSONArray("e_stop_forward");
        StringBuilder arrivals = new StringBuilder();
        // The expected text is built from the same live data the screen shows, because arrival
        // descriptions change with the server clock.
        for (int i = 0; i < live.length(); i++) arrivals.append(i == 0 ? "" : "|").append(live.getJSONObject(i).getString("desc"));
        assertEquals(arrivals.toString(), column(stops, R.id.list_comments));
        // Each of the six stops shows exactly one of the allowed forms: minutes, arriving, about
        // to arrive, last bus gone, or no service today.
        assertTrue(arrivals.toString().matches("((\\d+分|進站中|將到站|末班駛離|今日停駛)\\|?){6}"));
        JSONArray first = line.jsonArrEbusInfo;
        // Idling for the update interval makes the refresh timer request again. The identity check
        // then only passes once a new array has replaced the old one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(BusLineInfoActivity.EBUS_UPDATE_TIME));
        assertTrue(idleUntil(() -> line.jsonArrEbusInfo != first)); // its timer asked again

        tabs.setCurrentTab(1); // timetable by date type, this direction
        ListView times = tabs.getCurrentView().findViewById(android.R.id.list);
        assertTrue(idleUntil(() -> times.getAdapter() != null));
        assertTrue(column(times, R.id.list_times).startsWith("06:00|06:15|"));
        // Rows marked 平日 come before rows marked 假日, and each label is padded with four spaces.
        assertTrue(column(times, R.id.list_comments).matches("(平日 {4}\\|)+(假日 {4}\\|?)+"));

        tabs.setCurrentTab(2);
        line.mSpDepart.setSelection(1); // 台大醫院
        line.mSpArrival.setSelection(2); // 古亭國小
        // The fare is fetched after both spinners change, and from the second stop to the third it
        // comes to 15.
        assertTrue(idleUntil(() -> line.mTicketFee.getText().toString().equals("15")));

        click(stops, 1);
        Intent stop = started();
        assertEquals(BusStopInfoActivity.class.getName(), stop.getComponent().getClassName());
        // The second stop of the list opens its stop screen with nStopID 1002.
        assertEquals(1002, stop.getIntExtra("nStopID", 0));
    }

    @Test
    public void linePhotoFavouriteReportAndLoopSearchAtTheEndOfATraversal() throws Exception {
        Macro.showBusLineInfo(Robolectric.buildActivity(TimetableMainActivity.class).setup().get(), 101, "綠1", "城市客運", 1101, true);
        BusLineInfoActivity line = follow(BusLineInfoActivity.class);
        ImageView photo = line.findViewById(R.id.tab_photo);
        // The photo only turns into a BitmapDrawable once its download has finished.
        assertTrue(idleUntil(() -> photo.getDrawable() instanceof BitmapDrawable)); // downloaded from the server
        photo.performClick();
        assertEquals(PhotoGalleryActivity.class.getName(), started().getComponent().getClassName());

        line.onOptionsItemSelected(new RoboMenuItem(Menu.FIRST + 2));
        CommonDBHelper db = new CommonDBHelper(line);
        assertEquals("綠1", db.getRouteByID("favList", 101).title);
        assertEquals("綠1", db.getRouteByID("historyList", 101).title);
        db.close();
        line.onOptionsItemSelected(new RoboMenuItem(Menu.FIRST + 9));
        Intent report = started();
        assertEquals(FeedbackActivity.class.getName(), report.getComponent().getClassName());
        assertEquals(101, report.getIntExtra("nWrongID", 0));

        // On this line, clicking the third stop asks for confirmation first. Confirming starts
        // StationSearchActivity with that stop's name and the city 台北市.
        click((ListView) line.getTabHost().getCurrentView().findViewById(android.R.id.list), 2);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent loop = started();
        assertEquals(StationSearchActivity.class.getName(), loop.getComponent().getClassName());
        assertEquals("中正紀念堂", loop.getStringExtra("strSearchKeyword"));
        assertEquals("台北市", loop.getStringExtra("strSearchCity"));
    }

    @Test
    public void loopSearchFromAStopSearchesTheLineInTheAreaOfItsCity() throws Exception {
        // A loop-search intent carries its own city and keyword. The city 高雄縣 selects the area 高屏,
        // and the line list opens without a search click.
        Intent in = new Intent(RuntimeEnvironment.getApplication(), BusSearchActivity.class).putExtra("isLoopSearch", true)
                .putExtra("strSearchCity", "高雄縣").putExtra("strSearchKeyword", "紅");
        BusSearchActivity search = Robolectric.buildActivity(BusSearchActivity.class, in).setup().get();
        assertEquals("高屏", ((Spinner) search.findViewById(R.id.spinner)).getSelectedItem());
        assertEquals("紅3", column(follow(BusLineListActivity.class).getListView(), R.id.list_title));
    }

    @Test
    public void coachSearchByCompanyListsItsLines() throws Exception {
        LongDstSearchActivity search = Robolectric.buildActivity(LongDstSearchActivity.class).setup().get();
        ((Spinner) search.findViewById(R.id.spinner)).setSelection(1); // 國道快捷, after "all companies"
        search.findViewById(R.id.button_search).performClick();
        LongDstSearchListActivity lines = follow(LongDstSearchListActivity.class);
        assertEquals("1610 台北－高雄", column(lines.getListView(), R.id.list_title));
        assertEquals("國道快捷", column(lines.getListView(), R.id.list_summary));
        click(lines.getListView(), 0);
        BusLineInfoActivity line = follow(BusLineInfoActivity.class);
        ListView stops = line.getTabHost().getCurrentView().findViewById(android.R.id.list);
        assertEquals("台北轉運站|台中轉運站|高雄建國站", column(stops, R.id.list_title));
        click(stops, 1);
        // The stop screen opened from a coach line receives nTransCategory 1103.
        assertEquals(1103, started().getIntExtra("nTransCategory", 0)); // a coach stop
    }
}
