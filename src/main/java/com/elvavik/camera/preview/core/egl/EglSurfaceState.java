package com.elvavik.camera.preview.core.egl;

import android.os.Handler;

import com.elvavik.camera.preview.gles.EglContext;

/**
 * The render engine's shared EGL context together with the thread that owns the preview surface,
 * valid from the engine's prepare until its stop.
 */
public class EglSurfaceState {
    private EglContext context;
    private Handler handler;

    public EglSurfaceState(EglContext context, Handler handler) {
        this.context = context;
        this.handler = handler;
    }

    public void release() {
        context = null;
        handler = null;
    }
}
