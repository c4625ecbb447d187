/*
 * Binds the EglCore to a pbuffer surface of the given size, so that GL work can run on a thread
 * that has no window.
 */
package com.elvavik.camera.preview.gles;

import android.opengl.EGL14;
import android.opengl.EGLSurface;

/**
 * A pbuffer surface of a fixed size, for GL work that shows nothing on screen.
 */
public class OffscreenRenderSession implements RenderSession {
    private final EglCore eglCore;
    private EGLSurface eglSurface;

    public OffscreenRenderSession(EglCore eglCore, int width, int height) {
        this.eglCore = eglCore;
        this.eglSurface = eglCore.createOffscreenSurface(width, height);
    }

    @Override
    public boolean makeCurrent() {
        return eglCore.makeCurrent(eglSurface);
    }

    @Override
    public void swapBuffers() {
        eglCore.swapBuffers(eglSurface);
    }

    @Override
    public void release() {
        // The surface is set to EGL_NO_SURFACE once it is destroyed, so a repeated release does
        // nothing.
        if (eglSurface != EGL14.EGL_NO_SURFACE) {
            eglCore.releaseSurface(eglSurface);
            eglSurface = EGL14.EGL_NO_SURFACE;
        }
    }
}
