/*
 * Runs the signalling server on port 8443 with room lobby inside the test JVM and keeps
 * thread-safe logs of every incoming text and every departing client's address, so tests can
 * assert on what the app sent. begin returns only once the server has reported its start.
 * onMessage records each text before the base class handles it, and onClosing records each
 * departure after the base class has handled it.
 */
package mcu_server;

import static org.junit.Assert.assertTrue;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.java_websocket.WebSocket;
import org.json.JSONException;
import org.json.JSONObject;

/** The stand-in signalling server, started in the tests' JVM at the app's address; it records what it receives. */
public class RecordingServer extends SignallingServer {
    /**
     * Raw texts in arrival order, taken before the base class parses them, so malformed packets
     * show up too; copy-on-write lets tests read while server threads append.
     */
    public final List<String> received = new CopyOnWriteArrayList<>();
    /** The addresses of the clients that left. */
    public final List<InetSocketAddress> left = new CopyOnWriteArrayList<>();
    /**
     * Counted down by onStart; begin waits on it so that no test connects before the server has
     * started.
     */
    private final CountDownLatch started = new CountDownLatch(1);

    private RecordingServer() throws Exception {
        super(8443, "lobby");
    }

    public static RecordingServer begin() throws Exception {
        RecordingServer server = new RecordingServer();
        server.start();
        // Fails the test instead of hanging if onStart has not run within ten seconds.
        assertTrue(server.started.await(10, TimeUnit.SECONDS));
        return server;
    }

    /** The packets of this type received so far. */
    public List<JSONObject> packets(String type) throws JSONException {
        List<JSONObject> packets = new ArrayList<>();
        for (String text : received) {
            JSONObject packet = new JSONObject(text);
            // optString gives a default instead of throwing, so a packet without a type field is
            // skipped rather than breaking the scan.
            if (packet.optString("type").equals(type)) {
                packets.add(packet);
            }
        }
        return packets;
    }

    @Override
    public void onStart() {
        super.onStart();
        started.countDown();
    }

    @Override
    public void onMessage(WebSocket conn, String text) {
        received.add(text);
        super.onMessage(conn, text);
    }

    @Override
    public void onClosing(WebSocket conn, int code, String reason, boolean remote) {
        super.onClosing(conn, code, reason, remote);
        // Added after the base class has removed the member and sent the new userlists, so an
        // address seen here means that update has already been sent.
        left.add(conn.getRemoteSocketAddress());
    }
}
