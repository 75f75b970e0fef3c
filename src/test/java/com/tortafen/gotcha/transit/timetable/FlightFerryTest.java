/*
 * Drives the airline search, the live flight board and the ferry screens under Robolectric against
 * the server that the class setup starts, and checks the titles and shown rows of each screen the
 * app opens. Each test clicks through a screen and gets the next one from RailTest.next(), which
 * builds whatever activity the app started last, so the steps must run in the order written. Row
 * text comes from RailTest.rows() and texts(), which lay out a list and join the text of its
 * visible TextViews. Saved favourites are checked by reading FavSearchDBHelper directly.
 */
package com.tortafen.gotcha.transit.timetable;

import static com.tortafen.gotcha.transit.Screens.*;
import static com.tortafen.gotcha.transit.timetable.RailTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ListActivity;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import com.tortafen.gotcha.transit.R;
import com.tortafen.gotcha.transit.timetable.common.RouteInfoActivity;
import com.tortafen.gotcha.transit.timetable.common.RouteInfoExActivity;
import com.tortafen.gotcha.transit.timetable.common.StationInfoActivity;
import com.tortafen.gotcha.transit.util.FavSearchDBHelper;
import java.util.Arrays;
import java.util.List;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Domestic flights, live flights and ferries against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class FlightFerryTest {
    /**
     * Runs once before any activity is built, because every screen here loads its lists from this
     * server.
     */
    @BeforeClass
    public static void server() { standin.TransitServer.start(); }

    /**
     * Builds the airline search screen and returns it once the airport spinner has its data and
     * its preselected airport.
     */
    static AirlineSearchActivity airlineSearch() throws Exception {
        AirlineSearchActivity a = Robolectric.buildActivity(AirlineSearchActivity.class).setup().get();
        Spinner live = a.findViewById(R.id.spinner);
        // The airport list arrives from an asynchronous load, so reading the spinner before its
        // adapter exists would fail.
        waitUntil(() -> live.getAdapter() != null);
        assertEquals("台北松山機場", live.getSelectedItem());  // the nearest airport
        return a;
    }

    @Test
    public void domesticFlightsForADay() throws Exception {
        AirlineSearchActivity a = airlineSearch();
        // RailTest.open clicks the form row that holds this summary and returns the dialog it
        // shows; item 6 gives the 星期六 that the title below expects.
        shadowOf(open(a.findViewById(R.id.airline_search_select_dayOfWeek).findViewById(R.id.list_summary))).clickOnItem(6);  // 星期六
        a.findViewById(R.id.airline_search_btn).performClick();
        // next() waits for the activity that the search starts and builds it, so the cast fails if
        // the app opened something other than a list.
        ListActivity list = (ListActivity) next();
        assertEquals("搜尋：台北松山機場→高雄國際機場 星期六 全天", list.getTitle());
        // FA105 flies on weekdays only
        assertEquals(Arrays.asList("寶島航空 FA101 07:30 - 08:20（50分） 2050元", "南星航空 NS201 18:30 - 19:20（50分） 1890元"),
                rows(list.getListView()));
        // The second row is the 18:30 flight, so its detail must list that flight's departure and
        // arrival times.
        click(list.getListView(), 1);
        Activity flight = next();
        assertTrue(flight instanceof RouteInfoExActivity);
        assertEquals(Arrays.asList("台北松山機場 18:30", "高雄國際機場 19:20"), rows(find(tab(flight, 0), ListView.class)));
    }

    @Test
    public void liveDeparturesGroupedByAirlineAndOneFlightsDetail() throws Exception {
        AirlineSearchActivity a = airlineSearch();
        ((RadioGroup) a.findViewById(R.id.radio_group)).check(R.id.radio_btn_1);
        // With radio_btn_1 checked, the search goes through button_search rather than
        // airline_search_btn.
        a.findViewById(R.id.button_search).performClick();
        ListActivity airlines = (ListActivity) next();
        // the pressed button's label is what the list shows
        assertEquals("台北松山機場 " + ((TextView) a.findViewById(R.id.radio_btn_1)).getText(), airlines.getTitle());
        // Taken with the assertion above, this ties the button's label to the text 離站.
        assertEquals("台北松山機場 離站", airlines.getTitle());
        // One row per airline, in the order the board returns them.
        assertEquals(Arrays.asList("南星航空", "寶島航空"), rows(airlines.getListView()));
        click(airlines.getListView(), 1);
        ListActivity flights = (ListActivity) next();
        assertEquals("離站 寶島航空", flights.getTitle());
        List<String> rows = rows(flights.getListView());
        // The first flight can show either 07:30 or 07:55, so the pattern accepts both times.
        assertTrue(rows.get(0), rows.get(0).matches("FA101 台北→高雄 07:(30|55) .+"));
        // Each row is checked against the pattern, so any flight of the other airline in this list
        // fails the test and is reported by the row's text.
        for (String row : rows) assertTrue(row, row.matches("FA10[15] 台北→高雄 .+"));
        click(flights.getListView(), 0);
        Activity info = next();
        assertEquals("離站 寶島航空 FA101", info.getTitle());
        // All visible text of the detail screen is joined and matched with (?s), so '.' also
        // crosses line breaks; the full text is the failure message.
        assertTrue(texts(info.getWindow().getDecorView()), texts(info.getWindow().getDecorView())
                .matches("(?s).*寶島航空 FA101 .* 出發：台北松山機場 .*航廈：1　登機門：A3 預計起飛：07:30 實際起飛：07:(30|55) .*抵達：高雄 .*"));

        // a flight number searches departures and arrivals and opens the flights at once
        ((RadioGroup) a.findViewById(R.id.radio_group)).check(R.id.radio_btn_3);
        ((EditText) a.findViewById(R.id.editext_entry)).setText("fa10");
        // In flight-number mode, the text as typed, 'fa10', goes into the title as it is, and the
        // results mix both directions.
        a.findViewById(R.id.button_search).performClick();
        ListActivity found = (ListActivity) next();
        assertEquals("搜尋：fa10", found.getTitle());
        rows = rows(found.getListView());
        // At least two rows are needed, and each must be FA101 or FA105 outbound or FA102 or FA106
        // inbound; the next check requires an FA102 row, so outbound rows alone cannot pass.
        assertTrue(rows.toString(), rows.size() >= 2 && rows.stream().allMatch(r -> r.matches("FA10[15] 台北→高雄 .+|FA10[26] 高雄→台北 .+")));
        assertTrue(rows.toString(), rows.stream().anyMatch(r -> r.startsWith("FA102 高雄→台北")));
    }

    @Test
    public void aFerryCompanysLines() throws Exception {
        // The company screen is itself a ListActivity, so it is built directly rather than reached
        // through next().
        ListActivity companies = Robolectric.buildActivity(FerryCompanySelectActivity.class).setup().get();
        waitUntil(() -> companies.getListAdapter() != null);
        assertEquals(Arrays.asList("旗津渡輪", "港都渡輪"), rows(companies.getListView()));
        // the companies are cached: the next visit lists them at once
        assertEquals(2, Robolectric.buildActivity(FerryCompanySelectActivity.class).setup().get().getListAdapter().getCount());
        click(companies.getListView(), 0);
        ListActivity lines = (ListActivity) next();
        assertEquals(Arrays.asList("鼓山－旗津 旗津渡輪"), rows(lines.getListView()));
        // Menu item 3 saves the search; the stored params join a number and the company name with
        // ';', and are looked up by the company name used as title.
        shadowOf(lines).clickMenuItem(3);
        FavSearchDBHelper fav = new FavSearchDBHelper(lines);
        assertEquals("41;旗津渡輪", fav.getDataByTitle("旗津渡輪").params);
        fav.close();

        // Opening the only line leads to a RouteInfoActivity titled with the line name.
        click(lines.getListView(), 0);
        Activity route = next();
        assertTrue(route instanceof RouteInfoActivity);
        assertEquals("鼓山－旗津", route.getTitle());
        ListView stops = find(tab(route, 0), ListView.class);
        // The adapter items are read directly instead of through rows(), so the first two stops
        // are checked without laying out the tab.
        assertEquals(Arrays.asList("鼓山輪渡站", "旗津輪渡站"), Arrays.asList(stops.getAdapter().getItem(0), stops.getAdapter().getItem(1)));
        // Clicking the second stop opens the station screen for that stop.
        click(stops, 1);
        Activity station = next();
        assertTrue(station instanceof StationInfoActivity);
        assertEquals("旗津輪渡站", station.getTitle());
    }
}
