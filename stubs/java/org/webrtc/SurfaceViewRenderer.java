package org.webrtc;

import android.content.Context;
import android.view.SurfaceView;

/** Stand-in for WebRTC's SurfaceViewRenderer (see README): a SurfaceView that keeps its settings and draws nothing. */
public class SurfaceViewRenderer extends SurfaceView {
    private EglBase.Context eglContext;
    private RendererCommon.RendererEvents rendererEvents;
    private RendererCommon.ScalingType scalingType;
    private boolean hardwareScaler;

    public SurfaceViewRenderer(Context context) {
        super(context);
    }

    public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents rendererEvents) {
        this.eglContext = sharedContext;
        this.rendererEvents = rendererEvents;
    }

    public void setScalingType(RendererCommon.ScalingType scalingType) {
        this.scalingType = scalingType;
    }

    public void setEnableHardwareScaler(boolean enabled) {
        this.hardwareScaler = enabled;
    }

    /** Lets go of the shared context and the listener; nothing was drawn, so nothing else is held. */
    public void release() {
        this.eglContext = null;
        this.rendererEvents = null;
    }
}
