package org.webrtc;

import android.content.Context;

/** Stand-in for WebRTC's Camera2Enumerator (see README): the device of CameraEnumerator, which supports Camera2. */
public class Camera2Enumerator implements CameraEnumerator {
    public Camera2Enumerator(Context context) {
    }

    public static boolean isSupported(Context context) {
        return true;
    }
}
