/*
 * Drives WebSearch's calls over HTTP against the local transit server, which is started once for
 * the class, and checks the JSON shapes each call returns. The tests share that running server.
 * The last test stops the server and starts it again in its finally block, so tests that run after
 * it still find the server up.
 */
package com.tortafen.gotcha.transit.webservice;

import static org.junit.Assert.*;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** WebSearch → WebService → AndroidHttpTransport → AndroidServiceConnectionEx against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class WebSearchTest {
    @BeforeClass
    public static void server() throws Exception {
        // Runs once before any test; each test expects the server to be listening already.
        standin.TransitServer.start();
    }

    /**
     * JUnit makes a new test instance per method, so each test gets its own WebSearch built on
     * Robolectric's application context.
     */
    private final WebSearch ws = new WebSearch(RuntimeEnvironment.getApplication());

    @Test
    public void tableAnswersAreUnwrapped() throws Exception {
        JSONArray routes = ws.getRoutes(1101, 0, "綠");
        assertEquals(2, routes.length());
        for (int i = 0; i < routes.length(); i++)
            assertTrue(routes.getJSONObject(i).getString("name").contains("綠"));
        // A keyword that matches no route gives an empty array, not an error row.
        assertEquals(0, ws.getRoutes(1101, 0, "不存在的路線").length());
    }

    @Test
    public void routeInfoMergesItsFourParts() throws Exception {
        JSONObject info = ws.getRouteInfo(1101, 101).getJSONObject(0);
        JSONArray forward = info.getJSONArray("stops_forward");
        assertEquals(6, forward.length());
        assertEquals(6, info.getJSONArray("stops_backward").length());
        assertTrue(info.getJSONArray("timetable").length() > 0);
        assertTrue(info.has("timetable_text"));
        assertTrue(info.getString("photo").contains("http"));
    }

    @Test
    public void routingGivesCandidatesForAKeywordAndRoutesForTwoPoints() throws Exception {
        // A start point that carries a name as well as coordinates asks for candidate places,
        // which result 2 marks.
        JSONObject candidates = ws.getTransitRoutingPaths(127, 1, "25027285,121522260,台北101,1", "25027285,121522260");
        assertEquals(2, candidates.getInt("result"));
        assertTrue(candidates.getJSONArray("start_points:").getJSONObject(0).getString("Name").startsWith("台北101"));
        // Two bare coordinate pairs ask for actual routes, which result 3 marks.
        JSONObject routes = ws.getTransitRoutingPaths(127, 1, "25027300,121522300", "25033500,121564500");
        assertEquals(3, routes.getInt("result"));
        JSONObject route = routes.getJSONArray("routes").getJSONObject(0);
        // Each line joins two consecutive points, so a route has one more point than it has lines.
        assertEquals(route.getJSONArray("lines").length() + 1, route.getJSONArray("points").length());
    }

    @Test
    public void liveFlightStringIsParsedIntoRows() throws Exception {
        JSONArray departures = ws.getAirlinesByAirportID(7201, WebSearch.FLIGHT_TYPE_DEPART);
        assertTrue(departures.length() > 0);
        JSONObject row = departures.getJSONObject(0);
        for (String key : new String[] { "company", "number", "place", "estTime", "status" })
            assertFalse(row.getString(key).isEmpty());
        assertEquals(WebSearch.FLIGHT_TYPE_DEPART, row.getInt("flight_type"));
        JSONArray all = ws.getAirlinesByAirportID(7201, WebSearch.FLIGHT_TYPE_ALL);
        // The all-flights type adds arrivals to departures, so it must return more rows.
        assertTrue(all.length() > departures.length());
    }

    @Test
    public void unreachableServerGivesTheErrorRow() throws Exception {
        // With the server down the connection fails, and WebSearch must turn that failure into a
        // single error row instead of throwing.
        standin.TransitServer.stop();
        try {
            JSONArray answer = ws.getRoutes(1101, 0, "綠");
            assertEquals("網路連線錯誤", answer.getJSONObject(0).getString("Error"));
        } finally {
            standin.TransitServer.start();
        }
    }
}
