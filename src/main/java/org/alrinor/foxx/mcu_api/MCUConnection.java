/*
 * WebSocket client that sends JSONAPI messages as text frames and fans incoming events out to
 * registered handlers. Handlers live in a set guarded by the connection's monitor, and each socket
 * callback (open, message, close, error) walks that set under the same lock. Callers construct the
 * connection, call open, wait for onConnectionOpened, then use sendCommand, which refuses to send
 * until the socket is open. Incoming text is parsed with fromJSONString, and unknown or malformed
 * packets reach handlers through onError instead of onServerReply.
 */
package org.alrinor.foxx.mcu_api;

import android.util.Log;

import java.net.URI;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONException;

public class MCUConnection extends WebSocketClient {
    public static final String TAG = MCUConnection.class.getSimpleName();

    public interface MCUReply {
        void onServerReply(MCUConnection connection, JSONAPI.JSONSerializable reply_packet);

        void onConnectionOpened(MCUConnection connection);

        void onConnectionClosed(MCUConnection connection);

        void onError(MCUConnection connection, String error);
    }

    /**
     * Shared by every connection; it asks the server for the "json" subprotocol during the
     * handshake.
     */
    private static final Map<String, String> headers;

    static {
        headers = new HashMap<String, String>();
        headers.put("Sec-WebSocket-Protocol", "json");
    }

    /**
     * Because this is a set, registering the same handler twice still delivers each event to it
     * once.
     */
    private Set<MCUReply> reply_handlers_ = new HashSet<MCUReply>();

    public MCUConnection(String http_server, String ws_server) {
        this(http_server, ws_server, null);
    }

    /**
     * addHandler ignores a null handler, so the two-argument constructor starts with no handlers.
     */
    public MCUConnection(String http_server, String ws_server, MCUReply onreply) {
        super(URI.create(ws_server), new Draft_6455(), headers, 0);

        addHandler(onreply);
    }

    /**
     * Socket options must be set before connect creates the socket. connect returns without
     * waiting for the handshake, so readiness is reported later through onConnectionOpened.
     */
    public MCUConnection open() {
        setReuseAddr(true);
        setTcpNoDelay(true);
        connect();

        return this;
    }

    public MCUConnection sendCommand(JSONAPI.JSONSerializable cmd_packet) {
        return this.sendCommand(cmd_packet, null);
    }

    /**
     * Returns null when the socket is not open or serialization fails, otherwise this for
     * chaining. The extra handler is registered before sending and stays registered, so it
     * receives every later event, not just the reply to this command.
     */
    public MCUConnection sendCommand(JSONAPI.JSONSerializable cmd_packet, MCUReply onreply) {
        if (!isOpen()) {
            return null;
        } else {
            try {
                addHandler(onreply);
                String json_packet = cmd_packet.Serialize();

                Log.d(TAG, "sending command packet: " + json_packet);
                send(json_packet);
            } catch (JSONException je) {
                je.printStackTrace();

                return null;
            }
        }

        return this;
    }

    /**
     * Locking on this matches the dispatch loops, so another thread cannot add a handler while an
     * event is being delivered.
     */
    public void addHandler(MCUReply reply_handler) {
        if (reply_handler != null) {
            synchronized (this) {
                reply_handlers_.add(reply_handler);
            }
        }
    }

    public void removeHandler(MCUReply reply_handler) {
        synchronized (this) {
            reply_handlers_.remove(reply_handler);
        }
    }

    @Override
    public void onOpen(ServerHandshake handshakedata) {
        synchronized (this) {
            for (MCUReply reply_handler : reply_handlers_) {
                reply_handler.onConnectionOpened(this);
            }
        }
    }

    @Override
    public void onMessage(String message) {
        try {
            Log.d(TAG, "got reply: " + message);
            JSONAPI.JSONSerializable reply_packet = JSONAPI.JSONSerializable.fromJSONString(message);
            if (reply_packet != null) {
                synchronized (this) {
                    for (MCUReply reply_handler : reply_handlers_) {
                        reply_handler.onServerReply(this, reply_packet);
                    }
                }
            } else {
                // Rethrowing as JSONException lets unknown types reach handlers through onError,
                // the same way malformed text does.
                throw new JSONException("unhandled command packet");
            }

        } catch (JSONException je) {
            onError(je);
        }
    }

    @Override
    public void onClose(int code, String reason, boolean remote) {
        synchronized (this) {
            for (MCUReply reply_handler : reply_handlers_) {
                reply_handler.onConnectionClosed(this);
            }
        }
    }

    /**
     * Handlers receive only the exception's toString, not the exception itself.
     */
    @Override
    public void onError(Exception e) {
        synchronized (this) {
            for (MCUReply reply_handler : reply_handlers_) {
                reply_handler.onError(this, e.toString());
            }
        }
    }
}
