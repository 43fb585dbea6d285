/*
 * Drives MCUConnection against a RecordingServer running in the same JVM under Robolectric. Events
 * puts every callback into one blocking queue, and next takes from it until an event of the wanted
 * class arrives, so tests wait on replies without fixed sleeps. The server is started by the first
 * test and stopped once after the class. Each test opens its own connections and ends them with
 * closeBlocking.
 */
package org.alrinor.foxx.mcu_api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import mcu_server.RecordingServer;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Robolectric gives android.util.Log; the connection talks to the stand-in signalling server. */
@RunWith(RobolectricTestRunner.class)
public class MCUConnectionTest {
    /**
     * Static, so the null check in startServer starts one server that every test in the class
     * shares.
     */
    private static RecordingServer server;

    /** Started by the first test, once Robolectric has put in its TLS provider. */
    @Before
    public void startServer() throws Exception {
        // The null check lets every test call this method while only the first one starts the
        // server.
        if (server == null) {
            server = RecordingServer.begin();
        }
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.stop();
    }

    /** Keeps every event: replies as they are, the rest as "opened", "closed" or the error. */
    private static class Events implements MCUConnection.MCUReply {
        /**
         * Unbounded and thread-safe, because callbacks can arrive on the connection's thread while
         * the test thread is taking events.
         */
        final BlockingQueue<Object> events = new LinkedBlockingQueue<>();

        /** The next event of this class, skipping others. */
        <T> T next(Class<T> type) throws InterruptedException {
            while (true) {
                // Each poll waits up to ten seconds; events of other classes are discarded, so a
                // later call asking for them will not find them.
                Object event = events.poll(10, TimeUnit.SECONDS);
                assertNotNull("timed out", event);
                if (type.isInstance(event)) {
                    return type.cast(event);
                }
            }
        }

        @Override
        public void onServerReply(MCUConnection connection, JSONAPI.JSONSerializable reply_packet) {
            events.add(reply_packet);
        }

        @Override
        public void onConnectionOpened(MCUConnection connection) {
            events.add("opened");
        }

        @Override
        public void onConnectionClosed(MCUConnection connection) {
            events.add("closed");
        }

        @Override
        public void onError(MCUConnection connection, String error) {
            events.add(error);
        }
    }

    /**
     * Takes the first entry of each server set; these tests pass only if that address reaches the
     * RecordingServer.
     */
    private static MCUConnection connection(Events events) {
        return new MCUConnection(MCUConstants.httpServers().iterator().next(), MCUConstants.wsServers().iterator().next(), events);
    }

    @Test
    public void repliesOpenAndCloseReachEveryRegisteredHandler() throws Exception {
        Events first = new Events();
        Events second = new Events();
        MCUConnection connection = connection(first);
        // Before open, sendCommand returns null and sends nothing; once the connection is open it
        // returns the connection itself, as checked below.
        assertNull(connection.sendCommand(new JSONAPI.Hello(0, "", "ann")));

        // A handler added before open is also told of the opening, so both queues get opened.
        connection.addHandler(second);
        connection.open();
        assertEquals("opened", first.next(String.class));
        assertEquals("opened", second.next(String.class));
        assertSame(connection, connection.sendCommand(new JSONAPI.Hello(0, "", "ann")));
        assertEquals("ann", first.next(JSONAPI.Greets.class).name);
        // Each handler receives its own copy of the one greets reply, so the two queues can be
        // read independently.
        assertEquals("lobby", second.next(JSONAPI.Greets.class).room);

        connection.removeHandler(second);
        connection.closeBlocking();
        assertEquals("closed", first.next(String.class));
        // Checked only after first has seen closed, so the close has already been dispatched when
        // second's queue is found without it.
        assertTrue(second.events.stream().noneMatch("closed"::equals));
    }

    @Test
    public void packetsReachTheOtherMemberAndMalformedOnesReachOnError() throws Exception {
        Events ann = new Events();
        Events bob = new Events();
        MCUConnection annConnection = connection(ann).open();
        MCUConnection bobConnection = connection(bob).open();
        // Both connections must be open before hello; otherwise sendCommand returns null without
        // sending.
        ann.next(String.class);
        bob.next(String.class);
        annConnection.sendCommand(new JSONAPI.Hello(0, "", "ann"));
        JSONAPI.Greets greets = ann.next(JSONAPI.Greets.class);
        bobConnection.sendCommand(new JSONAPI.Hello(0, "", "bob"));
        // Bob must also have said hello, because the server relays only between members, so his
        // greets is awaited before ann sends.
        bob.next(JSONAPI.Greets.class);

        // Built from ann's own greeting, so the relayed packet carries the identity, room and name
        // the server gave her.
        JSONAPI.Message message = new JSONAPI.Message(greets.identity, greets.room, greets.name, "hi");
        annConnection.sendCommand(message);
        JSONAPI.Message received = bob.next(JSONAPI.Message.class);
        assertEquals("hi", received.text);
        assertEquals(message.date, received.date);

        // The server relays the offer without its SDP, bob's side fails to read it, and the error
        // text passed to onError names sdp.
        annConnection.sendCommand(new JSONAPI.Offer(greets.identity, greets.room, greets.name, null));
        assertTrue(bob.next(String.class).contains("sdp"));

        annConnection.closeBlocking();
        bobConnection.closeBlocking();
    }
}
