// Route search of the stand-in transit server: keyword candidates and time-dependent routes over the data (protocol.md 5.7).
package standin;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class TransitRouter {

	private static final int START = -1, END = -2, MAX_LEGS = 4;

	private final TransitData d;

	TransitRouter(TransitData d) {
		this.d = d;
	}

	/** A reached node: a walk (line null, metres) or a ride (line, dir, dep, i, j) from prev. */
	private static final class Label {
		int node, time, price, legs, metres, dir, dep, i, j;
		TransitData.Line line;
		Label prev;
		boolean dead;
	}

	JSONObject paths(int bits, int plan, String from, String to, int num, LocalDateTime when) throws JSONException {
		String[] a = from.split(","), b = to.split(",");
		int[] s = coords(a), e = coords(b);
		if (s == null || e == null) return new JSONObject().put("Error", "起訖點格式錯誤");
		if (a.length > 2 || b.length > 2) {
			JSONObject o = new JSONObject().put("result", 2);
			for (String[] p : new String[][] {a, b}) {
				if (p.length <= 2) continue;
				JSONArray c = candidates(p[2].trim(), p.length > 3 && p[3].trim().equals("0") ? 0 : 1, p == a ? s : e);
				if (c.length() == 0) return new JSONObject().put("result", 1);
				o.put(p == a ? "start_points:" : "end_points:", c);
			}
			return o;
		}
		Comparator<Label> order = plan == 2 ? Comparator.<Label>comparingInt(l -> l.price).thenComparingInt(l -> l.time)
				: plan == 3 ? Comparator.<Label>comparingInt(l -> l.legs).thenComparingInt(l -> l.time)
				: Comparator.<Label>comparingInt(l -> l.time).thenComparingInt(l -> l.legs).thenComparingInt(l -> l.price);
		int sn = snap(s), en = snap(e), t0 = when.getHour() * 60 + when.getMinute(), wd = when.getDayOfWeek().getValue();
		List<Label> found = new ArrayList<>();
		Set<String> seen = new HashSet<>();
		Label best = search(bits, s, e, sn, en, t0, wd, new HashSet<>(), order);
		if (best == null) return new JSONObject().put("result", 1);
		found.add(best);
		seen.add(key(best));
		for (int id : new LinkedHashSet<>(rides(best))) {
			Label alt = search(bits, s, e, sn, en, t0, wd, Set.of(id), order);
			if (alt != null && seen.add(key(alt))) found.add(alt);
		}
		found.sort(order);
		JSONArray routes = new JSONArray();
		for (Label l : found.subList(0, Math.max(1, Math.min(num, found.size())))) routes.put(emit(l, s, e, sn, en));
		return new JSONObject().put("result", 3).put("routes", routes);
	}

	private static int[] coords(String[] f) {
		try {
			return new int[] {Integer.parseInt(f[0].trim()), Integer.parseInt(f[1].trim())};
		} catch (RuntimeException ex) {
			return null;
		}
	}

	/** Places whose name holds the keyword, nearest the anchor first: POIs and landmarks, or addresses and landmarks (kwType 0). */
	JSONArray candidates(String kw, int kwType, int[] anchor) throws JSONException {
		List<Object[]> c = new ArrayList<>();
		String k = TransitData.norm(kw);
		if (kwType != 0) {
			for (TransitData.Poi p : d.pois.values()) {
				if (TransitData.norm(p.name).contains(k)) c.add(new Object[] {p.name, p.town, TransitData.POI_TYPES[p.cat - 1101], p.lat, p.lon});
			}
		}
		JSONArray places = d.d.getJSONArray("places");
		for (int n = 0; n < places.length(); n++) {
			JSONArray p = places.getJSONArray(n);
			if (TransitData.norm(p.getString(0)).contains(k) && (kwType == 0 || !"地址".equals(p.getString(1)))) {
				c.add(new Object[] {p.getString(0), p.getInt(2), p.getString(1), p.getInt(3), p.getInt(4)});
			}
		}
		c.sort(Comparator.comparingDouble(o -> TransitData.km(anchor[0], anchor[1], (Integer) o[3], (Integer) o[4])));
		JSONArray rows = new JSONArray();
		for (Object[] o : c.subList(0, Math.min(10, c.size()))) {
			rows.put(new JSONObject().put("Name", o[0]).put("Region", o[1]).put("type", o[2]).put("Lat", o[3]).put("Lon", o[4]));
		}
		return rows;
	}

	/** The POI within 50 m of a point, which then stands for the point; else 0. */
	private int snap(int[] p) {
		int id = 0;
		double best = 0.05;
		for (TransitData.Poi q : d.pois.values()) {
			double km = TransitData.km(p[0], p[1], q.lat, q.lon);
			if (km <= best) {
				best = km;
				id = q.id;
			}
		}
		return id;
	}

	private int[] at(int node, int[] s, int[] e) {
		if (node == START) return s;
		if (node == END) return e;
		TransitData.Poi p = d.pois.get(node);
		return new int[] {p.lat, p.lon};
	}

	/**
	 * Earliest-arrival search keeping per node the labels not dominated in (time, price, legs); walks from the
	 * start to POIs within 1 km, between POIs within 300 m, to the end within 1 km, start to end within 2 km.
	 */
	private Label search(int bits, int[] s, int[] e, int sn, int en, int t0, int wd, Set<Integer> banned, Comparator<Label> order)
			throws JSONException {
		int start = sn != 0 ? sn : START, end = en != 0 ? en : END;
		List<Integer> nodes = new ArrayList<>();
		for (TransitData.Poi p : d.pois.values()) if ((bits & TransitData.bit(p.cat)) != 0 || p.id == start || p.id == end) nodes.add(p.id);
		if (end == END) nodes.add(END);
		Map<Integer, List<Label>> labels = new HashMap<>();
		PriorityQueue<Label> queue = new PriorityQueue<>(Comparator.comparingInt(l -> l.time));
		Label first = new Label();
		first.node = start;
		first.time = t0;
		queue.add(first);
		Label best = null;
		while (!queue.isEmpty()) {
			Label l = queue.poll();
			if (l.dead) continue;
			if (l.node == end) {
				if (l.prev != null && (best == null || order.compare(l, best) < 0)) best = l;
				continue;
			}
			int[] here = at(l.node, s, e);
			for (int n : nodes) {
				int[] there = at(n, s, e);
				double km = TransitData.km(here[0], here[1], there[0], there[1]);
				double limit = l.node == start && n == end ? 2 : l.node == start || n == end ? 1 : 0.3;
				if (n == l.node || km > limit) continue;
				Label w = new Label();
				w.metres = (int) Math.round(km * 1000);
				add(labels, queue, l, n, l.time + (w.metres + 39) / 40, 0, w);
			}
			if (l.legs >= MAX_LEGS) continue;
			for (TransitData.Line line : d.lines.values()) {
				if ((bits & TransitData.bit(line.cat)) == 0 || banned.contains(line.id)) continue;
				for (int dir = 0; dir < d.dirs(line); dir++) {
					int[][] st = d.stops(line, dir);
					int i = TransitData.indexOf(st, l.node), dep = i >= 0 ? d.nextDeparture(line, dir, i, l.time, wd) : -1;
					for (int j = i + 1; dep >= 0 && j < st.length; j++) {
						Label r = new Label();
						r.line = line; r.dir = dir; r.dep = dep; r.i = i; r.j = j;
						add(labels, queue, l, st[j][0], dep + st[j][1], Math.max(0, d.fare(line, dir, i, j)), r);
					}
				}
			}
		}
		return best;
	}

	private static void add(Map<Integer, List<Label>> labels, PriorityQueue<Label> queue, Label from, int node, int time, int price, Label l) {
		l.node = node;
		l.time = time;
		l.price = from.price + price;
		l.legs = from.legs + (l.line != null ? 1 : 0);
		l.prev = from;
		List<Label> here = labels.computeIfAbsent(node, k -> new ArrayList<>());
		for (Label o : here) if (o.time <= l.time && o.price <= l.price && o.legs <= l.legs) return;
		here.removeIf(o -> {
			o.dead = l.time <= o.time && l.price <= o.price && l.legs <= o.legs;
			return o.dead;
		});
		here.add(l);
		queue.add(l);
	}

	private static List<Integer> rides(Label l) {
		LinkedList<Integer> ids = new LinkedList<>();
		for (; l != null; l = l.prev) if (l.line != null) ids.addFirst(l.line.id);
		return ids;
	}

	private static String key(Label l) {
		return rides(l).toString();
	}

	private JSONObject point(int node, int[] s, int[] e) throws JSONException {
		TransitData.Poi p = d.pois.get(node);
		if (p != null) return new JSONObject().put("id", p.id).put("name", p.name).put("region", p.town).put("lat", p.lat).put("lon", p.lon);
		int[] c = node == START ? s : e;
		return new JSONObject().put("id", 0).put("name", node == START ? "起點" : "終點").put("region", d.pois.get(nearest(c)).town)
				.put("lat", c[0]).put("lon", c[1]);
	}

	private int nearest(int[] c) {
		int id = 0;
		double best = Double.MAX_VALUE;
		for (TransitData.Poi q : d.pois.values()) {
			double km = TransitData.km(c[0], c[1], q.lat, q.lon);
			if (km < best) {
				best = km;
				id = q.id;
			}
		}
		return id;
	}

	/** Points [start, stops…, end] and one line per leg; consecutive walks merged. */
	private JSONObject emit(Label last, int[] s, int[] e, int sn, int en) throws JSONException {
		LinkedList<Label> legs = new LinkedList<>();
		for (Label l = last; l.prev != null; l = l.prev) legs.addFirst(l);
		JSONArray points = new JSONArray().put(point(sn != 0 ? sn : START, s, e)), lines = new JSONArray();
		int metres = -1;
		for (Label l : legs) {
			if (l.line == null) {
				if (metres >= 0) {
					points.remove(points.length() - 1);
					lines.remove(lines.length() - 1);
				}
				metres = Math.max(0, metres) + l.metres;
				lines.put(new JSONObject().put("RouteID", 0).put("name", "步行").put("category", 0).put("price", 0)
						.put("period", (metres + 39) / 40).put("schedule", String.valueOf(metres)));
			} else {
				metres = -1;
				lines.put(d.ride(l.line, l.dir, l.dep, l.i, l.j, l.prev.time));
			}
			points.put(point(l.node, s, e));
		}
		return new JSONObject().put("points", points).put("lines", lines);
	}
}
