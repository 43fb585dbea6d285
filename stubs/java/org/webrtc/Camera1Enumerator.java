package org.webrtc;

/** Stand-in for WebRTC's Camera1Enumerator (see README): the device of CameraEnumerator. */
public class Camera1Enumerator implements CameraEnumerator {
    public Camera1Enumerator(boolean captureToTexture) {
    }
}
