package org.webrtc;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for WebRTC's VideoTrack (see README): keeps the renderers its frames would go to. */
public class VideoTrack extends MediaStreamTrack {
    private final List<VideoRenderer> renderers = new ArrayList<>();

    VideoTrack(String id) {
        super("video", id);
    }

    public void addRenderer(VideoRenderer renderer) {
        renderers.add(renderer);
    }
}
