/*
 * Defines the JSON signalling messages (offers, answers, ICE candidates, chat text, invites,
 * hang-ups, user lists) and converts them to and from text. Every message extends a common base
 * holding type, identity, room and name. Serialize writes those four fields into a fresh
 * JSONObject, then hands it to the subclass's toJSONString, which adds its own keys and renders
 * the string. Incoming text goes through fromJSONString, which reads the "type" field and picks a
 * subclass whose JSONObject constructor pulls out the remaining fields. A bit-flag holder lists
 * the client capabilities that the hello message carries.
 */
package org.alrinor.foxx.mcu_api;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONAPI {

    /**
     * Immutable base for every message: the four shared fields are final and set once, either from
     * constructor arguments or from a parsed packet.
     */
    static public abstract class JSONSerializable {
        /**
         * Top-level keys written by Serialize and read by every parsing constructor.
         */
        static public final String kFieldType = "type";
        static public final String kFieldIdentity = "ident";
        static public final String kFieldRoom = "room";
        static public final String kFieldName = "name";

        public final String type;
        public final String room;
        public final long identity;
        public final String name;

        public abstract String getType();

        public JSONSerializable(long ident, String room, String name) {
            // getType is virtual, so this records the subclass's JSONType even though it runs
            // inside the base constructor. Each override returns a static string that is already
            // initialised by the time an instance is built, so type is never null here.
            this.type = this.getType();
            this.identity = ident;
            this.room = room;
            this.name = name;
        }

        private JSONSerializable(String json_string) throws JSONException {
            JSONObject packet = new JSONObject(json_string);
            this.type = packet.getString(kFieldType);
            this.identity = packet.getLong(kFieldIdentity);
            this.room = packet.getString(kFieldRoom);
            this.name = packet.getString(kFieldName);
        }

        /**
         * Builds the wire form: the base fields go in first, then toJSONString adds subclass
         * fields to the same object and returns its text. For example, a Hangup with ident 5, room
         * "r" and name "" becomes an object holding type "hang-up", ident 5, room "r" and name "".
         */
        public String Serialize() throws JSONException {
            JSONObject json_packet = new JSONObject();

            json_packet.put(kFieldType, this.type);
            json_packet.put(kFieldIdentity, this.identity);
            json_packet.put(kFieldRoom, this.room);
            json_packet.put(kFieldName, this.name);

            return toJSONString(json_packet);
        }

        /**
         * Implementations receive the object Serialize has already filled, add their own keys and
         * return packet.toString().
         */
        public abstract String toJSONString(JSONObject packet) throws JSONException;

        /**
         * Matches the "type" field case-insensitively against each class's JSONType in the order
         * below, and the first match wins. An unknown type returns null rather than throwing,
         * while malformed JSON or a missing type field throws JSONException from the org.json
         * calls.
         */
        public static JSONSerializable fromJSONString(String json_packet) throws JSONException {
            JSONObject packet = new JSONObject(json_packet);
            if (Hello.JSONType.compareToIgnoreCase(packet.getString(kFieldType)) == 0) {
                return new Greets(packet);
            } else if (Offer.JSONType.compareToIgnoreCase(packet.getString(kFieldType)) == 0) {
                return new Offer(packet);
            } else if (Answer.JSONType.compareToIgnoreCase(packet.getString(kFieldType)) == 0) {
                return new Answer(packet);
            } else if (Message.JSONType.compareToIgnoreCase(packet.getString(kFieldType)) == 0) {
                return new Message(packet);
            } else if (ICECandidate.JSONType.compareToIgnoreCase(packet.getString(kFieldType)) == 0) {
                return new ICECandidate(packet);
            } else if (Invite.JSONType.compareToIgnoreCase(packet.getString(kFieldType)) == 0) {
                return new Invite(packet);
            } else if (Hangup.JSONType.compareToIgnoreCase(packet.getString(kFieldType)) == 0) {
                return new Hangup(packet);
            } else if (Userlist.JSONType.compareToIgnoreCase(packet.getString(kFieldType)) == 0) {
                return new Userlist(packet);
            } else if (Greets.JSONType.compareToIgnoreCase(packet.getString(kFieldType)) == 0) {
                return new Greets(packet);
            }

            // Null marks an unrecognised type; MCUConnection.onMessage turns it into an error for
            // its handlers.
            return null;
        }
    }

    /**
     * Outgoing-only message: it has no JSONObject constructor, so it is only built locally and
     * serialized, adding a client label and a capability mask to the base fields.
     */
    public static final class Hello extends JSONSerializable {
        /**
         * Derived from the class name, so it is "hello"; renaming the class changes the wire type.
         */
        public static final String JSONType = Hello.class.getSimpleName().toLowerCase();
        public static final String kFieldClient = "client";
        public static final String kFieldCapabilities = "capabilities_flags";
        public static final String kClientAndroid = "Android";

        /**
         * Audio (1) | video (2) | SCTP data channels (4) gives 7; RTP data channels (8) is left
         * out.
         */
        public static final long kDefaultCapabilities = kClientCapabilities.kCapabilitiesAudio
                | kClientCapabilities.kCapabilitiesVideo | kClientCapabilities.kCapabilitiesSCTPDataChannels;

        public final String client;
        public final long capabilities;

        /**
         * The client label defaults to kClientAndroid and the capabilities default to 7.
         */
        public Hello(long identity, String room_id, String display_name) {
            super(identity, room_id, display_name);
            this.client = kClientAndroid;
            this.capabilities = kDefaultCapabilities;
        }

        public Hello(long identity, String room_id, String display_name, String identifier) {
            super(identity, room_id, display_name);

            this.client = identifier;
            this.capabilities = kDefaultCapabilities;
        }

        /**
         * capabilities is a bit mask built from kClientCapabilities flags, e.g. 1 for audio only
         * or 3 for audio plus video.
         */
        public Hello(long identity, String room_id, String display_name, String identifier, long capabilities) {
            super(identity, room_id, display_name);

            this.client = identifier;
            this.capabilities = capabilities;
        }

        @Override
        public String getType() {
            return JSONType;
        }

        @Override
        public String toJSONString(JSONObject packet) throws JSONException {
            packet.put(kFieldClient, client);
            packet.put(kFieldCapabilities, this.capabilities);

            return packet.toString();
        }
    }

    /**
     * Carries only the base fields and is built solely from a parsed packet; name is required
     * here, so a packet without it throws JSONException.
     */
    public static final class Greets extends JSONSerializable {
        public static final String JSONType = "greets";

        public Greets(JSONObject packet) throws JSONException {
            super(packet.getLong(kFieldIdentity), packet.getString(kFieldRoom), packet.getString(kFieldName));
        }

        @Override
        public String getType() {
            return JSONType;
        }

        @Override
        public String toJSONString(JSONObject packet) throws JSONException {
            return packet.toString();
        }

    }

    /**
     * The session description is nested as an object {"type":"offer","sdp":...} under the "sdp"
     * key, the shape of a WebRTC session description.
     */
    public static class Offer extends JSONSerializable {
        public static final String JSONType = "video-offer";
        public static final String kFieldSdp = "sdp";

        public final String sdp;

        public Offer(long ident, String room, String name, String sdp) {
            super(ident, room, name);

            this.sdp = sdp;
        }

        public Offer(JSONObject json) throws JSONException {
            // Name is optional on input and becomes "" when absent; identity and room are
            // required.
            super(json.getLong(kFieldIdentity), json.getString(kFieldRoom), json.has(kFieldName) ? json.getString(kFieldName) : "");
            // Reads the inner sdp string from the nested object; a plain string under "sdp" makes
            // getJSONObject throw JSONException.
            sdp = json.getJSONObject(kFieldSdp).getString(kFieldSdp);
        }

        @Override
        public String getType() {
            return JSONType;
        }

        @Override
        public String toJSONString(JSONObject packet) throws JSONException {
            JSONObject offer = new JSONObject();
            offer.put("type", "offer");
            offer.put(kFieldSdp, sdp);
            packet.put(kFieldSdp, offer);
            return packet.toString();
        }
    }

    /**
     * Same payload and parsing as Offer, differing only in the wire type and the nested "type"
     * value "answer". Because getType is overridden, the inherited base constructor records
     * "video-answer".
     */
    public static final class Answer extends Offer {
        public static final String JSONType = "video-answer";

        public Answer(long ident, String room, String name, String sdp) {
            super(ident, room, name, sdp);
        }

        public Answer(JSONObject json) throws JSONException {
            super(json);
        }

        @Override
        public String getType() {
            return JSONType;
        }

        @Override
        public String toJSONString(JSONObject packet) throws JSONException {
            JSONObject answer = new JSONObject();
            answer.put("type", "answer");
            answer.put(kFieldSdp, sdp);
            packet.put(kFieldSdp, answer);
            return packet.toString();
        }
    }

    /**
     * Text chat message stamped with a time.
     */
    public static final class Message extends JSONSerializable {
        public static final String JSONType = "message";
        public static final String kFieldText = "text";
        public static final String kFieldDate = "date";

        public final Date date;
        public final String text;

        public Message(long ident, String room, String name, String text) {
            super(ident, room, name);

            this.text = text;
            // Locally created messages take the current time at construction.
            this.date = new Date();
        }

        public Message(JSONObject json) throws JSONException {
            super(json.getLong(kFieldIdentity), json.getString(kFieldRoom), json.getString(kFieldName));
            this.text = json.getString(kFieldText);
            // The date travels as milliseconds since the epoch, the value getTime writes in
            // toJSONString, so a round trip keeps the same instant.
            this.date = new Date(json.getLong(kFieldDate));
        }

        @Override
        public String getType() {
            return JSONType;
        }

        @Override
        public String toJSONString(JSONObject packet) throws JSONException {
            packet.put(kFieldText, this.text);
            packet.put(kFieldDate, this.date.getTime());

            return packet.toString();
        }
    }

    /**
     * The three fields travel nested under a "candidate" object, whose own "candidate" key holds
     * the candidate string.
     */
    public static final class ICECandidate extends JSONSerializable {
        public static final String JSONType = "new-ice-candidate";
        public static final String kFieldCandidate = "candidate";
        public static final String kFieldSDPMID = "sdpMid";
        public static final String kFieldSDPMLineIndex = "sdpMLineIndex";

        public final String candidate;
        public final String sdpMid;
        public final int sdpMLineIndex;

        public ICECandidate(long ident, String room, String name, String candidate, String sdpMid, int sdpMLineIndex) {
            super(ident, room, name);

            this.candidate = candidate;
            this.sdpMid = sdpMid;
            this.sdpMLineIndex = sdpMLineIndex;
        }

        public ICECandidate(JSONObject json) throws JSONException {
            super(json.getLong(kFieldIdentity), json.getString(kFieldRoom), json.has(kFieldName) ? json.getString(kFieldName) : "");
            this.candidate = json.getJSONObject(kFieldCandidate).getString(kFieldCandidate);
            this.sdpMid = json.getJSONObject(kFieldCandidate).getString(kFieldSDPMID);
            // getInt throws JSONException if sdpMLineIndex is missing, so the nested object must
            // carry all three keys.
            this.sdpMLineIndex = json.getJSONObject(kFieldCandidate).getInt(kFieldSDPMLineIndex);
        }

        @Override
        public String getType() {
            return JSONType;
        }

        @Override
        public String toJSONString(JSONObject packet) throws JSONException {
            JSONObject candidate_packet = new JSONObject();
            candidate_packet.put(kFieldCandidate, this.candidate);
            candidate_packet.put(kFieldSDPMID, this.sdpMid);
            candidate_packet.put(kFieldSDPMLineIndex, this.sdpMLineIndex);
            packet.put(kFieldCandidate, candidate_packet);

            return packet.toString();
        }
    }

    /**
     * Carries a request string alongside the base fields.
     */
    public static final class Invite extends JSONSerializable {
        public static final String JSONType = "invite";
        public static final String kFieldRequest = "request";

        public final String request;

        /**
         * identity is a boxed Long that is unboxed when passed to the base constructor, so a null
         * identity throws NullPointerException.
         */
        public Invite(Long identity, String room_id, String display_name, String request) {
            super(identity, room_id, display_name);

            this.request = request;
        }

        public Invite(JSONObject json) throws JSONException {
            // Every key, including name and request, is required here.
            this(json.getLong(kFieldIdentity), json.getString(kFieldRoom), json.getString(kFieldName), json.getString(kFieldRequest));
        }


        @Override
        public String getType() {
            return JSONType;
        }

        @Override
        public String toJSONString(JSONObject packet) throws JSONException {
            packet.put(kFieldRequest, request);

            return packet.toString();
        }
    }

    /**
     * Carries only the base fields; when parsed, name defaults to "".
     */
    public static final class Hangup extends JSONSerializable {
        public static final String JSONType = "hang-up";

        public Hangup(long identity, String room_id, String display_name) {
            super(identity, room_id, display_name);
        }

        public Hangup(JSONObject json) throws JSONException {
            this(json.getLong(kFieldIdentity), json.getString(kFieldRoom), json.has(kFieldName) ? json.getString(kFieldName) : "");
        }


        @Override
        public String getType() {
            return JSONType;
        }

        @Override
        public String toJSONString(JSONObject packet) throws JSONException {
            return packet.toString();
        }
    }

    /**
     * Parsed list of user names, built only from an incoming packet.
     */
    public static final class Userlist extends JSONSerializable {
        public static final String JSONType = "userlist";
        public static final String kFieldUserlist = "users";

        public final Set<String> users;

        public Userlist(JSONObject json) throws JSONException {
            super(json.getLong(kFieldIdentity), json.getString(kFieldRoom), json.has(kFieldName) ? json.getString(kFieldName) : "");
            // getJSONArray throws JSONException if "users" is missing; an empty array yields an
            // empty set.
            JSONArray users_json = json.getJSONArray(kFieldUserlist);
            // A HashSet collapses duplicate names in the array and does not keep their order.
            this.users = new HashSet<String>();
            for (int x = 0; x < users_json.length(); ++x) {
                this.users.add(users_json.getString(x));
            }
        }

        @Override
        public String getType() {
            return JSONType;
        }

        @Override
        public String toJSONString(JSONObject packet) throws JSONException {
            return packet.toString();
        }
    }

    /**
     * Bit flags for Hello.capabilities: each is a distinct power of two, so flags combine with |
     * and are tested with &. Unknown (0) means no bits are set.
     */
    public static final class kClientCapabilities {
        public static final int kCapabilitiesUnknown = 0;
        public static final int kCapabilitiesAudio = 1;
        public static final int kCapabilitiesVideo = 2;
        public static final int kCapabilitiesSCTPDataChannels = 4;
        public static final int kCapabilitiesRTPDataChannels = 8;
    }
}
