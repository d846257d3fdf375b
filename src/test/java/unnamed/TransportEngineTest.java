/*
 * Tests TransportEngine against a local HttpServer that records the name of each request, can hold
 * a request open, and answers with a chosen status. A Hold request blocks the engine's send while
 * the test queues more work, so queue order, priority, clearing and aborts can be checked before
 * the latch is released. Errors end as a code shown on screen, which shown() polls for. The engine
 * is reached through getInstance with fresh ClientSession owners. The status and the latch are
 * static fields read by the server's threads.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class TransportEngineTest {

    /** Request names in the order they reached the server. */
    static final Vector received = new Vector();
    /** A request named Hold waits for this before it is answered. */
    static volatile CountDownLatch release;
    /**
     * The status sent with every reply; it is volatile because server threads read it while tests
     * change it.
     */
    static volatile int status = 200;
    static HttpServer server;
    /**
     * Base URL of the server on its system-chosen port, set once the server has started.
     */
    static String url;

    @BeforeClass
    public static void startServer() throws Exception {
        Emulator.start();
        // Port 0 lets the system pick a free port; the backlog of 0 leaves the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) {
                try {
                    InputStream in = exchange.getRequestBody();
                    ByteArrayOutputStream body = new ByteArrayOutputStream();
                    for (int c; (c = in.read()) != -1;) {
                        body.write(c);
                    }
                    // The request name is the first line of the body; an empty body splits into
                    // one empty string, so the method is recorded instead, as in [GET].
                    String name = body.toString("UTF-8").split("\n")[0];
                    received.addElement(name.length() == 0 ? exchange.getRequestMethod() : name);
                    if ("Hold".equals(name)) {
                        // Blocks this server thread for up to 10 s until the test counts release
                        // down.
                        release.await(10, TimeUnit.SECONDS);
                    }
                    // A length of -1 sends the status with no body.
                    exchange.sendResponseHeaders(status, -1);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Closed in every case, so the exchange ends even when an exception was caught.
                exchange.close();
            }
        });
        // A cached pool gives each request its own thread, so a held Hold does not block the
        // requests the engine sends after it.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
    }

    /**
     * Each call makes a new owner, so the queues of different sessions can be told apart.
     */
    static ClientSession owner() {
        return new ClientSession(AppHost.instance, null, new Object[0], null, new Object[0]);
    }

    /** Work whose answer the owner handles as the given request (Send shows errors). */
    static TransactionWork work(ClientSession owner, String name, String request, String to) {
        TransactionWork work = new TransactionWork(owner, new String[] { name }, request);
        work.url = to;
        return work;
    }

    static int queued(ClientSession owner) {
        // Counts the owner's work known to the engine, including work in progress, as the
        // clearQueues test shows with the held Hold.
        return TransportEngine.getInstance(owner).getMyElements(owner, new Vector());
    }

    static void waitFor(int requests) throws Exception {
        // Polls up to 100 times at 50 ms, about five seconds, and returns without failing, leaving
        // any shortfall to the assertions.
        for (int i = 0; i < 100 && received.size() < requests; i++) {
            Thread.sleep(50);
        }
    }

    /** Waits until the shown screen's text contains text. */
    static boolean shown(String text) throws Exception {
        // Idles the emulator first so a posted error screen is drawn before its text is read;
        // gives up after about five seconds.
        for (int i = 0; i < 100; i++) {
            Emulator.idle();
            if (Emulator.text().indexOf(text) != -1) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }

    /** Queues a Hold and waits until the engine is sending it. */
    static TransactionWork hold(ClientSession owner) throws Exception {
        // Clears the record and arms a fresh latch, because an earlier test may already have
        // counted the last one down.
        received.removeAllElements();
        release = new CountDownLatch(1);
        TransactionWork hold = work(owner, "Hold", "X", url);
        // While the server holds this request, later work stays queued in the engine.
        TransportEngine.getInstance(owner).addWork(hold, true);
        waitFor(1);
        assertEquals("Hold", received.elementAt(0));
        return hold;
    }

    @Test
    public void failedSendsAreRetriedAtMostFourTimes() throws Exception {
        // A port that was just closed refuses connections, so every attempt fails with an
        // IOException.
        ServerSocket free = new ServerSocket(0);
        int port = free.getLocalPort();
        free.close();
        ClientSession owner = owner();
        TransactionWork work = work(owner, "Send", "Send", "http://127.0.0.1:" + port + "/");
        TransportEngine.getInstance(owner).addWork(work, true);
        // the connect error is an IOException: the final code is 200202 + id, not 2009
        assertTrue(shown(String.valueOf(200202 + Integer.parseInt(work.id))));
        // A retry count of 3 after the first attempt makes four sends in all; a work id of 5, for
        // example, would show code 200207.
        assertEquals(3, work.retryCount);
        // The failed work has left the queue.
        assertEquals(0, queued(owner));

        // an HTTP error status is final at once: sent once
        status = 500;
        received.removeAllElements();
        work = work(owner, "Send", "Send", url);
        TransportEngine.getInstance(owner).addWork(work, true);
        assertTrue(shown(String.valueOf(200202 + Integer.parseInt(work.id))));
        assertEquals(1, received.size());
        // so is any status but 200
        status = 202;
        work = work(owner, "Send", "Send", url);
        TransportEngine.getInstance(owner).addWork(work, true);
        assertTrue(shown(String.valueOf(200202 + Integer.parseInt(work.id))));
        // Resets the status, since later tests expect 200.
        status = 200;
    }

    @Test
    public void emptyMessageIsSentAsGet() throws Exception {
        ClientSession owner = owner();
        received.removeAllElements();
        // With no request names, the engine sends a GET with an empty body, so the server records
        // the method.
        TransactionWork work = new TransactionWork(owner, new String[0], "X");
        work.url = url;
        TransportEngine.getInstance(owner).addWork(work, true);
        waitFor(1);
        assertEquals("[GET]", received.toString());
    }

    @Test
    public void hungWorkIsAbortedAfter90Seconds() throws Exception {
        ClientSession owner = owner();
        TransportEngine engine = TransportEngine.getInstance(owner);
        hold(owner);
        // Priority 1 puts C at the head of the queue, behind the held Hold.
        TransactionWork urgent = work(owner, "C", "X", url);
        urgent.priority = 1;
        engine.addWork(urgent, false);
        // the Hold was sent over 90 s ago: the receive thread aborts it, not the new head
        ((EngineThread) thread(engine, "sendThread")).workStartTime = System.currentTimeMillis() - 91000;
        ((EngineThread) thread(engine, "recvThread")).wakeUp();
        // The abort frees the send path, so C reaches the server while Hold is still held;
        // releasing afterwards only lets that server thread finish.
        waitFor(2);
        release.countDown();
        assertEquals("[Hold, C]", received.toString());
    }

    static Object thread(TransportEngine engine, String name) throws Exception {
        // Reads a private engine field by reflection to reach its send and receive threads.
        java.lang.reflect.Field field = TransportEngine.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(engine);
    }

    @Test
    public void unsupportedMessageFormatFailsWith2004() throws Exception {
        ClientSession owner = owner();
        received.removeAllElements();
        TransactionWork work = work(owner, "Send", "Send", url);
        // Format 2 fails with 2004 without any request reaching the server, and nothing stays
        // queued.
        work.messageFormat = 2;
        TransportEngine.getInstance(owner).addWork(work, true);
        assertTrue(shown("2004"));
        assertEquals(0, queued(owner));
        assertEquals(0, received.size());
    }

    @Test
    public void priorityWorkJumpsTheQueue() throws Exception {
        ClientSession owner = owner();
        TransportEngine engine = TransportEngine.getInstance(owner);
        hold(owner);
        // A and B queue in order behind the held Hold; C, with priority 1, is placed before them.
        engine.addWork(work(owner, "A", "X", url), false);
        engine.addWork(work(owner, "B", "X", url), false);
        TransactionWork urgent = work(owner, "C", "X", url);
        urgent.priority = 1;
        engine.addWork(urgent, false);
        release.countDown();
        waitFor(4);
        assertEquals("[Hold, C, A, B]", received.toString());
    }

    @Test
    public void clearQueuesSparesTheWorkInProgress() throws Exception {
        ClientSession owner = owner();
        ClientSession other = owner();
        TransportEngine engine = TransportEngine.getInstance(owner);
        hold(owner);
        // owner now has Hold, A and C, and other has only B, so the counts are 3 and 1.
        engine.addWork(work(owner, "A", "X", url), false);
        engine.addWork(work(other, "B", "X", url), false);
        engine.addWork(work(owner, "C", "X", url), false);
        assertEquals(3, queued(owner));
        assertEquals(1, queued(other));
        // Clearing owner's queue drops A and C but keeps Hold, which is being sent.
        engine.clearQueues(owner);
        assertEquals(1, queued(owner));
        assertEquals(1, queued(other));
        // not forced, the engine keeps running while its session has work
        TransportEngine.getInstance(owner).stop(false);
        assertFalse(TransportEngine.suspended);
        release.countDown();
        waitFor(2);
        // A short extra wait shows that A and C are not sent after B.
        Thread.sleep(300);
        assertEquals("[Hold, B]", received.toString());
        assertEquals(0, queued(owner));
    }

    @Test
    public void suspendedEngineRefusesWork() throws Exception {
        ClientSession owner = owner();
        TransportEngine engine = TransportEngine.getInstance(owner);
        // stop(true) suspends the engine: work added with false is refused, while work added with
        // true, B here, is still sent.
        engine.stop(true);
        received.removeAllElements();
        engine.addWork(work(owner, "A", "X", url), false);
        assertEquals(0, queued(owner));
        engine.addWork(work(owner, "B", "X", url), true);
        waitFor(1);
        assertEquals("[B]", received.toString());
    }
}
