package org.webrtc.videoengine;

import android.content.Context;
import android.view.SurfaceView;

/**
 * Stand-in for the native media engine's video renderer factory: gives plain SurfaceViews for
 * the remote (renderer) and local (capturer) video windows; no frames are drawn into them.
 */
public class ViERenderer {

    private ViERenderer() {
    }

    /** @param useOpenGLES2 ignored: there is no native renderer here */
    public static SurfaceView CreateRenderer(Context context, boolean useOpenGLES2) {
        return new SurfaceView(context);
    }

    public static SurfaceView CreateLocalRenderer(Context context) {
        return new SurfaceView(context);
    }
}
