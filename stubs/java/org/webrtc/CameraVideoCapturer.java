package org.webrtc;

/** Stand-in for WebRTC's CameraVideoCapturer (see README): records how it was started; no camera is opened. */
public class CameraVideoCapturer {
    public interface CameraEventsHandler {
    }

    private final String deviceName;
    private int width;
    private int height;
    private int framerate;
    private boolean capturing;

    CameraVideoCapturer(String deviceName) {
        this.deviceName = deviceName;
    }

    public void startCapture(int width, int height, int framerate) {
        this.width = width;
        this.height = height;
        this.framerate = framerate;
        this.capturing = true;
    }

    public void stopCapture() {
        capturing = false;
    }

    public void dispose() {
        stopCapture();
    }
}
