/*
 * Checks that JSONAPI packets keep their fields when written and read back, that server replies
 * such as userlist and greets are read, and that unknown or broken input is rejected. roundTrip
 * serializes a packet, parses the text with fromJSONString and compares the class and the shared
 * identity, room and name fields. It returns the parsed copy, and each test casts it to check that
 * type's own fields.
 */
package org.alrinor.foxx.mcu_api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;

public class JSONAPITest {
    /**
     * Returns the parsed packet so the caller can cast it and check the fields this helper does
     * not compare.
     */
    private static JSONAPI.JSONSerializable roundTrip(JSONAPI.JSONSerializable packet) throws JSONException {
        JSONAPI.JSONSerializable read = JSONAPI.JSONSerializable.fromJSONString(packet.Serialize());
        assertEquals(packet.getClass(), read.getClass());
        assertEquals(packet.identity, read.identity);
        assertEquals(packet.room, read.room);
        assertEquals(packet.name, read.name);
        return read;
    }

    @Test
    public void writtenPacketsAreReadBackWithTheirFields() throws JSONException {
        assertEquals("v=0 offer", ((JSONAPI.Offer) roundTrip(new JSONAPI.Offer(7, "lobby", "ann", "v=0 offer"))).sdp);
        assertEquals("v=0 answer", ((JSONAPI.Answer) roundTrip(new JSONAPI.Answer(7, "lobby", "ann", "v=0 answer"))).sdp);

        JSONAPI.Message message = new JSONAPI.Message(7, "lobby", "ann", "hi");
        JSONAPI.Message readMessage = (JSONAPI.Message) roundTrip(message);
        assertEquals("hi", readMessage.text);
        // The constructor takes no date, so this checks that the date the Message picked for
        // itself is carried through the JSON.
        assertEquals(message.date, readMessage.date);

        JSONAPI.ICECandidate candidate = (JSONAPI.ICECandidate) roundTrip(new JSONAPI.ICECandidate(7, "lobby", "ann", "candidate:1", "0", 1));
        assertEquals("candidate:1", candidate.candidate);
        assertEquals("0", candidate.sdpMid);
        assertEquals(1, candidate.sdpMLineIndex);

        assertEquals("join", ((JSONAPI.Invite) roundTrip(new JSONAPI.Invite(7L, "lobby", "ann", "join"))).request);
        roundTrip(new JSONAPI.Hangup(7, "lobby", "ann"));

        // Hello is checked only as written JSON: its first constructor argument, 7, comes out
        // under capabilities_flags, and the fourth comes out as client.
        JSONObject hello = new JSONObject(new JSONAPI.Hello(7, "lobby", "ann", "device").Serialize());
        assertEquals("hello", hello.getString("type"));
        assertEquals("device", hello.getString("client"));
        assertEquals(7, hello.getLong("capabilities_flags"));
    }

    @Test
    public void serverRepliesAreRead() throws JSONException {
        JSONAPI.Userlist userlist = (JSONAPI.Userlist) JSONAPI.JSONSerializable.fromJSONString(
                "{\"type\":\"userlist\",\"ident\":3,\"room\":\"lobby\",\"name\":\"ann\",\"users\":[\"ann\",\"bob\",\"ann\"]}");
        // The users array names ann twice; the Set keeps one of each, so two names remain.
        assertEquals(Set.of("ann", "bob"), userlist.users);
        assertEquals(3, userlist.identity);

        JSONAPI.JSONSerializable greets = JSONAPI.JSONSerializable.fromJSONString("{\"type\":\"GREETS\",\"ident\":3,\"room\":\"lobby\",\"name\":\"ann\"}");
        // The input type GREETS is stored as greets, so the type is lower-cased when read.
        assertEquals("greets", greets.type);
    }

    @Test
    public void unknownAndBrokenPacketsAreRejected() throws JSONException {
        // An unknown type gives null rather than an exception, while text that is not JSON, a
        // packet with no type and a message packet with no text each throw JSONException.
        assertNull(JSONAPI.JSONSerializable.fromJSONString("{\"type\":\"ping\"}"));
        assertThrows(JSONException.class, () -> JSONAPI.JSONSerializable.fromJSONString("not json"));
        assertThrows(JSONException.class, () -> JSONAPI.JSONSerializable.fromJSONString("{\"ident\":3}"));
        assertThrows(JSONException.class, () -> JSONAPI.JSONSerializable.fromJSONString("{\"type\":\"message\",\"ident\":3,\"room\":\"lobby\",\"name\":\"ann\"}"));
    }
}
