package com.elvavik.camera.preview.gles;

import android.opengl.EGL14;
import android.opengl.EGLSurface;
import android.view.Surface;

/**
 * An EGL window surface on a Surface, SurfaceHolder or SurfaceTexture. With releaseSurface, a
 * Surface is released together with the EGL surface.
 */
public class EglWindowSurface implements RenderSession {
    private final EglCore eglCore;
    private EGLSurface eglSurface;
    private Object surface;
    private final boolean releaseSurface;

    public EglWindowSurface(EglCore eglCore, Object surface, boolean releaseSurface) {
        this.eglCore = eglCore;
        this.surface = surface;
        this.releaseSurface = releaseSurface;
        this.eglSurface = eglCore.createWindowSurface(surface);
    }

    @Override
    public boolean makeCurrent() {
        return eglSurface != EGL14.EGL_NO_SURFACE && eglCore.makeCurrent(eglSurface);
    }

    @Override
    public void swapBuffers() {
        eglCore.swapBuffers(eglSurface);
    }

    public void setPresentationTime(long nanoseconds) {
        eglCore.setPresentationTime(eglSurface, nanoseconds);
    }

    /**
     * Forgets the EGL surface without destroying it, for when its EglCore is already gone.
     */
    public void detach() {
        eglSurface = EGL14.EGL_NO_SURFACE;
        surface = null;
    }

    @Override
    public void release() {
        if (eglSurface != EGL14.EGL_NO_SURFACE) {
            eglCore.releaseSurface(eglSurface);
        }
        if (releaseSurface && surface instanceof Surface) {
            ((Surface) surface).release();
        }
        detach();
    }
}
