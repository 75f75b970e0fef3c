// Stand-in transit data and the SOAP operations of WS_Market.asmx computed from it (protocol.md 2 and 5).
package standin;

import java.text.Normalizer;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class TransitData {

	static final String[] POI_TYPES = {"公車站", "捷運站", "長途客運站", "火車站", "高鐵站", "機場", "碼頭"};
	static final String PHOTO_BASE = "http://transit.transit-host.example/photos/";

	static final class Poi {
		int id, cat, town, lat, lon;
		String name;
	}

	/** A route (two directions, service entries) or a trip (train, HSR train or flight: one run). */
	static final class Line {
		int id, cat, co, type, price;
		String name, gate = "", terminal = "";
		boolean trip;
		int[][] stops;				// {poi, minutes after the first stop}
		JSONArray service;			// [dateType, first, last, every] or [dateType, [departures]]
		Object fare;
	}

	final JSONObject d;
	final Map<Integer, Poi> pois = new LinkedHashMap<>();
	final Map<Integer, Line> lines = new LinkedHashMap<>();
	final Map<Integer, JSONArray> towns = new LinkedHashMap<>();
	final Map<Integer, JSONArray> cities = new LinkedHashMap<>();
	final Map<Integer, JSONArray> companies = new LinkedHashMap<>();
	final TransitRouter router = new TransitRouter(this);

	TransitData(String json) throws JSONException {
		d = new JSONObject(json);
		index(d.getJSONArray("cities"), cities);
		index(d.getJSONArray("towns"), towns);
		index(d.getJSONArray("companies"), companies);
		JSONArray a = d.getJSONArray("pois");
		for (int i = 0; i < a.length(); i++) {
			JSONArray r = a.getJSONArray(i);
			Poi p = new Poi();
			p.id = r.getInt(0); p.cat = r.getInt(1); p.name = r.getString(2); p.town = r.getInt(3);
			p.lat = r.getInt(4); p.lon = r.getInt(5);
			pois.put(p.id, p);
		}
		addLines(d.getJSONArray("routes"), false);
		addLines(d.getJSONArray("trips"), true);
	}

	private static void index(JSONArray a, Map<Integer, JSONArray> m) throws JSONException {
		for (int i = 0; i < a.length(); i++) m.put(a.getJSONArray(i).getInt(0), a.getJSONArray(i));
	}

	private void addLines(JSONArray a, boolean trip) throws JSONException {
		for (int i = 0; i < a.length(); i++) {
			JSONObject o = a.getJSONObject(i);
			Line l = new Line();
			l.id = o.getInt("id"); l.cat = o.getInt("cat"); l.co = o.optInt("co"); l.name = o.getString("name");
			l.type = o.optInt("type"); l.price = o.optInt("price", -1);
			l.gate = o.optString("gate"); l.terminal = o.optString("terminal");
			l.trip = trip; l.fare = o.opt("fare");
			JSONArray s = o.getJSONArray("stops");
			l.stops = new int[s.length()][];
			int t0 = s.getJSONArray(0).getInt(1);
			for (int k = 0; k < s.length(); k++) {
				l.stops[k] = new int[] {s.getJSONArray(k).getInt(0), s.getJSONArray(k).getInt(1) - (trip ? t0 : 0)};
			}
			if (trip) {
				// one run on each day listed: date types 11..17 are Monday..Sunday
				l.service = new JSONArray();
				for (char c : o.getString("days").toCharArray()) l.service.put(new JSONArray().put(10 + c - '0').put(new JSONArray().put(t0)));
			} else {
				l.service = o.getJSONArray("service");
			}
			lines.put(l.id, l);
		}
	}

	// ---------------------------------------------------------------- rules

	/** Now in Taipei, or the time -Dstandin.now gives (yyyy-MM-ddTHH:mm), for runs that must not depend on the hour. */
	static LocalDateTime now() {
		String at = System.getProperty("standin.now");
		return at != null ? LocalDateTime.parse(at) : LocalDateTime.now(ZoneId.of("Asia/Taipei"));
	}

	static String norm(String s) {
		return Normalizer.normalize(s == null ? "" : s, Normalizer.Form.NFKC).replace('臺', '台').toLowerCase(Locale.ROOT).trim();
	}

	/** The client's own measure (Macro.getDistance): (|Δlat|+|Δlon|)·111.12 km. */
	static double km(int lat1, int lon1, int lat2, int lon2) {
		return (Math.abs(lat1 - lat2) + Math.abs(lon1 - lon2)) / 1E6 * 111.12;
	}

	static String hhmm(int m) {
		return String.format(Locale.ROOT, "%02d:%02d", m / 60, m % 60);
	}

	/** Date types: 1 weekdays, 2 weekend, 3 daily, 11..17 Monday..Sunday; weekday 1=Mon..7=Sun. */
	static boolean runs(int dateType, int weekday) {
		return dateType == 3 || dateType == 1 && weekday <= 5 || dateType == 2 && weekday >= 6 || dateType == 10 + weekday;
	}

	static int bit(int cat) {
		return 1 << (cat - 1101);
	}

	int cityOf(int town) {
		JSONArray t = towns.get(town);
		return t == null ? 0 : t.optInt(1);
	}

	String company(int id) {
		JSONArray c = companies.get(id);
		return c == null ? "" : c.optString(2);
	}

	String display(Line l) {
		return l.cat == 1106 ? company(l.co) + " " + l.name : l.name;
	}

	int dirs(Line l) {
		return l.trip ? 1 : 2;
	}

	/** Stops of a direction: backward is the forward list reversed, with mirrored minutes. */
	int[][] stops(Line l, int dir) {
		if (dir == 0) return l.stops;
		int n = l.stops.length, total = l.stops[n - 1][1];
		int[][] r = new int[n][];
		for (int k = 0; k < n; k++) r[k] = new int[] {l.stops[n - 1 - k][0], total - l.stops[n - 1 - k][1]};
		return r;
	}

	static int indexOf(int[][] s, int poi) {
		for (int k = 0; k < s.length; k++) if (s[k][0] == poi) return k;
		return -1;
	}

	/** All departure times of one service entry. */
	static List<Integer> times(JSONArray e) throws JSONException {
		List<Integer> t = new ArrayList<>();
		if (e.length() == 2) {
			for (int k = 0; k < e.getJSONArray(1).length(); k++) t.add(e.getJSONArray(1).getInt(k));
		} else {
			for (int m = e.getInt(1); m <= e.getInt(2); m += e.getInt(3)) t.add(m);
		}
		return t;
	}

	/** Departure time of a trip. */
	static int start(Line l) throws JSONException {
		return l.service.getJSONArray(0).getJSONArray(1).getInt(0);
	}

	/** Departures from the first stop on that weekday, sorted. */
	List<Integer> departures(Line l, int weekday) throws JSONException {
		List<Integer> t = new ArrayList<>();
		for (int k = 0; k < l.service.length(); k++) {
			if (runs(l.service.getJSONArray(k).getInt(0), weekday)) t.addAll(times(l.service.getJSONArray(k)));
		}
		t.sort(null);
		return t;
	}

	/** First departure whose bus reaches stop i at or after minute t; -1 if none that day. */
	int nextDeparture(Line l, int dir, int i, int t, int weekday) throws JSONException {
		int off = stops(l, dir)[i][1];
		for (int dep : departures(l, weekday)) if (dep + off >= t) return dep;
		return -1;
	}

	/** Fare from stop i to stop j of a direction: -2 cannot ride that way, -1 no fare data (protocol.md 5.5). */
	int fare(Line l, int dir, int i, int j) throws JSONException {
		int[][] s = stops(l, dir);
		if (i < 0 || j <= i || j >= s.length) return -2;
		if (l.cat == 1106) return l.price;
		if (l.cat == 1104) {
			JSONObject km = d.getJSONObject("km");
			JSONArray cc = d.getJSONArray("car_classes");
			for (int k = 0; k < cc.length(); k++) {
				if (cc.getJSONArray(k).getInt(0) == l.type) {
					return (int) Math.round(Math.abs(km.getDouble("" + s[j][0]) - km.getDouble("" + s[i][0])) * cc.getJSONArray(k).getDouble(2));
				}
			}
			return -1;
		}
		if ("pairs".equals(l.fare) || l.cat == 1105) {
			JSONArray p = d.getJSONArray("pairs");
			for (int k = 0; k < p.length(); k++) {
				JSONArray r = p.getJSONArray(k);
				if (r.getInt(0) == s[i][0] && r.getInt(1) == s[j][0] || r.getInt(0) == s[j][0] && r.getInt(1) == s[i][0]) return r.getInt(2);
			}
			return -1;
		}
		if ("metro".equals(l.fare)) return Math.min(65, 20 + 5 * ((j - i - 1) / 3));
		if (l.fare instanceof Number) return ((Number) l.fare).intValue();
		if (l.fare instanceof JSONObject) {
			JSONObject f = (JSONObject) l.fare;
			JSONArray sec = f.getJSONArray("sections");
			int n = s.length, a = dir == 0 ? i : n - 1 - i, b = dir == 0 ? j : n - 1 - j;
			return f.getInt("unit") * (Math.abs(sec.getInt(a) - sec.getInt(b)) + 1);
		}
		return -1;
	}

	/** A line object of a route result: boarding stop i at run dep, alighting at j, waiting from minute t. */
	JSONObject ride(Line l, int dir, int dep, int i, int j, int t) throws JSONException {
		int[][] s = stops(l, dir);
		int board = dep + s[i][1], arrive = dep + s[j][1];
		String schedule = l.cat == 1104 || l.cat == 1105 ? board + "," + arrive
				: l.cat == 1106 ? l.name + " " + hhmm(board) + "起飛"
				: "往" + pois.get(s[s.length - 1][0]).name + " " + hhmm(board) + "上車";
		return new JSONObject().put("RouteID", l.id).put("name", display(l)).put("category", l.cat)
				.put("price", fare(l, dir, i, j)).put("period", arrive - t).put("schedule", schedule);
	}

	// ---------------------------------------------------------------- operations

	/** Answers one operation; the text goes into {op}Result. */
	Object call(String op, Map<String, String> p) throws JSONException {
		switch (op) {
		case "getRoutes": return table("DataTable_Route", routes(i(p, "nCategoryID"), i(p, "nID"), s(p, "strKeyword")));
		case "getRouteInfo_StopsForward": return table("stops_forward", stopRows(i(p, "nRouteID"), 0));
		case "getRouteInfo_StopsBackward": return table("stops_backward", stopRows(i(p, "nRouteID"), 1));
		case "getRouteInfo_TimeTable": return timetable(i(p, "nRouteID"));
		case "getRouteInfo_Photo": return photo(i(p, "RouteID"));
		case "getStationInfo": return table("POI_Table", stationInfo(i(p, "int_POIID")));
		case "getStationInfo_Photo": return photo(i(p, "POIID"));
		case "getBusStopsByCity":
		case "getStationsByLoc":
			return table("DataTable_BusStopsByCity", stations(i(p, "nCategoryID"), i(p, "nCityID"), s(p, "strKeyword"), i(p, "dLat"), i(p, "dLon"), true, 0));
		case "GetStationPOIsByCityID": return table("POI_Table", stations(i(p, "CategoryID"), i(p, "CityID"), "", 0, 0, false, 0));
		case "getAirportByLocationBound":
			return table("DataTable_BusStopsByCity", stations(32, 0, "", (int) (dbl(p, "dLat") * 1E6), (int) (dbl(p, "dLon") * 1E6), false, i(p, "nBoundMeters")));
		case "getRoutesByPOI": return table("DataTable_Route", routesByPoi(i(p, "int_POIID")));
		case "getEBusInfoByRoute": return ebusByRoute(i(p, "nRouteID"));
		case "getEBusInfoByStop": return ebusByStop(i(p, "nStopID"));
		case "getTrainLines": return table("View_Lines", trainLines(p, null));
		case "getTrainLinesByDateRange": return table("View_Lines", trainLines(p, s(p, "str_Start_Date")));
		case "getStationsAndTime": return table("DataTable_StationsAndTime", stationsAndTime(i(p, "nRouteID")));
		case "getTicketFee": return new JSONArray().put(ticketFee(i(p, "nRouteID"), i(p, "nStartStationData"), i(p, "nEndStationData")));
		case "getAirlinesByAirportID": return liveFlights(i(p, "nAirportID"), i(p, "nIntType"));
		case "getTransitRoutingPaths":
		case "getTransitRoutingPaths_RT":
			return new JSONArray().put(router.paths(i(p, "nCategoryBits"), i(p, "nRoutePlan"), s(p, "strStartPoint"), s(p, "strEndPoint"),
					p.containsKey("RouteNum") ? i(p, "RouteNum") : 3, time(p)));
		case "getRoutesByTwoPoints":
		case "getRoutesByTwoPoints_RT":
			return twoPoints(i(p, "nCategoryID"), i(p, "nDepartPOIID"), i(p, "nArrivalPOIID"), i(p, "nTrainType"), time(p));
		case "getPathBetween2POIs": return table("path", path(i(p, "nRouteID"), i(p, "nDepartPOIID"), i(p, "nArrivalPOIID")));
		case "getWalkPathBetween2POIs":
			return table("path", new JSONArray().put(pt(i(p, "StartLat"), i(p, "StartLon"))).put(pt(i(p, "StartLat"), i(p, "EndLon")))
					.put(pt(i(p, "EndLat"), i(p, "EndLon"))));
		case "getTaiTrainCarClass": return carClasses();
		case "getCateCompany": return table("View_CateCompany", cateCompany(i(p, "nCategoryID")));
		case "GetCompanyData": return idsAndNames(companies, 2, 1, i(p, "Category"));
		case "GetCityData": return idsAndNames(cities, 1, -1, 0);
		default: return null;
		}
	}

	static int i(Map<String, String> p, String k) {
		try {
			return Integer.parseInt(s(p, k));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	static double dbl(Map<String, String> p, String k) {
		try {
			return Double.parseDouble(s(p, k));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	static String s(Map<String, String> p, String k) {
		String v = p.get(k);
		return v == null ? "" : v.trim();
	}

	/** RequestTime (yyyy-MM-ddTHH:mm:ss) of the _RT operations, else now. */
	static LocalDateTime time(Map<String, String> p) {
		String[] t = s(p, "RequestTime").split("[T ]");
		try {
			String[] hm = t[1].split(":");
			return LocalDate.parse(t[0]).atTime(Integer.parseInt(hm[0]), Integer.parseInt(hm[1]));
		} catch (RuntimeException e) {
			return now();
		}
	}

	static JSONArray table(String key, JSONArray rows) throws JSONException {
		return new JSONArray().put(new JSONObject().put(key, rows));
	}

	static JSONObject pt(int lat, int lon) throws JSONException {
		return new JSONObject().put("StartLat", lat).put("StartLon", lon);
	}

	JSONObject routeRow(Line l) throws JSONException {
		return new JSONObject().put("RouteID", l.id).put("name", l.name).put("company", company(l.co));
	}

	private JSONArray sortedRouteRows(List<Line> found) throws JSONException {
		found.sort(Comparator.comparing((Line l) -> l.name));
		JSONArray rows = new JSONArray();
		for (Line l : found) rows.put(routeRow(l));
		return rows;
	}

	/** Bus: nID is the area of the route's city; other categories: nID is the company (0 = all). */
	JSONArray routes(int cat, int id, String kw) throws JSONException {
		List<Line> found = new ArrayList<>();
		for (Line l : lines.values()) {
			if (l.trip || l.cat != cat) continue;
			if (cat == 1101 ? cities.get(cityOf(pois.get(l.stops[0][0]).town)).getInt(2) != id : id != 0 && l.co != id) continue;
			boolean match = norm(l.name).contains(norm(kw));
			for (int[] s : l.stops) match |= cat == 1103 && norm(pois.get(s[0]).name).contains(norm(kw));
			if (match) found.add(l);
		}
		return sortedRouteRows(found);
	}

	JSONArray routesByPoi(int poi) throws JSONException {
		List<Line> found = new ArrayList<>();
		for (Line l : lines.values()) if (!l.trip && indexOf(l.stops, poi) >= 0) found.add(l);
		return sortedRouteRows(found);
	}

	JSONArray stopRows(int route, int dir) throws JSONException {
		JSONArray rows = new JSONArray();
		Line l = lines.get(route);
		if (l == null || dir >= dirs(l)) return rows;
		int[][] s = stops(l, dir);
		for (int k = 0; k < s.length; k++) {
			Poi p = pois.get(s[k][0]);
			rows.put(new JSONObject().put("id", p.id).put("name", p.name).put("Region", p.town).put("order", k + 1)
					.put("Lat", p.lat).put("Lon", p.lon));
		}
		return rows;
	}

	JSONArray timetable(int route) throws JSONException {
		JSONArray rows = new JSONArray();
		StringBuilder text = new StringBuilder();
		Line l = lines.get(route);
		if (l != null && !l.trip) {
			String[] labels = {"", "平日", "假日", "每日"};
			for (int k = 0; k < l.service.length(); k++) {
				JSONArray e = l.service.getJSONArray(k);
				List<Integer> t = times(e);
				if (l.cat == 1102) t = List.of(t.get(0), t.get(t.size() - 1));
				for (int dir = 0; dir < 2; dir++) {
					String first = pois.get(stops(l, dir)[0][0]).name;
					for (int m : t) {
						rows.put(new JSONObject().put("StationName", first).put("Schedule", m).put("DateTypeID", e.getInt(0)).put("GoBack", dir));
					}
				}
				StringBuilder all = new StringBuilder();
				for (int m : t) all.append(all.length() > 0 ? "、" : "").append(hhmm(m));
				text.append(text.length() > 0 ? "；" : "").append(labels[e.getInt(0)]).append(' ')
						.append(e.length() == 4 ? hhmm(e.getInt(1)) + "-" + hhmm(e.getInt(2)) + " 每" + e.getInt(3) + "分一班" : all);
			}
		}
		return new JSONArray().put(text.toString()).put(new JSONObject().put("timetable", rows));
	}

	JSONArray photo(int id) throws JSONException {
		JSONArray files = d.getJSONObject("photos").optJSONArray("" + id);
		if (files == null) return new JSONArray().put(new JSONObject().put("Error", "無照片"));
		StringBuilder b = new StringBuilder(PHOTO_BASE);
		for (int k = 0; k < files.length(); k++) b.append(',').append(files.getString(k));
		return new JSONArray().put(b.toString());
	}

	JSONObject poiRow(Poi p) throws JSONException {
		return new JSONObject().put("id", p.id).put("name", p.name).put("CategoryID", p.cat).put("Region", p.town)
				.put("Lat", p.lat).put("Lon", p.lon);
	}

	JSONArray stationInfo(int id) throws JSONException {
		Poi p = pois.get(id);
		JSONArray rows = new JSONArray();
		if (p != null) rows.put(poiRow(p).put("phone", d.getJSONObject("phones").optString("" + id, null)));
		return rows;
	}

	/**
	 * Stations by category mask (or a category ID 1101..1107), city (0 = all) and keyword, nearest first.
	 * Nearby mode (no city, no keyword) keeps bus, metro and coach stops within 1.5 km; boundMeters > 0 keeps
	 * only those within it.
	 */
	JSONArray stations(int mask, int city, String kw, int lat, int lon, boolean nearby, int boundMeters) throws JSONException {
		if (mask >= 1101 && mask <= 1107) mask = bit(mask);
		boolean near = nearby && city == 0 && kw.isEmpty();
		List<Poi> found = new ArrayList<>();
		for (Poi p : pois.values()) {
			double km = km(lat, lon, p.lat, p.lon);
			if ((mask & bit(p.cat)) == 0 || city != 0 && cityOf(p.town) != city || !norm(p.name).contains(norm(kw))
					|| near && p.cat <= 1103 && km > 1.5 || boundMeters > 0 && km * 1000 > boundMeters) continue;
			found.add(p);
		}
		found.sort(Comparator.comparingDouble((Poi p) -> km(lat, lon, p.lat, p.lon)).thenComparingInt(p -> p.id));
		JSONArray rows = new JSONArray();
		for (Poi p : found.subList(0, Math.min(50, found.size()))) rows.put(poiRow(p));
		return rows;
	}

	/** Seconds until the next bus of that direction reaches stop k; -1 no service today, -2 last bus gone. */
	int arrival(Line l, int dir, int k, LocalDateTime now) throws JSONException {
		List<Integer> deps = departures(l, now.getDayOfWeek().getValue());
		if (deps.isEmpty()) return -1;
		int sec = now.toLocalTime().toSecondOfDay(), off = stops(l, dir)[k][1];
		for (int dep : deps) if ((dep + off) * 60 >= sec) return (dep + off) * 60 - sec;
		return -2;
	}

	static JSONObject ebusRow(int id, int time) throws JSONException {
		String desc = time == -1 ? "今日停駛" : time == -2 ? "末班駛離" : time <= 60 ? "進站中" : time <= 180 ? "將到站" : (time + 59) / 60 + "分";
		return new JSONObject().put("id", id).put("time", time).put("desc", desc);
	}

	static JSONArray error(String text) throws JSONException {
		return new JSONArray().put(new JSONObject().put("Error", text));
	}

	JSONArray ebusByRoute(int route) throws JSONException {
		Line l = lines.get(route);
		if (l == null || l.cat != 1101) return error("無即時資訊");
		LocalDateTime now = now();
		JSONObject o = new JSONObject();
		for (int dir = 0; dir < 2; dir++) {
			JSONArray rows = new JSONArray();
			int[][] s = stops(l, dir);
			for (int k = 0; k < s.length; k++) rows.put(ebusRow(s[k][0], arrival(l, dir, k, now)));
			o.put(dir == 0 ? "e_stop_forward" : "e_stop_backward", rows);
		}
		return new JSONArray().put(o);
	}

	JSONArray ebusByStop(int stop) throws JSONException {
		LocalDateTime now = now();
		JSONArray rows = new JSONArray();
		for (Line l : lines.values()) {
			if (l.cat != 1101) continue;
			int best = Integer.MIN_VALUE;
			for (int dir = 0; dir < 2; dir++) {
				int k = indexOf(stops(l, dir), stop);
				if (k < 0) continue;
				int t = arrival(l, dir, k, now);
				if (best == Integer.MIN_VALUE || t >= 0 && (best < 0 || t < best)) best = t;
			}
			if (best != Integer.MIN_VALUE) rows.put(ebusRow(l.id, best));
		}
		return rows.length() == 0 ? error("無即時資訊") : table("e_routes", rows);
	}

	String className(int type) throws JSONException {
		JSONArray cc = d.getJSONArray("car_classes");
		for (int k = 0; k < cc.length(); k++) if (cc.getJSONArray(k).getInt(0) == type) return cc.getJSONArray(k).getString(1);
		return "";
	}

	/**
	 * Trips of a category from depart to arrival: getTrainLines by date type (11..17 a weekday, 1 weekdays,
	 * 2 weekend, else any), getTrainLinesByDateRange by the dates' weekdays; type filtered by the mask (0 = all).
	 */
	JSONArray trainLines(Map<String, String> p, String startDate) throws JSONException {
		int cat = i(p, "nCategoryID"), dep = i(p, "nDepartPOIID"), arr = i(p, "nArrivalPOIID"), mask = i(p, "nTrainType");
		boolean[] days = new boolean[8];
		if (startDate == null) {
			int dt = i(p, "nDateType");
			for (int w = 1; w <= 7; w++) days[w] = dt == 1 || dt == 2 || dt >= 11 && dt <= 17 ? runs(dt, w) : true;
		} else {
			try {
				LocalDate a = LocalDate.parse(startDate), b = LocalDate.parse(s(p, "str_End_Date"));
				for (int n = 0; n < 7 && !a.isAfter(b); n++, a = a.plusDays(1)) days[a.getDayOfWeek().getValue()] = true;
			} catch (RuntimeException e) {
				return new JSONArray();
			}
		}
		List<JSONObject> found = new ArrayList<>();
		for (Line l : lines.values()) {
			int a = indexOf(l.stops, dep), b = indexOf(l.stops, arr);
			if (!l.trip || l.cat != cat || a < 0 || b <= a || mask != 0 && l.type != 0 && (l.type & mask) == 0) continue;
			boolean running = false;
			for (int w = 1; w <= 7; w++) running |= days[w] && !departures(l, w).isEmpty();
			if (!running) continue;
			int t0 = start(l);
			found.add(new JSONObject().put("RouteID", l.id).put("name", display(l)).put("type", l.type).put("TypeName", className(l.type))
					.put("stime", t0 + l.stops[a][1]).put("etime", t0 + l.stops[b][1]).put("price", fare(l, 0, a, b)));
		}
		found.sort(Comparator.comparingInt(o -> o.optInt("stime")));
		return new JSONArray(found);
	}

	JSONArray stationsAndTime(int id) throws JSONException {
		JSONArray rows = new JSONArray();
		Line l = lines.get(id);
		if (l == null || !l.trip) return rows;
		int t0 = start(l);
		for (int[] s : l.stops) rows.put(new JSONObject().put("POIID", s[0]).put("name", pois.get(s[0]).name).put("Schedule", t0 + s[1]));
		return rows;
	}

	int ticketFee(int route, int from, int to) throws JSONException {
		Line l = lines.get(route);
		if (l == null) return -1;
		for (int dir = 0; dir < dirs(l); dir++) {
			int[][] s = stops(l, dir);
			int a = indexOf(s, from), b = indexOf(s, to);
			if (a >= 0 && b > a) return fare(l, dir, a, b);
		}
		return -2;
	}

	/** Today's departures (type 0) or arrivals (1) of an airport as "header;rec;rec", with a deterministic delay. */
	JSONArray liveFlights(int airport, int type) throws JSONException {
		Poi ap = pois.get(airport);
		if (ap == null || ap.cat != 1106) return error("查無機場");
		LocalDateTime now = now();
		int wd = now.getDayOfWeek().getValue(), min = now.getHour() * 60 + now.getMinute();
		StringBuilder b = new StringBuilder("航空公司,班次,地點,預定,實際,登機門,航廈,狀態");
		for (Line l : lines.values()) {
			if (l.cat != 1106 || departures(l, wd).isEmpty() || l.stops[type == 0 ? 0 : 1][0] != airport) continue;
			int est = departures(l, wd).get(0) + l.stops[type == 0 ? 0 : 1][1];
			boolean late = Math.floorMod((l.name + now.toLocalDate()).hashCode(), 5) == 0;
			int act = est + (late ? 25 : 0);
			String status = type == 0 ? (min > act ? "已起飛" : min >= act - 30 ? "登機中" : late ? "延誤" : "準時")
					: (min >= act ? "已抵達" : late ? "延誤" : "預計抵達");
			b.append(';').append(company(l.co)).append(',').append(l.name).append(',')
					.append(pois.get(l.stops[type == 0 ? 1 : 0][0]).name, 0, 2).append(',').append(hhmm(est)).append(',')
					.append(hhmm(act)).append(',').append(l.gate).append(',').append(l.terminal).append(',').append(status);
		}
		return new JSONArray().put(b.toString());
	}

	/** Lines of a category from A to B with their next run from the given time (trips: the next five). */
	JSONArray twoPoints(int cat, int from, int to, int types, LocalDateTime when) throws JSONException {
		int wd = when.getDayOfWeek().getValue(), t = when.getHour() * 60 + when.getMinute();
		List<JSONObject> found = new ArrayList<>();
		for (Line l : lines.values()) {
			if (l.cat != cat || l.trip && types != 0 && l.type != 0 && (l.type & types) == 0) continue;
			for (int dir = 0; dir < dirs(l); dir++) {
				int[][] s = stops(l, dir);
				int a = indexOf(s, from), b = indexOf(s, to);
				int dep = a >= 0 && b > a ? nextDeparture(l, dir, a, t, wd) : -1;
				if (dep >= 0) found.add(ride(l, dir, dep, a, b, t));
			}
		}
		found.sort(Comparator.comparingInt(o -> o.optInt("period")));
		return new JSONArray(found.subList(0, Math.min(5, found.size())));
	}

	JSONArray path(int route, int from, int to) throws JSONException {
		JSONArray rows = new JSONArray();
		Line l = lines.get(route);
		for (int dir = 0; l != null && dir < dirs(l) && rows.length() == 0; dir++) {
			int[][] s = stops(l, dir);
			int a = indexOf(s, from), b = indexOf(s, to);
			for (int k = a; a >= 0 && k <= b; k++) rows.put(pt(pois.get(s[k][0]).lat, pois.get(s[k][0]).lon));
		}
		return rows;
	}

	JSONArray carClasses() throws JSONException {
		JSONArray rows = new JSONArray(), cc = d.getJSONArray("car_classes");
		for (int k = 0; k < cc.length(); k++) {
			rows.put(new JSONObject().put("BinraryTrainType", cc.getJSONArray(k).getInt(0)).put("CarClassName", cc.getJSONArray(k).getString(1)));
		}
		return rows;
	}

	JSONArray cateCompany(int cat) throws JSONException {
		JSONArray rows = new JSONArray();
		for (JSONArray c : companies.values()) {
			if (c.getInt(1) == cat) rows.put(new JSONObject().put("CompanyID", c.getInt(0)).put("CH", c.getString(2)));
		}
		return rows;
	}

	/** [[ids],[names]], the format of the app's assets; entries with entry[col] == value when col >= 0. */
	static JSONArray idsAndNames(Map<Integer, JSONArray> m, int nameCol, int col, int value) throws JSONException {
		JSONArray ids = new JSONArray(), names = new JSONArray();
		for (JSONArray e : m.values()) {
			if (col < 0 || e.getInt(col) == value) {
				ids.put(e.getInt(0));
				names.put(e.getString(nameCol));
			}
		}
		return new JSONArray().put(ids).put(names);
	}
}
