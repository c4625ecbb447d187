/*
 * Sets up one EGL display connection and one GLES 2 context, and lends them to the window and
 * pbuffer sessions of this package, which create, bind, swap and destroy their EGLSurfaces through
 * the package-private methods. A core is built through EglCoreBuilder, optionally with another
 * core's EglContext so that both contexts share textures. Each surface made from a core has to go
 * through releaseSurface before release tears down the context and the display, and a failed setup
 * step throws at once with the EGL error code.
 */
package com.elvavik.camera.preview.gles;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;

import com.elvavik.camera.preview.gles.exception.EglCheckRuntimeException;

/**
 * An EGL display with one GLES 2 context, optionally sharing another EglCore's context. Failures
 * throw EglCheckRuntimeException with the EGL error code.
 */
public class EglCore {
    private EGLDisplay display = EGL14.EGL_NO_DISPLAY;
    private EGLContext context = EGL14.EGL_NO_CONTEXT;
    private EGLConfig config;

    private EglCore(EglContext shared) {
        display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        // eglInitialize writes the major version into version[0] and the minor version into
        // version[1].
        int[] version = new int[2];
        if (display == EGL14.EGL_NO_DISPLAY || !EGL14.eglInitialize(display, version, 0, version, 1)) {
            throw error("eglInitialize");
        }
        // RGBA 8888 for GLES 2, and EGL_RECORDABLE_ANDROID asks for a config whose surfaces can
        // also feed a video encoder's input surface, such as the one VideoRecorder hands out.
        int[] attributes = {
                EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_ALPHA_SIZE, 8, EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGLExt.EGL_RECORDABLE_ANDROID, 1, EGL14.EGL_NONE};
        EGLConfig[] configs = new EGLConfig[1];
        int[] count = new int[1];
        // Only one matching config is asked for, and configs[0] is the one kept for the context
        // and every surface.
        if (!EGL14.eglChooseConfig(display, attributes, 0, configs, 0, 1, count, 0)) {
            throw error("eglChooseConfig");
        }
        config = configs[0];
        // With no shared handle the context stands alone; with one, textures made in either
        // context can be used in both.
        EGLContext sharedContext = shared == null ? EGL14.EGL_NO_CONTEXT : shared.getContext();
        context = EGL14.eglCreateContext(display, config, sharedContext,
                new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE}, 0);
        if (context == null || context == EGL14.EGL_NO_CONTEXT) {
            throw error("eglCreateContext");
        }
    }

    /**
     * eglGetError is read right here because it reports the error of the last failed EGL call, and
     * the code goes into the message in hex after the call name.
     */
    private static EglCheckRuntimeException error(String call) {
        int code = EGL14.eglGetError();
        return new EglCheckRuntimeException(code, call + " failed: 0x" + Integer.toHexString(code));
    }

    /**
     * Each call wraps the same context in a new handle, which can be passed to another builder to
     * share textures.
     */
    public EglContext getEglContext() {
        return new EglContext(context);
    }

    EGLSurface createWindowSurface(Object surface) {
        EGLSurface eglSurface = EGL14.eglCreateWindowSurface(display, config, surface,
                new int[]{EGL14.EGL_NONE}, 0);
        if (eglSurface == null || eglSurface == EGL14.EGL_NO_SURFACE) {
            throw error("eglCreateWindowSurface");
        }
        return eglSurface;
    }

    EGLSurface createOffscreenSurface(int width, int height) {
        EGLSurface eglSurface = EGL14.eglCreatePbufferSurface(display, config,
                new int[]{EGL14.EGL_WIDTH, width, EGL14.EGL_HEIGHT, height, EGL14.EGL_NONE}, 0);
        if (eglSurface == null || eglSurface == EGL14.EGL_NO_SURFACE) {
            throw error("eglCreatePbufferSurface");
        }
        return eglSurface;
    }

    /**
     * Binds the context to the surface for both drawing and reading, on the calling thread.
     */
    boolean makeCurrent(EGLSurface surface) {
        return EGL14.eglMakeCurrent(display, surface, surface, context);
    }

    boolean swapBuffers(EGLSurface surface) {
        return EGL14.eglSwapBuffers(display, surface);
    }

    void setPresentationTime(EGLSurface surface, long nanoseconds) {
        EGLExt.eglPresentationTimeANDROID(display, surface, nanoseconds);
    }

    void releaseSurface(EGLSurface surface) {
        EGL14.eglDestroySurface(display, surface);
    }

    /**
     * Destroys the context and the display connection. Surfaces made from this core must be
     * released first.
     */
    public void release() {
        // The context is unbound before it is destroyed, and afterwards the fields hold the EGL
        // no-display and no-context values, so a second release skips all EGL calls.
        if (display != EGL14.EGL_NO_DISPLAY) {
            EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
            EGL14.eglDestroyContext(display, context);
            EGL14.eglReleaseThread();
            EGL14.eglTerminate(display);
        }
        display = EGL14.EGL_NO_DISPLAY;
        context = EGL14.EGL_NO_CONTEXT;
        config = null;
    }

    public static class EglCoreBuilder {
        private EglContext shared;

        public EglCoreBuilder setEglContext(EglContext shared) {
            this.shared = shared;
            return this;
        }

        public EglCore build() {
            return new EglCore(shared);
        }
    }
}
