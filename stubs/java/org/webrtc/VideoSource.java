package org.webrtc;

/** Stand-in for WebRTC's VideoSource (see README): no frames flow, so none are released. */
public class VideoSource {
    public void dispose() {
    }
}
