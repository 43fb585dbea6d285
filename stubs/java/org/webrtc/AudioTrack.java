package org.webrtc;

/** Stand-in for WebRTC's AudioTrack (see README). */
public class AudioTrack extends MediaStreamTrack {
    AudioTrack(String id) {
        super("audio", id);
    }
}
