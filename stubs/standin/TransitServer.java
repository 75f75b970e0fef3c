// Stand-in server on 127.0.0.1:80 for the transit web service (WS_Market.asmx), the ad server, the photo and metro-map images and the notice page.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;

public final class TransitServer {

	private static final String NAMESPACE = "http://www.transit-host.example/WS_Transit";
	private static final Pattern MAIL = Pattern.compile("[\\w+-]+(\\.[\\w+-]+)*@[\\w-]+(\\.[\\w-]+)+", Pattern.CASE_INSENSITIVE);
	private static final List<Map<String, String>> FEEDBACK = new CopyOnWriteArrayList<>();
	private static final Map<String, Map<String, String>> LAST = new java.util.concurrent.ConcurrentHashMap<>();
	private static HttpServer server;
	private static TransitData data;

	private TransitServer() {
	}

	/**
	 * Starts the server once (data from -Dstandin.data or stubs/standin/transit-data.json); later calls do nothing.
	 * When port 80 is already taken (this server started from another class loader of the JVM) that one serves.
	 */
	public static synchronized void start() {
		if (server != null) return;
		try {
			data = new TransitData(new String(Files.readAllBytes(Paths.get(System.getProperty("standin.data", "stubs/standin/transit-data.json"))),
					StandardCharsets.UTF_8));
			HttpServer s;
			try {
				s = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
			} catch (BindException e) {
				return;
			}
			s.setExecutor(Executors.newCachedThreadPool(r -> {
				Thread t = new Thread(r, "standin-http");
				t.setDaemon(true);
				return t;
			}));
			s.createContext("/", TransitServer::handle);
			// the dispatcher thread takes its daemon flag from the thread that starts it
			Thread starter = new Thread(s::start);
			starter.setDaemon(true);
			starter.start();
			starter.join();
			server = s;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		} catch (JSONException | InterruptedException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Stops the server (so that a test sees it unreachable); start() starts it again. */
	public static synchronized void stop() {
		if (server != null) server.stop(0);
		server = null;
	}

	/** The parameters of the last request of an operation, or null. */
	public static Map<String, String> lastRequest(String op) {
		return LAST.get(op);
	}

	/** What InsertFB and InsertNew received and accepted, in order: the operation ("op") and each parameter. */
	public static List<Map<String, String>> feedback() {
		return FEEDBACK;
	}

	private static void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath(), query = ex.getRequestURI().getRawQuery();
			if ("POST".equals(ex.getRequestMethod()) && path.equalsIgnoreCase("/WS_Transit/WS_Market.asmx")) {
				soap(ex);
			} else if (path.startsWith("/photos/")) {
				send(ex, 200, "image/png", png(path, 0));
			} else if (path.equals("/ws_transit/trtc.jpg") || path.equals("/ws_transit/krtco.jpg")) {
				send(ex, 200, "image/png", png(path, path.contains("trtc") ? 23 : 58));
			} else if (path.equals("/member/tpgovinfo.html")) {
				send(ex, 200, "text/html; charset=utf-8", html("台北市政府公告", "<h3>台北市政府公告</h3><p>本服務之公車、捷運資料由台北市政府提供，班次時間以現場公告為準。</p>"));
			} else if (path.equals("/ad.aspx")) {
				send(ex, 200, "text/html; charset=utf-8", banner(param(query, "data")));
			} else if (path.equals("/full.aspx") || path.equals("/click")) {
				JSONArray ad = adById(param(query, "id"));
				send(ex, ad == null ? 404 : 200, "text/html; charset=utf-8",
						html("廣告", ad == null ? "查無廣告" : "<h2>" + ad.getString(1) + "</h2><p>歡迎光臨，出示本頁享優惠。</p>"));
			} else {
				send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
			}
		} catch (Exception e) {
			send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		} finally {
			ex.close();
		}
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length);
		ex.getResponseBody().write(body);
	}

	private static byte[] html(String title, String body) {
		return ("<html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body style=\"margin:0\">" + body + "</body></html>")
				.getBytes(StandardCharsets.UTF_8);
	}

	/** A query parameter, %-decoded with '+' kept (the ad data is Base64 sent unencoded). */
	private static String param(String query, String name) {
		for (String kv : query == null ? new String[0] : query.split("&")) {
			if (kv.startsWith(name + "=")) return URLDecoder.decode(kv.substring(name.length() + 1).replace("+", "%2B"), StandardCharsets.UTF_8);
		}
		return "";
	}

	// ---------------------------------------------------------------- SOAP

	/** SOAP 1.1: the operation is the first child of Body, its parameters that element's children (local names). */
	private static void soap(HttpExchange ex) throws Exception {
		KXmlParser x = new KXmlParser();
		x.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
		x.setInput(new ByteArrayInputStream(ex.getRequestBody().readAllBytes()), null);
		String op = null, ns = NAMESPACE;
		Map<String, String> p = new HashMap<>();
		int body = -1;
		for (int ev = x.next(); ev != XmlPullParser.END_DOCUMENT; ev = x.next()) {
			if (ev != XmlPullParser.START_TAG) continue;
			if (body < 0) {
				if (x.getName().equals("Body")) body = x.getDepth();
			} else if (op == null && x.getDepth() == body + 1) {
				op = x.getName();
				ns = x.getNamespace().isEmpty() ? NAMESPACE : x.getNamespace();
			} else if (op != null && x.getDepth() == body + 2) {
				boolean nil = false;
				for (int k = 0; k < x.getAttributeCount(); k++) {
					nil |= (x.getAttributeName(k).equals("nil") || x.getAttributeName(k).equals("null")) && x.getAttributeValue(k).equals("true");
				}
				String name = x.getName(), text = x.nextText();
				p.put(name, nil ? null : text);
			}
		}
		if (op != null) LAST.put(op, p);
		Object result = op == null ? null : answer(op, p);
		String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
				+ (result == null ? "<soap:Fault><faultcode>soap:Client</faultcode><faultstring>unknown operation " + escape(String.valueOf(op))
						+ "</faultstring></soap:Fault>"
						: "<" + op + "Response xmlns=\"" + ns + "\"><" + op + "Result>" + escape(result.toString()) + "</" + op + "Result></" + op + "Response>")
				+ "</soap:Body></soap:Envelope>";
		send(ex, result == null ? 500 : 200, "text/xml; charset=utf-8", xml.getBytes(StandardCharsets.UTF_8));
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static Object answer(String op, Map<String, String> p) throws JSONException {
		switch (op) {
		case "getPass":
			// any AuthHeaderMarket is accepted; the token only has to be XML-safe
			StringBuilder token = new StringBuilder();
			SecureRandom r = new SecureRandom();
			for (int k = 0; k < 16; k++) token.append("ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz23456789".charAt(r.nextInt(57)));
			return new JSONArray().put(token.toString());
		case "InsertFB":
		case "InsertNew":
			return new JSONArray().put(feedback(op, p));
		case "getAD":
			return new JSONArray().put(fullAdUrl(TransitData.s(p, "str_JSON")));
		default:
			return data.call(op, p);
		}
	}

	/** Stores a report when its required fields are there: the problem (InsertFB) or route name (InsertNew), a mail, JPEG images. */
	private static boolean feedback(String op, Map<String, String> p) {
		if (TransitData.s(p, op.equals("InsertFB") ? "Headline" : "Name").isEmpty() || !MAIL.matcher(TransitData.s(p, "Mail")).matches()) return false;
		Map<String, String> f = new HashMap<>(p);
		for (String k : new String[] {"image1", "image2", "image3"}) {
			if (p.get(k) == null || p.get(k).isEmpty()) continue;
			try {
				byte[] jpeg = Base64.getMimeDecoder().decode(p.get(k));
				if (jpeg.length < 2 || jpeg[0] != (byte) 0xFF || jpeg[1] != (byte) 0xD8) return false;
			} catch (IllegalArgumentException e) {
				return false;
			}
		}
		f.put("op", op);
		FEEDBACK.add(f);
		return true;
	}

	// ---------------------------------------------------------------- ads (plain stand-in)

	/**
	 * Decodes the banner request's data (AdWebView: AdUtility.encodeString of the device text): Base64, then XOR
	 * with the key shared with the app (IAd.HASH_KEY, Base64 text; empty = no XOR).
	 */
	static String decodeAdData(String data) {
		lastAdData = null;
		byte[] b = Base64.getMimeDecoder().decode(data.replace(' ', '+'));
		byte[] key = Base64.getMimeDecoder().decode(com.tortafen.ad.IAd.HASH_KEY);
		for (int k = 0; key.length > 0 && k < b.length; k++) b[k] ^= key[k % key.length];
		return lastAdData = new String(b, StandardCharsets.UTF_8);
	}

	private static volatile String lastAdData;

	/** The text that the last banner request decoded to (null when it could not be decoded). */
	public static String lastAdData() {
		return lastAdData;
	}

	/** The ad nearest to lat/lon (degrees) within maxKm, or null. */
	private static JSONArray nearestAd(double lat, double lon, double maxKm) throws JSONException {
		JSONArray ads = data.d.getJSONArray("ads"), best = null;
		for (int k = 0; k < ads.length(); k++) {
			JSONArray a = ads.getJSONArray(k);
			double km = TransitData.km((int) (lat * 1E6), (int) (lon * 1E6), a.getInt(2), a.getInt(3));
			if (km <= maxKm && (best == null || km < TransitData.km((int) (lat * 1E6), (int) (lon * 1E6), best.getInt(2), best.getInt(3)))) best = a;
		}
		return best;
	}

	private static JSONArray adById(String id) throws JSONException {
		JSONArray ads = data.d.getJSONArray("ads");
		for (int k = 0; k < ads.length(); k++) if (String.valueOf(ads.getJSONArray(k).getInt(0)).equals(id)) return ads.getJSONArray(k);
		return null;
	}

	/** A banner for the ad nearest the decoded location; a generic one when the data cannot be read. */
	private static byte[] banner(String data) throws JSONException {
		JSONArray ad = null;
		String where = "";
		try {
			Matcher m = Pattern.compile(",LAT=(-?[0-9.]+),LON=(-?[0-9]+\\.?[0-9]{0,5})").matcher(decodeAdData(data));
			if (m.find()) {
				double lat = Double.parseDouble(m.group(1)), lon = Double.parseDouble(m.group(2));
				ad = nearestAd(lat, lon, Double.MAX_VALUE);
				where = String.format(java.util.Locale.ROOT, "（%.1f 公里）", TransitData.km((int) (lat * 1E6), (int) (lon * 1E6), ad.getInt(2), ad.getInt(3)));
			}
		} catch (RuntimeException e) {
			ad = null;
		}
		return html("ad", ad == null ? "<a href=\"http://ads.example/click?id=0\">乘車好幫手 廣告刊登</a>"
				: "<a href=\"http://ads.example/click?id=" + ad.getInt(0) + "\">" + ad.getString(1) + where + "</a>");
	}

	/** getAD: str_JSON is Base64 of the device JSON; the page of the ad within 50 km of its Lat/Lon, else "none". */
	private static String fullAdUrl(String info) throws JSONException {
		try {
			JSONObject o = new JSONObject(new String(Base64.getMimeDecoder().decode(info), StandardCharsets.UTF_8));
			JSONArray ad = nearestAd(o.getDouble("Lat"), o.getDouble("Lon"), 50);
			return ad == null ? "none" : "http://ads.example/full.aspx?id=" + ad.getInt(0);
		} catch (JSONException | IllegalArgumentException e) {
			return "none";
		}
	}

	// ---------------------------------------------------------------- images

	/** A photo card coloured by its name, or the schematic map of a metro company's lines (stations as dots). */
	private static byte[] png(String name, int company) throws IOException {
		int w = 320, h = 240;
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		int bg = company == 0 ? 0x404040 | (name.hashCode() & 0x7F7F7F) : 0xFFFFFF;
		for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) img.setRGB(x, y, company == 0 && y > h * 3 / 4 ? 0xFFFFFF : bg);
		int minLat = Integer.MAX_VALUE, maxLat = Integer.MIN_VALUE, minLon = Integer.MAX_VALUE, maxLon = Integer.MIN_VALUE;
		for (TransitData.Line l : data.lines.values()) {
			for (int[] s : company != 0 && l.co == company ? l.stops : new int[0][]) {
				TransitData.Poi p = data.pois.get(s[0]);
				minLat = Math.min(minLat, p.lat); maxLat = Math.max(maxLat, p.lat); minLon = Math.min(minLon, p.lon); maxLon = Math.max(maxLon, p.lon);
			}
		}
		for (TransitData.Line l : data.lines.values()) {
			if (company == 0 || l.co != company) continue;
			int colour = 0x200000 | (l.name.hashCode() * 2654435 & 0xDFDFDF), px = -1, py = -1;
			for (int[] s : l.stops) {
				TransitData.Poi p = data.pois.get(s[0]);
				int x = 20 + (int) ((long) (p.lon - minLon) * (w - 40) / Math.max(1, maxLon - minLon));
				int y = h - 20 - (int) ((long) (p.lat - minLat) * (h - 40) / Math.max(1, maxLat - minLat));
				for (int k = 0, n = px < 0 ? 0 : Math.max(Math.abs(x - px), Math.abs(y - py)); k <= n; k++) {
					dot(img, n == 0 ? x : px + (x - px) * k / n, n == 0 ? y : py + (y - py) * k / n, 1, colour);
				}
				dot(img, x, y, 4, 0x000000);
				px = x;
				py = y;
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	private static void dot(BufferedImage img, int cx, int cy, int r, int colour) {
		for (int y = cy - r; y <= cy + r; y++) {
			for (int x = cx - r; x <= cx + r; x++) if (x >= 0 && y >= 0 && x < img.getWidth() && y < img.getHeight()) img.setRGB(x, y, colour);
		}
	}
}
