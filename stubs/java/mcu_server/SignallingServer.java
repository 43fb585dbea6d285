package mcu_server;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.java_websocket.WebSocket;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.protocols.IProtocol;
import org.java_websocket.protocols.Protocol;
import org.java_websocket.server.DefaultSSLWebSocketServerFactory;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the robot's MCU signalling server, which can't be had here (see README). It speaks
 * the app's "json" subprotocol over TLS on 127.0.0.1: a hello gives the client a new identity in
 * the server's one room and is answered with greets, then every member gets a userlist; call
 * packets are relayed unchanged to the other members of the sender's room. Settings: the system
 * properties mcu.port (8443) and mcu.room (lobby), and mcu.keystore and mcu.keystore.password for
 * the PKCS12 key store that holds its key pair.
 */
public class SignallingServer extends WebSocketServer {
    private static final Set<String> RELAYED = Set.of("video-offer", "video-answer", "new-ice-candidate", "message", "invite", "hang-up");

    private final String room;
    private long lastIdentity = 0;
    /** The room's members and what the greeting told each of them, in the order they came. */
    private final Map<WebSocket, JSONObject> members = new LinkedHashMap<>();

    public SignallingServer(int port, String room) throws GeneralSecurityException, IOException {
        super(new InetSocketAddress("127.0.0.1", port),
                List.of(new Draft_6455(Collections.emptyList(), List.<IProtocol>of(new Protocol("json"), new Protocol("")))));
        this.room = room;
        setReuseAddr(true);
        setWebSocketFactory(new DefaultSSLWebSocketServerFactory(tls()));
    }

    private static SSLContext tls() throws GeneralSecurityException, IOException {
        char[] password = System.getProperty("mcu.keystore.password").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("mcu.keystore"))) {
            keys.load(in, password);
        }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(managers.getKeyManagers(), null, null);
        return context;
    }

    public static void main(String[] args) throws GeneralSecurityException, IOException {
        new SignallingServer(Integer.getInteger("mcu.port", 8443), System.getProperty("mcu.room", "lobby")).start();
    }

    @Override
    public void onStart() {
        System.out.println("signalling server listening on " + getAddress() + ", room " + room);
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
    }

    @Override
    public synchronized void onMessage(WebSocket conn, String text) {
        try {
            JSONObject packet = new JSONObject(text);
            String type = packet.getString("type");
            if (type.equals("hello")) {
                JSONObject greeting = new JSONObject().put("type", "greets").put("ident", ++lastIdentity)
                        .put("room", room).put("name", packet.getString("name"));
                members.put(conn, greeting);
                conn.send(greeting.toString());
                sendUserlists();
            } else if (RELAYED.contains(type) && members.containsKey(conn)) {
                for (WebSocket member : members.keySet()) {
                    if (member != conn) {
                        member.send(text);
                    }
                }
            } else {
                System.err.println("dropped a packet of unknown type or sender: " + text);
            }
        } catch (JSONException e) {
            System.err.println("dropped a malformed packet (" + e.getMessage() + "): " + text);
        }
    }

    /** A client leaves when it starts the close handshake, or when its connection ends without one. */
    @Override
    public void onClosing(WebSocket conn, int code, String reason, boolean remote) {
        leave(conn);
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        leave(conn);
    }

    private synchronized void leave(WebSocket conn) {
        if (members.remove(conn) != null) {
            try {
                sendUserlists();
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    @Override
    public void onError(WebSocket conn, Exception e) {
        System.err.println("signalling server: " + e);
    }

    /** Each member gets its own identity, room and name with the names of all the room's members. */
    private void sendUserlists() throws JSONException {
        JSONArray users = new JSONArray();
        for (JSONObject greeting : members.values()) {
            users.put(greeting.getString("name"));
        }
        for (Map.Entry<WebSocket, JSONObject> member : members.entrySet()) {
            member.getKey().send(new JSONObject(member.getValue().toString()).put("type", "userlist").put("users", users).toString());
        }
    }
}
