/*
 * Checks that addWsServer and addHttpServer add to the sets returned by wsServers and httpServers
 * alongside the built-in entries, and that iceServers holds given entries at fixed positions.
 */
package org.alrinor.foxx.mcu_api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MCUConstantsTest {
    @Test
    public void addedServersJoinTheSetsAndIceServersKeepTheirOrder() {
        MCUConstants.addWsServer("wss://other.example:8443/");
        MCUConstants.addHttpServer("https://other.example");
        try {
            assertTrue(MCUConstants.wsServers().containsAll(java.util.List.of("wss://mcu.example:8443/", "wss://other.example:8443/")));
            assertTrue(MCUConstants.httpServers().containsAll(java.util.List.of("https://mcu.example", "https://other.example")));
        } finally {
            // Removed through the returned sets in finally, so the added servers do not stay in
            // the shared static sets for later tests.
            MCUConstants.wsServers().remove("wss://other.example:8443/");
            MCUConstants.httpServers().remove("https://other.example");
        }
        assertEquals("stun:mcu.example:19302", MCUConstants.iceServers().get(0));
        // Checking positions 0 and 6 requires the list to have at least seven entries in a fixed
        // order.
        assertEquals("stun:stun4.l.google.com:19302", MCUConstants.iceServers().get(6));
    }
}
