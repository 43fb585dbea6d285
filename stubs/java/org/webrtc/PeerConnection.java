package org.webrtc;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;

/**
 * Stand-in for WebRTC's PeerConnection (see README). No media flows. It writes SDP text with a
 * media section for each local track (and receive-only ones that the constraints ask for), answers
 * the sections of a remote offer, follows the signalling states, gathers one host candidate on
 * 127.0.0.1 for each local section, and makes a remote stream of what the other side sends. As in
 * the engine, the observers are called on the factory's signalling thread.
 */
public class PeerConnection {
    public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_REMOTE_OFFER, CLOSED }

    /** No connectivity checks run here, so no state is ever reported. */
    public enum IceConnectionState { }

    public enum IceGatheringState { GATHERING, COMPLETE }

    public enum RtcpMuxPolicy { REQUIRE }

    public enum BundlePolicy { BALANCED }

    public enum IceTransportsType { ALL }

    public interface Observer {
        void onSignalingChange(SignalingState newState);

        void onIceConnectionChange(IceConnectionState newState);

        void onIceConnectionReceivingChange(boolean receiving);

        void onIceGatheringChange(IceGatheringState newState);

        void onIceCandidate(IceCandidate candidate);

        void onIceCandidatesRemoved(IceCandidate[] candidates);

        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);

        void onDataChannel(DataChannel dataChannel);

        void onRenegotiationNeeded();

        void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams);
    }

    public static class IceServer {
        public final String uri;
        public final String username;
        public final String password;

        private IceServer(String uri, String username, String password) {
            this.uri = uri;
            this.username = username;
            this.password = password;
        }

        public static Builder builder(String uri) {
            return new Builder(uri);
        }

        public static class Builder {
            private final String uri;
            private String username = "";
            private String password = "";

            private Builder(String uri) {
                this.uri = uri;
            }

            public Builder setUsername(String username) {
                this.username = username;
                return this;
            }

            public Builder setPassword(String password) {
                this.password = password;
                return this;
            }

            public IceServer createIceServer() {
                return new IceServer(uri, username, password);
            }
        }
    }

    public static class RTCConfiguration {
        public final List<IceServer> iceServers;
        public RtcpMuxPolicy rtcpMuxPolicy;
        public BundlePolicy bundlePolicy;
        public boolean audioJitterBufferFastAccelerate;
        public IceTransportsType iceTransportsType;

        public RTCConfiguration(List<IceServer> iceServers) {
            this.iceServers = iceServers;
        }
    }

    /** One media section ("m=" line and its attributes) of an SDP text. */
    private static final class Section {
        final String kind;
        final String mid;
        final String direction;
        /** "stream-label track-id" of the track that the section sends, or null. */
        final String msid;

        Section(String kind, String mid, String direction, String msid) {
            this.kind = kind;
            this.mid = mid;
            this.direction = direction;
            this.msid = msid;
        }
    }

    private final ExecutorService signalingThread;
    private final Observer observer;
    private SignalingState state = SignalingState.STABLE;
    private List<Section> remote;
    private int version = 0;
    private final List<RtpSender> senders = new ArrayList<>();
    private final List<RtpReceiver> receivers = new ArrayList<>();

    PeerConnection(ExecutorService signalingThread, Observer observer) {
        this.signalingThread = signalingThread;
        this.observer = observer;
    }

    /**
     * Unlike the engine, adding or removing a stream never calls onRenegotiationNeeded, so nothing
     * here prompts a new offer.
     */
    public synchronized boolean addStream(MediaStream stream) {
        for (MediaStreamTrack track : tracks(stream)) {
            senders.add(new RtpSender(track, stream.label()));
        }
        return true;
    }

    public synchronized void removeStream(MediaStream stream) {
        senders.removeIf(sender -> sender.streamLabel.equals(stream.label()));
    }

    public synchronized List<RtpSender> getSenders() {
        return new ArrayList<>(senders);
    }

    public synchronized List<RtpReceiver> getReceivers() {
        return new ArrayList<>(receivers);
    }

    /** No audio device is opened here. */
    public void setAudioPlayout(boolean playout) {
    }

    public void setAudioRecording(boolean recording) {
    }

    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        post(() -> {
            if (state == SignalingState.CLOSED) {
                sdpObserver.onCreateFailure("the peer connection is closed");
                return;
            }
            List<Section> sections = new ArrayList<>();
            for (RtpSender sender : senders) {
                String kind = sender.track.kind;
                sections.add(new Section(kind, Integer.toString(sections.size()), direction(true, receives(constraints, kind)), sender.streamLabel + " " + sender.id()));
            }
            for (String kind : new String[] {"audio", "video"}) {
                if (receives(constraints, kind) && sections.stream().noneMatch(section -> section.kind.equals(kind))) {
                    sections.add(new Section(kind, Integer.toString(sections.size()), "recvonly", null));
                }
            }
            // The SDP carries only m=, c=, mid, direction and msid lines, with none of the ICE
            // credentials, fingerprint or codec map that the engine writes.
            sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, write(sections)));
        });
    }

    /** Answers each section of the pending remote offer, sending a local track of its kind where the offer receives one. */
    public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        post(() -> {
            if (state != SignalingState.HAVE_REMOTE_OFFER) {
                sdpObserver.onCreateFailure("no remote offer to answer in state " + state);
                return;
            }
            List<RtpSender> unsent = new ArrayList<>(senders);
            List<Section> sections = new ArrayList<>();
            for (Section offered : remote) {
                RtpSender sender = unsent.stream().filter(s -> s.track.kind.equals(offered.kind)).findFirst().orElse(null);
                boolean send = sender != null && offered.direction.contains("recv");
                if (send) {
                    unsent.remove(sender);
                }
                sections.add(new Section(offered.kind, offered.mid, direction(send, offered.direction.contains("send")), send ? sender.streamLabel + " " + sender.id() : null));
            }
            sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, write(sections)));
        });
    }

    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription description) {
        post(() -> {
            List<Section> sections = setDescription(sdpObserver, description, true);
            if (sections == null) {
                return;
            }
            observer.onIceGatheringChange(IceGatheringState.GATHERING);
            for (int index = 0; index < sections.size(); index++) {
                observer.onIceCandidate(new IceCandidate(sections.get(index).mid, index, "candidate:" + (index + 1) + " 1 udp 2122260223 127.0.0.1 " + (50000 + index) + " typ host"));
            }
            observer.onIceGatheringChange(IceGatheringState.COMPLETE);
        });
    }

    /** What the other side sends becomes remote streams, one track and receiver a section. */
    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription description) {
        post(() -> setDescription(sdpObserver, description, false));
    }

    /** Waits for the descriptions already handed in, as the engine does. */
    public boolean addIceCandidate(IceCandidate candidate) {
        try {
            return signalingThread.submit(() -> {
                synchronized (this) {
                    // Only the mid is checked and the candidate line is never parsed, so a
                    // malformed candidate is accepted where the engine would return false.
                    return state != SignalingState.CLOSED && remote != null
                            && remote.stream().anyMatch(section -> section.mid.equals(candidate.sdpMid));
                }
            }).get();
        } catch (InterruptedException | ExecutionException e) {
            return false;
        }
    }

    /** After close, no offer, answer or description is accepted. */
    public synchronized void close() {
        state = SignalingState.CLOSED;
        observer.onSignalingChange(state);
    }

    /**
     * This only closes: unlike the engine, the senders, receivers and their tracks are kept and
     * not disposed.
     */
    public void dispose() {
        close();
    }

    private void post(Runnable task) {
        signalingThread.execute(() -> {
            synchronized (this) {
                task.run();
            }
        });
    }

    /** Returns the sections of the description, or null when it is out of order. */
    private List<Section> setDescription(SdpObserver sdpObserver, SessionDescription description, boolean local) {
        SignalingState next = null;
        if (state == SignalingState.STABLE && description.type == SessionDescription.Type.OFFER) {
            next = local ? SignalingState.HAVE_LOCAL_OFFER : SignalingState.HAVE_REMOTE_OFFER;
        } else if (description.type == SessionDescription.Type.ANSWER
                && state == (local ? SignalingState.HAVE_REMOTE_OFFER : SignalingState.HAVE_LOCAL_OFFER)) {
            next = SignalingState.STABLE;
        }
        if (next == null) {
            sdpObserver.onSetFailure("cannot set a " + (local ? "local " : "remote ") + description.type + " in state " + state);
            return null;
        }
        state = next;
        // Any text is accepted: unlike the engine, malformed SDP does not lead to onSetFailure, it
        // just yields fewer sections.
        List<Section> sections = parse(description.description);
        observer.onSignalingChange(state);
        if (!local) {
            remote = sections;
            Map<String, MediaStream> streams = new LinkedHashMap<>();
            for (Section section : sections) {
                if (section.msid != null && section.direction.contains("send")) {
                    String[] ids = section.msid.split(" ");
                    MediaStream stream = streams.computeIfAbsent(ids[0], MediaStream::new);
                    MediaStreamTrack track;
                    if (section.kind.equals("audio")) {
                        stream.addTrack((AudioTrack) (track = new AudioTrack(ids[1])));
                    } else {
                        stream.addTrack((VideoTrack) (track = new VideoTrack(ids[1])));
                    }
                    receivers.add(new RtpReceiver(track));
                }
            }
            // Only onAddStream is called here; onAddTrack, which the engine also calls for each
            // new remote track, never is.
            streams.values().forEach(observer::onAddStream);
        }
        sdpObserver.onSetSuccess();
        return sections;
    }

    private static List<MediaStreamTrack> tracks(MediaStream stream) {
        List<MediaStreamTrack> tracks = new ArrayList<>(stream.audioTracks);
        tracks.addAll(stream.videoTracks);
        return tracks;
    }

    /** Whether the constraints ask to receive media of this kind ("OfferToReceiveAudio" and "...Video"). */
    private static boolean receives(MediaConstraints constraints, String kind) {
        // Only the mandatory list is read, while the engine also honours these keys among the
        // optional constraints.
        for (MediaConstraints.KeyValuePair pair : constraints.mandatory) {
            if (pair.key.equalsIgnoreCase("OfferToReceive" + kind)) {
                return Boolean.parseBoolean(pair.value);
            }
        }
        return false;
    }

    private static String direction(boolean send, boolean receive) {
        return send ? (receive ? "sendrecv" : "sendonly") : (receive ? "recvonly" : "inactive");
    }

    private String write(List<Section> sections) {
        StringBuilder sdp = new StringBuilder("v=0\r\no=- " + System.identityHashCode(this) + " " + (++version)
                + " IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n");
        for (Section section : sections) {
            sdp.append("m=").append(section.kind).append(" 9 UDP/TLS/RTP/SAVPF 96\r\nc=IN IP4 0.0.0.0\r\na=mid:")
                    .append(section.mid).append("\r\na=").append(section.direction).append("\r\n");
            if (section.msid != null) {
                sdp.append("a=msid:").append(section.msid).append("\r\n");
            }
        }
        return sdp.toString();
    }

    private static List<Section> parse(String sdp) {
        List<Section> sections = new ArrayList<>();
        String kind = null;
        String mid = null;
        String direction = "sendrecv";
        String msid = null;
        // The closing "m=" ends the last section.
        for (String line : (sdp + "\nm=").split("\r?\n")) {
            if (line.startsWith("m=")) {
                if (kind != null) {
                    sections.add(new Section(kind, mid, direction, msid));
                }
                kind = line.substring(2).split(" ")[0];
                mid = null;
                direction = "sendrecv";
                msid = null;
            } else if (line.startsWith("a=mid:")) {
                mid = line.substring(6);
            } else if (line.startsWith("a=msid:")) {
                msid = line.substring(7);
            } else if (line.matches("a=(sendrecv|sendonly|recvonly|inactive)")) {
                direction = line.substring(2);
            }
        }
        return sections;
    }
}
