package org.webrtc;

/** Stand-in for WebRTC's MediaStreamTrack (see README): an id, a kind and an enabled flag. */
public class MediaStreamTrack {
    public enum MediaType { MEDIA_TYPE_AUDIO, MEDIA_TYPE_VIDEO }

    /** The SDP media kind, "audio" or "video". */
    final String kind;
    private final String id;
    private boolean enabled = true;

    MediaStreamTrack(String kind, String id) {
        this.kind = kind;
        this.id = id;
    }

    public String id() {
        return id;
    }

    public boolean setEnabled(boolean enable) {
        enabled = enable;
        return true;
    }

    /** Ends the track: it carries nothing more. */
    public void dispose() {
        enabled = false;
    }
}
