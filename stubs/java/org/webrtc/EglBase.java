package org.webrtc;

/** Stand-in for WebRTC's EglBase (see README): no EGL here, only the context object it hands on. */
public class EglBase {
    public interface Context {
    }

    private final Context context = new Context() {
    };

    public static EglBase create() {
        return new EglBase();
    }

    public Context getEglBaseContext() {
        return context;
    }

    /** No EGL display or surface was made, so there is none to let go. */
    public void release() {
    }
}
