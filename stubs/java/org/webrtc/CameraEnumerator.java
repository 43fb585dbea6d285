package org.webrtc;

/** Stand-in for WebRTC's CameraEnumerator (see README): this device has one camera, facing front. */
public interface CameraEnumerator {
    String FRONT_CAMERA = "front";

    default String[] getDeviceNames() {
        return new String[] {FRONT_CAMERA};
    }

    default boolean isFrontFacing(String deviceName) {
        return FRONT_CAMERA.equals(deviceName);
    }

    default CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler) {
        return new CameraVideoCapturer(deviceName);
    }
}
