/*
 * Holds the default HTTP, WebSocket and STUN server lists and lets callers add HTTP and WebSocket
 * servers at run time. The arrays seed the collections once at class load; later additions go only
 * into the sets, not into the arrays.
 */
package org.alrinor.foxx.mcu_api;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MCUConstants {
    public static final String[] MCUHTTPServers = new String[] {
            "https://mcu.example"
    };

    public static final String[] MCUWSServers = new String[] {
            "wss://mcu.example:8443/"
    };

    public static final String[] MCUICEServers = new String[] {
            // MCU ice server
            "stun:mcu.example:19302",
            // Google ice servers
            "stun:stun.l.google.com:19302",
            // Mozilla ice servers
            "stun:stun.services.mozilla.com",
            // More Google ice servers
            "stun:stun1.l.google.com:19302",
            "stun:stun2.l.google.com:19302",
            "stun:stun3.l.google.com:19302",
            "stun:stun4.l.google.com:19302",
    };

    /**
     * HashSet drops duplicate addresses and does not keep insertion order.
     */
    private static Set<String> http_servers = new HashSet<String>(Arrays.asList(MCUHTTPServers));
    private static Set<String> ws_servers = new HashSet<String>(Arrays.asList(MCUWSServers));
    /**
     * A fixed-size list backed by MCUICEServers: it cannot grow, and no method here adds ICE
     * servers.
     */
    private static List<String> ice_servers = Arrays.asList(MCUICEServers);

    public static final void addHttpServer(String serveraddr) {
        http_servers.add(serveraddr);
    }

    public static final void addWsServer(String serveraddr) {
        ws_servers.add(serveraddr);
    }

    /**
     * Returns the live set, so callers see later additions and can change it directly.
     */
    public static final Set<String> httpServers() {
        return http_servers;
    }

    public static final Set<String> wsServers() {
        return ws_servers;
    }

    public static final List<String> iceServers() {
        return ice_servers;
    }
}
