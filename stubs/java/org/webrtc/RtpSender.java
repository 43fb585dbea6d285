package org.webrtc;

/** Stand-in for WebRTC's RtpSender (see README): sends one local track of a stream. */
public class RtpSender {
    final MediaStreamTrack track;
    final String streamLabel;

    RtpSender(MediaStreamTrack track, String streamLabel) {
        this.track = track;
        this.streamLabel = streamLabel;
    }

    public String id() {
        return track.id();
    }

    public MediaStreamTrack track() {
        return track;
    }
}
