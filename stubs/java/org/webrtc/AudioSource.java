package org.webrtc;

/** Stand-in for WebRTC's AudioSource (see README): no microphone is opened, so none is released. */
public class AudioSource {
    public void dispose() {
    }
}
