/*
 * Robolectric tests that drive the framework end to end: Configure reads properties, Commander
 * builds handlers from them, the Criteria classes render SQL and LDAP text, DatabaseHandler runs
 * against the sample database, and RequestHandler talks to a local HttpServer. The tests share the
 * Configure and Commander singletons. Request statuses arrive partly on worker threads and partly
 * through the main looper, so send and awaitEnds idle that looper until the End status has been
 * counted.
 */
package com.galrevan.android.framework;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;

import com.galrevan.android.framework.database.*;
import com.galrevan.android.framework.dataobject.DataObject;
import com.galrevan.android.framework.request.RequestCallback.RequestStatus;
import com.galrevan.android.framework.request.RequestHandler;
import com.galrevan.android.framework.request.RequestObject;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.net.InetSocketAddress;
import java.util.*;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

/** Configure, the Commander registry, Criteria, the database handler and HTTP requests. */
@RunWith(RobolectricTestRunner.class)
public class LibraryDataTest {
    /**
     * Runs before every test, since any one of them may be the first to reach Commander.
     */
    @Before
    public void mountStorage() {
        // The sample database is deployed to external storage when Commander is first used.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @Test
    public void configureAndRegistry() {
        Configure c = Configure.instance();
        assertEquals("android", c.getString("package.name"));
        // These are the singleton's live properties, so keys added here are seen by the lookups
        // that follow.
        Properties p = c.properties;
        // line.3 is missing, so get("line") stops after line.2 and never reaches line.4.
        p.setProperty("line.1", "a"); p.setProperty("line.2", "b"); p.setProperty("line.4", "d");
        p.setProperty("group.1.x", "1"); p.setProperty("group.3.x", "3"); p.setProperty("group", "all");
        assertEquals(Arrays.asList("a", "b"), c.get("line"));
        // getList fills the missing group.2 with an empty map and still reads group.3; the bare
        // "group" key is not an item.
        assertEquals("[{x=1}, {}, {x=3}]", c.getList("group").toString());
        assertNull(c.get("none"));
        assertNull(c.getList("none"));
        // Removes the added keys so later lookups see only the file's properties; the pattern
        // matches "line", "group" and any key starting with "line." or "group.".
        p.keySet().removeIf(k -> k.toString().matches("(line|group)(\\..*)?"));
        assertEquals("sqlite", c.getList("database").get(0).get("helper"));

        Commander commander = Commander.instance();
        assertEquals(new HashSet<>(Arrays.asList("fm.request", "fm.database.sample")), new HashSet<>(commander.allHandlerName()));
        IFMHandler request = commander.handlerWithName("fm.request");
        assertTrue(request instanceof RequestHandler);
        // Each lookup of "fm.request" returns a new instance with no identify, so separate callers
        // never share request state.
        assertNotSame(commander.handlers.get("fm.request"), request);
        assertNull(request.getIdentify());
        IFMHandler db = commander.handlerWithName("fm.database.sample");
        assertTrue(db instanceof DatabaseHandler);
        // Database handlers, unlike the request handler, come back as the same shared instance.
        assertSame(db, commander.handlerWithName("fm.database.sample"));
        assertNull(commander.handlerWithName("fm.none"));
    }

    @Test
    public void criteriaRendering() {
        // The value is trimmed, its single quote doubled and the column backquoted: " O'Hare\n"
        // renders as 'O''Hare'.
        assertEquals("`name` = 'O''Hare'", new Criteria("name", " O'Hare\n").render());
        assertEquals("`line` > '7'", new Criteria("line", 7, ">").render());
        // Numbers are quoted like text unless TYPE.SPECIAL asks for the raw value.
        assertEquals("`line` > 7", new Criteria("line", 7, ">", Criteria.TYPE.SPECIAL).render());
        // IN splits "(1,3)" and quotes each item on its own.
        assertEquals("`id` IN ('1','3')", new Criteria("id", "(1,3)", "IN").render());
        assertEquals("", new Criteria("name", " ").renderWhere());
        assertEquals("", new CriteriaCompo().renderWhere());
        CriteriaCompo compo = new CriteriaCompo(new Criteria("line", 12));
        compo.add(new Criteria("name", "Museum"), "OR");
        // The first element carries no condition; OR joins the second to it.
        assertEquals("WHERE ( `line` = '12' OR `name` = 'Museum')", compo.renderWhere());
        CriteriaGroup group = new CriteriaGroup(compo);
        group.add(new CriteriaCompo(new Criteria("id", 3, "<>")));
        // CriteriaGroup joins its elements with AND when no condition is given.
        assertEquals("WHERE ( ( `line` = '12' OR `name` = 'Museum') AND ( `id` <> '3'))", group.renderWhere());
        // LDAP output is prefix notation, and <> becomes a negated equality.
        assertEquals("( & ( | (line = 12) (name = Museum) ) (!(id = 3)) )", group.renderLdap());
        // blank criteria are left out with their condition
        CriteriaCompo blank = new CriteriaCompo(new Criteria("name", " "));
        blank.add(new Criteria("line", 12));
        blank.add(new Criteria("id", null));
        // The blank name renders empty, so line is appended with no leading condition, and the
        // null id is dropped as well.
        assertEquals("WHERE ( `line` = '12')", blank.renderWhere());
        group.add(new CriteriaCompo(new Criteria("name", "")), "OR");
        // Adding a blank compo with OR leaves the rendered text unchanged.
        assertEquals("WHERE ( ( `line` = '12' OR `name` = 'Museum') AND ( `id` <> '3'))", group.renderWhere());
    }

    @Test
    public void databaseJob() {
        DatabaseHandler db = (DatabaseHandler) Commander.instance().handlerWithName("fm.database.sample");
        // The table must be set before any query on the handler.
        db.setTableName("stop");
        Criteria line12 = new Criteria("line", 12);
        line12.orderBy = "`name` DESC";
        ArrayList<DataObject> rows = db.getDataByCriteria(line12);
        assertEquals(2, rows.size());
        assertEquals("Market", rows.get(0).getVariable("name"));
        assertEquals(12, rows.get(1).getVariable("line"));
        // Values come back typed: line as an Integer and the icon column as a byte array.
        assertArrayEquals(new byte[] {1, 2}, (byte[]) rows.get(1).getVariable("icon"));
        assertEquals(3, db.getCount(null));

        DataObject stop = new DataObject();
        stop.setVariable("name", "Depot");
        stop.setVariable("line", 7);
        // Insert writes the new key back into the object: after three rows the id is 4.
        assertTrue(db.insertByDataObject(stop));
        Object id = stop.getVariable("id");
        assertEquals(4, id);
        CriteriaCompo line7 = new CriteriaCompo(new Criteria("line", 7));
        assertEquals(2, db.getCount(line7));
        HashMap<String, Object> change = new HashMap<String, Object>();
        change.put("name", "Bus depot");
        change.put("line", 7.5);
        assertTrue(db.updateByHashMap(change, new Criteria("id", id)));
        // SPECIAL renders 7.5 unquoted, so this matches the updated row.
        assertEquals(1, db.getCount(new Criteria("line", 7.5, "=", Criteria.TYPE.SPECIAL)));
        assertEquals("Bus depot", db.getDataByPrimaryKey(id).getVariable("name"));
        line7.add(new Criteria("name", "Museum"));
        assertTrue(db.deleteByCriteria(new CriteriaGroup(line7)));
        assertEquals(3, db.getCount(null));
        assertTrue(db.deleteByDataObject(db.getDataByPrimaryKey(4)));
        assertEquals(0, db.getCount(new Criteria("id", 4)));
    }

    @Test
    public void secondSetTableNameAndTransactions() {
        DatabaseHandler db = (DatabaseHandler) Commander.instance().handlerWithName("fm.database.sample");
        db.setTableName("stop");
        // A second call, as a second user of the shared handler would make, must leave the key and
        // type mappings intact.
        db.setTableName("stop"); // a second caller of the same handler
        assertEquals("id", db.primaryKey);
        // Column types come from the table, so line maps to INT.
        assertEquals(DataObject.DataType.INT, db.typeMappings.get("line"));
        int count = db.getCount(null);
        DataObject stop = new DataObject();
        stop.setVariable("name", "Depot");
        db.begin();
        assertTrue(db.insertByDataObject(stop));
        assertEquals(count + 1, db.getCount(null));
        // Rollback undoes the insert made since begin.
        db.rollback();
        assertEquals(count, db.getCount(null));
        db.begin();
        // stop is rebound to the new object so the delete below removes the row committed here and
        // restores the count.
        assertTrue(db.insertByDataObject(stop = new DataObject()));
        db.end();
        assertEquals(count + 1, db.getCount(null));
        assertTrue(db.deleteByDataObject(stop));
    }

    @Test
    public void requestJob() throws Exception {
        // Port 0 picks a free port, read back when the URL is built.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/echo", ex -> {
            // The echo returns method, raw query and body, showing how each request encoded its
            // parameters.
            byte[] out = (ex.getRequestMethod() + " " + ex.getRequestURI().getRawQuery() + " "
                    + new String(ex.getRequestBody().readAllBytes(), "UTF-8")).getBytes("UTF-8");
            ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
            ex.sendResponseHeaders(200, out.length);
            ex.getResponseBody().write(out);
            ex.close();
        });
        server.createContext("/bare", ex -> { // no Content-Type
            ex.sendResponseHeaders(200, 2);
            ex.getResponseBody().write("ok".getBytes("UTF-8"));
            ex.close();
        });
        // The pauses between parts keep two concurrent slow requests overlapping.
        server.createContext("/slow", ex -> { // the query's letter 3000 times, in three parts
            ex.sendResponseHeaders(200, 0);
            for (int i = 0; i < 3; i++) {
                ex.getResponseBody().write(ex.getRequestURI().getQuery().substring(2).repeat(1000).getBytes("UTF-8"));
                ex.getResponseBody().flush();
                try { Thread.sleep(100); } catch (InterruptedException e) { }
            }
            ex.close();
        });
        // A thread pool lets the server answer both slow requests at once instead of one after
        // another.
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/echo";
        List<RequestStatus> statuses = new ArrayList<RequestStatus>();
        try {
            RequestObject get = new RequestObject();
            get.setUrl(url);
            get.addParameter("q", "bus stop");
            // A GET sends parameters in the query, form-encoded with the space as +, and an empty
            // body.
            assertEquals("GET q=bus+stop ", send(get, statuses));
            // ReceiveProcessInThread comes straight from the worker thread, the rest through the looper.
            assertTrue(statuses.remove(RequestStatus.ReceiveProcessInThread));
            assertEquals(Arrays.asList(RequestStatus.WillRequest, RequestStatus.StartResponse,
                    RequestStatus.ReceiveProcess, RequestStatus.Finish, RequestStatus.End), statuses);

            RequestObject post = new RequestObject();
            post.setUrl(url);
            post.setMethod(RequestObject.METHOD.POST);
            post.addParameter("line", "12");
            // A POST moves the parameters into the body, so the query is null.
            assertEquals("POST null line=12", send(post, statuses));
            RequestObject text = new RequestObject();
            text.setUrl(url);
            text.setMethod(RequestObject.METHOD.POST);
            text.addBody("台北車站");
            // A raw body is sent as UTF-8 text and returned unchanged.
            assertEquals("POST null 台北車站", send(text, statuses));

            RequestObject bare = new RequestObject();
            bare.setUrl(url.replace("/echo", "/bare"));
            // The reply is still read when no Content-Type header comes back.
            assertEquals("ok", send(bare, statuses));
            assertTrue(statuses.contains(RequestStatus.Finish));

            // two requests on one handler keep their bodies apart
            RequestHandler both = (RequestHandler) Commander.instance().handlerWithName("fm.request");
            List<RequestStatus> seen = Collections.synchronizedList(new ArrayList<RequestStatus>());
            // This listener is on the handler itself, so it sees the statuses of both requests.
            both.addListener((rh, status) -> seen.add(status));
            for (String letter : new String[] {"a", "b"}) {
                RequestObject slow = new RequestObject();
                slow.setUrl(url.replace("/echo", "/slow"));
                slow.addParameter("c", letter);
                // The second request starts without waiting for the first to end.
                both.request(slow);
            }
            awaitEnds(seen, 2);
            String slowBody = both.getReceiveString();
            // The kept body must be entirely one letter; chunks of the two replies mixed together
            // would fail here.
            assertTrue(slowBody, slowBody.equals("a".repeat(3000)) || slowBody.equals("b".repeat(3000)));
            both.abort();
            both.abort(); // a second abort finds nothing to stop

            RequestObject multipart = new RequestObject();
            multipart.setUrl(url);
            // A stream parameter makes the request a multipart POST with the file name and an
            // octet-stream part.
            multipart.addParameter("photo", "stop.png", new ByteArrayInputStream("PNG".getBytes()));
            multipart.addParameter("note", "ok");
            String body = send(multipart, statuses);
            assertTrue(body, body.startsWith("POST "));
            assertTrue(body, body.contains("name=\"photo\";filename=\"stop.png\"\r\nContent-Type: application/octet-stream\r\n\r\nPNG\r\n"));
            // Parts follow the order they were added, and the closing boundary ends the body.
            assertTrue(body, body.endsWith("name=\"note\"\r\n\r\nok\r\n------424242424242424242------\r\n"));
        } finally {
            // Stopping in finally keeps a failed assertion from leaving the server running.
            server.stop(0);
        }
        RequestObject refused = new RequestObject();
        refused.setUrl(url);
        // With the server stopped the connection fails, so Fail replaces the response statuses.
        send(refused, statuses);
        assertEquals(Arrays.asList(RequestStatus.WillRequest, RequestStatus.Fail, RequestStatus.End), statuses);
    }

    /** Sends through a handler from the registry and idles the main looper until End arrives. */
    static String send(RequestObject object, List<RequestStatus> statuses) throws InterruptedException {
        // A new handler per call keeps each request's statuses and body apart.
        RequestHandler handler = (RequestHandler) Commander.instance().handlerWithName("fm.request");
        statuses.clear();
        // The wrapper shares the caller's list while guarding it against the worker thread's
        // additions.
        List<RequestStatus> seen = Collections.synchronizedList(statuses);
        handler.request(object, (rh, status) -> seen.add(status));
        awaitEnds(seen, 1);
        return handler.getReceiveString();
    }

    /** Idles the main looper until End has arrived the given number of times (5 s at most). */
    static void awaitEnds(List<RequestStatus> seen, int count) throws InterruptedException {
        // 500 rounds of 10 ms give the 5 s limit; on timeout it returns quietly and the caller's
        // assertions fail instead.
        for (int i = 0; i < 500; i++) {
            synchronized (seen) { // the worker thread adds to the list too
                if (Collections.frequency(seen, RequestStatus.End) >= count) return;
            }
            // Idling runs the tasks queued on the main looper, delivering the statuses posted
            // there.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
