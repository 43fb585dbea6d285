package org.webrtc;

/** Stand-in for WebRTC's RtpReceiver (see README): receives one remote track. */
public class RtpReceiver {
    public interface Observer {
        void onFirstPacketReceived(MediaStreamTrack.MediaType mediaType);
    }

    private final MediaStreamTrack track;
    private Observer observer;

    RtpReceiver(MediaStreamTrack track) {
        this.track = track;
    }

    public String id() {
        return track.id();
    }

    public MediaStreamTrack track() {
        return track;
    }

    /**
     * The observer is only stored: onFirstPacketReceived is never called here, unlike in the
     * engine.
     */
    public void SetObserver(Observer observer) {
        this.observer = observer;
    }
}
