package org.webrtc;

/** Stand-in for WebRTC's VideoRenderer (see README): hands a track's frames to a view. */
public class VideoRenderer {
    final SurfaceViewRenderer target;

    public VideoRenderer(SurfaceViewRenderer target) {
        this.target = target;
    }
}
